/*
 * Chooses the producer for one projected field on one leaf. Missing field data gives a producer
 * whose values are all null. Otherwise a doc values reader is built for the planner type, which
 * selects either the doc values producer or the array producer; any other type throws.
 */
package io.siren.federate.core.h.search.terms;

import io.siren.federate.core.h.task.DocValuesReader;
import io.siren.federate.core.h.task.DocValuesReaders;
import io.siren.federate.core.planner.type.PlannerType;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.fielddata.IndexFieldData;

public class ProducerFactory {

  public static BaseProducer create(LeafReaderContext leafReaderContext, Class<? extends PlannerType> plannerType, IndexFieldData indexFieldData) {
      //no field data available, return null producer
      if (indexFieldData == null) {
          return new HolderProducer.NullProducer(leafReaderContext);
      }
      // The reader is created before the type checks, so it is built even when neither check
      // matches and the call throws.
      DocValuesReader docValues = DocValuesReaders.create(plannerType, leafReaderContext, indexFieldData);
      // Checked before the array case, so a type that satisfies both gets the doc values producer.
      if (PlannerType.isDocValues(plannerType)) {
          return new HolderProducer.DocValuesProducer(leafReaderContext, docValues);
      }
      if (PlannerType.isArray(plannerType)) {
          return new ArrayTermProducer(leafReaderContext, docValues);
      }
      // Reached only for field data whose planner type is neither doc values nor array.
      throw new ElasticsearchException("Unable to create a TermProducer from a field with type {}", plannerType);
  }
}
