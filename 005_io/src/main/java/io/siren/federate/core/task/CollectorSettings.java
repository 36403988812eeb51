/*
 * Holds what a collection request carries: a collector manager class, a target given as node ids
 * or as search shard targets, a Settings bag, and an optional join algorithm type. writeTo
 * serialises these fields in a fixed order that the stream constructor reads back. validate
 * requires a class and at least one kind of target, and mergeFrom unions node ids from another
 * instance. Setters return this so calls can be chained.
 */
package io.siren.federate.core.task;

import org.elasticsearch.search.SearchShardTarget;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.io.upload.TupleCollectorManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.elasticsearch.ElasticsearchGenerationException;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;

/**
 * Collector settings
 */
public class CollectorSettings implements Writeable {

    private Class<? extends TupleCollectorManager> collectorClass;
    private String[] nodeIds;
    private Collection<SearchShardTarget> searchShardTargets;
    /**
     * Defaults to empty settings, so an instance that never had settings set can still be
     * serialised.
     */
    private Settings settings = Settings.EMPTY;
    private JoinQueryBuilder.AlgoType algoType;

    public CollectorSettings() { }

    public CollectorSettings(final StreamInput in) throws IOException {
        try {
            // The class is loaded by name on the reading side. A name that is not a
            // TupleCollectorManager subclass makes asSubclass throw a ClassCastException, and an
            // unknown name becomes an IOException.
            collectorClass = Class.forName(in.readString())
                    .asSubclass(TupleCollectorManager.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("Trying to deserialise an unknown collector manager class name", e);
        }
        nodeIds = in.readOptionalStringArray();
        settings = Settings.readSettingsFromStream(in);
        // A count of zero leaves the targets null. An empty target list therefore reads back as
        // null, and getSearchShardTargets then returns an empty Optional.
        int len = in.readVInt();
        if (len != 0) {
            searchShardTargets = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                searchShardTargets.add(new SearchShardTarget(in));
            }
        }
        // A null algorithm type is written as absent and reads back as null.
        algoType = in.readOptionalEnum(JoinQueryBuilder.AlgoType.class);
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return algoType;
    }

    public CollectorSettings setAlgoType(JoinQueryBuilder.AlgoType algoType) {
        this.algoType = algoType;
        return this;
    }

    /**
     * The list is stored as given, so later changes to it show through this instance.
     */
    public CollectorSettings setSearchShardTargets(final List<SearchShardTarget> searchShardTargets) {
        this.searchShardTargets = searchShardTargets;
        return this;
    }

    public Optional<Collection<SearchShardTarget>> getSearchShardTargets() {
        return Optional.ofNullable(searchShardTargets);
    }

    public CollectorSettings setCollectorClass(final Class<? extends TupleCollectorManager> collectorClass) {
        this.collectorClass = collectorClass;
        return this;
    }

    public Class<? extends TupleCollectorManager> getCollectorClass() {
        return collectorClass;
    }

    public CollectorSettings setNodeIds(final String[] nodeIds) {
        this.nodeIds = nodeIds;
        return this;
    }

    public Optional<String[]> getNodeIds() {
        return Optional.ofNullable(nodeIds);
    }

    public CollectorSettings setSettings(final Settings settings) {
        this.settings = settings;
        return this;
    }

    public CollectorSettings setSettingsBuilder(final Settings.Builder settings) {
        this.settings = settings.build();
        return this;
    }

    /**
     * Replaces any earlier settings instead of merging with them.
     */
    public CollectorSettings loadSettings(final String source, final XContentType xContentType) {
        this.settings = Settings.builder().loadFromSource(source, xContentType).build();
        return this;
    }

    /**
     * The map is written out as JSON and parsed back as settings, so nested maps become dotted
     * keys; for example {"a": {"b": 1}} becomes a.b=1.
     */
    public CollectorSettings setSettingsSource(final Map<String, Object> source) {
        try {
            XContentBuilder builder = XContentFactory.contentBuilder(XContentType.JSON);
            builder.map(source);
            loadSettings(Strings.toString(builder), XContentType.JSON);
        } catch (IOException e) {
            throw new ElasticsearchGenerationException("Failed to generate [" + source + "]", e);
        }
        return this;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Adds errors to the given exception, creating one if it is null, and returns null when
     * nothing is wrong and null was passed in.
     */
    public ActionRequestValidationException validate(ActionRequestValidationException validationException) {
        if (collectorClass == null) {
            validationException = ValidateActions
                    .addValidationError("Collector manager class is missing", validationException);
        }
        // Either node ids or shard targets are enough. Only the absence of both is an error.
        if (searchShardTargets == null && nodeIds == null) {
            validationException = ValidateActions
                    .addValidationError("Target search shards or nodes are missing", validationException);
        }
        return validationException;
    }

    /**
     * Merge the partial settings passed in parameter into this instance
     * @param thatSettings Partial settings to be merged
     */
    public void mergeFrom(final CollectorSettings thatSettings) {
        // Only node ids are merged. If this instance has none, it takes the other array itself; if
        // both have some, it takes their union, with no duplicates and no fixed order. For
        // example, [a,b] and [b,c] give three ids. If the other instance has none, nothing
        // changes.
        if (!getNodeIds().isPresent() && thatSettings.getNodeIds().isPresent()) {
            setNodeIds(thatSettings.getNodeIds().get());
        } else if (getNodeIds().isPresent() && thatSettings.getNodeIds().isPresent()){
            String[] targetNodes1 = getNodeIds().get();
            String[] targetNodes2 = thatSettings.getNodeIds().get();
            Set<String> targetNodes = new HashSet<>(targetNodes1.length + targetNodes2.length);
            for (String node : targetNodes1) {
                targetNodes.add(node);
            }
            for (String node : targetNodes2) {
                targetNodes.add(node);
            }
            setNodeIds(targetNodes.toArray(new String[0]));
        }
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // The write order (class, node ids, settings, target count, targets, algorithm) must match
        // the stream constructor exactly. The collector class must be set.
        out.writeString(collectorClass.getName());
        out.writeOptionalStringArray(nodeIds);
        settings.writeTo(out);
        // Null targets are written as a zero count, the same as an empty list.
        if (searchShardTargets == null) {
             out.writeVInt(0);
        } else {
            out.writeVInt(searchShardTargets.size());
            for (SearchShardTarget searchShardTarget : searchShardTargets) {
                searchShardTarget.writeTo(out);
            }
        }
        out.writeOptionalEnum(algoType);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final CollectorSettings that = (CollectorSettings) o;
        // Node id arrays are compared by content. Targets are compared with their collection's own
        // equals, so the collection types on both sides matter.
        return Objects.equals(collectorClass, that.collectorClass) &&
                Objects.equals(searchShardTargets, that.searchShardTargets) &&
                Arrays.equals(nodeIds, that.nodeIds) &&
                Objects.equals(settings, that.settings) &&
                Objects.equals(algoType, that.algoType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(collectorClass, searchShardTargets, Arrays.hashCode(nodeIds), settings, algoType);
    }

    @Override
    public String toString() {
        // Shows node ids when they are set, otherwise the shard targets, otherwise "null".
        return "{class=" + collectorClass.getSimpleName() +
                ", target=" +
                (nodeIds != null ? Arrays.toString(nodeIds) :
                        searchShardTargets != null ? Arrays.toString(searchShardTargets.toArray()) : "null") +
                "algoType=" + algoType + "}";
    }
}
