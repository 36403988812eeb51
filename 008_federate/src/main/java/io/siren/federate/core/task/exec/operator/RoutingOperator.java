/*
 * Adds a routing column to each batch, computed from a binary key column. Each key is decoded by
 * IdCodec to its string form and hashed with Murmur3. The hash is turned into a shard number using
 * the index's routing metadata, and the shard is then mapped to its position in the sorted target
 * node array. The constructor picks one ShardWriter: for a single index the column holds one short
 * per key; for several indices it holds, per key, a packed list of two-byte node positions, one
 * per distinct node reached. Both writers read keys through readRoutingHash, which reuses the
 * operator's holder and BytesRef for every key in column order.
 */
package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.action.search.lock.SearchLocks.SearchLockShard;
import io.siren.federate.core.io.accessor.VarBinaryReader;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.vector.BinaryVectorWrapper;
import io.siren.federate.core.io.vector.PlainValuesType;
import io.siren.federate.core.io.vector.ShortVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.io.writer.UnsafeUInt2Writer;
import io.siren.federate.core.io.writer.VarBinaryWriter;
import io.siren.federate.core.task.exec.idcodec.IdCodec;
import io.siren.federate.core.util.ByteUtils;
import io.siren.federate.core.util.NumericUtils2;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.lucene.util.StringHelper;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.index.Index;

/**
 * RoutingOperator maps each `_id` value to the ids of the nodes hosting the corresponding shards.
 */
public class RoutingOperator extends AbstractBatchOperator {

  /**
   * Prepended to the key field's name to name the routing column, e.g. key `_id` gives
   * `_routing_of__id`.
   */
  private static final String ROUTING_PREFIX = "_routing_of_";

  /**
   * Binary, non-nullable key column read on each batch; the constructor refuses any other kind.
   */
  private final Field key;
  /**
   * Chosen once by isSingleIndex and holds the per-index shard-to-node tables built at
   * construction.
   */
  final private ShardWriter router;
  /**
   * Reused for every key read by readRoutingHash, so routing allocates nothing per row.
   */
  private final NullableVarBinaryHolder valueHolder;
  private final BytesRef routingBytes;
  /**
   * Non-nullable output column: SHORT for a single index, BINARY for several.
   */
  private final Field routingField;

  /**
   * The arguments are validated before the router builds its tables. buildRoutingField runs last
   * and throws on a nullable key.
   */
  public RoutingOperator(Field field, Metadata metadata, Collection<SearchLockShard> targetShards,
                         String[] targetNodes, boolean isSingleIndex) {
    validateArguments(field, targetNodes);
    this.key = field;
    this.valueHolder = new NullableVarBinaryHolder();
    this.routingBytes = new BytesRef();
    this.router = createRouter(metadata, targetShards, targetNodes, isSingleIndex);
    this.routingField = buildRoutingField(field, isSingleIndex);
  }

  private void validateArguments(Field field, String[] targetNodes) {
    // Only binary keys are accepted because each value is read with a VarBinaryReader and decoded
    // by IdCodec.
    if (VectorType.fromArrowType(field.getType()) != VectorType.BINARY) {
      throw new IllegalArgumentException(
          "At the moment, the routing join only works on the `_id` field, " +
              "therefore `keyField` must be binary");
    }
    // Sorting is required because node positions are found with Arrays.binarySearch, and a shard's
    // stored node id is its index in this array. The size bound keeps positions within a short.
    // Both checks run only with assertions enabled.
    assert ArrayUtils.isSorted(targetNodes) : "Target nodes must be sorted";
    assert targetNodes.length <= Short.MAX_VALUE
        : "Too many nodes";
  }

  private ShardWriter createRouter(
      Metadata metadata,
      Collection<SearchLockShard> targetShards,
      String[] targetNodes,
      boolean isSingleIndex) {
    if (isSingleIndex) {
      return new SingleIndexRouter(metadata, targetShards, targetNodes);
    } else {
      return new MultiIndexRouter(metadata, targetShards, targetNodes);
    }
  }

  /**
   * A nullable key is refused because readRoutingHash expects every value to be set.
   */
  public static Field buildRoutingField(Field key, boolean isSingleIndex) {
    if (key.isNullable()) {
      String msg = "field [" + "name=" + key.getName() + ", arrow type=" +
          key.getFieldType().getType().toString() + ", nullable=" + key.isNullable() +
          "] is" + " used for routing, it cannot be nullable.";
      throw new IllegalArgumentException(msg);
    }
    FieldType type;
    if (isSingleIndex) {
      type = new FieldType(false, new PlainValuesType(VectorType.SHORT), null, null);
    } else {
      type = new FieldType(false, new PlainValuesType(VectorType.BINARY), null, null);
    }
    return new Field(ROUTING_PREFIX + key.getName(), type, null);
  }

  /**
   * Returns the dense node position, not the shard: the shard number is computed first and then
   * looked up in shardToNode. A shard absent from targetShards keeps the array default 0.
   */
  private short routeToShard(int hash, IndexRoutingMetadata indexRoutingMetadata) {
    int shard = RoutingMath.routeToShard(hash,
        indexRoutingMetadata.routingNumShards, indexRoutingMetadata.routingFactor);
    return indexRoutingMetadata.shardToNode[shard];
  }

  /**
   * The reader advances by itself, so each call consumes the next key. routingBytes is reset to
   * empty so decodeToString writes from the start, and murmurHash hashes from offset 0 over the
   * decoded length.
   */
  private int readRoutingHash(VarBinaryReader columnReader) {
    columnReader.loadVarBinary(valueHolder);
    assert valueHolder.isSet == 1 : "Got a null value";
    routingBytes.offset = 0;
    routingBytes.length = 0;
    IdCodec.decodeToString(valueHolder, routingBytes);
    return RoutingMath.murmurHash(routingBytes);
  }

  /**
   * Sizes shardToNode by the index's number of shards. Partitioned routing is asserted away
   * because computeShard has no partition term.
   */
  private IndexRoutingMetadata loadIndexMetadata(Metadata metadata, Index index) {
    IndexMetadata indexMetadata = metadata.index(index);
    assert !indexMetadata.isRoutingPartitionedIndex() : "Routing partitioned index are not supported";
    return new IndexRoutingMetadata(
        indexMetadata.getRoutingNumShards(),
        indexMetadata.getRoutingFactor(),
        indexMetadata.getNumberOfShards());
  }

  @Override
  protected String name() {
    return "routing_operator";
  }

  /**
   * Writes the routing column into the batch's own container and emits that same batch. An
   * IOException from the writers is rethrown as an unchecked ElasticsearchException.
   */
  @Override
  protected void onStart() {
    try {
      VectorContainer container = batch.getContainer();
      BinaryVectorWrapper keyColumn = (BinaryVectorWrapper) container.getOrAddVector(key);
      VarBinaryReader columnReader = new VarBinaryReader(keyColumn);
      // The key column's size fixes how many routing values are written, one per key.
      router.writeRoutes(keyColumn.size(), columnReader, container, routingField);
      emit(batch);
    } catch (IOException ioe) {
      throw new ElasticsearchException(ioe);
    }
  }

  static class RoutingMath {

    static int murmurHash(BytesRef effectiveRouting) {
      return StringHelper.murmurhash3_x86_32(effectiveRouting.bytes, 0, effectiveRouting.length, 0);
    }

    /**
     * Return the position of the shard an id belongs to.
     */
    static int computeShard(int hash, int routingNumShards, int routingFactor) {
      // floorMod keeps negative hashes in range. With 8 routing shards and factor 2 (4 shards):
      // hash 13 gives 13 mod 8 = 5, then 5 / 2 = 2; hash -7 gives 1, then 1 / 2 = 0.
      return Math.floorMod(hash, routingNumShards) / routingFactor;
    }

    static int routeToShard(int hash, int routingNumShards, int routingFactor) {
      return computeShard(hash, routingNumShards, routingFactor);
    }
  }

  /**
   * Implementations read exactly nbKeys values from columnReader and write one routing value per
   * key into routingField.
   */
  protected interface ShardWriter {
    void writeRoutes(
        int nbKeys,
        VarBinaryReader columnReader,
        VectorContainer container,
        Field routingField) throws IOException;
  }

  /**
   * Index routing helper.
   * Easily writes encoded routing columns to vector containers.
   */
  protected class SingleIndexRouter implements ShardWriter {
    private final IndexRoutingMetadata metadata;

    SingleIndexRouter(
        Metadata metadata,
        Collection<SearchLockShard> targetShards,
        String[] targetNodes) {
      this.metadata = buildMetadata(metadata, targetShards, targetNodes);
    }

    /**
     * Reads stay in column order because each readRoutingHash call advances the reader. finish is
     * called once, after the last value.
     */
    @Override
    public void writeRoutes(
        int nbKeys,
        VarBinaryReader columnReader,
        VectorContainer container,
        Field routingField) throws IOException {
      ShortVector routingColumn = (ShortVector) container.getOrAddVector(routingField);
      UnsafeUInt2Writer writer = new UnsafeUInt2Writer(routingColumn);
      // Keys are handled in groups of four through writeFourShorts, and the tail one at a time: 10
      // keys give two groups of four and then 2 single writes.
      int nbKeysRounded = NumericUtils2.roundDownTo4(nbKeys);
      for (int i = 0; i < nbKeysRounded; i += 4) {
        short routing1 = routeToShard(readRoutingHash(columnReader), metadata);
        short routing2 = routeToShard(readRoutingHash(columnReader), metadata);
        short routing3 = routeToShard(readRoutingHash(columnReader), metadata);
        short routing4 = routeToShard(readRoutingHash(columnReader), metadata);
        writer.writeFourShorts(routing1, routing2, routing3, routing4);
      }
      for (int i = nbKeysRounded; i < nbKeys; i++) {
        writer.writeShort(routeToShard(readRoutingHash(columnReader), metadata));
      }
      writer.finish();
    }

    /**
     * Routing parameters come from the index of the first shard only, and every shard's id indexes
     * into that one shardToNode table. An empty shard collection throws.
     */
    private IndexRoutingMetadata buildMetadata(
        Metadata metadata,
        Collection<SearchLockShard> targetShards,
        String[] targetNodes) {
      Optional<IndexRoutingMetadata> routingMetadata = targetShards.stream().findFirst()
          .map(shard -> loadIndexMetadata(metadata, shard.toIndex()));
      IndexRoutingMetadata indexRoutingMetadata = routingMetadata.orElseThrow(
          () -> new IllegalArgumentException("Unable to obtain index information from shards"));
      targetShards.forEach(shard -> {
        // binarySearch returns a negative value when the node is absent, so a shard on a node
        // outside targetNodes is rejected.
        int pos = Arrays.binarySearch(targetNodes, shard.getNodeId());
        if (pos < 0) {
          throw new IllegalArgumentException(String.format(
              "Shard %s is hosted on an unknown node %s", shard, shard.getNodeId()));
        }
        // The shard id is used directly as the slot index, so it must be below that index's number
        // of shards.
        indexRoutingMetadata.shardToNode[shard.getShardId()] = (short) pos;
      });
      return indexRoutingMetadata;
    }
  }

  /**
   * {@link ShardWriter} implementation that can be used to write routing columns that target more than one index.
   * The size of the routing bulks is uncertain and therefore column sizes are not constant.
   */
  protected class MultiIndexRouter implements ShardWriter {
    /**
     * One entry per distinct index among the target shards. The HashMap's order does not matter,
     * since results are merged in a bitset.
     */
    private final RoutingOperator.IndexRoutingMetadata[] indexMetadatas;
    private final int nodeCount;
    /**
     * Sized to the node count so each node position has one bit; it is cleared before each key.
     */
    private final FixedBitSet nodeBits; // reuseable bitset
    /**
     * Capacity of two bytes per node, enough for the case where a key reaches every node.
     */
    private final BytesRef hostBytes; // reuseable bytesRef

    MultiIndexRouter(
        Metadata metadata,
        Collection<SearchLockShard> targetShards,
        String[] targetNodes) {
      this.nodeCount = targetNodes.length;
      this.nodeBits = new FixedBitSet(nodeCount);
      this.hostBytes = new BytesRef(nodeCount * 2);
      this.indexMetadatas = buildMetadataArray(metadata, targetShards, targetNodes);
    }

    private RoutingOperator.IndexRoutingMetadata[] buildMetadataArray(
        Metadata metadata,
        Collection<SearchLockShard> targetShards,
        String[] targetNodes) {
      Map<Index, RoutingOperator.IndexRoutingMetadata> targetIndexToRoutingMetadata = new HashMap<>();
      targetShards.forEach(shard -> {
        // Set up routing metadata for the current index
        Index index = shard.toIndex();
        // computeIfAbsent loads each index's metadata once, however many of its shards are listed.
        RoutingOperator.IndexRoutingMetadata routingMetadata = targetIndexToRoutingMetadata
            .computeIfAbsent(
                index, k -> loadIndexMetadata(metadata, index));
        // Fill the shards in the routing metadata
        int pos = Arrays.binarySearch(targetNodes, shard.getNodeId());
        if (pos < 0) {
          throw new IllegalArgumentException(String.format(
              "Shard %s is hosted on an unknown node %s", shard, shard.getNodeId()));
        }
        routingMetadata.shardToNode[shard.getShardId()] = (short) pos;
      });
      return targetIndexToRoutingMetadata.values().toArray(new IndexRoutingMetadata[0]);
    }

    /**
     * For each key, the hash is computed once and routed through every index's metadata. A bit is
     * set per node reached, and the node positions are written in ascending order as two-byte
     * shorts. For example, if two indices route a key to positions 3 and 1, the value is the
     * shorts 1 then 3 (length 4). Several indices hitting the same node collapse to a single
     * entry.
     */
    @Override
    public void writeRoutes(
        int nbKeys,
        VarBinaryReader columnReader,
        VectorContainer container,
        Field routingField) throws IOException {
      BinaryVectorWrapper routingColumn = (BinaryVectorWrapper) container.getOrAddVector(routingField);
      VarBinaryWriter writer = new VarBinaryWriter(routingColumn);
      for (int i = 0; i < nbKeys; i++) {
        int hash = readRoutingHash(columnReader);
        // Clears the bits left by the previous key.
        nodeBits.clear(0, nodeCount);
        // compute target nodes for each routing metadata
        for (int j = 0; j < indexMetadatas.length; j++) {
          nodeBits.set(routeToShard(hash, indexMetadatas[j]));
        }
        // compute routing bytes from selected shards
        hostBytes.length = 0;
        hostBytes.offset = 0;
        int hostingNodeId = 0;
        // The first test keeps the start index below the bitset length, as FixedBitSet.nextSetBit
        // requires. Integer.MAX_VALUE is its result when no further bit is set.
        while (hostingNodeId < nodeCount &&
            (hostingNodeId = nodeBits.nextSetBit(hostingNodeId)) != Integer.MAX_VALUE
        ) {
          // Writes at the current length before the length is advanced, so the positions are
          // packed back to back.
          ByteUtils.writeShort((short) hostingNodeId, hostBytes.bytes, hostBytes.length);
          // Moves past the bit just found so the next search finds the following node.
          hostingNodeId++;
          hostBytes.length += 2;
        }
        writer.writeBytes(hostBytes);
      }
      writer.finish();
    }
  }

  private class IndexRoutingMetadata {

    public final int routingNumShards;
    public final int routingFactor;
    // Maps a shard id to a dense node id.
    // A dense node id is a node id that starts at 0 and increases by one every node.
    public final short[] shardToNode;

    /**
     * The third argument is the index's number of shards and sets the length of shardToNode.
     */
    public IndexRoutingMetadata(
        int routingNumShards,
        int routingFactor,
        int shardsToHostingNodes) {
      this.routingNumShards = routingNumShards;
      this.routingFactor = routingFactor;
      this.shardToNode = new short[shardsToHostingNodes];
    }
  }
}
