package io.siren.federate.core.data.transfer;

/**
 * Frees memory held by a resource. VERSION is the first int of every serialized packet record.
 */
public interface Releasable {
    /**
     *  The version of the serialization format of the resources implementing this interface.
     */
    int VERSION = 1;
    void release();
}
