/*
 * Builds scan operators over the hits collected for one Lucene leaf (segment), with each operator
 * emitting batches in the given schema. createScanOperator builds one value producer per projected
 * field and pairs them with an iterator over the hits. createDocValuesOperator covers the
 * single-field case through a doc-values reader. Each call asks the collector for its own
 * iterator, and the leaf, field data map and shard id are shared by all operators this factory
 * creates.
 */
package io.siren.federate.core.h.task;

import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.planner.type.PlannerType;
import io.siren.federate.core.collector.ResultCollector;
import io.siren.federate.core.h.search.terms.BaseProducer;
import io.siren.federate.core.h.search.terms.ConstantProducer;
import io.siren.federate.core.h.search.terms.DocIdTermProducer;
import io.siren.federate.core.h.search.terms.ProducerFactory;

import java.util.Map;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.shard.ShardId;

public class SearchOperatorFactory {

	private final LeafReaderContext leafContext;
	private final ProjectField[] projectedFields;
	private final ResultCollector hits;
	private final Map<String, IndexFieldData> indexFieldData;
	private final ShardId shardId;

	public SearchOperatorFactory(LeafReaderContext leafContext, ProjectField[] projectedFields, ResultCollector hits,
			Map<String, IndexFieldData> indexFieldData, ShardId shardId) {
		this.leafContext = Objects.requireNonNull(leafContext);
		this.projectedFields = Objects.requireNonNull(projectedFields);
		this.hits = Objects.requireNonNull(hits);
		this.indexFieldData = Objects.requireNonNull(indexFieldData);
		// shardId is not null-checked here; within this class it is only read when a "_shard_id"
		// column is projected, where its hashCode is taken.
		this.shardId = shardId;
	}

	public HitBatchOperator createScanOperator(TaskExecutionContext taskContext, Schema schema,
			BufferAllocator allocator) {
		ResultCollector.DocIterator hitIterator = hits.iterator();
		BaseProducer[] termProducers = buildTermProducers(projectedFields, indexFieldData, leafContext, hits, shardId);
		return new HitBatchOperator(taskContext, schema, hitIterator, termProducers, allocator);
	}

	public DocValuesBatchOperator createDocValuesOperator(TaskExecutionContext taskContext, Schema schema,
			BufferAllocator allocator) {
		// With assertions disabled this check is skipped and only projectedFields[0] is read.
		assert projectedFields.length == 1 : "DocValuesScanOperator only works on a single column";
		// Collection fields are rejected here because, as buildTermProducers shows, their values
		// come from the collector itself and not from doc values.
		if (projectedFields[0].isCollection()) {
			throw new UnsupportedOperationException("DocValuesScanOperator cannot be created on a score field");
		}
		ResultCollector.DocIterator hitIterator = hits.iterator();
		String fieldName = projectedFields[0].getName();
		Class<? extends PlannerType> plannerType = projectedFields[0].getPlannerType();
		DocValuesReader reader = DocValuesReaders.create(plannerType, leafContext, indexFieldData.get(fieldName));
		return new DocValuesBatchOperator(taskContext, schema, hitIterator, reader, allocator);
	}

	private BaseProducer[] buildTermProducers(ProjectField[] projectedFields,
			Map<String, IndexFieldData> indexFieldData, LeafReaderContext leafContext, ResultCollector hits,
			ShardId shardId) {
		// Producers are positional: termProducers[i] supplies the values of projectedFields[i], in
		// the same order as the schema's columns.
		BaseProducer[] termProducers = new BaseProducer[projectedFields.length];
		for (int i = 0; i < projectedFields.length; i++) {
			// Three reserved names give synthetic columns and every other name reads field data.
			// For example, fields [_segment_id, price] on a leaf with ord 3 yield
			// ConstantProducer(3) and then a ProducerFactory producer for price.
			switch (projectedFields[i].getName()) {
				case "_shard_id":
					termProducers[i] = new ConstantProducer(shardId.hashCode());
					break;
				case "_segment_id":
					termProducers[i] = new ConstantProducer(leafContext.ord);
					break;
				case "_doc_id":
					termProducers[i] = new DocIdTermProducer(leafContext);
					break;
				default:
					if (projectedFields[i].isCollection()) {
						// score values are produced by the collector itself
						termProducers[i] = (BaseProducer) hits.asProducer().orElseThrow(() -> new ElasticsearchException(
								"BitSetScoreLeafCollector should be used if projecting _score field"));
					} else {
						// The map lookup returns null for a field name with no entry, and that
						// value is passed on as it is.
						termProducers[i] = ProducerFactory.create(leafContext, projectedFields[i].getPlannerType(),
								indexFieldData.get(projectedFields[i].getName()));
					}
					break;
			}
		}
		return termProducers;
	}
}
