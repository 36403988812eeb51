/*
 * Builds a SearchLookup in which selected field names resolve to a placeholder field type whose
 * field data comes from a TuplesFieldDataLookup rather than from the index mappings.
 * FieldTypeOverridingMapperService returns SyntheticFieldType for the configured names and hands
 * every other name to the wrapped MapperService. The FieldDataSearchLookup constructor resolves
 * field types through the MapperService it is given, then routes field data requests for
 * SyntheticFieldType to the tuples lookup and all other requests to the SearchExecutionContext.
 * Passing the overriding service as mapperService is what lets synthetic types reach that routing.
 * SyntheticFieldType supports only its name: every query, fetch and copy method throws.
 */
package org.elasticsearch.search.lookup;

import static io.siren.federate.core.util.ReflectionUtil.findField;
import static io.siren.federate.core.util.ReflectionUtil.getFieldValue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.Query;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.action.search.FieldDataLookup.TuplesFieldDataLookup;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.MapperRegistry;
import org.elasticsearch.index.mapper.MapperService;
import org.elasticsearch.index.mapper.TextSearchInfo;
import org.elasticsearch.index.mapper.ValueFetcher;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.similarity.SimilarityService;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.xcontent.XContentParserConfiguration;

/**
 * Field types come from the mapper service, field data from the routing lambda, and document
 * sources from stored fields.
 */
public class FieldDataSearchLookup extends SearchLookup {
  
  public FieldDataSearchLookup(
      SearchExecutionContext searchExecutionContext,  
      MapperService mapperService, 
      TuplesFieldDataLookup tuplesFieldDataProviderLookup) {
    
    super(
        mapperService::fieldType, 
        (fieldType, lookup, fielddataOperation) -> {
          // In the shown code, SyntheticFieldType instances are created only by
          // FieldTypeOverridingMapperService, so this branch covers exactly the overridden names.
          if(fieldType instanceof SyntheticFieldType) {
            IndexFieldData fieldData = tuplesFieldDataProviderLookup.lookupFieldData(fieldType.name());
            if(fieldData != null) {
              return fieldData;
            }
            // An overridden name that has no field data in the tuples lookup fails here instead of
            // falling back to index field data. The {} in the message is filled with the field
            // name.
            throw new ElasticsearchException("Unable to get fieldData for field {}", fieldType.name());
          }
          // Every mapped type gets ordinary index field data for the requested operation.
          return searchExecutionContext.getForField(fieldType, fielddataOperation); 
        },
        SourceProvider.fromStoredFields());
  }

  /**
   * MapperService extension that returns SyntheticFieldType for field names
   * for which FieldData is provided from the FieldDataLookup provider. 
   *
   */
  public static class FieldTypeOverridingMapperService extends MapperService {

    /**
     * mapperRegistry has no public accessor, so it is read reflectively to satisfy the superclass
     * constructor.
     */
    private static final Field mapperRegistryField = findField(MapperService.class, "mapperRegistry");
    
    private final MapperService delegate;
    private final Set<String> overriddenFieldNames;

    public static FieldTypeOverridingMapperService create(
        MapperService mapperService,
        ScriptService scriptService,
        Set<String> fields) {
      
      // The registry is copied from the wrapped service, so the superclass is built with the same
      // mapper registry.
      MapperRegistry mapperRegistry = getFieldValue(mapperRegistryField, mapperService);
      return new FieldTypeOverridingMapperService(mapperService, mapperRegistry, scriptService, fields);
    }
    
    private FieldTypeOverridingMapperService(
        MapperService mapperService, 
        MapperRegistry mapperRegistry, 
        ScriptService scriptService,
        Set<String> fields) {
      // The superclass gets empty parts and stub suppliers. Only fieldType is overridden to use the
      // delegate, so other inherited methods run against this bare state.
      super(
          TransportVersion::current,
          mapperService.getIndexSettings(), 
          mapperService.getIndexAnalyzers(), 
          XContentParserConfiguration.EMPTY, 
          new SimilarityService(mapperService.getIndexSettings(), scriptService, Map.of()), 
          mapperRegistry, 
          () -> null, 
          mapperService.getIndexSettings().getMode().idFieldMapperWithoutFieldData(), 
          scriptService);
      
      this.delegate = mapperService;
      // The set is kept by reference, so later changes to it alter which names are overridden.
      this.overriddenFieldNames = fields;
    }

    @Override
    public MappedFieldType fieldType(String fullName) {
      // Matching is on the exact full name. For example, with {"a.b"}, fieldType("a.b") is
      // synthetic but fieldType("a") still goes to the delegate.
      if(overriddenFieldNames.contains(fullName)) {
        return new SyntheticFieldType(fullName);
      }
      // Whatever the delegate returns, including for unknown names, is passed through unchanged.
      return delegate.fieldType(fullName);
    }
  }
  
 private static class SyntheticFieldType extends MappedFieldType {

   public SyntheticFieldType(String name) {
     // Carries only the name: not indexed, not stored, no doc values, no text search info and
     // empty metadata.
     super(name, false, false, false, TextSearchInfo.NONE, Collections.emptyMap());
   }

   /**
    * Copying is unsupported, and clone below delegates here, so cloning raises
    * UnsupportedOperationException rather than CloneNotSupportedException.
    */
   public MappedFieldType copyType() {
     throw new UnsupportedOperationException();
   }

   @Override
   public ValueFetcher valueFetcher(SearchExecutionContext queryShardContext, String s) {
     throw new UnsupportedOperationException();
   }

   @Override
   public String typeName() {
     // Any caller that asks for the type name fails, so this type must stay within the field data
     // path.
     throw new UnsupportedOperationException();
   }

   @Override
   public Query termQuery(Object value, SearchExecutionContext context) {
     throw new UnsupportedOperationException();
   }

   @Override
   public Query existsQuery(SearchExecutionContext context) {
     throw new UnsupportedOperationException();
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
     return copyType();
   }
   
 }
}
