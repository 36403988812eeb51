/*
 * Creates the distribution traits the planner attaches to relations, each paired with a
 * Partitioning that names the nodes or shards holding the data. The four forms are a singleton on
 * the coordinator, a broadcast over a table's nodes, a range over an index table's shards, and a
 * hash over a set of data nodes. The nested DistributionTrait is a key-less RelDistribution
 * identified solely by its type. Its satisfies rules let any trait meet ANY and let hash,
 * round-robin and range meet RANDOM.
 */
package io.siren.federate.core.planner.aqp.relbuild;

import com.google.common.collect.Ordering;

import io.siren.federate.core.planner.aqp.schema.table.EsTable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.calcite.plan.RelMultipleTrait;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.util.mapping.Mappings;
import org.elasticsearch.cluster.node.DiscoveryNode;

public class Distributions {

    /**
     * Shared instances, compared by identity in satisfies; a newly built trait of the same type is
     * still equal to them through equals.
     */
    private static final RelDistribution SINGLETON_TRAIT;
    private static final RelDistribution RANDOM_TRAIT;
    private static final RelDistribution BROADCAST_TRAIT;
    private static final RelDistribution ANY_TRAIT;

    static {
        SINGLETON_TRAIT = new DistributionTrait(RelDistribution.Type.SINGLETON);
        RANDOM_TRAIT = new DistributionTrait(RelDistribution.Type.RANDOM_DISTRIBUTED);
        BROADCAST_TRAIT = new DistributionTrait(RelDistribution.Type.BROADCAST_DISTRIBUTED);
        ANY_TRAIT = new DistributionTrait(RelDistribution.Type.ANY);
    }

    public static PartitionedDistribution coordinatorSingleton(DiscoveryNode coordinatorNode) {
        return new PartitionedDistribution(SINGLETON_TRAIT, Partitioning.ofCoordinator(coordinatorNode));
    }

    public static PartitionedDistribution broadcast(Partitioning.TablePartitioning tablePartitioning) {
        return new PartitionedDistribution(BROADCAST_TRAIT, tablePartitioning);
    }

    /**
     * Only the table decides the partitioning, and the trait carries no keys.
     */
    public static PartitionedDistribution range(int shardColumnOffset, int segmentColumnOffset, EsTable table) {
        RelDistribution traitRange = new DistributionTrait(RelDistribution.Type.RANGE_DISTRIBUTED);

        //Canonize for distribution trait using the RelDistributionTraitDef
        traitRange = RelDistributionTraitDef.INSTANCE.canonize(traitRange);

        return new PartitionedDistribution(traitRange, Partitioning.ofTable(table));

    }

    /**
     * Here the partitioning is a plain list of node ids, held exactly as passed.
     */
    public static PartitionedDistribution hash(String[] joinDataNodes) {
        RelDistribution traitRange = new DistributionTrait(RelDistribution.Type.HASH_DISTRIBUTED);
        //Canonize for distribution trait using the RelDistributionTraitDef
        traitRange = RelDistributionTraitDef.INSTANCE.canonize(traitRange);

        return new PartitionedDistribution(traitRange, Partitioning.ofNodes(joinDataNodes));
    }

    /**
     * Distribution trait identified only by its {@link RelDistribution.Type}; it has no keys.
     */
    private static class DistributionTrait implements RelDistribution {

        /**
         * Orders key lists element by element. These traits have no keys, so two hash or two range
         * DistributionTraits always compare equal.
         */
        @SuppressWarnings("unchecked")
        private static final Ordering<Iterable<Integer>> KEY_ORDERING =
                Ordering.<Integer>natural().lexicographical();

        private final Type type;

        /**
         * A null type is rejected at construction.
         */
        private DistributionTrait(Type type) {
            this.type = Objects.requireNonNull(type);
        }

        @Override public int hashCode() {
            return Objects.hash(type);
        }

        /**
         * Equality, and so canonization, depends only on the type: two RANGE_DISTRIBUTED traits
         * are equal whichever factory made them.
         */
        @Override public boolean equals(Object obj) {
            return this == obj
                    || obj instanceof DistributionTrait
                    && type == ((DistributionTrait) obj).type;
        }

        @Override public String toString() {
            return type.shortName;
        }

        @Nonnull
        public Type getType() {
            return type;
        }

        @Nonnull
        public List<Integer> getKeys() {
            // These traits carry no keys; the key list is always empty.
            return Collections.emptyList();
        }

        public RelDistributionTraitDef traitDef() {
            return RelDistributionTraitDef.INSTANCE;
        }

        /**
         * There are no keys to remap, so no mapping changes the trait.
         */
        @Override public RelDistribution apply(Mappings.TargetMapping mapping) {
            return this;
        }

        /**
         * Checked in order: first identity or ANY_TRAIT, then another DistributionTrait of the
         * same type, then RANDOM_TRAIT, which hash, round-robin and range satisfy. For example, a
         * HASH_DISTRIBUTED trait satisfies RANDOM_TRAIT but not BROADCAST_TRAIT, and SINGLETON
         * satisfies only its own type and ANY.
         */
        @Override public boolean satisfies(RelTrait trait) {
            if (trait == this || trait == ANY_TRAIT) {
                return true;
            }
            if (trait instanceof DistributionTrait) {
                final DistributionTrait distribution = (DistributionTrait) trait;
                if (type == distribution.type) {
                    return true;
                }
            }
            if (trait == RANDOM_TRAIT) {
                return type == Type.HASH_DISTRIBUTED
                        || type == Type.ROUND_ROBIN_DISTRIBUTED
                        || type == Type.RANGE_DISTRIBUTED;
            }
            return false;
        }

        /**
         * Nothing to register with the planner.
         */
        @Override public void register(RelOptPlanner planner) {
        }

        public boolean isTop() {
            return type == Type.ANY;
        }

        /**
         * o must be a RelDistribution or the cast throws. Different types order by the Type enum's
         * declaration order. For equal hash or range types, the empty key list here is compared
         * with the other's keys, so a key-less other yields 0.
         */
        @Override public int compareTo(@Nonnull RelMultipleTrait o) {
            final RelDistribution distribution = (RelDistribution) o;
            if (type == distribution.getType()) {
                switch (type) {
                    case HASH_DISTRIBUTED:
                    case RANGE_DISTRIBUTED:
                        return KEY_ORDERING.compare(getKeys(), distribution.getKeys());
                }
            }
            return type.compareTo(distribution.getType());
        }

        @Override
        public RelTraitDef getTraitDef() {
            return traitDef();
        }
    }

}
