package org.elasticsearch.action.search;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.tuple.DataService;
import io.siren.federate.core.io.tuple.batch.TupleBatch;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.planner.elasticsearch.ScriptField;
import io.siren.federate.core.planner.schema.ElasticsearchTable;
import io.siren.federate.core.planner.schema.PlannerType;
import io.siren.federate.core.planner.schema.PlannerType.GeoPointType;
import io.siren.federate.core.planner.schema.PlannerType.KeywordType;
import io.siren.federate.core.planner.schema.PlannerType.TextType;
import io.siren.federate.core.data.DataStagingService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.index.fielddata.plain.PartitionedGeoPointIndexFieldData;
import org.elasticsearch.index.fielddata.plain.PartitionedKeywordIndexFieldData;
import org.elasticsearch.index.fielddata.plain.PartitionedSortedNumericIndexFieldData;
import org.elasticsearch.index.fielddata.plain.ScriptKeywordIndexFieldData;
import org.elasticsearch.index.fielddata.plain.ScriptSortedNumericIndexFieldData;
import org.elasticsearch.script.FieldScript;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.aggregations.support.CoreValuesSourceType;
import org.elasticsearch.search.lookup.SearchLookup;

/**
 * Field data lookups over the stored tuple fields and the computed script fields.
 */
public class FieldDataLookup {
  // The lookup of the fields stored under the job's data ids.
  private final TuplesFieldDataLookup tuplesFieldData;

  // The lookup of the fields computed by scripts.
  private final ScriptFieldDataLookup scriptFieldData;

  /**
   * Instantiate a new field lookup over the given tuple and script field lookups.
   *
   * @param tuplesFieldData the lookup of the stored tuple fields
   * @param scriptFieldData the lookup of the script fields
   */
  public FieldDataLookup(TuplesFieldDataLookup tuplesFieldData, ScriptFieldDataLookup scriptFieldData) {
    this.tuplesFieldData = tuplesFieldData;
    this.scriptFieldData = scriptFieldData;
  }

  /**
   * Look the field up among the script fields first, then among the stored tuple fields.
   *
   * @param fieldname the name of the field to fetch
   * @return the associated IndexFieldData, null if the fieldname has no such field
   */
  public IndexFieldData getFieldData(String fieldname) {
    // A script field shadows a stored tuple field of the same name.
    IndexFieldData fieldData = scriptFieldData.getScriptFieldData(fieldname);
    if (fieldData == null) {
      fieldData = tuplesFieldData.lookupFieldData(fieldname);
    }
    return fieldData;
  }

  /**
   * A lookup of the fields stored under the given data ids. Each field name may come from one data id only.
   */
  public static class TuplesFieldDataLookup {
    private final Function<String, IndexFieldData<?>> lookup;

    private final Map<String, DataId> dataIdsByField = new HashMap<>();
    private final Map<String, ProjectField> fieldsByName = new HashMap<>();

    /**
     * Configure this field lookup to, in turn, configure segment lookups based on the (id, shard) values.
     *
     * @param dataStagingService the service giving access to the stored data
     * @param jobId the id of the current job being processed
     * @param shardHash the shard hash of the shard being queried
     * @param index the index being queried
     * @param dataIds the data ids to lookup in for the job
     */
    public TuplesFieldDataLookup(DataStagingService dataStagingService, String jobId, int shardHash, Index index, @Nullable DataId[] dataIds) {
      // With no data ids, every lookup returns null and getFieldNames is empty.
      if (dataIds == null || dataIds.length == 0) {
        lookup = field -> null;
      } else {
        // Captured by the lookup below and reused for each segment partition it opens.
        final DataService tuplesFactory = new DataService(dataStagingService.getDataStore());
        try {
          for (final DataId dataId : dataIds) {
            for (final ProjectField field : tuplesFactory.open(jobId, dataId).getFields()) {
              if (!ElasticsearchTable.isReservedName(field.getName())) {
                // reserved field names are skipped
                final DataId previous = dataIdsByField.put(field.getName(), dataId);
                assert previous == null;
                fieldsByName.put(field.getName(), field);
              }
            }
          }
        } catch (IOException e) {
          // Failing to open any data id fails the whole lookup, wrapped unchecked.
          throw new ElasticsearchException(e);
        }

        // Each call builds a new IndexFieldData; nothing is kept between calls.
        lookup = fieldLabel -> {
          final DataId dataId = dataIdsByField.get(fieldLabel);
          if (dataId == null) {
            return null;
          }

          // otherwise, prepare an IndexFieldData with a segment-level loader that uses (dataId, shardHash, segmentId)
          final Function<Integer, TupleBatch> segmentLookup = segmentId -> {
            try {
              // The partition key is the shard hash, then the segment id, as decimal strings. For
              // example, shard hash 42 and segment 3 give ["42", "3"].
              return tuplesFactory.openPartition(jobId, dataId, Arrays.asList(Integer.toString(shardHash), Integer.toString(segmentId)));
            } catch (IOException e1) {
              throw new ElasticsearchException(e1);
            }
          };

          // fieldsByName is filled together with dataIdsByField, so a known data id implies a
          // non-null field here.
          final Class<? extends PlannerType> clazz = fieldsByName.get(fieldLabel).getPlannerType();
          if (PlannerType.isNumeric(clazz)) {
            return new PartitionedSortedNumericIndexFieldData(fieldLabel, PlannerType.toNumericType(clazz), segmentLookup);
          } else if (clazz == KeywordType.class || clazz == TextType.class) {
            return new PartitionedKeywordIndexFieldData(fieldLabel, CoreValuesSourceType.KEYWORD, segmentLookup);
          } else if (clazz == GeoPointType.class) {
            return new PartitionedGeoPointIndexFieldData(index, fieldLabel, segmentLookup);
          } else {
            // Any other planner type is read as LONG.
            return new PartitionedSortedNumericIndexFieldData(fieldLabel, IndexNumericFieldData.NumericType.LONG, segmentLookup);
          }
        };
      }
    }

    public IndexFieldData lookupFieldData(final String fieldName) {
      return lookup.apply(fieldName);
    }

    public Set<String> getFieldNames() {
      // Returns the map's live key view, not a copy.
      return dataIdsByField.keySet();
    }
  }

  /**
   * A lookup of the field data of the {@link ScriptField} values, keyed by field name. The scripts are
   * compiled into {@link FieldScript.Factory} instances when the lookup is built.
   */
  public static class ScriptFieldDataLookup {
    private final Map<String, IndexFieldData> fieldDataByName;

    public ScriptFieldDataLookup(ProjectField[] fields, ScriptService scriptService, Index index, SearchLookup lookup) {
      // Fields that are not ScriptField are ignored. Scripts compile eagerly here, and
      // Collectors.toMap throws on duplicate field names.
      fieldDataByName = Arrays.stream(fields)
        .filter(vm -> vm instanceof ScriptField)
        .map(vm -> (ScriptField) vm)
        .collect(Collectors.toMap(ProjectField::getName, field -> {
          try {
            final FieldScript.Factory factory = scriptService.compile(field.getScript(), FieldScript.CONTEXT);
            final FieldScript.LeafFactory searchScript = factory.newFactory(field.getScript().getParams(), lookup);
            if (PlannerType.isNumeric(field.getPlannerType())) {
              return new ScriptSortedNumericIndexFieldData(field.getName(), PlannerType.toNumericType(field.getPlannerType()), searchScript);
            } else if (field.getPlannerType() == KeywordType.class) {
              return new ScriptKeywordIndexFieldData(field.getName(), CoreValuesSourceType.KEYWORD, searchScript);
            } else {
              // Only numeric and keyword types are accepted. This exception is caught below and
              // rethrown as a script compilation failure.
              throw new IllegalArgumentException(String.format("Got unexpected field data type %s for the projected field %s",
                                                               field.getPlannerType(), field.getName()));
            }
          } catch (Exception e) {
            throw new ElasticsearchException("Failed to compile script", e);
          }
        }));
    }

    IndexFieldData getScriptFieldData(String fieldName) {
      return fieldDataByName.get(fieldName);
    }
  }
}
