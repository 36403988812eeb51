/*
 * Describes the columns of the batches a tap emits. TapSchema holds an array of TapFields, each a
 * projected field with its Arrow field. create builds SchemaFields instead, pairing each field
 * with a DocValuesReader for one segment that createReader picks by name. Meta columns are
 * computed from the document number, the segment ordinal or the shard; scores come from the
 * collected document set; "_id" is decoded from stored fields; floating-point field data becomes
 * sortable longs, so every numeric column is read as longs.
 */
package io.siren.federate.core.task.exec.join;

import io.siren.federate.core.index.column.NamedColumn;
import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.task.collect.DocSet;
import io.siren.federate.core.task.exec.docvalues.DocValuesReader;
import io.siren.federate.core.task.exec.docvalues.SortedBinaryDocValuesReader;
import io.siren.federate.core.task.exec.docvalues.SortedNumericDocValuesReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;
import org.elasticsearch.index.fielddata.AbstractSortedNumericDocValues;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.LeafFieldData;
import org.elasticsearch.index.fielddata.LeafNumericFieldData;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;
import org.elasticsearch.index.fielddata.SortedNumericDoubleValues;
import org.elasticsearch.index.mapper.IdFieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.Uid;
import org.elasticsearch.search.internal.SearchContext;

/**
 * The schemas of the pipelines of a task.
 */
public final class PipelineSchemas {

    /**
     * The type id of the plain values vectors that the taps write.
     */
    private static final byte PLAIN_VALUES = 1;

    private PipelineSchemas() {
    }

    /**
     * The schema of the batches that a tap emits: one column a projected field, in the order of
     * the fields. The key columns are those of the fields marked as keys.
     */
    public static final class TapSchema {

        private final TapField[] fields;
        private final Schema outputSchema;

        private TapSchema(TapField[] fields) {
            this.fields = fields;
            // The lambda is an Iterable over the Arrow fields in array order, so output column i
            // is fields[i].
            this.outputSchema = new Schema(() -> Arrays.stream(fields).map(TapField::getField).iterator());
        }

        public static TapSchema of(ProjectField[] fields) {
            // Fields built here are plain TapFields and carry no reader; only create attaches
            // readers.
            return new TapSchema(Arrays.stream(fields).map(TapField::new).toArray(TapField[]::new));
        }

        /**
         * The schema of a tap over one segment: each field comes with the reader of its values in
         * that segment, for the documents of the given set.
         */
        public static TapSchema create(ProjectField[] fields, SearchContext searchContext, DocSet docSet,
                                       LeafReaderContext leafReaderContext) {
            final TapField[] tapFields = new TapField[fields.length];
            // Readers are created in field order and by the original index name; an unmapped field
            // or missing scores throws, and no schema is built.
            for (int i = 0; i < fields.length; i++) {
                tapFields[i] = new SchemaField(fields[i], createReader(fields[i].getOriginalName(), searchContext, docSet, leafReaderContext));
            }
            return new TapSchema(tapFields);
        }

        public Schema getOutputSchema() {
            return outputSchema;
        }

        public TapField[] getFields() {
            return fields;
        }

        public TapField get(int index) {
            return fields[index];
        }

        public int size() {
            return fields.length;
        }

        public int[] getKeyOffsets() {
            // Recomputed on each call from the key setting of each field. For example, fields [a
            // key, b, c key] give [0, 2], and no keys give an empty array.
            return IntStream.range(0, fields.length).filter(i -> fields[i].getSourceField().getSettings().isKey()).toArray();
        }
    }

    /**
     * A column of a tap: the projected field it holds and the Arrow field of its vector.
     */
    public static class TapField {

        private final ProjectField sourceField;
        private final Field field;

        TapField(ProjectField sourceField) {
            this.sourceField = sourceField;
            // Every column is given the PLAIN_VALUES vector type id.
            this.field = sourceField.toArrowField(PLAIN_VALUES);
        }

        public ProjectField getSourceField() {
            return sourceField;
        }

        public Field getField() {
            return field;
        }

        /**
         * The name of the field in the index.
         */
        public String getFieldName() {
            return sourceField.getOriginalName();
        }
    }

    /**
     * A column of a tap over one segment, with the reader of the values of its field.
     */
    public static final class SchemaField extends TapField {

        private final DocValuesReader reader;

        SchemaField(ProjectField sourceField, DocValuesReader reader) {
            super(sourceField);
            this.reader = reader;
        }

        public DocValuesReader getReader() {
            return reader;
        }
    }

    /**
     * The meta fields "_doc_id", "_segment_id" and "_shard_id" are the document number, the
     * ordinal of the segment and the hash of the shard id; "_score" comes from the column of the
     * collected documents; "_id" is read from the stored fields; other fields from their field
     * data.
     */
    private static DocValuesReader createReader(String name, SearchContext searchContext, DocSet docSet,
                                                LeafReaderContext leafReaderContext) {
        // The meta names are matched before any mapping lookup, so they need no mapping in the
        // index.
        switch (name) {
            case "_doc_id":
                // The document number is the one within the segment, not within the top-level
                // reader.
                return new SortedNumericDocValuesReader(new PerDocValue(doc -> doc));
            case "_segment_id":
                // ord is the position of the segment within its top-level reader, the same for
                // every document of the segment.
                return new SortedNumericDocValuesReader(new PerDocValue(doc -> leafReaderContext.ord));
            case "_shard_id":
                // Computed once, so every document of the segment gets the same value.
                final int shardHash = searchContext.indexShard().shardId().hashCode();
                return new SortedNumericDocValuesReader(new PerDocValue(doc -> shardHash));
            case "_score":
                // Scores are read from the column of the document set; without that column,
                // building the schema fails here.
                final NamedColumn scores = docSet.getColumn()
                        .orElseThrow(() -> new IllegalArgumentException("Document scores are missing"));
                // One holder is reused for every document: each call fills it and returns its
                // value before the next call.
                final NullableUInt8Holder holder = new NullableUInt8Holder();
                return new SortedNumericDocValuesReader(new PerDocValue(doc -> {
                    scores.getVector().getValue(doc, holder);
                    return holder.value;
                }));
            // IdFieldMapper.NAME is "_id"; it is read from the stored fields of each document.
            case IdFieldMapper.NAME:
                return new SortedBinaryDocValuesReader(new StoredIdValues(leafReaderContext));
            default:
                final MappedFieldType fieldType = searchContext.getSearchExecutionContext().getFieldType(name);
                // Fields missing from the mapping throw rather than yield an empty column.
                if (fieldType == null) {
                    throw new IllegalArgumentException("No mapping found for field [" + name + "]");
                }
                final IndexFieldData<?> fieldData = searchContext.getSearchExecutionContext()
                        .getForField(fieldType, MappedFieldType.FielddataOperation.SEARCH);
                // Field data is loaded for this segment only, so the reader is valid only with
                // this leaf's document numbers.
                final LeafFieldData leafFieldData = fieldData.load(leafReaderContext);
                if (leafFieldData instanceof LeafNumericFieldData numericFieldData) {
                    // Floating-point types are converted to sortable longs; other numeric types
                    // are read directly as longs.
                    return isFloat(fieldType)
                            ? new SortedNumericDocValuesReader(new SortableDoubleValues(numericFieldData.getDoubleValues()))
                            : new SortedNumericDocValuesReader(numericFieldData.getLongValues());
                }
                // Non-numeric field data, such as keywords, is read as sorted bytes.
                return new SortedBinaryDocValuesReader(leafFieldData.getBytesValues());
        }
    }

    private static boolean isFloat(MappedFieldType fieldType) {
        // Decided from the mapping type name; any numeric type not listed here is read through the
        // long values.
        return switch (fieldType.typeName()) {
            case "double", "float", "half_float", "scaled_float" -> true;
            default -> false;
        };
    }

    /**
     * A single value a document, computed from the document number.
     */
    private static final class PerDocValue extends AbstractSortedNumericDocValues {
        private final java.util.function.IntToLongFunction value;
        /**
         * Starts at -1 before the first advanceExact, as Lucene doc values iterators report before
         * they are positioned.
         */
        private int doc = -1;

        PerDocValue(java.util.function.IntToLongFunction value) {
            this.value = value;
        }

        @Override
        public boolean advanceExact(int target) {
            // Every document has exactly one value, so any target is accepted.
            doc = target;
            return true;
        }

        @Override
        public int docID() {
            return doc;
        }

        @Override
        public long nextValue() {
            return value.applyAsLong(doc);
        }

        @Override
        public int docValueCount() {
            return 1;
        }
    }

    /**
     * Doubles as sortable longs, which keep their order.
     */
    private static final class SortableDoubleValues extends AbstractSortedNumericDocValues {
        private final SortedNumericDoubleValues values;

        SortableDoubleValues(SortedNumericDoubleValues values) {
            this.values = values;
        }

        @Override
        public boolean advanceExact(int target) throws IOException {
            return values.advanceExact(target);
        }

        @Override
        public long nextValue() throws IOException {
            // doubleToSortableLong keeps order: 1.5 gives a smaller long than 2.0, and negative
            // values stay below positive ones.
            return NumericUtils.doubleToSortableLong(values.nextValue());
        }

        @Override
        public int docValueCount() {
            return values.docValueCount();
        }
    }

    /**
     * The "_id" of the documents, read from their stored fields.
     */
    private static final class StoredIdValues extends SortedBinaryDocValues {
        private final StoredFields storedFields;
        /**
         * One BytesRef is reused and repointed at each decoded id, so a caller must copy any value
         * it keeps past the next advanceExact.
         */
        private final BytesRef id = new BytesRef();
        private boolean found;

        StoredIdValues(LeafReaderContext leafReaderContext) {
            try {
                // The stored fields reader is opened once per segment; an I/O failure here
                // surfaces as IllegalStateException when the schema is created.
                this.storedFields = leafReaderContext.reader().storedFields();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the stored fields", e);
            }
        }

        @Override
        public boolean advanceExact(int doc) throws IOException {
            // Reset so that a document with no stored "_id" returns false rather than the previous
            // document's id.
            found = false;
            storedFields.document(doc, new StoredFieldVisitor() {
                @Override
                public Status needsField(FieldInfo fieldInfo) {
                    // Once the id is decoded, the visit stops and skips the remaining stored
                    // fields.
                    if (found) {
                        return Status.STOP;
                    }
                    // Only "_id" is loaded; every other stored field is skipped.
                    return IdFieldMapper.NAME.equals(fieldInfo.name) ? Status.YES : Status.NO;
                }

                @Override
                public void binaryField(FieldInfo fieldInfo, byte[] value) {
                    // Uid.decodeId turns the stored encoding back into the id string, which the
                    // BytesRef holds as UTF-8.
                    final BytesRef decoded = new BytesRef(Uid.decodeId(value));
                    id.bytes = decoded.bytes;
                    id.offset = decoded.offset;
                    id.length = decoded.length;
                    found = true;
                }
            });
            return found;
        }

        @Override
        public int docValueCount() {
            return 1;
        }

        @Override
        public BytesRef nextValue() {
            // Returns the shared instance filled by the last advanceExact.
            return id;
        }
    }
}
