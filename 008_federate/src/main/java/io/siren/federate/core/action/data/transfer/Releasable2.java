/*
 * Packets and buckets free their buffers or outputs through release2.
 */
package io.siren.federate.core.action.data.transfer;

public interface Releasable2 {

    int VERSION = 1;

    void release2();
}
