/*
 * Maps each kind of resource to the string key under which the manager stores it. Every
 * implementation is a stateless functor whose toKey delegates to keyOf and rejects a null
 * parameter with NullPointerException. The type parameters tie the input type of each key to the
 * resource type the manager hands back. Shared instances are exposed as interface constants, and
 * the sealed permits list fixes the set of kinds.
 */
package io.siren.federate.core.planner.lock;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.sql.logical.PlanSignature;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.lock.job.IndicesResource;
import io.siren.federate.core.planner.lock.job.JobLock;

import java.util.Objects;

import org.apache.calcite.rel.RelNode;

/**
 * Lookup defining identifiers of each resource types.
 *
 * @param <R> the target resource type
 * @param <P> the key parameter type
 */
public sealed interface ResourceId<R extends Resource, P>
    permits ResourceId.IndicesResourceId, ResourceId.JobResourceId,
        ResourceId.JobIdResourceId, ResourceId.LogicalDataResourceId,
        ResourceId.RelNodeResourceId, ResourceId.DataResourceId,
        ResourceId.TaskResourceId, ResourceId.PitResourceId,
        ResourceId.IndexResourceId {

    /**
     * Build a unique key matching a specific resource
     *
     * @param param the key param
     * @return a unique key
     */
    String toKey(P param);

    /**
     * Indices resource key computation functor
     */
    final class IndicesResourceId implements ResourceId<SearchContextResource, String> {

        /**
         * Prefixes the job id, so job "j1" maps to "IndicesResource-j1" and stays distinct from
         * the job cleanup key of the same job.
         */
        public String keyOf(String jobId) {
            return "IndicesResource-" + Objects.requireNonNull(jobId);
        }

        @Override
        public String toKey(String key) {
            return keyOf(key);
        }
    }

    /**
     * Job resource key computation functor
     */
    final class JobResourceId implements ResourceId<JobCleanupResource, String> {

        /**
         * Job "j1" maps to "JobResource-j1".
         */
        public String keyOf(String jobId) {
            return "JobResource-" + Objects.requireNonNull(jobId);
        }

        @Override
        public String toKey(String key) {
            return keyOf(key);
        }
    }

    /**
     * Index resource key computation functor
     */
    final class IndexResourceId implements ResourceId<LockedIndex, String> {

        /**
         * The index name is used as the key unchanged, with no prefix. The job id and
         * point-in-time kinds below also use their raw string.
         */
        public String keyOf(String index) {
            return Objects.requireNonNull(index);
        }

        @Override
        public String toKey(String key) {
            return keyOf(key);
        }
    }

    /**
     * Logical data resource key computation functor
     */
    final class LogicalDataResourceId implements ResourceId<LogicalDataResource, PlanSignature> {

        /**
         * Only the signature's hash code is kept, so signatures with equal hash codes map to the
         * same key. For example, hash 42 gives "LogicalDataResource-42".
         */
        public String keyOf(PlanSignature sig) {
            return "LogicalDataResource-" + Objects.requireNonNull(sig).hashCode();
        }

        @Override
        public String toKey(PlanSignature key) {
            return keyOf(key);
        }
    }

    /**
     * Data resource key computation functor
     */
    final class DataResourceId implements ResourceId<DataResource, DataId> {

        /**
         * The data id's own identifier is the key, with no prefix.
         */
        public String keyOf(DataId dataId) {
            return Objects.requireNonNull(dataId).getIdentifier();
        }

        @Override
        public String toKey(DataId key) {
            return keyOf(key);
        }
    }

    /**
     * Task resource key computation functor
     */
    final class TaskResourceId implements ResourceId<TaskResource, TaskNode> {

        /**
         * Joins the task node's runtime simple class name and its relation id with no separator,
         * so task nodes of different classes on one relation get distinct keys.
         */
        public String keyOf(TaskNode taskNode) {
            return Objects.requireNonNull(taskNode).getClass().getSimpleName() + taskNode.getRelation().getId();
        }

        @Override
        public String toKey(TaskNode key) {
            return keyOf(key);
        }
    }

    /**
     * RelNode resource key computation functor
     */
    final class RelNodeResourceId implements ResourceId<RelNodeResource, RelNode> {

        /**
         * Uses Calcite's numeric node id, so a node with id 12 maps to "12".
         */
        public String keyOf(RelNode node) {
            return String.valueOf(Objects.requireNonNull(node).getId());
        }

        @Override
        public String toKey(RelNode key) {
            return keyOf(key);
        }
    }

    final class JobIdResourceId implements ResourceId<IndicesResource, String> {

        public String keyOf(String jobId) {
            return Objects.requireNonNull(jobId);
        }

        @Override
        public String toKey(String key) {
            return keyOf(key);
        }
    }

    final class PitResourceId implements ResourceId<JobLock, String> {

        public String keyOf(String pitId) {
            return Objects.requireNonNull(pitId);
        }

        @Override
        public String toKey(String key) {
            return keyOf(key);
        }
    }

    /**
     * Interface fields are implicitly public static final, so these are shared singletons that
     * callers pass to the manager.
     */
    ResourceId<SearchContextResource, String> indicesResourceId = new IndicesResourceId();
    ResourceId<JobCleanupResource, String> jobResourceId = new JobResourceId();
    ResourceId<LogicalDataResource, PlanSignature> logicalDataResourceId = new LogicalDataResourceId();
    ResourceId<RelNodeResource, RelNode> relNodeResourceId = new RelNodeResourceId();
    ResourceId<DataResource, DataId> dataResourceId = new DataResourceId();
    ResourceId<TaskResource, TaskNode> taskResourceId = new TaskResourceId();
    ResourceId<IndicesResource, String> jobIdResourceId = new JobIdResourceId();
    ResourceId<JobLock, String> pitResourceId = new PitResourceId();
    ResourceId<LockedIndex, String> indexResourceId = new IndexResourceId();

}
