package io.siren.federate.core.planner.aqp.expr;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.common.io.stream.GenericNamedWriteable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;

/**
 * The position of a filter in the aggregation tree of a request: the names of the aggregations
 * from the top one down, and for a filters aggregation the key of the filter. A path set on an
 * aggregation is kept in its metadata, so it is found again from the aggregation alone, also once
 * the request went over the wire.
 */
public final class AggregationPath implements GenericNamedWriteable {

    public static final String NAME = "_siren_aggregation_path";

    /**
     * The key of the metadata entry of an aggregation that maps the last element of each path set
     * on it to that path.
     */
    static final String METADATA_KEY = "_siren_aggregation_paths";

    private final List<Element> elements;

    private AggregationPath(List<Element> elements) {
        this.elements = List.copyOf(elements);
    }

    public static AggregationPath of(List<Element> elements) {
        return new AggregationPath(elements);
    }

    public static AggregationPath readFrom(StreamInput in) throws IOException {
        return new AggregationPath(in.readCollectionAsList(Element::new));
    }

    public List<Element> getElements() {
        return elements;
    }

    /**
     * Records this path in the metadata of the given aggregation, under the name of its last
     * element.
     */
    public void setAggregation(AggregationBuilder aggregation) {
        Map<String, Object> metadata = aggregation.getMetadata() == null ? new HashMap<>() : new HashMap<>(aggregation.getMetadata());
        Map<String, AggregationPath> paths = new HashMap<>(pathsOf(aggregation));
        paths.put(elements.get(elements.size() - 1).name(), this);
        metadata.put(METADATA_KEY, paths);
        aggregation.setMetadata(metadata);
    }

    /**
     * The paths recorded on the aggregation, keyed by the name of their last element: the name of
     * a filter aggregation, or the key of each filter of a filters aggregation. Empty when none
     * was recorded.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, AggregationPath> pathsOf(AggregationBuilder aggregation) {
        if (aggregation.getMetadata() == null) {
            return Collections.emptyMap();
        }
        Object paths = aggregation.getMetadata().get(METADATA_KEY);
        return paths == null ? Collections.emptyMap() : (Map<String, AggregationPath>) paths;
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        return TransportVersions.V_8_11_X;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeCollection(elements);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AggregationPath other && elements.equals(other.elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Element element : elements) {
            if (builder.length() > 0) {
                builder.append('>');
            }
            builder.append(element.filter() ? "[" + element.name() + "]" : element.name());
        }
        return builder.toString();
    }

    /**
     * An aggregation, by its name, or a filter of a filters aggregation, by its key.
     */
    public record Element(String name, boolean filter) implements Writeable {

        public Element(StreamInput in) throws IOException {
            this(in.readString(), in.readBoolean());
        }

        public static Element ofAggregation(AggregationBuilder aggregation) {
            return new Element(aggregation.getName(), false);
        }

        public static Element ofFilter(FiltersAggregator.KeyedFilter keyedFilter) {
            return new Element(keyedFilter.key(), true);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(name);
            out.writeBoolean(filter);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Element other && name.equals(other.name) && filter == other.filter;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, filter);
        }
    }
}
