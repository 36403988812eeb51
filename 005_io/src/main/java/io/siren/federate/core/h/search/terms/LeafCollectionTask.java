/*
 * Runs the projection phase for one index leaf. consume takes the collector filled during search,
 * builds a map from each projected field name to its field data, and passes collector, fields,
 * field data and shard id through a SearchOperatorFactory to the pipeline stage, then finishes the
 * operator it returns. Project start and stop marks in the report bracket this work. Field data
 * for a field is first taken from the lookup given at construction; only when that yields null is
 * it resolved through the search execution context's field type.
 */
package io.siren.federate.core.h.search.terms;

import io.siren.federate.core.collector.ResultCollector;
import io.siren.federate.core.h.search.WorkerReport;
import io.siren.federate.core.h.task.BatchOperator;
import io.siren.federate.core.h.task.Pipeline;
import io.siren.federate.core.h.task.SearchOperatorFactory;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.planner.elasticsearch.RenamedField;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.SearchContext;

public class LeafCollectionTask implements LeafConsumer {

  private final LeafReaderContext leafContext;
  private final Pipeline.PipelineStage pipeline;
  private final SearchContext searchContext;
  private final WorkerReport report;
  private final org.elasticsearch.action.search.a fieldDataProvider;
  private final ProjectField[] projectedFields;
  private final ShardId shardId;

  public LeafCollectionTask(LeafReaderContext leafReaderContext,
                            Pipeline.PipelineStage pipelineStage, SearchContext searchContext,
                            WorkerReport report, org.elasticsearch.action.search.a fieldDataLookup, ProjectField[] projectedFields, ShardId shardId) {
    this.projectedFields = projectedFields;
    this.fieldDataProvider = fieldDataLookup;
    this.leafContext = leafReaderContext;
    this.pipeline = pipelineStage;
    this.searchContext = searchContext;
    this.report = report;
    this.shardId = shardId;
  }


  @Override
  public void consume(ResultCollector leafCollector) throws IOException {
    report.markProjectStart();

    // The map is rebuilt on each consume call from the same projected fields.
    Map<String, IndexFieldData> indexFieldDataMap = buildFieldDataMap(projectedFields, searchContext);

    BatchOperator tap = pipeline.createOperator(new SearchOperatorFactory(leafContext, projectedFields,
        leafCollector, indexFieldDataMap, shardId), report);

    // The stop mark is reached only when finish returns without throwing.
    tap.finish();
    report.markProjectStop();
  }

  private Map<String, IndexFieldData> buildFieldDataMap(ProjectField[] projectedFields, SearchContext searchContext) {
    Map<String,IndexFieldData> indexFieldDataMap = new HashMap<>();
    for(ProjectField projectedField : projectedFields) {
      String fieldname = projectedField.getFieldName();
      IndexFieldData fieldData = fieldDataProvider.a(fieldname);
      if (fieldData == null) {
          MappedFieldType fieldType;
          // For a renamed field the type is found under its original name, while the map key stays
          // the projected name.
          if(projectedField instanceof RenamedField) {
            String originalFieldname = ((RenamedField)projectedField).getOriginalFieldName();
            fieldType = searchContext.getSearchExecutionContext().getFieldType(originalFieldname);
          } else {
            fieldType = searchContext.getSearchExecutionContext().getFieldType(fieldname);
          }
          // With no mapped type the field data stays null instead of failing here.
          fieldData = fieldType == null? null : searchContext.getSearchExecutionContext().lookup().getForField(fieldType);
      }
      // Every projected field gets an entry, possibly null; a later field with the same projected
      // name replaces an earlier one.
      indexFieldDataMap.put(fieldname, fieldData);
    }
    return indexFieldDataMap;
  }
}
