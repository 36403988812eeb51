/*
 * Turns UTF-8 bytes into UTF-16 code units stored as two bytes each, reading from a byte array,
 * from an Arrow buffer, or through the JDK decoder. The append methods first grow the target
 * BytesRef to fit, then write after its current content and add the bytes written to its length.
 * The hand-written converters branch on the lead byte and check well-formedness only through
 * asserts.
 */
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

public class Utf8ToUtf16 {

    private static final long BMP_LIMIT = 65535L;
    private static final long SURROGATE_MASK = 0x3FFL;
    private static final int CHAR_BYTES = 2;

    /**
     * Converts UTF8 bytes into UTF16 characters, and appends to the provided {@link BytesRef}.
     * <p>
     * NOTE: In case the provided {@link BytesRef} is too small, it will be extended.
     */
    public static final void appendUtf8ToUtf16(BytesRef utf8, BytesRef utf16) {
        int utf8NumBytes = utf8.length;
        // Two output bytes per input byte always suffice: one-, two- and three-byte sequences each
        // give one code unit, and four-byte sequences give two.
        if (utf16.bytes.length - utf16.offset - utf16.length < utf8NumBytes * 2) {
            utf16.bytes = ArrayUtil.grow(utf16.bytes, utf16.offset + utf16.length + utf8NumBytes * 2);
        }
        utf16.length += convertUtf8ToUtf16(utf8.bytes, utf8.offset, utf8NumBytes, utf16.bytes, utf16.offset + utf16.length);
    }

    public static final int convertUtf8ToUtf16(byte[] utf8bytes, int utf8offset, int utf8numBytes, byte[] utf16bytes, int utf16offset) {
        final int limit = utf8offset + utf8numBytes;
        int offset = utf16offset;
        while (utf8offset < limit) {
            final int b = utf8bytes[utf8offset++] & 0xFF;
            // Lead bytes below 0xC0 are one-byte ASCII; a continuation byte from 0x80 to 0xBF here
            // means malformed input and trips the assert.
            if (b < 0xC0) {
                assert b < 0x80;
                ByteUtils.writeChar((char) b, utf16bytes, offset);
                offset += CHAR_BYTES;
            } else if (b < 0xE0) {
                // Two-byte sequence, e.g. C3 A9: (0x03 << 6) + 0x29 = 0xE9.
                final char c = (char) (((b & 0x1F) << 6) + (utf8bytes[utf8offset++] & 0x3F));
                ByteUtils.writeChar(c, utf16bytes, offset);
                offset += CHAR_BYTES;
            } else if (b < 0xF0) {
                // Three-byte sequence: four bits from the lead byte and six from each continuation
                // byte make one code unit.
                final char c = (char) (((b & 0xF) << 12) + ((utf8bytes[utf8offset] & 0x3F) << 6) + (utf8bytes[utf8offset + 1] & 0x3F));
                utf8offset += 2;

                ByteUtils.writeChar(c, utf16bytes, offset);
                offset += CHAR_BYTES;

            } else {
                assert b < 0xf8 : "b = 0x" + Integer.toHexString(b);
                // Four-byte sequence carrying 21 bits, e.g. F0 9F 98 80 gives 0x1F600.
                int ch = ((b & 0x7) << 18) + ((utf8bytes[utf8offset] & 0x3F) << 12) + ((utf8bytes[utf8offset + 1] & 0x3F) << 6) + (utf8bytes[utf8offset + 2] & 0x3F);
                utf8offset += 3;

                if (ch < BMP_LIMIT) {
                    ByteUtils.writeChar((char) ch, utf16bytes, offset);
                    offset += CHAR_BYTES;

                } else {
                    // split into a surrogate pair
                    final int chHalf = ch - 0x0010000;
                    // 0x1F600 minus 0x10000 is 0xF600; its top ten bits, 0x3D, give 0xD83D and its
                    // low ten bits, 0x200, give 0xDE00.
                    char half = (char) ((chHalf >> 10) + 0xD800);
                    ByteUtils.writeChar(half, utf16bytes, offset);
                    offset += CHAR_BYTES;

                    half = (char) ((chHalf & SURROGATE_MASK) + 0xDC00);
                    ByteUtils.writeChar(half, utf16bytes, offset);
                    offset += CHAR_BYTES;
                }
            }
        }

        // Returns the bytes written, twice the number of code units.
        return offset - utf16offset;
    }

    public static final void appendVarBinaryUtf8ToUtf16(NullableVarBinaryHolder utf8, BytesRef utf16) {
        // The holder's start and end bound the bytes in its Arrow buffer; the rest matches
        // appendUtf8ToUtf16.
        int utf8NumBytes = utf8.end - utf8.start;
        if (utf16.bytes.length - utf16.offset - utf16.length < utf8NumBytes * 2) {
            utf16.bytes = ArrayUtil.grow(utf16.bytes, utf16.offset + utf16.length + utf8NumBytes * 2);
        }
        utf16.length += convertArrowUtf8ToUtf16(utf8.buffer, utf8.start, utf8NumBytes, utf16.bytes, utf16.offset + utf16.length);
    }

    /**
     * Same decoding as convertUtf8ToUtf16, reading each byte from the Arrow buffer at an int
     * index.
     */
    public static final int convertArrowUtf8ToUtf16(ArrowBuf utf8bytes, int utf8offset, int utf8numBytes, byte[] utf16bytes, int utf16offset) {
        final int limit = utf8offset + utf8numBytes;
        int offset = utf16offset;
        while (utf8offset < limit) {

            final int b = utf8bytes.getByte(utf8offset++) & 0xFF;
            if (b < 0xC0) {
                assert b < 0x80;
                ByteUtils.writeChar((char) b, utf16bytes, offset);
                offset += CHAR_BYTES;
            } else if (b < 0xE0) {
                final char c = (char) (((b & 0x1F) << 6) + (utf8bytes.getByte(utf8offset++) & 0x3F));
                ByteUtils.writeChar(c, utf16bytes, offset);
                offset += CHAR_BYTES;
            } else if (b < 0xF0) {
                final char c = (char) (((b & 0xF) << 12) + ((utf8bytes.getByte(utf8offset) & 0x3F) << 6) + (utf8bytes.getByte(utf8offset + 1) & 0x3F));
                utf8offset += 2;

                ByteUtils.writeChar(c, utf16bytes, offset);
                offset += CHAR_BYTES;

            } else {
                assert b < 0xf8 : "b = 0x" + Integer.toHexString(b);
                int ch = ((b & 0x7) << 18) + ((utf8bytes.getByte(utf8offset) & 0x3F) << 12) + ((utf8bytes.getByte(utf8offset + 1) & 0x3F) << 6) + (utf8bytes.getByte(utf8offset + 2) & 0x3F);
                utf8offset += 3;

                if (ch < BMP_LIMIT) {
                    ByteUtils.writeChar((char) ch, utf16bytes, offset);
                    offset += CHAR_BYTES;

                } else {
                    // split into a surrogate pair
                    final int chHalf = ch - 0x0010000;
                    char half = (char) ((chHalf >> 10) + 0xD800);
                    ByteUtils.writeChar(half, utf16bytes, offset);
                    offset += CHAR_BYTES;

                    half = (char) ((chHalf & SURROGATE_MASK) + 0xDC00);
                    ByteUtils.writeChar(half, utf16bytes, offset);
                    offset += CHAR_BYTES;
                }
            }
        }

        return offset - utf16offset;
    }

    /**
     * Same growth and append steps as appendUtf8ToUtf16, but decodes with the JDK decoder.
     */
    public static final void appendDecodedUtf8(BytesRef utf8, BytesRef utf16) {
        int utf8NumBytes = utf8.length;
        if (utf16.bytes.length - utf16.offset - utf16.length < utf8NumBytes * 2) {
            utf16.bytes = ArrayUtil.grow(utf16.bytes, utf16.offset + utf16.length + utf8NumBytes * 2);
        }
        utf16.length += decodeUtf8ToUtf16(utf8.bytes, utf8.offset, utf8NumBytes, utf16.bytes, utf16.offset + utf16.length);
    }

    public static final int decodeUtf8ToUtf16(byte[] utf8bytes, int utf8offset, int utf8numBytes, byte[] utf16bytes, int utf16offset) {
        ByteBuffer utf8bb = ByteBuffer.wrap(utf8bytes, utf8offset, utf8numBytes);
        // Views the target bytes from utf16offset to the end of the array as little-endian chars,
        // so positions count code units.
        CharBuffer utf16cb = ByteBuffer.wrap(utf16bytes, utf16offset, utf16bytes.length - utf16offset).order(ByteOrder.LITTLE_ENDIAN).asCharBuffer();
        // endOfInput is true, so a truncated final sequence counts as malformed; errors are
        // checked only by the assert.
        CoderResult coderResult = StandardCharsets.UTF_8.newDecoder().decode(utf8bb, utf16cb, true);
        assert !coderResult.isError() : coderResult.toString();
        // The char view starts at utf16offset, so its position times two is the number of bytes
        // written.
        return utf16cb.position() * 2;
    }

}
