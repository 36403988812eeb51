/*
 * Chooses and builds the scan Source that reads a tap schema's columns for a set of hits in one
 * Lucene segment. createScan sends a one-column schema down the singleton path and any other
 * schema down the cartesian path. In both paths ScanStrategy.choose decides, from the schema and
 * the hit count, whether to read through the terms index or through doc values. Doc-values scans
 * get one cursor per column, and the DOC_VALUES_CARTESIAN_PRODUCT path also wraps each cursor in a
 * producer matched to the column's Java value type.
 */
package io.siren.federate.core.tap.scan;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.execution.TaskExecutionContext;
import io.siren.federate.core.pipeline.Source;
import io.siren.federate.core.tap.docvalues.DocValuesCursor;
import io.siren.federate.core.tap.docvalues.DocValuesProducer;
import io.siren.federate.core.tap.docvalues.DocValuesProducerFactory;
import io.siren.federate.core.tap.fields.DocValuesTapField;
import io.siren.federate.core.tap.fields.TapColumn;
import io.siren.federate.core.tap.fields.TapFieldSet;
import io.siren.federate.core.execution.search.hits.HitCollection;
import io.siren.federate.core.planner.table.Table;

import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.lucene.index.LeafReaderContext;

public class ScanOperatorFactory {
  private final LeafReaderContext leafContext;
  private final HitCollection hits;
  private final TapFieldSet schema;

  /**
   * Leaves the segment and hits null with an empty field set; createScan calls hits.size(), so
   * only getSchema or an overriding subclass can use an instance built this way.
   */
  @VisibleForTesting
  protected ScanOperatorFactory() {
    leafContext = null;
    hits = null;
    schema = new TapFieldSet(new TapColumn[0]);
  }

  /**
   * All three arguments are required; requireNonNull throws NullPointerException on null.
   */
  public ScanOperatorFactory(LeafReaderContext leafReaderContext, HitCollection hits, TapFieldSet schema) {
    this.leafContext = Objects.requireNonNull(leafReaderContext);
    this.hits = Objects.requireNonNull(hits);
    this.schema = Objects.requireNonNull(schema);
  }

  public TapFieldSet getSchema() {
    return schema;
  }

  public Source createScan(TaskExecutionContext taskExecutionContext, BufferAllocator allocator) {
    if (schema.size() == 1) {
      return createSingletonScan(taskExecutionContext, allocator);
    }
    return createCartesianScan(taskExecutionContext, allocator);
  }

  private Source createSingletonScan (TaskExecutionContext taskExecutionContext, BufferAllocator allocator) {
    // Unwrap the single field of the scan
    TapColumn field = schema.getFields()[schema.getKeyOffset()];
    assert !Table.isMetaField(field.getName()) : "Singleton tap does not project meta-fields";
    assert !"_score".equals(field.getName()) : "Singleton tap does not project score field";
    // Check the scan strategy against the available information
    switch (ScanStrategy.choose(schema, hits.size())) {
      case INDEX:
        return new IndexSingletonScan(taskExecutionContext, schema, allocator, leafContext, hits);
      case DOC_VALUES:
        DocValuesCursor reader = ((DocValuesTapField) field).createValues();
        return new SingleDocValueTap(taskExecutionContext, schema, allocator, hits, reader);
      // Any other strategy is rejected for a single column.
      default:
        throw new UnsupportedOperationException("Unexpected scan strategy");
    }
  }

  private Source createCartesianScan(TaskExecutionContext taskExecutionContext, BufferAllocator allocator) {
    // Check the scan strategy against the available information
    switch (ScanStrategy.choose(schema, hits.size())) {
      case INDEX:
        // The index scan gets the key offset so it can enumerate the key column's terms; it finds
        // the metadata columns by name.
        return new IndexCartesianScan(taskExecutionContext, schema, allocator, leafContext, hits, schema.getKeyOffset());
      case SINGLETON_DOC_VALUES_CARTESIAN_PRODUCT:
        // Builds one doc-values cursor per column, in schema order.
        return new DocValuesCartesianScan(taskExecutionContext, schema, allocator, hits, docValuesReaders(schema));
      case DOC_VALUES_CARTESIAN_PRODUCT:
        // Each column's cursor is paired with a producer built for the Java class of the column's
        // value type.
        return new MultiDocValuesTap(
            taskExecutionContext,
            schema,
            allocator,
            hits,
            docValuesProducers(schema.getFields(), docValuesReaders(schema)));
      default:
        throw new UnsupportedOperationException("Unexpected scan strategy");
    }
  }

  /**
   * Every column must be a DocValuesTapField, or the cast throws ClassCastException; cursor i
   * belongs to column i.
   */
  private DocValuesCursor[] docValuesReaders(TapFieldSet schema) {
    TapColumn[] tapFields = schema.getFields();
    DocValuesCursor[] readers = new DocValuesCursor[tapFields.length];
    for (int i = 0; i < readers.length; i++) {
      TapColumn tapField = tapFields[i];
      readers[i] = ((DocValuesTapField) tapField).createValues();
    }
    return readers;
  }

  /**
   * Entry i of the result pairs column i with cursor i; the assertion checks that both arrays have
   * the same length.
   */
  private DocValuesProducer[] docValuesProducers(TapColumn[] tapFields, DocValuesCursor[] docValuesReaders) {
    assert tapFields.length == docValuesReaders.length;
    DocValuesProducer[] docValuesProducers = new DocValuesProducer[tapFields.length];
    for (int i = 0; i < tapFields.length; i++) {
      docValuesProducers[i] = DocValuesProducerFactory.create(
          tapFields[i].getValueType().getJavaClass(),
          docValuesReaders[i]
      );
    }
    return docValuesProducers;
  }


}
