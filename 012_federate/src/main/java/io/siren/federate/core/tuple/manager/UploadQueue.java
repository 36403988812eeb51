/*
 * Upload queue contract: outputs added singly or as lists, a concurrency limit, cancel and close.
 */
package io.siren.federate.core.tuple.manager;

import io.siren.federate.core.data.model.DataOutput;

import java.util.List;

public interface UploadQueue extends CancelListener {
    void setMaxConcurrentUploads(int maxConcurrentUploads);

    void add(DataOutput output);

    void add(List<? extends DataOutput> outputs);

    void close();
}
