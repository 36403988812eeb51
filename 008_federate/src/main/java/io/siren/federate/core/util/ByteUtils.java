package io.siren.federate.core.util;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Reads and writes primitives in little-endian order, the byte order of Arrow buffers, so that
 * bytes written here can be loaded into an Arrow buffer as they are.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static void putShort(short value, byte[] dst, int offset) {
        dst[offset] = (byte) value;
        dst[offset + 1] = (byte) (value >>> 8);
    }

    public static void putInt(int value, byte[] dst, int offset) {
        dst[offset] = (byte) value;
        dst[offset + 1] = (byte) (value >>> 8);
        dst[offset + 2] = (byte) (value >>> 16);
        dst[offset + 3] = (byte) (value >>> 24);
    }

    public static void putLong(long value, byte[] dst, int offset) {
        putInt((int) value, dst, offset);
        putInt((int) (value >>> 32), dst, offset + 4);
    }

    public static void writeShort(short value, byte[] dst, int offset) {
        putShort(value, dst, offset);
    }

    public static void writeInt(int value, byte[] dst, int offset) {
        putInt(value, dst, offset);
    }

    public static void writeLong(long value, byte[] dst, int offset) {
        putLong(value, dst, offset);
    }

    /**
     * Writes one UTF-16 code unit in two bytes.
     */
    public static void writeChar(char value, byte[] dst, int offset) {
        dst[offset] = (byte) value;
        dst[offset + 1] = (byte) (value >>> 8);
    }

    public static short readShort(byte[] src, int offset) {
        return (short) ((src[offset] & 0xFF) | (src[offset + 1] & 0xFF) << 8);
    }

    public static int readInt(byte[] src, int offset) {
        return (src[offset] & 0xFF)
                | (src[offset + 1] & 0xFF) << 8
                | (src[offset + 2] & 0xFF) << 16
                | (src[offset + 3] & 0xFF) << 24;
    }

    public static long readLong(byte[] src, int offset) {
        return (readInt(src, offset) & 0xFFFFFFFFL) | ((long) readInt(src, offset + 4)) << 32;
    }

    public static void writeInt(int value, StreamOutput out) throws IOException {
        out.writeByte((byte) value);
        out.writeByte((byte) (value >>> 8));
        out.writeByte((byte) (value >>> 16));
        out.writeByte((byte) (value >>> 24));
    }

    public static void writeLong(long value, StreamOutput out) throws IOException {
        writeInt((int) value, out);
        writeInt((int) (value >>> 32), out);
    }

    /**
     * A vector header value: always 4 bytes, so that a reader can find the fields of the header
     * at fixed offsets.
     */
    public static void writeVInt(int value, StreamOutput out) throws IOException {
        writeInt(value, out);
    }

    /**
     * A vector header value: always 8 bytes, like {@link #writeVInt}.
     */
    public static void writeVLong(long value, StreamOutput out) throws IOException {
        writeLong(value, out);
    }
}
