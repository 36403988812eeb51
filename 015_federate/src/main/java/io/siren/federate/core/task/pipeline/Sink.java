/*
 * Last pipeline stage, consuming BufferDescriptors; it is releasable, exposes a pending count and
 * has finish.
 */
package io.siren.federate.core.task.pipeline;

import org.elasticsearch.core.Releasable;

import io.siren.federate.core.io.spi.BufferDescriptor;

public interface Sink extends ValueConsumer<BufferDescriptor>, Releasable {
    int getPending();
    void finish();
}
