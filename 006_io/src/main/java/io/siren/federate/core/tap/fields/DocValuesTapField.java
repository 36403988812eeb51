/*
 * Reads one projected column of a single Lucene segment through Elasticsearch field data and hands
 * it out as a doc-values cursor. The caller sets the mapped type and the field data after
 * construction. setFieldData must run before the loaders, hasPlainFieldData or the subclasses'
 * chooseStrategy, since all of them read fieldData. Each subclass loads its per-segment values
 * lazily once and caches them, so isSingleValued and createValues work on the same loaded
 * instance. The long variants expose numeric values as sorted longs, while the terms variants
 * expose binary values and may choose between index and doc-values reads by a cost estimate.
 */
package io.siren.federate.core.tap.fields;

import io.siren.federate.core.planner.field.ProjectedField;
import io.siren.federate.core.tap.docvalues.DocValuesCursor;
import io.siren.federate.core.tap.docvalues.SortedNumericDocValuesCursor;

import java.io.IOException;
import java.util.Objects;
import java.util.function.IntSupplier;

import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.index.Terms;
import org.apache.lucene.util.NumericUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.Version;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.fielddata.AbstractSortedNumericDocValues;
import org.elasticsearch.index.fielddata.DoubleScriptFieldData;
import org.elasticsearch.index.fielddata.FieldData;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.LeafNumericFieldData;
import org.elasticsearch.index.fielddata.LeafOrdinalsFieldData;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;
import org.elasticsearch.index.fielddata.SortedNumericDoubleValues;
import org.elasticsearch.index.fielddata.plain.SortedSetOrdinalsIndexFieldData;
import org.elasticsearch.index.mapper.MappedFieldType;

import io.siren.federate.core.index.fielddata.IdFieldData;
import io.siren.federate.core.index.fielddata.NumericFieldData;
import io.siren.federate.core.tap.docvalues.SortedBinaryDocValuesCursor;

/**
 * A tap field for use with doc values.
 */
public abstract class DocValuesTapField extends TapColumn {

    /**
     * Segment whose reader supplies the field infos, terms and values used below; it is fixed for
     * the object's life.
     */
    protected final LeafReaderContext leafContext;
    /**
     * May stay null when the name has no mapping.
     */
    protected MappedFieldType fieldType;
    /**
     * Source of the per-segment values; once set it is non-null, and every loader and
     * hasPlainFieldData read it.
     */
    protected IndexFieldData fieldData;

    DocValuesTapField(ProjectedField field, LeafReaderContext leafReaderContext) {
        super(field);
        this.leafContext = Objects.requireNonNull(leafReaderContext);
    }

    @Override
    public boolean isSingleValued() {
        // Base default; the subclasses override it after inspecting the loaded values.
        return true;
    }

    public void setFieldType(@Nullable MappedFieldType fieldType) {
        this.fieldType = fieldType;
    }

    @Nullable
    public MappedFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldData(IndexFieldData fieldData) {
        this.fieldData = Objects.requireNonNull(fieldData);
    }

    public IndexFieldData getFieldData() {
        return fieldData;
    }

    public abstract DocValuesCursor createValues();

    @Override
    public boolean isIndexed() {
        // Looks the name up in this segment's field infos only, so the answer can differ between
        // segments of one index.
        FieldInfo fieldInfo = leafContext.reader().getFieldInfos().fieldInfo(getName());
        if (fieldInfo == null) {
            // The field is absent from this segment
            return false;
        }
        // A field stored only as doc values has IndexOptions.NONE, so true means postings exist
        // and the index can be read for it.
        return IndexOptions.NONE != fieldInfo.getIndexOptions();
    }

    @Override
    public boolean hasPlainFieldData() {
        assert fieldData != null : "Unexpected null value for index field data in leaf tap field.";
        // _id field data is not plain field data
        return !(fieldData instanceof IdFieldData);
    }

    @Override
    public TapStrategy chooseStrategy(int count) {
        // The base class always reads doc values; TermsTapField is the only class here that may
        // choose the index.
        return TapStrategy.DOC_VALUES;
    }

    /**
     * The column "_shard_id" gets its own arrow field.
     */
    @Override
    public Field toArrowField() {
        // The shard id column is built by the field factory with a byte argument instead of the
        // inherited Arrow field.
        if ("_shard_id".equals(getName())) {
            return fieldFactory.createField((byte) 0);
        } else {
            return super.toArrowField();
        }
    }

    /**
     * A numeric doc values field.
     */
    public static class LongDocValuesTapField extends DocValuesTapField {

        /**
         * Cached per-segment values, null until the first load; every cursor from createValues
         * wraps this same instance.
         */
        protected SortedNumericDocValues longValues;

        LongDocValuesTapField(ProjectedField field, LeafReaderContext leafReaderContext) {
            super(field, leafReaderContext);
        }

        protected SortedNumericDocValues loadLongValues() {
            if (longValues == null) {
                // The loaded leaf data is cast to LeafNumericFieldData, so any other kind throws
                // ClassCastException here.
                longValues = ((LeafNumericFieldData) fieldData.load(leafContext)).getLongValues();
            }
            return longValues;
        }

        @Override
        public boolean isSingleValued() {
            // unwrapSingleton returns non-null only when the segment stores at most one value per
            // document.
            return DocValues.unwrapSingleton(loadLongValues()) != null;
        }

        @Override
        public DocValuesCursor createValues() {
            return new SortedNumericDocValuesCursor(loadLongValues());
        }
    }

    /**
     * This type tap ensures stocking as long type
     */
    public static class NumericDocValuesTapField extends LongDocValuesTapField {

        NumericDocValuesTapField(ProjectedField field, LeafReaderContext leafReaderContext) {
            super(field, leafReaderContext);
        }

        @Override
        protected SortedNumericDocValues loadLongValues() {
            if (longValues == null) {
                // The field data's class picks the loader, with the first matching branch winning.
                if (fieldData instanceof NumericFieldData) {
                    longValues = ((LeafNumericFieldData) fieldData.load(leafContext)).getLongValues();
                } else if (fieldData instanceof DoubleScriptFieldData) {
                    // Script-computed doubles are wrapped so that consumers still see longs.
                    SortedNumericDoubleValues values = ((LeafNumericFieldData) fieldData.load(leafContext)).getDoubleValues();
                    longValues = new AbstractSortedNumericDocValues() {
                        @Override
                        public boolean advanceExact(int doc) throws IOException {
                            return values.advanceExact(doc);
                        }

                        @Override
                        public long nextValue() {
                            try {
                                // doubleToSortableLong keeps numeric order, e.g. -1.0 maps to a
                                // smaller long than 2.5. The override cannot throw IOException, so
                                // it is rethrown unchecked.
                                return NumericUtils.doubleToSortableLong(values.nextValue());
                            } catch (IOException e) {
                                throw new IllegalStateException(e);
                            }
                        }

                        @Override
                        public int docValueCount() {
                            return values.docValueCount();
                        }
                    };
                } else {
                    // Final fallback to directly read the doc value since we don't know the field type
                    try {
                        // getSortedNumeric returns an empty instance when the segment lacks the
                        // field, and throws IllegalStateException when the field has an
                        // incompatible doc values type.
                        longValues = DocValues.getSortedNumeric(leafContext.reader(), getName());
                    } catch (IOException ex) {
                        throw new IllegalStateException("Cannot load doc values", ex);
                    }
                }
            }
            return longValues;
        }

    }

    /**
     * A doc values field read as binary values.
     */
    public static class TermsTapField extends DocValuesTapField {

        /**
         * Only valid after loadBytesValues has run; isSingleValued forces that load first.
         */
        private boolean singleValued = false;
        private SortedBinaryDocValues bytesValues;
        /**
         * Multiplier for the index-cost estimate: 10 when the running version is after V_7_10_2,
         * else 5.
         */
        private static final IntSupplier costFactor = () -> Version.CURRENT.after(Version.V_7_10_2) ? 10 : 5;

        TermsTapField(ProjectedField field, LeafReaderContext leafReaderContext) {
            super(field, leafReaderContext);
        }

        private SortedBinaryDocValues loadBytesValues() {
            if (bytesValues == null) {
                // we need to guard against the few types of fields that don't support ordinals by detecting
                // if a Fielddata is a SortedSetOrdinalsIndexFieldData then we know ordinals are supported
                if (fieldData instanceof SortedSetOrdinalsIndexFieldData) {
                    // Ordinal-backed data gives a SortedSetDocValues, and its singleton check
                    // tells whether each document has at most one term.
                    SortedSetDocValues wrapped = ((LeafOrdinalsFieldData) fieldData.load(leafContext)).getOrdinalsValues();
                    singleValued = DocValues.unwrapSingleton(wrapped) != null;
                    // Converts ordinals into the term bytes of each document.
                    bytesValues = FieldData.toString(wrapped);
                } else {
                    bytesValues = fieldData.load(leafContext).getBytesValues();
                    // Without ordinals there is no singleton check, so the field is treated as
                    // multi valued.
                    singleValued = false;
                }
            }
            return bytesValues;
        }

        @Override
        public boolean isSingleValued() {
            // Called to set singleValued as a side effect.
            loadBytesValues();
            return singleValued;
        }

        @Override
        public DocValuesCursor createValues() {
            return new SortedBinaryDocValuesCursor(loadBytesValues());
        }

        @Override
        public TapStrategy chooseStrategy(int count) {
            // Without postings only doc values can be read, and non-plain (_id) field data must go
            // through the index. Otherwise the index is chosen when the segment's distinct term
            // count is below the estimated cost.
            if (isIndexed() == false) {
                return TapStrategy.DOC_VALUES;
            } else if (hasPlainFieldData() == false) {
                return TapStrategy.INDEX;
            } else {
                double terms = termsCount();
                // Example: 1000 terms, an average of 1.5 occurrences per document, count 200 and
                // factor 10 give a cost of 1.5 * 200 * 10 = 3000; since 1000 < 3000, INDEX is
                // chosen.
                return terms < estimateIndexCost(count) ? TapStrategy.INDEX : TapStrategy.DOC_VALUES;
            }
        }

        private double termsCount() {
            try {
                Terms terms = leafContext.reader().terms(getName());
                assert terms != null : "This should only be called if the field has both an index and a doc values";
                // The total terms count is used as an estimation
                return terms.size();
            } catch (IOException e) {
                throw new ElasticsearchException(e);
            }
        }

        /**
         * Cost of reading the requested documents through postings, scaled by the
         * version-dependent factor.
         */
        private double estimateIndexCost(int documentCount) {
            return averageTermFreq() * documentCount * costFactor.getAsInt();
        }

        /**
         * Returns the average number of term occurrences per document that has the given field in the segment.
         */
        private double averageTermFreq() {
            try {
                Terms terms = leafContext.reader().terms(getName());
                assert terms != null : "This should only be called if the field has both an index and a doc values";
                long count = terms.getSumTotalTermFreq();
                // Sum of all term frequencies divided by the number of documents that have the
                // field; e.g. 300 occurrences over 200 documents gives 1.5.
                return (double) count / terms.getDocCount();
            } catch (IOException e) {
                throw new ElasticsearchException("Cannot estimate cardinality of field " + getName(), e);
            }
        }
    }

    /**
     * A terms field that always reads doc values.
     */
    public static class KeywordTapField extends TermsTapField {

        KeywordTapField(ProjectedField field, LeafReaderContext leafReaderContext) {
            super(field, leafReaderContext);
        }

        @Override
        public TapStrategy chooseStrategy(int count) {
            // Bypasses the inherited cost comparison, so keyword columns read doc values whatever
            // the counts.
            return TapStrategy.DOC_VALUES;
        }
    }
}
