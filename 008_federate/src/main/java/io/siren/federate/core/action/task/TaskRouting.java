/*
 * Describes where a task runs and how: target node ids, two lists of locked shards (search shard
 * targets and shard targets), settings, an optional join algorithm type and a virtual-target flag.
 * Setters return this so calls can be chained, and getters wrap nullable targets in Optional.
 * Instances move between nodes through writeTo and the stream constructor, which must read fields
 * in the order they are written. validate requires at least one kind of target, and mergeNodeIds
 * unions node ids from another routing.
 */
package io.siren.federate.core.action.task;

import io.siren.federate.core.action.search.lock.SearchLocks.SearchLockShard;
import io.siren.federate.core.index.query.JoinQueryBuilder.AlgoType;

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

public class TaskRouting implements Writeable {

	private String[] nodeIds;
	private Collection<SearchLockShard> shardTargets;
	private Collection<SearchLockShard> searchShardTargets;
	/**
	 * Defaults to empty settings, so writeTo has a value to serialize when no settings were ever
	 * set.
	 */
	private Settings settings = Settings.EMPTY;
	private Boolean targetVirtual = false;
	private AlgoType algoType;

	public TaskRouting() {
	}

	/**
	 * Reads in the same order writeTo writes: node ids, settings, search shard targets, shard
	 * targets, algorithm type, virtual flag. Changing one side without the other breaks the wire
	 * format.
	 */
	public TaskRouting(StreamInput in) throws IOException {
		nodeIds = in.readOptionalStringArray();
		settings = Settings.readSettingsFromStream(in);
		searchShardTargets = in.readCollectionAsList(SearchLockShard::new);
		// writeTo turns a null list into an empty one, so an empty list is mapped back to null
		// here. A routing sent with an empty list therefore arrives with an absent Optional.
		searchShardTargets = searchShardTargets.isEmpty() ? null : searchShardTargets;
		shardTargets = in.readCollectionAsList(SearchLockShard::new);
		shardTargets = shardTargets.isEmpty() ? null : shardTargets;
		algoType = in.readOptionalEnum(AlgoType.class);		
		targetVirtual = in.readBoolean();
	}
	
	public Optional<AlgoType> getAlgoType() {
		return Optional.ofNullable(algoType);
	}
	
	public TaskRouting setAlgoType(AlgoType algoType) {
		this.algoType = algoType;
		return this;
	}
	
	public Boolean getTargetVirtual() {
		return targetVirtual;
	}
	
	public TaskRouting setTargetVirtual(boolean isTargetVirtual) {
		this.targetVirtual = isTargetVirtual;
		return this;
	}

	public TaskRouting setShardTargets(List<SearchLockShard> shardTargets) {
		this.shardTargets = shardTargets;
		return this;
	}

	public Optional<Collection<SearchLockShard>> getShardTargets() {
		return Optional.ofNullable(shardTargets);
	}

	public TaskRouting setSearchShardTargets(List<SearchLockShard> searchShardTargets) {
		this.searchShardTargets = searchShardTargets;
		return this;
	}

	public Optional<Collection<SearchLockShard>> getSearchShardTargets() {
		return Optional.ofNullable(searchShardTargets);
	}

	public TaskRouting setNodeIds(String[] nodeIds) {
		this.nodeIds = nodeIds;
		return this;
	}

	public Optional<String[]> getNodeIds() {
		return Optional.ofNullable(nodeIds);
	}

	/**
	 * Sets the settings.
	 */
	public TaskRouting setSettings(Settings settings) {
		this.settings = settings;
		return this;
	}

	/**
	 * Sets the settings from the given builder (see {@link #setSettings(Settings)}).
	 */
	public TaskRouting setSettings(Settings.Builder settings) {
		this.settings = settings.build();
		return this;
	}

	/**
	 * Sets the settings parsed from the given source (see {@link #setSettings(Settings)}).
	 */
	public TaskRouting setSettingsFromSource(String source, XContentType xContentType) {
		this.settings = Settings.builder().loadFromSource(source, xContentType).build();
		return this;
	}

	/**
	 * Sets the settings from the given map, serialized as JSON (see {@link #setSettings(Settings)}).
	 */
	public TaskRouting setSettingsFromMap(Map<String,Object> source) {
		// Goes through JSON text because Settings is loaded from a source string. An IOException
		// while building the JSON is rethrown unchecked, with the map in the message.
		try {
			XContentBuilder builder = XContentFactory.contentBuilder(XContentType.JSON);
			builder.map(source);
			setSettingsFromSource(Strings.toString(builder), XContentType.JSON);
			return this;
		} catch (IOException e) {
			throw new ElasticsearchGenerationException("Failed to generate [" + source + "]", e);
		}
	}

	/**
	 * Returns the settings.
	 */
	public Settings getSettings() {
		return settings;
	}

	public ActionRequestValidationException validate(ActionRequestValidationException validationException) {

		// An error is added only when all three kinds of target are null; an empty but non-null
		// list or array counts as a target.
		if (this.searchShardTargets == null && this.shardTargets == null && this.nodeIds == null
				) {
			validationException = ValidateActions.addValidationError("Target search shards, target shards, or target nodes are missing", validationException);
		}

		return validationException;
	}

	/**
	 * Merges the target node ids of the other routing into this one.
	 */
	public void mergeNodeIds(TaskRouting other) {
		// If this routing has no node ids, it takes the other routing's array itself rather than a
		// copy. If the other routing has none, nothing changes.
		if (getNodeIds().isEmpty() && other.getNodeIds().isPresent()) {
			setNodeIds(other.getNodeIds().get());
		} else if(getNodeIds().isPresent() && other.getNodeIds().isPresent()) {
			String[] targetNodes1 = getNodeIds().get();
			String[] targetNodes2 = other.getNodeIds().get();

			// When both are present, the union drops duplicates and does not keep order: for
			// example, [a, b] merged with [b, c] gives three ids in hash-set order.
			Set<String> targetNodes = new HashSet<>(targetNodes1.length + targetNodes2.length);
			Collections.addAll(targetNodes, targetNodes1);
			Collections.addAll(targetNodes, targetNodes2);

			setNodeIds(targetNodes.toArray(new String[0]));
		}
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		out.writeOptionalStringArray(nodeIds);
		settings.writeTo(out);
		// Null lists go out as empty collections, since writeCollection needs a value to write.
		out.writeCollection(this.searchShardTargets == null ? Collections.emptyList() : this.searchShardTargets);
		out.writeCollection(this.shardTargets == null ? Collections.emptyList() : this.shardTargets);
		out.writeOptionalEnum(algoType);
		out.writeBoolean(targetVirtual);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TaskRouting that = (TaskRouting) o;
		return Objects.equals(searchShardTargets, that.searchShardTargets) &&
				Objects.equals(shardTargets, that.shardTargets) &&
				Arrays.equals(nodeIds, that.nodeIds) &&
				Objects.equals(settings, that.settings) &&
				Objects.equals(algoType, that.algoType) && 
				Objects.equals(targetVirtual, that.targetVirtual);
	}

	@Override
	public int hashCode() {
		// Node ids are hashed by content through Arrays.hashCode, which matches the Arrays.equals
		// comparison in equals.
		return Objects.hash(searchShardTargets, shardTargets, Arrays.hashCode(nodeIds), settings, algoType, targetVirtual);
	}
	
	@Override
	public String toString() {
		// Shows a single target only, choosing search shard targets first, then shard targets,
		// then node ids (printed as null when absent). Settings are left out.
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("target=").append(searchShardTargets != null ? Arrays.toString(searchShardTargets.toArray())
				: shardTargets != null ? Arrays.toString(shardTargets.toArray()) 
						: Arrays.toString(nodeIds));
		sb.append(",");
		sb.append("algoType=").append(algoType);
		sb.append(",");
		sb.append("isTargetVirtual=").append(targetVirtual);
		sb.append("}");
		
		return sb.toString();
	}
}
