package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * The project clause of a search request, in its ext section: "ext": {"project": [fields]}, where
 * PitRequestRewriter moves the "project" of a join's request. The planner reads it back as the
 * request's project clause (SearchRexNode.getProjectClause).
 */
public class SearchExtBuilder extends org.elasticsearch.search.SearchExtBuilder {

    public static final ParseField NAME = new ParseField("project");

    private final List<ProjectField> projectedFields;

    public SearchExtBuilder(List<ProjectField> projectedFields) {
        this.projectedFields = Objects.requireNonNull(projectedFields);
    }

    public SearchExtBuilder(StreamInput in) throws IOException {
        this.projectedFields = in.readCollectionAsList(ProjectField::readFrom);
    }

    /**
     * Parses the array of projected fields the parser is on.
     */
    public static SearchExtBuilder fromXContent(XContentParser parser) throws IOException {
        return new SearchExtBuilder(ProjectField.parseList(parser));
    }

    @Override
    public String getWriteableName() {
        return NAME.getPreferredName();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeCollection(projectedFields);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startArray(NAME.getPreferredName());
        for (ProjectField field : projectedFields) {
            field.toXContent(builder, params);
        }
        return builder.endArray();
    }

    @Override
    public int hashCode() {
        return projectedFields.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SearchExtBuilder other && projectedFields.equals(other.projectedFields);
    }
}
