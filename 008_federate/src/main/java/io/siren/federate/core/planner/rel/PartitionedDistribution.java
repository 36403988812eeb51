/*
 * A Calcite RelDistribution that wraps another distribution and adds a TargetNodes partitioning.
 * Every trait method delegates to the wrapped distribution, so type, keys, comparison, satisfies
 * and planner registration do not look at the partitioning. Only getPartitioning exposes it, and
 * apply carries it through key remapping.
 */
package io.siren.federate.core.planner.rel;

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
    private final TargetNodes partitioning;

    public PartitionedDistribution(RelDistribution distribution, TargetNodes partitioning) {
        this.distribution = distribution;
        this.partitioning = partitioning;
    }

    @Override
    public @Nonnull RelDistribution.Type getType() {
        return distribution.getType();
    }

    @Override
    public @Nonnull List<Integer> getKeys() {
        return distribution.getKeys();
    }

    public TargetNodes getPartitioning() {
        return partitioning;
    }

    @Override
    public RelDistribution apply(Mappings.TargetMapping mapping) {
        // The mapping is applied to the wrapped distribution's keys; the partitioning is carried
        // over unchanged.
        return new PartitionedDistribution(distribution.apply(mapping), partitioning);
    }

    @Override
    public boolean isTop() {
        return distribution.isTop();
    }

    public int compareTraits(RelMultipleTrait relMultipleTrait) {
        // The other trait is passed unchanged to the wrapped distribution's compareTo, whether or
        // not it is itself a PartitionedDistribution.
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
    public void register(RelOptPlanner relOptPlanner) {
        distribution.register(relOptPlanner);
    }

    @Override
    public int compareTo(RelMultipleTrait o) {
        return compareTraits(o);
    }
}
