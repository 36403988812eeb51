/*
 * Copies bytes between Arrow buffers and Elasticsearch streams through a heap byte array, and
 * allocates zero-filled buffers. The write methods move the buffer's reader index and the read
 * method moves its writer index, so callers see those indexes changed afterwards.
 */
package io.siren.federate.core.util;

import java.io.IOException;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

import org.apache.arrow.memory.ArrowBuf;

public class ArrowBufUtil {

  private ArrowBufUtil() {
  }

  public static ArrowBuf allocateZeroed(BufferAllocator allocator, int size) {
    ArrowBuf buf = Objects.requireNonNull(allocator.buffer(size));
    // Zeroes the whole capacity rather than just size, so any extra capacity the allocator hands
    // back holds no stale bytes.
    buf.setZero(0, buf.capacity());
    return buf;
  }

  public static void writeBuffer(ArrowBuf arrowBuf, StreamOutput out) throws IOException {
    writeBufferFrom(arrowBuf, 0, out);
  }

  public static void writeBufferFrom(ArrowBuf arrowBuf, int offset, StreamOutput out) throws IOException {
    byte[] tmp = new byte[8192];
    // Sends everything from offset up to the writer index and leaves the reader index there; for
    // example offset 100 with writer index 20000 writes 19900 bytes in chunks of 8192, 8192 and
    // 3516.
    arrowBuf.readerIndex(offset);
    while (arrowBuf.readableBytes() > 0) {
      int len = (int) Math.min(arrowBuf.readableBytes(), tmp.length);
      arrowBuf.getBytes(arrowBuf.readerIndex(), tmp, 0, len);
      arrowBuf.readerIndex(arrowBuf.readerIndex() + len);
      out.write(tmp, 0, len);
    }
  }

  public static void writeBufferRange(ArrowBuf arrowBuf, int offset, int length, StreamOutput out, byte[] holder)
      throws IOException {
    arrowBuf.readerIndex(offset);
    while (arrowBuf.readableBytes() > 0 && length > 0) {
      int len = (int) Math.min(arrowBuf.readableBytes(), holder.length);
      // Caps output at length; with an 8192-byte holder and length 10000, the first pass writes
      // 8192 and the second only the remaining 1808, even if more bytes are readable.
      if (len < length) {
        length -= len;
      } else {
        len  = length; // write the last piece
        length = 0; //mark write as done
      }
      arrowBuf.getBytes(arrowBuf.readerIndex(), holder, 0, len);
      arrowBuf.readerIndex(arrowBuf.readerIndex() + len);
      out.write(holder, 0, len);
    }
  }

  public static void readBuffer(StreamInput in, ArrowBuf arrowBuf, int toRead) throws IOException {
    byte[] tmp = new byte[8192];
    int len;
    while (toRead > 0) {
      len = Math.min(toRead, tmp.length);
      in.readBytes(tmp, 0, len);
      arrowBuf.writeBytes(tmp, 0, len);
      toRead -= len;
    }
  }
}
