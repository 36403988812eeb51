/*
 * Reads and writes shorts, ints and longs at an offset in a byte array, least significant byte
 * first. Only the array's own bounds are checked, so an offset too close to the end throws
 * ArrayIndexOutOfBoundsException.
 */
package io.siren.federate.core.util;

/**
 * Reads and writes numbers in byte arrays, little-endian like the Arrow buffers.
 */
public final class ByteReader {

    private ByteReader() {
    }

    public static short readShort(byte[] bytes, int offset) {
        // The 0xFF masks stop sign extension of each byte: bytes 0xFF then 0x7F give 0x7FFF, not
        // -1.
        return (short) (bytes[offset] & 0xFF | (bytes[offset + 1] & 0xFF) << 8);
    }

    public static int readInt(byte[] bytes, int offset) {
        int value = 0;
        for (int i = 0; i < Integer.BYTES; ++i) {
            value |= (bytes[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    public static long readLong(byte[] bytes, int offset) {
        long value = 0;
        for (int i = 0; i < Long.BYTES; ++i) {
            // The long mask 0xFFL makes the shift happen in long arithmetic; an int shift of 32 or
            // more would wrap modulo 32 and overwrite the low bytes.
            value |= (bytes[offset + i] & 0xFFL) << (8 * i);
        }
        return value;
    }

    public static void putShort(short value, byte[] bytes, int offset) {
        bytes[offset] = (byte) value;
        // The cast to byte keeps only the low 8 bits, so the second byte gets bits 8 to 15.
        bytes[offset + 1] = (byte) (value >>> 8);
    }

    public static void putInt(int value, byte[] bytes, int offset) {
        for (int i = 0; i < Integer.BYTES; ++i) {
            bytes[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    public static void putLong(long value, byte[] bytes, int offset) {
        for (int i = 0; i < Long.BYTES; ++i) {
            bytes[offset + i] = (byte) (value >>> (8 * i));
        }
    }
}
