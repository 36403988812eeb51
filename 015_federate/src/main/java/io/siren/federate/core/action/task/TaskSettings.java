/*
 * Holds what a federate task targets and how it runs. Targets are search shard targets, shard
 * targets or node ids, and the task also has free-form Settings, an optional join algorithm and a
 * virtual-target flag. Request classes hold one instance, call validateTargets from their own
 * validate, and serialise it last. writeTo and the stream constructor keep the same field order.
 * merge folds another instance's node ids into this one.
 */
package io.siren.federate.core.action.task;

import io.siren.federate.core.action.search.shard.ContextIds;
import io.siren.federate.core.index.query.JoinQueryBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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

public class TaskSettings implements Writeable {
    // Target shards
    private Collection<ContextIds.SearchShardTarget2> shardTargets;
    // Target search shards
    private Collection<ContextIds.SearchShardTarget2> searchShardTargets;
    // Target node ids
    private String[] nodeIds;
    // General task settings, empty by default
    private Settings settings;
    // Join algorithm of the task
    private JoinQueryBuilder.AlgoType algoType;
    // By default is not virtual
    private Boolean targetVirtual;

    /**
     * Node ids, targets and algorithm start unset; settings start empty and the virtual flag
     * starts false.
     */
    public TaskSettings() {
        this.settings = Settings.EMPTY;
        this.targetVirtual = false;
    }

    /**
     * Field order must match writeTo exactly.
     */
    public TaskSettings(StreamInput in) throws IOException {
        this.nodeIds = in.readOptionalStringArray();
        this.settings = Settings.readSettingsFromStream(in);
        this.searchShardTargets = in.readCollectionAsList(ContextIds.SearchShardTarget2::new);
        // Empty collections come back as null, so a target list set to empty on the sender counts
        // as missing after a round trip, for validateTargets and equals alike.
        this.searchShardTargets = searchShardTargets.isEmpty() ? null : searchShardTargets;
        this.shardTargets = in.readCollectionAsList(ContextIds.SearchShardTarget2::new);
        this.shardTargets = shardTargets.isEmpty() ? null : shardTargets;
        this.algoType = in.readOptionalEnum(JoinQueryBuilder.AlgoType.class);
        this.targetVirtual = in.readBoolean();
    }

    /**
     * The Optional getters report an unset value as empty instead of null.
     */
    public Optional<JoinQueryBuilder.AlgoType> getAlgoType() {
        return Optional.ofNullable(algoType);
    }

    public TaskSettings setAlgoType(JoinQueryBuilder.AlgoType algoType) {
        this.algoType = algoType;
        return this;
    }

    /**
     * Boxed, but both constructors set it and the setter takes a primitive, so this class never
     * stores null here.
     */
    public Boolean isTargetVirtual() {
        return targetVirtual;
    }

    public TaskSettings setTargetVirtual(boolean isTargetVirtual) {
        this.targetVirtual = isTargetVirtual;
        return this;
    }

    /**
     * Stores the caller's list without copying, so later changes to that list show through.
     */
    public TaskSettings setShardTargets(List<ContextIds.SearchShardTarget2> shardTargets) {
        this.shardTargets = shardTargets;
        return this;
    }

    public Optional<Collection<ContextIds.SearchShardTarget2>> getShardTargets() {
        return Optional.ofNullable(shardTargets);
    }

    public TaskSettings setSearchShardTargets(List<ContextIds.SearchShardTarget2> searchShardTargets) {
        this.searchShardTargets = searchShardTargets;
        return this;
    }

    public Optional<Collection<ContextIds.SearchShardTarget2>> getSearchShardTargets() {
        return Optional.ofNullable(searchShardTargets);
    }

    public TaskSettings setNodeIds(String[] nodeIds) {
        this.nodeIds = nodeIds;
        return this;
    }

    public Optional<String[]> getNodeIds() {
        return Optional.ofNullable(nodeIds);
    }

    public TaskSettings setSettings(Settings settings) {
        this.settings = settings;
        return this;
    }

    public TaskSettings setSettings(Settings.Builder settings) {
        this.settings = settings.build();
        return this;
    }

    /**
     * Parses the source into new Settings and replaces the previous settings instead of adding to
     * them.
     */
    public TaskSettings setSettingsSource(String source, XContentType xContentType) {
        this.settings = Settings.builder().loadFromSource(source, xContentType).build();
        return this;
    }

    /**
     * Turns the map into JSON text and parses that into Settings, so nested maps become dotted
     * keys: {"a": {"b": 1}} gives key "a.b".
     */
    public TaskSettings setSettingsMap(Map<String, Object> source) {
        try {
            XContentBuilder builder = XContentFactory.contentBuilder(XContentType.JSON);
            builder.map(source);
            setSettingsSource(Strings.toString(builder), XContentType.JSON);
            return this;
        } catch (IOException e) {
            // A failure to build the JSON is rethrown unchecked, and its message includes the map.
            throw new ElasticsearchGenerationException("Failed to generate [" + source + "]", e);
        }
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Adds an error only when all three target kinds are null; an empty node id array still counts
     * as set.
     */
    public ActionRequestValidationException validateTargets(ActionRequestValidationException validationException) {
        if(searchShardTargets == null && shardTargets == null && nodeIds == null) {
            validationException = ValidateActions.addValidationError("Target search shards, target shards, or target nodes are missing",
                    validationException);
        }
        return validationException;
    }

    /**
     * Only node ids are merged; all other fields of this instance stay as they are, and nothing
     * changes when the other instance has no node ids.
     */
    public void merge(TaskSettings thatSettings) {

        if (getNodeIds().isEmpty() && thatSettings.getNodeIds().isPresent()) {
            // Adopts the other instance's array itself, not a copy.
            this.setNodeIds(thatSettings.getNodeIds().get());
        } else if (getNodeIds().isPresent() && thatSettings.getNodeIds().isPresent()) {
            // Merge nodes, unique
            String[] targetNodes1 = getNodeIds().get();
            String[] targetNodes2 = thatSettings.getNodeIds().get();
            // Sized for the case where the two arrays share no ids. Duplicates collapse and the
            // order follows the HashSet, so merging [n1, n2] with [n2, n3] gives three ids in no
            // set order.
            Set<String> targetNodes = new HashSet<String>(
                    targetNodes1.length + targetNodes2.length);
            Collections.addAll(targetNodes, targetNodes1);
            Collections.addAll(targetNodes, targetNodes2);

            this.setNodeIds(targetNodes.toArray(new String[0]));
        }

    }
    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalStringArray(nodeIds);
        Settings.writeSettingsToStream(settings, out);
        // Null target collections are sent as empty ones, which the reader turns back into null.
        out.writeCollection(searchShardTargets == null ? Collections.emptyList() : searchShardTargets);
        out.writeCollection(shardTargets == null ? Collections.emptyList() : shardTargets);
        out.writeOptionalEnum(algoType);
        // Unboxes the flag, which the constructors and setter always set.
        out.writeBoolean(targetVirtual);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TaskSettings that = (TaskSettings) o;
        // Node ids are compared by content with Arrays.equals, and target collections with their
        // own equals.
        return Objects.equals(this.searchShardTargets, that.searchShardTargets) &&
                Objects.equals(this.shardTargets, that.shardTargets) &&
                Arrays.equals(this.nodeIds, that.nodeIds) &&
                Objects.equals(this.settings, that.settings) &&
                Objects.equals(this.algoType, that.algoType) &&
                Objects.equals(this.targetVirtual, that.targetVirtual);
    }

    @Override
    public int hashCode() {
        // Hashes node ids by content so that hashCode agrees with equals.
        return Objects.hash(searchShardTargets, shardTargets, Arrays.hashCode(nodeIds), settings, algoType, targetVirtual);
    }

    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        // Shows the first target kind that is set, in the order search shard targets, shard
        // targets, node ids; if none is set, it prints null.
        sb.append("target=").append(searchShardTargets != null ? Arrays.toString(searchShardTargets.toArray())
                : shardTargets != null ? Arrays.toString(shardTargets.toArray()): Arrays.toString(nodeIds));
        sb.append(",");
        sb.append("algoType=").append(algoType);
        sb.append(",");
        sb.append("isTargetVirtual=").append(targetVirtual);
        sb.append("}");

        return sb.toString();
    }


}
