/*
 * Exposes a fixed set of concrete indices and type patterns as a Calcite table whose columns are
 * three metadata columns followed by one column per mapped field. The constructor builds the row
 * type once from a map of field names to mapping type names, each turned into a SQL type by
 * fieldTypeOf, and getRowType copies it into whatever type factory Calcite passes. The table also
 * carries the planner context, a version number and a SearchLock of reader context ids. Its
 * Calcite statistic is an ElasticsearchStatistic over the same indices and types, and
 * security-related header values for its indices come from an IndexHeaderResolver.
 */
package io.siren.federate.core.planner.schema;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.planner.PlannerContext;

import java.lang.reflect.Type;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeImpl;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.search.internal.ShardSearchContextId;

/**
 * An elasticsearch table exposes a set of indices and types, with their field
 * mapping, as a Calcite table.
 */
public class ElasticsearchTable extends AbstractTable {

    /**
     * Initializes {@link SqlTypeName} inside a privileged block so that it can
     * be loaded under the security manager.
     */
    static {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            // Callers without SpecialPermission fail here, before any code runs inside the
            // privileged block.
            sm.checkPermission(new SpecialPermission());
        }
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            SqlTypeName.values();
            return null;
        });
    }

    /**
     * Names of the metadata columns that lead every row type, ahead of the mapped fields.
     */
    public static final String SHARD_ID = "_shard_id";
    public static final String SEGMENT_ID = "_segment_id";
    public static final String DOC_ID = "_doc_id";

    /**
     * Not final so tests can swap in another statistics object through setStatistics; getStatistic
     * returns whatever is currently set.
     */
    private ElasticsearchStatistic statistics;
    private final String[] indices;
    private final String[] types;
    private final long version;
    private final SearchLock contextIds;
    private final PlannerContext context;
    private final IndexHeaderResolver securityHeaders;

    private final Map<String, FieldType> fieldTypes;
    /**
     * Built from fieldTypes in the constructor and never reassigned in this class.
     */
    private RelProtoDataType rowType;

    public ElasticsearchTable(PlannerContext context,
                              String[] concreteIndexes,
                              String[] types,
                              long version,
                              SearchLock contextIds,
                              Map<String, String> fieldTypeNames) {
        this.context = context;

        this.indices = concreteIndexes;
        this.types = types;

        this.statistics = new ElasticsearchStatistic(context, this.indices, types);
        this.version = version;
        this.contextIds = contextIds;
        this.securityHeaders = new IndexHeaderResolver(this.context.getThreadPool(),
                this.context.getClusterService(), this.context.getIndexNameResolver());
        this.fieldTypes = mapFieldTypes(fieldTypeNames);
        this.rowType = buildRowType(this.fieldTypes);
    }

    public PlannerContext getContext() {
        return context;
    }

    /**
     * Returns null rather than an empty set when no security header or permissions value applies
     * to these indices.
     */
    public Set<String> getSecuredFields() {
        return securityHeaders.getSecurityFields(getIndices());
    }

    public ElasticsearchStatistic getStatistics() {
        return statistics;
    }

    @VisibleForTesting
    public void setStatistics(ElasticsearchStatistic statistics) {
        this.statistics = statistics;
    }

    public SearchLock getContextIds() {
        return contextIds;
    }

    /**
     * Converts every ShardSearchContextId held in the lock's reader context ids to its string
     * form.
     */
    public String[] getContextIdValues() {
        return Arrays.stream(contextIds.getReaderContextIds().values().toArray(ShardSearchContextId.class))
            .map(ShardSearchContextId::toString).toArray(String[]::new);
    }

    public String[] getIndices() {
        return indices;
    }

    public String[] getTypes() {
        return types;
    }

    public long getVersion() {
        return version;
    }

    public Type getElementType() {
        return Object[].class;
    }

	/**
	 * Maps an Elasticsearch mapping type name to a SQL type: "keyword" becomes VARCHAR and "long"
	 * BIGINT, while any name not listed, such as "date", falls back to ANY; a null name throws
	 * NullPointerException from the switch.
	 */
	protected static FieldType fieldTypeOf(String type) {
        switch (type) {

            case "string":
            case "keyword":
                return new FieldType(type, SqlTypeName.VARCHAR);

            case "long":
                return new FieldType(type, SqlTypeName.BIGINT);

            case "integer":
                return new FieldType(type, SqlTypeName.INTEGER);

            case "double":
                return new FieldType(type, SqlTypeName.DOUBLE);

            case "float":
                return new FieldType(type, SqlTypeName.FLOAT);

            default:
                return new FieldType(type, SqlTypeName.ANY);
        }
    }

    /**
     * Protected so subclasses can change the metadata columns; they are added before any mapped
     * field, so they take the first positions.
     */
    protected void addMetaFields(final RelDataTypeFactory.FieldInfoBuilder fieldInfo) {
        fieldInfo.add(SHARD_ID, SqlTypeName.INTEGER);
        fieldInfo.add(SEGMENT_ID, SqlTypeName.SMALLINT);
        fieldInfo.add(DOC_ID, SqlTypeName.INTEGER);
    }

    /**
     * One entry per field name, with the mapping type name converted and kept alongside the SQL
     * type.
     */
    private static Map<String, FieldType> mapFieldTypes(final Map<String, String> fieldTypes) {
        final Map<String, FieldType> newFieldTypes = new HashMap<>();
        fieldTypes.forEach((field, type) -> {
            FieldType previous = newFieldTypes.put(field, fieldTypeOf(type));
        });
        return newFieldTypes;
    }
    @Override
    public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
        // Applies the prebuilt prototype to the given factory, so the table reports the same
        // columns whichever factory asks.
        return rowType.apply(relDataTypeFactory);
    }

    /**
     * Uses its own SqlTypeFactoryImpl; after the metadata columns, column order follows the
     * HashMap's iteration order, which is unspecified.
     */
    private RelProtoDataType buildRowType(final Map<String, FieldType> fieldTypes) {
        final RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
        final RelDataTypeFactory.FieldInfoBuilder fieldInfo = typeFactory.builder();

        addMetaFields(fieldInfo);

        for (final String field : fieldTypes.keySet()) {
            final SqlTypeName sqlType = fieldTypes.get(field).getSqlType();
            fieldInfo.add(field, typeFactory.createSqlType(sqlType));
        }

        // proto wraps the built struct so getRowType can recreate it in another factory.
        return RelDataTypeImpl.proto(fieldInfo.build());
    }

    @Override
    public String toString() {
        return "ElasticsearchTable{" + Arrays.toString(getIndices()) + "." + Arrays.toString(getTypes()) + "}";
    }

    @Override
    public Statistic getStatistic() {
        return getStatistics();
    }

    /**
     * Pairs the original mapping type name with the SQL type chosen for it; equality and hashing
     * use both.
     */
    static class FieldType {
        private final String esType;
        private final SqlTypeName sqlType;

        FieldType(final String esType, final SqlTypeName sqlType) {
            this.esType = esType;
            this.sqlType = sqlType;
        }

        String getEsType() {
            return esType;
        }

        SqlTypeName getSqlType() {
            return sqlType;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            if (!Objects.equals(this.esType, ((FieldType) obj).esType)) {
                return false;
            }
            if (!Objects.equals(this.sqlType, ((FieldType) obj).sqlType)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Starts from the class name's hash, consistent with equals, which also requires the
            // same runtime class.
            int hashcode = getClass().getName().hashCode();
            hashcode = 31 * hashcode + Objects.hash(esType, sqlType);
            return hashcode;
        }
    }
}
