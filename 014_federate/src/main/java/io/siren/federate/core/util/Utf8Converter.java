package io.siren.federate.core.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

/**
 * Converts UTF-8 to little-endian UTF-16 bytes. Each UTF-8 byte gives at most two UTF-16 bytes, so
 * a buffer of twice the input length is always enough. A four-byte sequence gives one surrogate
 * pair, which is four bytes.
 */
public class Utf8Converter {
  private static final long BMP_MAX = 0xFFFF;
  private static final long SURROGATE_MASK = 0x3FF;

  /**
   * Decode Utf8 bytes of the BytesRef and write it into the provided Utf16 bytes, increase the
   * length of the new bytes.
   */
  public static final void utf8ToUtf16(BytesRef utf8, BytesRef utf16) {
    int utf8NumBytes = utf8.length;
    // Grows the target only when fewer than utf8NumBytes * 2 bytes remain after utf16.offset + utf16.length.
    if ((utf16.bytes.length - utf16.offset - utf16.length) < utf8NumBytes * 2) {
      utf16.bytes = ArrayUtil.grow(utf16.bytes, utf16.offset + utf16.length + utf8NumBytes * 2);
    }
    utf16.length += utf8ToUtf16Bytes(utf8.bytes, utf8.offset, utf8NumBytes, utf16.bytes, utf16.offset + utf16.length);
  }

  /**
   * Encode Utf8 bytes to Utf16 bytes and return the number of bytes of the encoded bytes.
   * It's the responsibility of the caller to allocate the utf16 bytes according to the length of the utf8 bytes.
   */
  public static final int utf8ToUtf16Bytes(byte[] utf8bytes, int utf8offset, int utf8numBytes, byte[] utf16bytes, int utf16offset) {
    final int limit = utf8offset + utf8numBytes;
    int offset = utf16offset;
    while (utf8offset < limit) {
      // Masks to 0..255 because Java bytes are signed.
      final int b = utf8bytes[utf8offset++] & 0xff;
      if (b < 0xc0) {
        // Values from 0x80 to 0xbf are continuation bytes and are never valid as a lead byte.
        assert b < 0x80;
        ByteUtils.writeChar((char) b, utf16bytes, offset);
        offset += 2;
      } else if (b < 0xe0) {
        // Two-byte form. For example 0xC3 0xA9 gives (0x03 << 6) + 0x29 = 0xE9.
        char c = (char) (((b & 0x1f) << 6) +
            (utf8bytes[utf8offset++] & 0x3f));
        ByteUtils.writeChar(c, utf16bytes, offset);
        offset += 2;
      } else if (b < 0xf0) {
        char c = (char) (((b & 0xf) << 12) +
            ((utf8bytes[utf8offset] & 0x3f) << 6) +
            (utf8bytes[utf8offset+1] & 0x3f));
        utf8offset += 2;
        ByteUtils.writeChar(c, utf16bytes, offset);
        offset += 2;
      } else {
        assert b < 0xf8: "b = 0x" + Integer.toHexString(b);
        // Four-byte form, which holds up to 21 bits of code point.
        int ch = ((b & 0x7) << 18) +
            ((utf8bytes[utf8offset] & 0x3f) << 12) +
            ((utf8bytes[utf8offset+1] & 0x3f) << 6) +
            (utf8bytes[utf8offset+2] & 0x3f);
        utf8offset += 3;
        if (ch < BMP_MAX) {
          ByteUtils.writeChar((char) ch, utf16bytes, offset);
          offset += 2;
        } else {
          // Splits into a surrogate pair. For example U+1F600: 0xF600 >> 10 = 0x3D, giving 0xD83D.
          // 0xF600 & 0x3FF = 0x200, giving 0xDE00.
          int chHalf = ch - 0x0010000;
          char c1 = (char) ((chHalf >> 10) + 0xd800);
          ByteUtils.writeChar(c1, utf16bytes, offset);
          offset += 2;
          char c2 = (char) ((chHalf & SURROGATE_MASK) + 0xdc00);
          ByteUtils.writeChar(c2, utf16bytes, offset);
          offset += 2;
        }
      }
    }
    // The number of UTF-16 bytes written. This is always even.
    return offset - utf16offset;
  }

  /**
   * Decode Utf8 bytes of the NullableVarBinary holder and write it into the provided Utf16 bytes, increase the
   * length of the new bytes.
   */
  public static final void utf8ToUtf16(NullableVarBinaryHolder utf8, BytesRef utf16) {
    // The holder gives the range from start up to end, with end not included.
    int utf8NumBytes = utf8.end - utf8.start;
    if ((utf16.bytes.length - utf16.offset - utf16.length) < utf8NumBytes * 2) {
      utf16.bytes = ArrayUtil.grow(utf16.bytes, utf16.offset + utf16.length + utf8NumBytes * 2);
    }
    utf16.length += utf8ToUtf16Arrow(utf8.buffer, utf8.start, utf8NumBytes, utf16.bytes, utf16.offset + utf16.length);
  }

  /**
   * Encode Utf8 bytes to Utf16 bytes and return the number of bytes of the encoded bytes.
   * It's the responsibility of the caller to allocate the utf16 bytes according to the length of the utf8 bytes.
   */
  public static final int utf8ToUtf16Arrow(ArrowBuf utf8bytes, int utf8offset, int utf8numBytes, byte[] utf16bytes, int utf16offset) {
    final int limit = utf8offset + utf8numBytes;
    int offset = utf16offset;
    while (utf8offset < limit) {
      // Same decoding as utf8ToUtf16Bytes, but bytes are read from the Arrow buffer one at a time.
      final int b = utf8bytes.getByte(utf8offset++) & 0xff;
      if (b < 0xc0) {
        assert b < 0x80;
        ByteUtils.writeChar((char) b, utf16bytes, offset);
        offset += 2;
      } else if (b < 0xe0) {
        char c = (char) (((b & 0x1f) << 6) +
            (utf8bytes.getByte(utf8offset++) & 0x3f));
        ByteUtils.writeChar(c, utf16bytes, offset);
        offset += 2;
      } else if (b < 0xf0) {
        char c = (char) (((b & 0xf) << 12) +
            ((utf8bytes.getByte(utf8offset) & 0x3f) << 6) +
            (utf8bytes.getByte(utf8offset+1) & 0x3f));
        utf8offset += 2;
        ByteUtils.writeChar(c, utf16bytes, offset);
        offset += 2;
      } else {
        assert b < 0xf8: "b = 0x" + Integer.toHexString(b);
        int ch = ((b & 0x7) << 18) +
            ((utf8bytes.getByte(utf8offset) & 0x3f) << 12) +
            ((utf8bytes.getByte(utf8offset+1) & 0x3f) << 6) +
            (utf8bytes.getByte(utf8offset+2) & 0x3f);
        utf8offset += 3;
        if (ch < BMP_MAX) {
          ByteUtils.writeChar((char) ch, utf16bytes, offset);
          offset += 2;
        } else {
          int chHalf = ch - 0x0010000;
          char c1 = (char) ((chHalf >> 10) + 0xd800);
          ByteUtils.writeChar(c1, utf16bytes, offset);
          offset += 2;
          char c2 = (char) ((chHalf & SURROGATE_MASK) + 0xdc00);
          ByteUtils.writeChar(c2, utf16bytes, offset);
          offset += 2;
        }
      }
    }
    return offset - utf16offset;
  }

  /**
   * Decode Utf8 bytes of the BytesRef and write it into the provided Utf16 bytes, increase the
   * length of the new bytes.
   */
  public static final void decodeUtf8(BytesRef utf8, BytesRef utf16) {
    int utf8NumBytes = utf8.length;
    if ((utf16.bytes.length - utf16.offset - utf16.length) < utf8NumBytes * 2) {
      utf16.bytes = ArrayUtil.grow(utf16.bytes, utf16.offset + utf16.length + utf8NumBytes * 2);
    }
    utf16.length += decodeUtf8Bytes(utf8.bytes, utf8.offset, utf8NumBytes, utf16.bytes, utf16.offset + utf16.length);
  }

  /**
   * Encode Utf8 bytes to Utf16 bytes and return the number of bytes of the encoded bytes.
   * It's the responsibility of the caller to allocate the utf16 bytes according to the length of the utf8 bytes.
   */
  public static final int decodeUtf8Bytes(byte[] utf8bytes, int utf8offset, int utf8numBytes, byte[] utf16bytes, int utf16offset) {
    // The JDK decoder does the work here instead of the manual decoding above.
    ByteBuffer utf8bb = ByteBuffer.wrap(utf8bytes, utf8offset, utf8numBytes);
    // The char view over the byte array writes little-endian, the same byte order as the manual
    // converters.
    CharBuffer utf16cb = ByteBuffer.wrap(utf16bytes, utf16offset, utf16bytes.length - utf16offset).order(ByteOrder.LITTLE_ENDIAN).asCharBuffer();
    // endOfInput is true, so a sequence cut off at the end is reported as malformed and not held
    // back for more input.
    CoderResult coderResult = StandardCharsets.UTF_8.newDecoder().decode(utf8bb, utf16cb, true);
    assert !coderResult.isError() : coderResult.toString();
    // Position counts chars, and each char is two bytes.
    return utf16cb.position() * 2;
  }
}
