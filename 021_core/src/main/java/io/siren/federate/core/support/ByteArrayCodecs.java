/*
 * Encodes primitive values as little-endian bytes in two ways: streamed one byte at a time to a
 * StreamOutput, or placed in and read back from a byte array at a byte offset through VarHandle
 * array views. Char values also have a big-endian variant. The array views accept any byte offset,
 * unaligned ones included, and throw IndexOutOfBoundsException when the value would not fit within
 * the array.
 */
package io.siren.federate.core.support;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

import org.elasticsearch.common.io.stream.StreamOutput;

public final class ByteArrayCodecs {

    /**
     * Each view reads or writes a whole primitive starting at a byte index, so the same array can
     * mix shorts, ints, longs and chars at arbitrary offsets.
     */
    private static final VarHandle shortView = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);

    private static final VarHandle intView = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);

    private static final VarHandle longView = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

    /**
     * Two char views with opposite byte order: 'A' is stored as 41 00 by the little-endian view
     * and as 00 41 by the big-endian view.
     */
    private static final VarHandle littleEndianCharView = MethodHandles.byteArrayViewVarHandle(char[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle bigEndianCharView = MethodHandles.byteArrayViewVarHandle(char[].class, ByteOrder.BIG_ENDIAN);

    private ByteArrayCodecs() {
    }

    /**
     * Writes a long as eight bytes in little-endian order.
     */

    public static void writeLong(long l, StreamOutput out) throws IOException {
        // Example: 0x0102030405060708L goes out as bytes 08 07 06 05 04 03 02 01, the same layout
        // putLong produces in an array.
        out.writeByte((byte) ((l) & 0xFF));
        out.writeByte((byte) ((l >>> 8) & 0xFF));
        out.writeByte((byte) ((l >>> 16) & 0xFF));
        out.writeByte((byte) ((l >>> 24) & 0xFF));
        out.writeByte((byte) ((l >>> 32) & 0xFF));
        out.writeByte((byte) ((l >>> 40) & 0xFF));
        out.writeByte((byte) ((l >>> 48) & 0xFF));
        out.writeByte((byte) ((l >>> 56) & 0xFF));
    }

    /**
     * Uses the same byte layout as writeLong, so an array filled here matches the streamed form.
     * The offset must leave eight bytes before the end of arr.
     */
    public static void putLong(long val, byte[] arr, int offset) {
        longView.set(arr, offset, val);
    }

    public static long getLong(byte[] arr, int offset) {
        return (long) longView.get(arr, offset);
    }

    /**
     * Writes an int as four bytes in little-endian order.
     */
    public static void writeInt(int val, StreamOutput out) throws IOException {
        // Example: 0x11223344 goes out as bytes 44 33 22 11.
        out.writeByte((byte) (val & 0xFF));
        out.writeByte((byte) ((val >>> 8) & 0xFF));
        out.writeByte((byte) ((val >>> 16) & 0xFF));
        out.writeByte((byte) ((val >>> 24) & 0xFF));
    }

    public static void putInt(int val, byte[] arr, int offset) {
        intView.set(arr, offset, val);
    }

    public static int getInt(byte[] arr, int offset) {
        return (int) intView.get(arr, offset);
    }

    /**
     * Writes a short as two bytes in little-endian order.
     */
    public static void writeShort(short val, StreamOutput out) throws IOException {
        // The byte cast keeps only the low eight bits, so the sign bits copied in by the signed
        // shift never reach the output. For example, -2 (0xFFFE) is written as FE FF.
        out.writeByte((byte) val);
        out.writeByte((byte) (val >> 8));
    }

    public static void putShort(short val, byte[] arr, int offset) {
        shortView.set(arr, offset, val);
    }

    public static short getShort(byte[] arr, int offset) {
        return (short) shortView.get(arr, offset);
    }

    /**
     * Reading with the big-endian getter would swap the bytes: a char stored here as 0x0041 reads
     * back as 0x4100.
     */
    public static void putChar(char val, byte[] arr, int offset) {
        littleEndianCharView.set(arr, offset, val);
    }

    public static char getChar(byte[] arr, int offset) {
        return (char) littleEndianCharView.get(arr, offset);
    }

    public static void putBigEndianChar(char val, byte[] arr, int offset) {
        bigEndianCharView.set(arr, offset, val);
    }

    public static char getBigEndianChar(byte[] arr, int offset) {
        return (char) bigEndianCharView.get(arr, offset);
    }

}
