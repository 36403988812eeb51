/*
 * Moves bytes between Arrow off-heap buffers and Elasticsearch streams, copying through an on-heap
 * byte array in chunks no longer than that array. The writers read from a given offset up to the
 * buffer's writerIndex and leave that index unchanged. readInto appends at, and advances, the
 * buffer's own writer index.
 */
package io.siren.federate.core.support;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class ArrowBufs {

    private ArrowBufs() {
    }

    /**
     * Allocation runs in a privileged block. The full capacity is zeroed, not just size, because
     * the allocator may round the request up.
     */
    public static ArrowBuf allocateZeroed(BufferAllocator allocator, long size) {
        return AccessController.doPrivileged((PrivilegedAction<ArrowBuf>) () -> {
            ArrowBuf buf = Objects.requireNonNull(allocator.buffer(size));
            buf.setZero(0, buf.capacity());
            return buf;
        });
    }

    public static void writeTo(ArrowBuf arrowBuf, StreamOutput out) throws IOException {
        writeFrom(arrowBuf, 0L, out);
    }

    public static void writeFrom(ArrowBuf arrowBuf, long offset, StreamOutput out) throws IOException {
        byte[] tmp = new byte[8 * 1024];
        int len;

        long writerIndex = arrowBuf.writerIndex();

        while (writerIndex > offset) {
            // Example: with writerIndex 20000 and offset 0, the chunks are 8192, 8192 and 3616
            // bytes.
            len = (int) Math.min(writerIndex - offset, tmp.length);
            arrowBuf.getBytes(offset, tmp, 0, len);
            offset += len;
            out.write(tmp, 0, len);
        }
    }

    /**
     * Stops at whichever comes first: length bytes written or writerIndex reached. The caller's
     * holder array is scratch space and sets the chunk size.
     */
    public static void writeRange(ArrowBuf arrowBuf, long offset, int length, StreamOutput out, byte[] holder) throws IOException {
        int len;

        long writerIndex = arrowBuf.writerIndex();

        while (writerIndex > offset && length > 0) {
            len = (int) Math.min(writerIndex - offset, holder.length);
            // Example: with a holder of 8192 bytes and length 10000, the first pass copies 8192
            // and leaves 1808, and the second pass copies 1808 and ends the loop.
            if (len < length) {
                length -= len;
            } else {
                len = length;
                length = 0;
            }
            arrowBuf.getBytes(offset, holder, 0, len);
            offset += len;
            out.write(holder, 0, len);
        }
    }

    /**
     * Copies exactly toRead bytes from the stream into the buffer, chunk by chunk. A zero or
     * negative toRead copies nothing.
     */
    public static void readInto(StreamInput in, ArrowBuf arrowBuf, long toRead) throws IOException {
        byte[] tmp = new byte[8 * 1024];
        int len;

        while (toRead > 0) {
            len = (int) Math.min(toRead, tmp.length);
            in.readBytes(tmp, 0, len);
            arrowBuf.writeBytes(tmp, 0, len);
            toRead -= len;
        }
    }

}
