/*
 * Encodes and decodes 64-, 32- and 16-bit integers in little-endian order, lowest byte first,
 * either into a byte array at an offset or byte by byte onto a stream. The array writers and
 * readers share the same layout, so a value written with writeLong at some offset reads back
 * unchanged with readLong at that offset.
 */
package io.siren.federate.core.util;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamOutput;

public class LittleEndian {

  private LittleEndian() {
  }


  public static void writeLong(long value, byte[] buf, int offset) {
    // Bytes go to offset through offset + 7, so the array needs at least offset + 8 elements; a
    // shorter array throws ArrayIndexOutOfBoundsException after the lower bytes are already
    // written.
    buf[offset] = (byte) (value & 0xff);
    buf[offset + 1] = (byte) ((value >>> 8) & 0xff);
    buf[offset + 2] = (byte) ((value >>> 16) & 0xff);
    buf[offset + 3] = (byte) ((value >>> 24) & 0xff);
    buf[offset + 4] = (byte) ((value >>> 32) & 0xff);
    buf[offset + 5] = (byte) ((value >>> 40) & 0xff);
    buf[offset + 6] = (byte) ((value >>> 48) & 0xff);
    buf[offset + 7] = (byte) ((value >>> 56) & 0xff);
  }

  public static void writeLong(long value,  StreamOutput out) throws IOException {
    out.writeByte((byte) (value & 0xff));
    out.writeByte((byte) ((value >>> 8) & 0xff));
    out.writeByte((byte) ((value >>> 16) & 0xff));
    out.writeByte((byte) ((value >>> 24) & 0xff));
    out.writeByte((byte) ((value >>> 32) & 0xff));
    out.writeByte((byte) ((value >>> 40) & 0xff));
    out.writeByte((byte) ((value >>> 48) & 0xff));
    out.writeByte((byte) ((value >>> 56) & 0xff));
  }

  public static long readLong(byte[] buf, int offset) {
    // Masking with 0xffL stops sign extension: byte 0xff would otherwise widen to -1 and set every
    // higher bit of the result.
    long result = (buf[offset] & 0xffL);
    result |= (buf[offset + 1] & 0xffL) << 8;
    result |= (buf[offset + 2] & 0xffL) << 16;
    result |= (buf[offset + 3] & 0xffL) << 24;
    result |= (buf[offset + 4] & 0xffL) << 32;
    result |= (buf[offset + 5] & 0xffL) << 40;
    result |= (buf[offset + 6] & 0xffL) << 48;
    result |= (buf[offset + 7] & 0xffL) << 56;
    return result;
  }


  public static void writeInt(int value, byte[] buf, int offset) {
    // For example 0x01020304 is stored as 04 03 02 01.
    buf[offset] = (byte) (value & 0xff);
    buf[offset + 1] = (byte) ((value >>> 8) & 0xff);
    buf[offset + 2] = (byte) ((value >>> 16) & 0xff);
    buf[offset + 3] = (byte) ((value >>> 24) & 0xff);
  }

  public static void writeInt(int value, StreamOutput out) throws IOException {
    out.writeByte((byte) (value & 0xff));
    out.writeByte((byte) ((value >>> 8) & 0xff));
    out.writeByte((byte) ((value >>> 16) & 0xff));
    out.writeByte((byte) ((value >>> 24) & 0xff));
  }

  public static int readInt(byte[] buf, int offset) {
    int result = (buf[offset] & 0xff);
    result |= (buf[offset + 1] & 0xff) << 8;
    result |= (buf[offset + 2] & 0xff) << 16;
    result |= (buf[offset + 3] & 0xff) << 24;
    return result;
  }

  public static void writeShort(short value, byte[] buf, int offset) {
    buf[offset] = (byte) (value);
    // The shift sign-extends the promoted short, but the byte cast keeps only the low eight bits,
    // so -1 still writes ff ff.
    buf[offset + 1] = (byte) (value >> 8);
  }

  public static void writeShort(short value, StreamOutput out) throws IOException {
    out.writeByte((byte) (value));
    out.writeByte((byte) (value >> 8));
  }

  public static short readShort(byte[] buf, int offset) {
    // The final cast restores the sign: bytes ff ff give 0xffff, which becomes -1.
    return (short)((buf[offset] & 0xff) | ((buf[offset + 1] & 0xff) << 8));
  }
}
