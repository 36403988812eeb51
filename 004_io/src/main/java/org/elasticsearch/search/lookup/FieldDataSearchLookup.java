/*
 * Builds a search lookup in which a given set of field names resolves to placeholder field types
 * whose field data comes from a separate provider, while every other field goes through the
 * shard's normal mapper service and field-data function. The constructor wraps the shard's mapper
 * service so the chosen names map to placeholder types, then hands it to the superclass.
 * getLeafSearchLookup then swaps the per-leaf doc lookup's field-data function, via reflection,
 * for one that sends placeholder types to the provider and all other types to the original
 * function.
 */
package org.elasticsearch.search.lookup;

import io.siren.federate.core.util.Reflections;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.Function;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Query;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.FieldDataLookup;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.MapperService;
import org.elasticsearch.index.query.QueryShardContext;
import org.elasticsearch.index.mapper.MapperRegistry;

public class FieldDataSearchLookup extends SearchLookup {

    /**
     * Provider consulted for the field data of placeholder-typed fields; the constructor also
     * takes from it the set of names to override.
     */
    private final FieldDataLookup.TuplesFieldDataLookup tuplesFieldDataLookup;
    /**
     * Reflective handles to private fields of SearchLookup and LeafDocLookup, resolved once and
     * shared by all instances.
     */
    private static final Field fieldsLookupField = Reflections.field(SearchLookup.class, "fieldsLookup");
    private static final Field fieldDataLookupField = Reflections.field(LeafDocLookup.class, "fieldDataLookup");
    private final FieldsLookup fieldsLookup;

    public FieldDataSearchLookup(QueryShardContext shardContext, FieldDataLookup.TuplesFieldDataLookup tuplesFieldDataProviderLookup) {
        super(new FieldTypeOverridingMapperService(shardContext.getMapperService(), tuplesFieldDataProviderLookup.a()),
              shardContext::getForField, shardContext.getTypes());
        this.tuplesFieldDataLookup = tuplesFieldDataProviderLookup;
        // Read after super() so the fields lookup built by the superclass is reused for each leaf
        // lookup.
        this.fieldsLookup = (FieldsLookup) Reflections.get(fieldsLookupField, this);
    }

    public LeafSearchLookup getLeafSearchLookup(LeafReaderContext context) {

        LeafDocLookup leafDocLookup = doc().getLeafDocLookup(context);
        // The original function is captured before being overwritten, so non-placeholder types
        // still delegate to it rather than to the replacement.
        Function<MappedFieldType, IndexFieldData<?>> fieldDataLookup =
                (Function<MappedFieldType, IndexFieldData<?>>) Reflections.get(fieldDataLookupField, leafDocLookup);

        // Serve field data of tuple fields from the provider, everything else from the original lookup
        Reflections.set(fieldDataLookupField, leafDocLookup, (Function<MappedFieldType, IndexFieldData>) (mappedFieldType) -> {
            // SyntheticFieldType is only created by FieldTypeOverridingMapperService, so this
            // branch covers exactly the overridden names.
            if (mappedFieldType instanceof SyntheticFieldType) {
                IndexFieldData fieldData = tuplesFieldDataLookup.a(mappedFieldType.name());
                // A field with no provider entry fails the whole lookup instead of yielding null
                // field data.
                if (fieldData == null) {
                    throw new ElasticsearchException("Unable to get fieldData for field {}", mappedFieldType.name());
                }
                return fieldData;
            } else {
                return fieldDataLookup.apply(mappedFieldType);
            }
        });
        // Built from the patched leafDocLookup, so doc-value access through this leaf lookup uses
        // the routing function above.
        return new LeafSearchLookup(context, leafDocLookup, source(), fieldsLookup.getLeafFieldsLookup(context));
    }

    /**
     * Mapper service that resolves the given field names to placeholder field types
     * and delegates all other names to the wrapped service.
     */
    private static class FieldTypeOverridingMapperService extends MapperService {

        private static final Field mapperRegistryField = Reflections.field(MapperService.class, "mapperRegistry");
        private final MapperService delegate;
        private final Set<String> overriddenFieldNames;

        public FieldTypeOverridingMapperService(MapperService mapperService, Set<String> fields) {
            // Settings, analyzers and the mapper registry come from the wrapped service; null and
            // constant suppliers fill the other arguments, and lookups go through the fieldType
            // override below.
            super(mapperService.getIndexSettings(), mapperService.getIndexAnalyzers(), null, null,
                  (MapperRegistry) Reflections.get(mapperRegistryField, mapperService), () -> null, () -> false);
            delegate = mapperService;
            overriddenFieldNames = fields;
        }

        @Override
        public MappedFieldType fieldType(String fullName) {
            // With overridden names {"x"}, fieldType("x") returns a new SyntheticFieldType named
            // "x" on each call, while fieldType("y") returns the wrapped service's answer.
            if (overriddenFieldNames.contains(fullName)) {
                return new SyntheticFieldType(fullName);
            } else {
                return delegate.fieldType(fullName);
            }
        }
    }

    /**
     * Placeholder field type that only carries a name.
     */
    private static class SyntheticFieldType extends MappedFieldType {

        private final String name;

        public SyntheticFieldType(String fullName) {
            this.name = fullName;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public MappedFieldType clone() {
            // Cloning, type name and query building all throw, so this type must only reach code
            // that asks for its name and field data.
            throw new UnsupportedOperationException();
        }

        @Override
        public String typeName() {
            throw new UnsupportedOperationException();
        }

        public Query termQuery(Object value, QueryShardContext context) {
            throw new UnsupportedOperationException();
        }

        public Query existsQuery(QueryShardContext context) {
            throw new UnsupportedOperationException();
        }
    }
}
