/*
 * Chooses a DocValuesReader for a planner type: an empty reader when there is no field data, a
 * numeric or sorted-bytes reader for those types, and an exception otherwise.
 */
package io.siren.federate.core.h.task;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;

import io.siren.federate.core.planner.types.PlannerType;

public class DocValuesReaders {

  private DocValuesReaders() {
  }

  public static DocValuesReader create(Class<? extends PlannerType> plannerType, LeafReaderContext context, IndexFieldData<?> fieldData) {
    // Checked first, so missing field data yields an empty reader for any type, even an
    // unsupported one.
    if (fieldData == null) {
      return new EmptyDocValuesReader();
    } else if (PlannerType.isNumeric(plannerType)) {
      return new NumericDocValuesReader(context, (IndexNumericFieldData) fieldData);
    } else if (PlannerType.isBytes(plannerType)) {
      return new SortedBytesDocValuesReader(context, fieldData);
    } else {
      throw new ElasticsearchException("Unable to create a DocValuesReader from a field with type {}", plannerType);
    }
  }
}
