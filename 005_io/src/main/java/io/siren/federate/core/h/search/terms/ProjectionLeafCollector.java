/*
 * Projects the hits of one segment into tuples and hands them to a TupleCollector. consume reads
 * the collector's schema, checks for optional trailing meta columns and builds one term producer
 * for each remaining projected field. It then walks the hit iterator, writing the doc id column
 * and letting CartesianTupleProducer emit every combination of values for each hit. The loop ends
 * early once the task should stop, and the report marks the start and stop of projection.
 */
package io.siren.federate.core.h.search.terms;

import io.siren.federate.core.collector.ResultCollector;
import io.siren.federate.core.h.search.ProjectTaskReport;
import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.tuple.Tuples;
import io.siren.federate.core.io.upload.SchemaUtils;
import io.siren.federate.core.io.upload.TupleCollector;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.planner.elasticsearch.RenamedField;
import io.siren.federate.core.planner.table.ElasticsearchTable;
import io.siren.federate.core.task2.CancellableTask2;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.SearchContext;

public class ProjectionLeafCollector implements LeafConsumer {
    private final LeafReaderContext leafContext;
    private final TupleCollector collector;
    private final SearchContext searchContext;
    private final ProjectTaskReport.WorkerReport report;
    private final CancellableTask2.CancellationState taskStatus;
    private final org.elasticsearch.action.search.a fieldDataProvider;
    private final ProjectField[] projectedFields;
    private final ShardId shardId;
    /**
     * Column indexes set by resolveMetaFields during consume; -1 when the schema has no such
     * column.
     */
    private int shardIdIndex;
    private int segmentIdIndex;
    private int docIdIndex;

    public ProjectionLeafCollector(LeafReaderContext leafReaderContext,
                                   TupleCollector collector,
                                   SearchContext searchContext,
                                   ProjectTaskReport.WorkerReport report,
                                   CancellableTask2.CancellationState taskStatus,
                                   org.elasticsearch.action.search.a fieldDataProvider,
                                   ProjectField[] projectedFields,
                                   ShardId shardId) {
        this.projectedFields = projectedFields;
        this.fieldDataProvider = fieldDataProvider;
        this.leafContext = leafReaderContext;
        this.collector = collector;
        this.searchContext = searchContext;
        this.report = report;
        this.taskStatus = taskStatus;
        this.shardId = shardId;
    }

    @Override
    public void consume(ResultCollector leafCollector) throws IOException {
        this.report.markProjectStart();

        Schema schema = this.collector.getSchema();
        boolean hasMetaFields = resolveMetaFields(schema);
        // A single tuple is reused for every hit and every combination of values.
        Tuple tuple = Tuples.createUInt8(schema);

        // The segment ordinal and the shard id's hash code stay the same within a leaf, so they
        // are written once; only the doc id changes per hit.
        if (hasMetaFields) {
            tuple.writeNullableLong(this.segmentIdIndex, 1, this.leafContext.ord);
            tuple.writeNullableLong(this.shardIdIndex, 1, this.shardId.hashCode());
        }

        // With the meta fields removed, producer i fills column i, which lines up with the schema
        // only because the meta columns are the last three.
        ProjectField[] projectedFields = hasMetaFields ? Arrays.stream(this.projectedFields)
                .filter(field -> !ElasticsearchTable.isMetaField(field.getName()))
                .toArray(ProjectField[]::new) : this.projectedFields;

        Map<String, IndexFieldData> indexFieldDataMap = buildFieldData(projectedFields, searchContext);
        BaseProducer[] termProducers = buildTermProducers(projectedFields, indexFieldDataMap, leafContext, leafCollector);
        CartesianTupleProducer cartesianProduct = new CartesianTupleProducer(this.collector, termProducers, tuple);
        ResultCollector.DocIterator hitIterator = leafCollector.iterator();

        // shouldStop is checked before each hit, and after a stop markProjectStop still runs.
        while (!this.taskStatus.shouldStop() && hitIterator.hasNext()) {
            int docId = hitIterator.nextDoc();
            if (hasMetaFields) {
                tuple.writeNullableLong(this.docIdIndex, 1, docId);
            }
            cartesianProduct.produce(docId);
            cartesianProduct.expandRoot();
        }

        this.report.markProjectStop();
    }

    /**
     * With 5 fields and _shard_id, _segment_id and _doc_id at 2, 3 and 4, this returns true; with
     * none of them it returns false; a partial set, another order or a position before the end
     * throws.
     */
    private boolean resolveMetaFields(Schema schema) {
        this.shardIdIndex = SchemaUtils.indexOfField(schema, "_shard_id");
        this.segmentIdIndex = SchemaUtils.indexOfField(schema, "_segment_id");
        this.docIdIndex = SchemaUtils.indexOfField(schema, "_doc_id");
        if (this.shardIdIndex == -1 && this.segmentIdIndex == -1 && this.docIdIndex == -1) {
            return false;
        } else if (this.shardIdIndex != -1 && this.segmentIdIndex != -1 && this.docIdIndex != -1) {
            boolean isValid = true;

            isValid &= this.shardIdIndex == this.segmentIdIndex - 1;
            isValid &= this.segmentIdIndex == this.docIdIndex - 1;
            isValid &= this.docIdIndex == schema.getFields().size() - 1;

            if (isValid) {
                return true;
            }
        }
        throw new IllegalArgumentException("Error during projection phase: invalid meta-fields specification");
    }

    private Map<String, IndexFieldData> buildFieldData(ProjectField[] projectedFields, SearchContext searchContext) {
        Map<String, IndexFieldData> indexFieldDataMap = new HashMap<>();
        for (ProjectField projectedField : projectedFields) {
            final String fieldname = projectedField.getName();
            // The fieldDataProvider result is used when it is not null; otherwise the field type
            // is resolved, under the original name for a RenamedField, and its field data is
            // looked up. A field with no type leaves a null entry.
            IndexFieldData fieldData = this.fieldDataProvider.a(fieldname);
            if (fieldData == null) {
                MappedFieldType fieldType;
                if (projectedField instanceof RenamedField) {
                    String originalFieldname = ((RenamedField) projectedField).getOriginalFieldName();
                    fieldType = searchContext.getSearchExecutionContext().getFieldType(originalFieldname);
                } else {
                    fieldType = searchContext.getSearchExecutionContext().getFieldType(fieldname);
                }
                fieldData = fieldType == null ? null : searchContext.getSearchExecutionContext().lookup().getForField(fieldType);
            }
            // Keyed by the projected name, which may be the renamed one, because
            // buildTermProducers looks entries up by that name.
            indexFieldDataMap.put(fieldname, fieldData);
        }
        return indexFieldDataMap;
    }

    private BaseProducer[] buildTermProducers(ProjectField[] projectedFields,
                                              Map<String, IndexFieldData> indexFieldDataMap,
                                              LeafReaderContext leafReaderContext,
                                              ResultCollector leafCollector) {
        BaseProducer[] termProducers = new BaseProducer[projectedFields.length];
        for (int i = 0; i < projectedFields.length; i++) {
            if (projectedFields[i].isCollection()) {
                // if project field is scores, set the ScoreLeafCollector as producer
                termProducers[i] = (BaseProducer) leafCollector.asProducer().orElseThrow(
                        () -> new ElasticsearchException("BitSetScoreLeafCollector should be used if projecting _score field"));
            } else {
                // ProducerFactory picks a producer from the planner type; the field data passed in
                // may be null.
                termProducers[i] = ProducerFactory.create(leafReaderContext,
                        projectedFields[i].getPlannerType(),
                        indexFieldDataMap.get(projectedFields[i].getName()));
            }
        }
        return termProducers;
    }
}
