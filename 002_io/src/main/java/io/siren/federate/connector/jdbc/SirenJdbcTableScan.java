/*
 * A leaf scan of a SirenJdbcTable in a JDBC convention. It renders as a FROM clause naming the
 * table. Registering it adds Calcite's JDBC rules for its convention to the planner, so other
 * operators can be converted into that convention. The convention passed in becomes the node's
 * trait and is reused by copy and register.
 */
package io.siren.federate.connector.jdbc;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.adapter.jdbc.JdbcConvention;
import org.apache.calcite.adapter.jdbc.JdbcImplementor;
import org.apache.calcite.adapter.jdbc.JdbcRel;
import org.apache.calcite.adapter.jdbc.JdbcRules;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rel2sql.SqlImplementor;

public class SirenJdbcTableScan extends TableScan implements JdbcRel {

    final SirenJdbcTable jdbcTable;

    public SirenJdbcTableScan(RelOptCluster cluster, RelOptTable table, SirenJdbcTable jdbcTable, JdbcConvention jdbcConvention) {
        super(cluster, cluster.traitSetOf(jdbcConvention), table);
        this.jdbcTable = jdbcTable;
        assert jdbcTable != null;
    }

    public SirenJdbcTable getJdbcTable() {
        return this.jdbcTable;
    }

    /**
     * Scans have no inputs; the trait set argument is ignored and the current convention is
     * reused.
     */
    public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        assert inputs.isEmpty();
        return new SirenJdbcTableScan(this.getCluster(), this.table, this.jdbcTable, (JdbcConvention)this.getConvention());
    }

    /**
     * The table name from SirenJdbcTable becomes the FROM clause, with no alias passed.
     */
    public SqlImplementor.Result implement(JdbcImplementor implementor) {
        return implementor.result(this.jdbcTable.getTableName(), ImmutableList.of(SqlImplementor.Clause.FROM), this, null);
    }

    public void register(RelOptPlanner planner) {
        JdbcConvention out = (JdbcConvention)this.getConvention();
        for (RelOptRule rule : JdbcRules.rules(out)) {
            planner.addRule(rule);
        }

    }
}
