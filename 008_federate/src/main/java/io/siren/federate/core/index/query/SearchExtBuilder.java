package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * The Federate section of a search request's ext element: an object of options, kept as parsed so
 * that it travels with the search request to every node.
 */
public class SearchExtBuilder extends org.elasticsearch.search.SearchExtBuilder {

    public static final ParseField NAME = new ParseField("federate");

    private final Map<String, Object> options;

    public SearchExtBuilder(Map<String, Object> options) {
        this.options = Objects.requireNonNull(options);
    }

    public SearchExtBuilder(StreamInput in) throws IOException {
        this.options = in.readGenericMap();
    }

    public static SearchExtBuilder fromXContent(XContentParser parser) throws IOException {
        return new SearchExtBuilder(parser.map());
    }

    @Override
    public String getWriteableName() {
        return NAME.getPreferredName();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeGenericMap(options);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return builder.field(NAME.getPreferredName(), options);
    }

    @Override
    public int hashCode() {
        return options.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SearchExtBuilder other && options.equals(other.options);
    }
}
