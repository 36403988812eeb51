/*
 * Exposes one or more Elasticsearch indices and types as a Calcite table, which the planner turns
 * into a match-all scan node. The constructor builds a statistics object for the same indices and
 * types and records the shard-to-context-id map, caching its size. Subclasses supply the row type.
 * They call addSystemFields for the three system columns and resolveFieldType to map each field's
 * mapping source to a SQL type. getStatistic hands Calcite the same statistics object, which tests
 * may replace.
 */
package io.siren.federate.core.planner.index;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.planner.EsServices;
import io.siren.federate.core.planner.rel.ElasticsearchNode;
import io.siren.federate.core.planner.rel.MatchAllTableScan;

import java.lang.reflect.Type;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.search.SearchShardTarget;

public abstract class IndexTable extends AbstractTable implements TranslatableTable {

    static {
        // Runs once at class load. Under a security manager it first checks the special
        // permission, then touches SqlTypeName inside a privileged block so that enum is
        // initialised with this code's own permissions.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        // load SqlTypeName inside a privileged block
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            SqlTypeName.values();
            return null;
        });
    }

    /**
     * Not final so that setStatistics can replace it; getStatistic reads it on each call.
     */
    private TableStatistics statistics;
    private final String[] indices;
    private final String[] types;
    private final long version;
    private final Map<SearchShardTarget, Long> contextIds;
    /**
     * Taken from contextIds.size() at construction, so later changes to the shared map do not
     * update it.
     */
    private final int contextIdCount;

    public static final String SHARD_ID_FIELD = "_shard_id";
    public static final String SEGMENT_ID_FIELD = "_segment_id";
    public static final String DOC_ID_FIELD = "_doc_id";

    protected IndexTable(EsServices context, String[] indices, String[] types, long version, Map<SearchShardTarget, Long> contextIds) {
        this.statistics = new TableStatistics(context, indices, types);
        this.indices = indices;
        this.types = types;
        this.version = version;
        this.contextIds = contextIds;
        this.contextIdCount = contextIds.size();

    }

    public TableStatistics getStatistics() {
        return statistics;
    }

    @VisibleForTesting
    public void setStatistics(TableStatistics statistics) {
        this.statistics = statistics;
    }

    public Map<SearchShardTarget, Long> getContextIds() {
        return contextIds;
    }

    /**
     * Takes the node id of each shard target and drops repeats, so two shards on one node give one
     * entry. An empty context map gives an empty array.
     */
    public String[] getNodeIds() {
        return contextIds.keySet().stream()
            .map(shardTarget -> shardTarget.getNodeId())
            .distinct()
            .toArray(size -> new String[size]);
    }

    public String[] getIndices() {
        return indices;
    }

    public String[] getTypes() {
        return types;
    }

    public int getContextIdCount() {
        return contextIdCount;
    }

    public long getVersion() {
        return version;
    }

    public Type getElementType() {
        return Object[].class;
    }

    /**
     * Only the last element of the dotted path is looked up in the source map, and its "type"
     * entry picks the SQL type. For path "user.age" with source {age={type=long}} the result is
     * (long, BIGINT). Both string and keyword give VARCHAR, and any other type, such as date,
     * falls to ANY.
     */
    protected FieldType resolveFieldType(String path, Map<String, Object> source) {
        String[] pathElements = path.split("\\.");
        source = (Map) source.get(pathElements[pathElements.length - 1]);
        String type = (String) source.get("type");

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
     * Both subclasses call this before adding mapped fields, so these three columns come first in
     * the row type.
     */
    protected void addSystemFields(RelDataTypeFactory.FieldInfoBuilder fieldInfo) {
        fieldInfo.add(SHARD_ID_FIELD, SqlTypeName.INTEGER);
        fieldInfo.add(SEGMENT_ID_FIELD, SqlTypeName.SMALLINT);
        fieldInfo.add(DOC_ID_FIELD, SqlTypeName.INTEGER);
    }

    @Override
    public RelNode toRel(RelOptTable.ToRelContext context, RelOptTable relOptTable) {
        final RelOptCluster cluster = context.getCluster();
        return new MatchAllTableScan(cluster, cluster.traitSetOf(ElasticsearchNode.CONVENTION), relOptTable, this);
    }

    @Override
    public String toString() {
        return "ElasticsearchTable{" + Arrays.toString(getIndices()) + "." + Arrays.toString(getTypes()) + "}";
    }

    /**
     * Object representing the Elasticsearch and SQL specific types of a field
     */
    static class FieldType {
        private final String esType;
        private final SqlTypeName sqlType;

        FieldType(String esType, SqlTypeName sqlType) {
            this.esType = esType;
            this.sqlType = sqlType;
        }

        String getEsType() {
            return esType;
        }

        SqlTypeName getSqlType() {
            return sqlType;
        }

        /**
         * Equal only when both the mapping type name and the SQL type match. PlainIndexTable
         * relies on this to reject a field that is mapped differently across indices.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            if (!Objects.equals(esType, ((FieldType) obj).esType))
                return false;
            if (!Objects.equals(sqlType, ((FieldType) obj).sqlType))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Mixes in the class name, matching the exact-class check in equals.
            int hashcode = getClass().getName().hashCode();
            hashcode = 31 * hashcode + Objects.hash(esType, sqlType);
            return hashcode;
        }
    }

    @Override
    public Statistic getStatistic() {
        return getStatistics();
    }

}
