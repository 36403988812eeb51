package io.siren.federate.core.io.tuple.upload;

import io.siren.federate.core.io.cache.ExecutionOutput;

import java.util.List;

/**
 * Accepts execution outputs for upload, with a configurable limit on how many uploads run at once.
 */
public interface Uploader {

    /**
     * Configures the maximum number of concurrent uploads allowed
     * @param maxConcurrentUploads limit of concurrent uploads allowed
     */
    void setMaxConcurrentUploads(int maxConcurrentUploads);

    /**
     * Queues a single output for upload
     * @param output output
     */
    void upload(ExecutionOutput output);

    /**
     * Queues several outputs for upload as a single transfer
     * @param outputs collection of outputs
     */
    void upload(List<? extends ExecutionOutput> outputs);

    /**
     * Closes the uploader and releases the outputs that are still queued
     */
    void close();
}
