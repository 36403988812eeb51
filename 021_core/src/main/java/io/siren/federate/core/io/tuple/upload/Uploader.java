/*
 * Contract for uploading data outputs singly or in batches, with a concurrency setting and close.
 */
package io.siren.federate.core.io.tuple.upload;

import io.siren.federate.core.io.data.DataOutput;

import java.util.List;

public interface Uploader {

    void setMaxConcurrentUploads(int maxConcurrentUploads);

    void upload(DataOutput output);

    void uploadAll(List<DataOutput> outputs);

    void close();
}
