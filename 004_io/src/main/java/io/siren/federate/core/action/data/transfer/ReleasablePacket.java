package io.siren.federate.core.action.data.transfer;

/**
 * Releasable packet of data.
 *
 * @see io.siren.federate.core.io.vector.BufferTransferable
 */
public interface ReleasablePacket {

  /**
   * Releases the resources held by the packet.
   */
  void close();
}
