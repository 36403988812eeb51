/*
 * Groups the columns tapped for one projection, keeping their order and the position of the key
 * column, and builds them from projected fields. Without a search context, columns come from
 * TapColumn.create alone. With one, each column is a DocValuesTapField bound to a segment that
 * receives its mapped type and then its field data, in that order because resolving the data reads
 * the type. Field data comes first from the supplied provider, then from built-in handling of the
 * names _id, _shard_id, _segment_id, _doc_id and _score, and last from the search lookup for the
 * mapped type. The set also derives the Arrow schema and checks key and single-value properties
 * across its columns.
 */
package io.siren.federate.core.tap.fields;

import io.siren.federate.core.execution.collector.hits.HitCollection;
import io.siren.federate.core.index.fielddata.DocIdFieldData;
import io.siren.federate.core.index.fielddata.IdFieldData;
import io.siren.federate.core.index.fielddata.OrdinalFieldData;
import io.siren.federate.core.io.rowset.BatchSchema;
import io.siren.federate.core.planner.field.ProjectedField;
import io.siren.federate.core.planner.table.Table;

import java.util.Arrays;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.search.lookup.SearchLookup;

/**
 * A tuple of tap fields with the offset of its key field.
 */
public class TapFieldSet {

    /**
     * Held as passed in, not copied, and getFields returns this same array.
     */
    private final TapColumn[] fields;
    /**
     * Index into fields of the key column; the one-argument constructor uses 0.
     */
    private final int keyOffset;
    private static final int DEFAULT_KEY_OFFSET = 0;

    public TapFieldSet(TapColumn[] tapFields, int keyOffset) {
        this.fields = tapFields;
        this.keyOffset = keyOffset;
    }

    public TapFieldSet(TapColumn[] tapFields) {
        this(tapFields, DEFAULT_KEY_OFFSET);
    }

    public TapColumn[] getFields() {
        return this.fields;
    }

    public int size() {
        return this.fields.length;
    }

    public int getKeyOffset() {
        return keyOffset;
    }

    public BatchSchema fieldIterable() {
        // The supplier makes a fresh iterator on each call, so the schema can be walked more than
        // once, converting the columns again each time.
        return new BatchSchema(() -> Arrays.stream(this.fields).map(tapField -> tapField.toArrowField()).iterator());
    }

    /**
     * Check that the field tuple has four fields, each of them either at the key offset or a key field.
     */
    public boolean hasAllKeys() {
        // Only a set of exactly four columns can qualify.
        if (fields.length == 4) {
            int count = 0;
            for (int i = 0; i < 4; ++i) {
                TapColumn field = fields[i];
                // Indicate we found it if it's in the right position as determined by the offset
                // or by being a keyField
                if ((i == keyOffset) || Table.isKeyField(field.getField())) {
                    ++count;
                }
            }
            return count == 4;
        }
        return false;
    }

    /**
     * The TapFieldTuple contains only single valued fields or not.
     */
    public boolean allSingleValued() {
        // Stops at the first multi-valued column; for doc values columns this check may load the
        // segment's values.
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].isSingleValued() == false) {
                return false;
            }
        }
        return true;
    }

    public static TapFieldSet create(ProjectedField[] projectedFields) {
        return TapFieldFactory.create(projectedFields);
    }

    public static TapFieldSet create(ProjectedField[] projectedFields, SearchContext searchContext,
            HitCollection hitScoreCollector, LeafReaderContext leafReaderContext,
            org.elasticsearch.action.search.a fieldDataProvider) {
        return TapFieldFactory.create(projectedFields, searchContext, hitScoreCollector, leafReaderContext, fieldDataProvider);
    }

    /**
     * Build a field tuple.
     */
    static private class TapFieldFactory {

        private static TapFieldSet create(ProjectedField[] projectedFields) {
            final TapColumn[] tapFields = new TapColumn[projectedFields.length];
            for (int i = 0; i < projectedFields.length; ++i) {
                // These columns get no segment or field data, and they keep projection order.
                TapColumn tapField = TapColumn.create(projectedFields[i]);
                tapFields[i] = tapField;
            }
            return new TapFieldSet(tapFields);
        }

        private static TapFieldSet create(ProjectedField[] projectedFields, SearchContext searchContext,
                HitCollection hitScoreCollector, LeafReaderContext leafReaderContext,
                org.elasticsearch.action.search.a fieldDataProvider) {
            final TapColumn[] tapFields = new TapColumn[projectedFields.length];
            for (int i = 0; i < projectedFields.length; ++i) {
                // Column i matches projected field i, so the default key offset 0 is the first
                // projected field.
                tapFields[i] = createField(projectedFields[i], searchContext, hitScoreCollector, leafReaderContext, fieldDataProvider);
            }
            return new TapFieldSet(tapFields);
        }

        private static TapColumn createField(ProjectedField field, SearchContext searchContext, HitCollection hitScoreCollector,
                LeafReaderContext leafReaderContext, org.elasticsearch.action.search.a fieldDataProvider) {
            // The shard id is used only for the _shard_id column.
            final ShardId shardId = searchContext.indexShard().shardId();
            final SearchExecutionContext searchExecutionContext = searchContext.getSearchExecutionContext();
            DocValuesTapField tapField = TapColumn.create(field, leafReaderContext);
            // The type is set first because the default branch of resolveFieldData reads it; it
            // stays null when the name has no mapping.
            tapField.setFieldType(searchExecutionContext.getFieldType(tapField.getName()));
            tapField.setFieldData(
                resolveFieldData(tapField, hitScoreCollector, searchExecutionContext.lookup(), leafReaderContext, fieldDataProvider, shardId)
            );
            return tapField;
        }

        private static IndexFieldData resolveFieldData(
            DocValuesTapField tapField,
            HitCollection hitScoreCollector,
            SearchLookup searchLookup,
            LeafReaderContext leafReaderContext,
            org.elasticsearch.action.search.a fieldDataProvider,
            ShardId shardId
        ) {
            // A non-null result from the provider takes precedence even over the built-in names
            // below.
            IndexFieldData fieldData = fieldDataProvider.a(tapField.getName());
            if (fieldData != null) {
                return fieldData;
            }
            switch (tapField.getName()) {
                case "_id":
                    return new IdFieldData(tapField.getField());
                case "_shard_id":
                    // Built from the shard id's hash code.
                    return new OrdinalFieldData(tapField.getField(), shardId.hashCode());
                case "_segment_id":
                    // Built from this segment's ordinal within the top-level reader.
                    return new OrdinalFieldData(tapField.getField(), leafReaderContext.ord);
                case "_doc_id":
                    return new DocIdFieldData(tapField.getField());
                case "_score":
                    // Scores exist only if the hit collector kept them; otherwise the request
                    // fails with an IllegalArgumentException.
                    return hitScoreCollector.getScore()
                        .orElseThrow(() -> new IllegalArgumentException("Document scores are missing"));
                default:
                    MappedFieldType fieldType = tapField.getFieldType();
                    if (fieldType != null) {
                        // The search lookup builds field data for the mapped type.
                        return searchLookup.getForField(fieldType);
                    } else {
                        // No mapped type and no provided field data: the field cannot be read
                        throw new IllegalArgumentException("No mapping found for field [" + tapField.getName() + "]");
                    }
            }
        }
    }
}
