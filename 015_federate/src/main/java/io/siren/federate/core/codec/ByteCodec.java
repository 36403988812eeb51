/*
 * Encodes short, int, long and char values to bytes and back. Values are either streamed one byte
 * at a time to a StreamOutput or placed directly in a byte array through VarHandle views. Stream
 * writes emit the lowest byte first, the same little-endian layout the array views use. A value
 * written with writeInt can therefore be read back from those bytes with getInt. Only the two
 * BigEndian char methods use the opposite order.
 */
package io.siren.federate.core.codec;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * byte encoder and decoder based on VarHandle
 */
public final class ByteCodec {
    /**
     * Each view reads the byte array as if it held the wider type at any byte offset, so offsets
     * need not be multiples of the width. An offset whose value would run past the end of the
     * array throws IndexOutOfBoundsException.
     */
    private static final VarHandle shortHandle = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle intHandle = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle longHandle = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle charLeHandle = MethodHandles.byteArrayViewVarHandle(char[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle charBeHandle = MethodHandles.byteArrayViewVarHandle(char[].class, ByteOrder.BIG_ENDIAN);
    
    private ByteCodec() {}
     
    public static void writeLong(long l, StreamOutput out) throws IOException {
        // Example: 0x0102030405060708L goes out as 08 07 06 05 04 03 02 01.
        out.writeByte((byte) (l & 0xFF));
        out.writeByte((byte) ((l >>> 8) & 0xFF));
        out.writeByte((byte) ((l >>> 16) & 0xFF));
        out.writeByte((byte) ((l >>> 24) & 0xFF));
        out.writeByte((byte) ((l >>> 32) & 0xFF));
        out.writeByte((byte) ((l >>> 40) & 0xFF));
        out.writeByte((byte) ((l >>> 48) & 0xFF));
        out.writeByte((byte) ((l >>> 56) & 0xFF));
    }

    public static void putLong(long val, byte[] arr, int offset) { 
       longHandle.set(arr, offset, val); 
    }

    public static long getLong(byte[] arr, int offset) { 
        return (long) longHandle.get(arr, offset); 
    }

    public static void writeInt(int l, StreamOutput out) throws IOException {
        out.writeByte((byte) (l & 0xFF));
        out.writeByte((byte) ((l >>> 8) & 0xFF));
        out.writeByte((byte) ((l >>> 16) & 0xFF));
        out.writeByte((byte) ((l >>> 24) & 0xFF));
    }

    public static void putInt(int val, byte[] arr, int offset) { 
        intHandle.set(arr, offset, val); 
    }

    public static int getInt(byte[] arr, int offset) { 
        return (int) intHandle.get(arr, offset); 
    }

    public static void writeShort(short l, StreamOutput out) throws IOException {
        // The byte cast keeps the low 8 bits and the shift then exposes the high 8. For (short)
        // 0x1234 this writes 34 and then 12.
        out.writeByte((byte) l);
        out.writeByte((byte) (l >> 8));
    }

    public static void putShort(short val, byte[] arr, int offset) { 
        shortHandle.set(arr, offset, val); 
    }

    public static short getShort(byte[] arr, int offset) { 
        return (short) shortHandle.get(arr, offset); 
    }

    public static void putChar(char val, byte[] arr, int offset) { 
        charLeHandle.set(arr, offset, val); 
    }

    public static char getChar(byte[] arr, int offset) { 
        return (char) charLeHandle.get(arr, offset); 
    }
    
    public static void putCharBigEndian(char val, byte[] arr, int offset) { 
        charBeHandle.set(arr, offset, val); 
    }

    public static char getCharBigEndian(byte[] arr, int offset) { 
        return (char) charBeHandle.get(arr, offset); 
    }
}
