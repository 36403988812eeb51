package io.siren.federate.core.action.task;

import io.siren.federate.core.action.search.phase.shard.SearchShardTarget;
import io.siren.federate.core.index.query.JoinQueryBuilder.AlgoType;
import io.siren.federate.core.io.tuple.collector.TupleCollectorManager;

import java.io.IOException;
import java.util.ArrayList;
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
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;

/**
 * Settings of a task, serializable over the transport layer.
 *
 * <p>Task settings is responsible for determining the search shards/nodes for the task (one is
 * required). In addition, it's also responsible for holding the task's algorithm settings (e.g. the
 * tuple collector manager class)
 */
public class TaskSettings implements Writeable {
  @Nullable private Class<? extends TupleCollectorManager> collectorClass;
  private String[] nodeIds;
  private Collection<SearchShardTarget> searchShardTargets;
  private Settings settings = Settings.EMPTY;
  /**
   * Boxed, but only ever set from a primitive, so it is never null when writeTo writes it with
   * writeBoolean.
   */
  private Boolean targetVirtual = false;
  private AlgoType algoType;
  private IdFieldEncoding idFieldEncoding = IdFieldEncoding.NONE;

  public TaskSettings() {}

  /**
   * Constructor for De-serialization.
   *
   * @param in input stream
   * @throws IOException IO failure.
   */
  public TaskSettings(StreamInput in) throws IOException {
    // Fields are read in exactly the order writeTo writes them; any change has to be made on both
    // sides.
    boolean hasCollector = in.readBoolean();
    if (hasCollector) {
      try {
        // The collector travels by class name and is loaded on the receiver, which needs that
        // class; asSubclass throws ClassCastException for a name that is not a
        // TupleCollectorManager.
        collectorClass =
            Class.forName(in.readString()).asSubclass(TupleCollectorManager.class);
      } catch (ClassNotFoundException e) {
        throw new IOException("Trying to deserialize an unknown collector manager class name", e);
      }
    }
    this.nodeIds = in.readOptionalStringArray();
    this.settings = Settings.readSettingsFromStream(in);
    int len = in.readVInt();
    // A count of 0 reads back as null, so an empty target list and an unset one look the same
    // after a round trip.
    if (len != 0) {
      searchShardTargets = new ArrayList<>(len);
      for (int i = 0; i < len; i++) {
        searchShardTargets.add(new SearchShardTarget(in));
      }
    }
    this.algoType = in.readOptionalEnum(AlgoType.class);
    // Enums travel by ordinal, so reordering IdFieldEncoding or AlgoType constants changes what
    // older peers read.
    this.idFieldEncoding = in.readEnum(IdFieldEncoding.class);
    this.targetVirtual = in.readBoolean();
  }

  public Optional<AlgoType> getAlgoType() {
    return Optional.ofNullable(this.algoType);
  }

  public TaskSettings setAlgoType(AlgoType algoType) {
    this.algoType = algoType;
    return this;
  }

  public Boolean getTargetVirtual() {
    return this.targetVirtual;
  }

  /**
   * Sets whether the target of the task is virtual (Optional).
   *
   * @param isTargetVirtual flag of whether target of the task will be virtual nodes
   * @return this
   */
  public TaskSettings setTargetVirtual(boolean isTargetVirtual) {
    this.targetVirtual = isTargetVirtual;
    return this;
  }

  public IdFieldEncoding getIdFieldEncoding() {
    return idFieldEncoding;
  }

  public TaskSettings setIdFieldEncoding(IdFieldEncoding idFieldEncoding) {
    this.idFieldEncoding = idFieldEncoding;
    return this;
  }

  /**
   * Set the target search shards (required if no target node is set)
   *
   * @param searchShardTargets the target search shards
   */
  public TaskSettings setSearchShardTargets(List<SearchShardTarget> searchShardTargets) {
    // Stored as given; later changes the caller makes to the list show through.
    this.searchShardTargets = searchShardTargets;
    return this;
  }

  public Optional<Collection<SearchShardTarget>> getSearchShardTargets() {
    return Optional.ofNullable(this.searchShardTargets);
  }

  /**
   * Set the collector class of tuple aggregation
   *
   * @param collectorClass the collector class
   */
  public TaskSettings setCollectorClass(
      Class<? extends TupleCollectorManager> collectorClass) {
    this.collectorClass = collectorClass;
    return this;
  }

  /**
   * Get the collector manager class of the algorithm
   *
   * @return collector manager class
   * @throws IllegalArgumentException if the collector manager class is not set
   */
  public Class<? extends TupleCollectorManager> getCollectorClass() {
    if (collectorClass == null) {
      throw new IllegalArgumentException("The class of tuple collector manager is not set");
    }
    return this.collectorClass;
  }

  /**
   * Set the nodes participating the algorithm (required if no search shard is set)
   *
   * @param nodeIds the node ids
   */
  public TaskSettings setNodeIds(String[] nodeIds) {
    this.nodeIds = nodeIds;
    return this;
  }

  public Optional<String[]> getNodeIds() {
    return Optional.ofNullable(this.nodeIds);
  }

  /**
   * Sets the settings
   *
   * @param settings the settings
   * @return the builder
   */
  public TaskSettings setSettings(Settings settings) {
    this.settings = settings;
    return this;
  }

  public TaskSettings setSettings(Settings.Builder settings) {
    this.settings = settings.build();
    return this;
  }

  /**
   * Sets the settings from a content source.
   *
   * @param source content source
   * @param xContentType content type
   * @return the builder
   */
  public TaskSettings loadSettings(String source, XContentType xContentType) {
    this.settings = Settings.builder().loadFromSource(source, xContentType).build();
    return this;
  }

  /**
   * Set the settings from a map
   *
   * @param source a map containing the settings
   * @return the builder
   */
  public TaskSettings setSettingsFromMap(Map<String, Object> source) {
    // The map is turned into JSON and parsed back so nested maps become flat dotted keys, e.g.
    // {"a":{"b":1}} gives a.b=1.
    try {
      XContentBuilder builder = XContentFactory.contentBuilder(XContentType.JSON);
      builder.map(source);
      loadSettings(Strings.toString(builder), XContentType.JSON);
      return this;
    } catch (IOException e) {
      throw new ElasticsearchGenerationException("Failed to generate [" + source + "]", e);
    }
  }

  /**
   * Get the algorithm settings
   *
   * @return settings
   */
  public Settings getSettings() {
    return settings;
  }

  public ActionRequestValidationException validate(
      ActionRequestValidationException validationException) {
    // Only presence is checked: an empty array or list passes, and either one alone is enough.
    if (searchShardTargets == null && nodeIds == null) {
      validationException =
          ValidateActions.addValidationError(
              "Target search shards or nodes are missing", validationException);
    }
    return validationException;
  }

  /**
   * Merges the node ids of another task settings object into this one. If this object has no node
   * ids to target, it takes the other's; if both have, it takes the union of them.
   *
   * @param thatSettings task settings
   */
  public void mergeFrom(TaskSettings thatSettings) {
    // Only node ids are merged; other fields of thatSettings are ignored. If only that has ids,
    // its array itself is taken; if only this has them, nothing changes.
    if (this.getNodeIds().isEmpty() && thatSettings.getNodeIds().isPresent()) {
      this.setNodeIds(thatSettings.getNodeIds().get());
    } else if (this.getNodeIds().isPresent() && thatSettings.getNodeIds().isPresent()) {
      String[] targetNodes1 = this.getNodeIds().get();
      String[] targetNodes2 = thatSettings.getNodeIds().get();
      // The union drops duplicates and loses order, e.g. [a, b] and [b, c] give a, b and c in
      // HashSet order.
      Set<String> targetNodes = new HashSet<>(targetNodes1.length + targetNodes2.length);
      Collections.addAll(targetNodes, targetNodes1);
      Collections.addAll(targetNodes, targetNodes2);
      this.setNodeIds(targetNodes.toArray(new String[0]));
    }
  }

  /**
   * Serializes the settings
   *
   * @param out output stream
   * @throws IOException IO failure
   */
  @Override
  public void writeTo(StreamOutput out) throws IOException {
    // A null collector is written as a false flag alone; otherwise the class name follows the
    // flag.
    boolean hasCollector = collectorClass != null;
    out.writeBoolean(hasCollector);
    if (hasCollector) {
      out.writeString(collectorClass.getName());
    }
    out.writeOptionalStringArray(nodeIds);
    Settings.writeSettingsToStream(settings, out);
    // null is written as count 0, exactly like an empty collection.
    if (searchShardTargets == null) {
      out.writeVInt(0);
    } else {
      out.writeVInt(searchShardTargets.size());
      for (SearchShardTarget searchShardTarget : searchShardTargets) {
        searchShardTarget.writeTo(out);
      }
    }
    out.writeOptionalEnum(algoType);
    out.writeEnum(idFieldEncoding);
    out.writeBoolean(targetVirtual);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TaskSettings that = (TaskSettings) o;
    // nodeIds are compared by content; searchShardTargets use collection equals, so two lists must
    // match element by element in order.
    return Objects.equals(collectorClass, that.collectorClass)
        && Objects.equals(searchShardTargets, that.searchShardTargets)
        && Arrays.equals(nodeIds, that.nodeIds)
        && Objects.equals(settings, that.settings)
        && Objects.equals(algoType, that.algoType)
        && Objects.equals(targetVirtual, that.targetVirtual)
        && Objects.equals(idFieldEncoding, that.idFieldEncoding);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode matches the content-based array comparison in equals.
    return Objects.hash(
        collectorClass, searchShardTargets, Arrays.hashCode(nodeIds), settings, algoType, idFieldEncoding, targetVirtual);
  }

  @Override
  public String toString() {
    return "{tuple collector class="
        + (collectorClass == null ? "null" : collectorClass.getSimpleName())
        + ", target="
        + (nodeIds == null ? String.valueOf(searchShardTargets) : Arrays.toString(nodeIds))
        + "algoType=" + algoType
        + "idFieldEncoding=" + idFieldEncoding
        + "isTargetVirtual=" + targetVirtual
        + "}";
  }

  public enum IdFieldEncoding {
    ENCODE, DECODE, NONE
  }
}
