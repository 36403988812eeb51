/*
 * Wraps a RelDistribution trait together with a Partitioning that records where the data lives.
 * The planner sees an ordinary distribution, while LogicalExchange can read the partitioning.
 * Every RelDistribution method delegates to the wrapped trait, and the partitioning adds no
 * behaviour to trait matching or ordering.
 */
package io.siren.federate.core.planner.aqp.relbuild;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.calcite.plan.RelMultipleTrait;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.util.mapping.Mappings;

public class PartitionedDistribution implements RelDistribution {

    private final RelDistribution distribution;
    private final Partitioning partitioning;

    public PartitionedDistribution(RelDistribution distribution, Partitioning partitioning) {
        this.distribution = distribution;
        this.partitioning = partitioning;
    }

    @Nonnull
    @Override
    public Type getType() {
        return distribution.getType();
    }

    @Nonnull
    @Override
    public List<Integer> getKeys() {
        return distribution.getKeys();
    }

    public Partitioning getPartitioning() {
        return partitioning;
    }

    /**
     * Remaps the inner trait's keys and keeps the same partitioning object.
     */
    @Override
    public RelDistribution apply(Mappings.TargetMapping mapping) {
        return new PartitionedDistribution(distribution.apply(mapping), partitioning);
    }

    @Override
    public boolean isTop() {
        return distribution.isTop();
    }

    /**
     * Ordering and satisfies ignore the partitioning, so two wrappers with the same inner trait
     * compare alike even when they cover different nodes.
     */
    @Override
    public int compareTo(RelMultipleTrait relMultipleTrait) {
        return distribution.compareTo(relMultipleTrait);
    }

    @Override
    public RelTraitDef getTraitDef() {
        return distribution.getTraitDef();
    }

    @Override
    public boolean satisfies(RelTrait trait) {
        return distribution.satisfies(trait);
    }

    @Override
    public void register(RelOptPlanner planner) {
        distribution.register(planner);
    }
}
