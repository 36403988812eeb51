package io.siren.federate.core.task.exec.join;

import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.exec.Tap;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;

import org.apache.arrow.memory.BufferAllocator;

/**
 * Creates the tap at the head of a pipeline, which reads the rows of the given schema.
 */
public interface TapFactory {

    TapSchema getSchema();

    Tap createTap(TaskContext taskContext, BufferAllocator allocator);
}
