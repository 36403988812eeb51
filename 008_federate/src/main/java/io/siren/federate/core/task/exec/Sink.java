/*
 * Final pipeline stage: consumes execution output, reports a count, flushes, and is releasable.
 */
package io.siren.federate.core.task.exec;

import io.siren.federate.core.io.cache.ExecutionOutput;

import org.elasticsearch.core.Releasable;

public interface Sink extends BatchConsumer<ExecutionOutput>, Releasable {

    int getCount();

    void flush();
}
