package io.siren.federate.core.task.exec.idcodec;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.util.ByteUtils;
import io.siren.federate.core.util.HeaderCodec;
import io.siren.federate.core.util.NumericUtils2;
import io.siren.federate.core.util.Utf8ToUtf16;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

/**
 * An encoding and decoding class for document IDs.
 *
 * <p>
 * The Elasticsearch document "_id" field is encoded using the following 3 rules:
 * <ol>
 *     <li>If the ID is composed of digits only, then it is bit-packed</li>
 *     <li>If the ID can be encoded by {@link HeaderCodec}, then it is encoded with it</li>
 *     <li>Otherwise the ID is transmitted as is.</li>
 * </ol>
 *
 * <p>
 * In order for decoding to be possible, we need a marker to know how the ID was encoded. We do so as
 * follows: bit-packed IDs have their first byte set to {@code 0xfe}. Raw IDs have their first byte set
 * to {@code 0xff}. {@link HeaderCodec}-encoded IDs are left untouched, except that those whose first
 * byte is {@code 0xfd} or higher are escaped by prefixing them with a {@code 0xfd} byte, so that we have
 * the guarantee that a properly encoded ID can't start with {@code 0xfe} or {@code 0xff}.
 *
 * <p>
 * Examples:
 *
 * <ul>
 *     <li>{@code 01234} is bit-packed as {@code 0xfe, 0x01, 0x23, 0x4f}</li>
 *     <li>a raw ID {@code [ff 01 02 03]} is prefixed with a single {@code 0xff}: {@code 0xff, 0xff, 0x01,
 *     0x02, 0x03}</li>
 *     <li>a {@link HeaderCodec} output {@code [fe 01 02 03]} is escaped by prefixing it with {@code 0xfd}:
 *     {@code 0xfd, 0xfe, 0x01, 0x02, 0x03}</li>
 * </ul>
 *
 */
public class IdCodec {

    /**
     * Indicates the ID is raw.
     */
    private static final int RAW_MARKER = 0xFF;

    /**
     * Indicates the ID is packed numeric.
     */
    private static final int PACKED_MARKER = 0xFE;

    /**
     * Escapes a {@link HeaderCodec}-encoded ID whose first byte would otherwise be read as a marker.
     */
    private static final int ESCAPE_MARKER = 0xFD;

    /**
     * Returns {@code true} if {@code src[srcOff:srcOff+srcLen]} represent an all digits value.
     */
    @VisibleForTesting
    static boolean isAllDigits(ArrowBuf src, int srcOff, int srcLen) {
        // check four bytes per read, then the remaining bytes one at a time
        final int bound = NumericUtils2.roundDownTo4(srcLen);
        // Reads four bytes per getInt; all four are tested, so the byte order within the int does
        // not matter here.
        for (int i = 0; i < bound; i +=4) {
            int c = src.getInt(srcOff + i);
            int c1 = (c >> 0) & 0xFF;
            if (c1 < '0' || c1 > '9') {
                return false;
            }
            int c2 = (c >> 8) & 0xFF;
            if (c2 < '0' || c2 > '9') {
                return false;
            }
            int c3 = (c >> 16) & 0xFF;
            if (c3 < '0' || c3 > '9') {
                return false;
            }
            int c4 = c >> 24; // leftmost byte is signed
            // A byte of 0x80 or more makes c4 negative, which the lower bound still rejects.
            if (c4 < '0' || c4 > '9') {
                return false;
            }
        }
        for (int i = bound; i < srcLen; ++i) {
            int c = src.getByte(srcOff+i) & 0xFF;
            if (c < '0' || c > '9') {
                return false;
            }
        }
        // An empty range counts as all digits; encode rejects empty IDs before calling this.
        return true;
    }

    /**
     * Pack the provided digits into {@code dst}.
     */
    private static void packDigits(ArrowBuf src, int srcOff, int srcLen, BytesRef dst) {
        assert dst.offset == 0 && dst.length == 0 : "dst must be at offset 0 and have length 0";
        // the first byte is the marker, then one byte per two digits
        final int numBytes = 1 + (srcLen + 1) / 2;
        dst.bytes = ArrayUtil.growNoCopy(dst.bytes, numBytes);
        dst.bytes[0] = (byte) 0xFE;
        // Counts the marker byte; this relies on dst.length starting at 0, as asserted above.
        dst.length++;

        // write 1 byte per 2 chars
        final int bound = NumericUtils2.roundDownTo2(srcLen);
        for (int i = 0; i < bound; i += 2) {
            // Arrow buffers are little-endian, so the low byte is the earlier digit and goes into
            // the high nibble, e.g. "12" becomes 0x12.
            short c = src.getShort(srcOff+i);
            int c1 = (c >> 0) & 0xFF;
            int b1 = c1 - '0';
            int c2 = c >> 8;
            int b2 = c2 - '0';
            dst.bytes[1 + i / 2] = (byte) ((b1 << 4) | b2);
            dst.length++;
        }
        if ((srcLen & 1) == 1) {
            // one char left
            int c1 = src.getByte(srcOff + bound) & 0xFF;
            int b1 = c1 - '0';
            // An odd count pads the low nibble with 0x0F, which no digit can produce; unpacking
            // treats it as absent.
            dst.bytes[1 + bound / 2] = (byte) (b1 << 4 | 0x0F);
            dst.length++;
        }
    }

    /**
     * Encode the content of {@code src[srcOff:srcEnd]} into {@code dst} using {@link HeaderCodec}.
     * @param src Input bytes.
     * @param srcOff Offset at which to start reading data from {@code src}.
     * @param srcEnd Offset at which to stop reading data from {@code src}.
     * @param dst Output bytes reference.
     */
    private static void encodeBytes(ArrowBuf src, int srcOff, int srcEnd, BytesRef dst) {
        assert dst.offset == 0 && dst.length == 0 : "dst must be at offset 0 and have length 0";
        final int numBytes = HeaderCodec.encodedLength(src, srcOff, srcEnd, true, false);
        dst.bytes = ArrayUtil.growNoCopy(dst.bytes, numBytes);
        dst.length = HeaderCodec.encode(src, srcOff, srcEnd, dst.bytes, 0, true, false);

        // 0xFD is escaped too, because decodeEscaped strips one leading 0xFD; an unescaped output
        // starting with 0xFD would lose that byte.
        if (Byte.toUnsignedInt(dst.bytes[0]) >= ESCAPE_MARKER) {
            final byte[] dstBytes = ArrayUtil.growNoCopy(dst.bytes, dst.length + 1);
            // System.arraycopy copes with overlapping ranges, which occur when growNoCopy returns
            // the same array because it is already large enough.
            System.arraycopy(dst.bytes, 0, dstBytes, 1, dst.length);
            dst.bytes = dstBytes;
            dst.bytes[0] = (byte) 0xFD;
            dst.length++;
        }
    }

    /**
     * Encode the content of {@code src[srcOff:srcOff+srcLen]} as a RAW id, ie. without any encoding.
     * @param src Input bytes.
     * @param srcOff Offset at which to start reading data from {@code src}.
     * @param srcLen Number of bytes to read from {@code src}.
     * @param dst Output bytes reference.
     */
    private static void encodeRaw(ArrowBuf src, int srcOff, int srcLen, BytesRef dst) {
        assert dst.offset == 0 && dst.length == 0 : "dst must be at offset 0 and have length 0";
        final int numBytes = 1 + srcLen;
        dst.bytes = ArrayUtil.growNoCopy(dst.bytes, numBytes);
        dst.bytes[0] = (byte) 0xFF;
        src.getBytes(srcOff, dst.bytes, 1, srcLen);
        dst.length = srcLen + 1;
    }

    /**
     * Encode the content of {@code src} into {@code dst}.
     * @param src Input bytes.
     * @param dst Output bytes reference.
     */
    public static void encode(NullableVarBinaryHolder src, BytesRef dst) {
        // Both a null holder and a zero-length value are rejected.
        if (src.isSet == 0 || src.end == src.start) {
            throw new IllegalArgumentException("Ids can't be empty");
        }
        final int len = src.end - src.start;
        final boolean isAllDigits = isAllDigits(src.buffer, src.start, len);
        // Digits are tested first, so an all-digit ID is always packed and never reaches
        // HeaderCodec.
        if (isAllDigits) {
            packDigits(src.buffer, src.start, len, dst);
        } else if (HeaderCodec.canEncode(src.buffer, src.start, len)) {
            // Unlike the other two paths, this one takes the end offset rather than a length.
            encodeBytes(src.buffer, src.start, src.end, dst);
        } else {
            encodeRaw(src.buffer, src.start, len, dst);
        }
    }

    /**
     * Decode the content of {@code src} into {@code dst}.
     * @param src Input bytes.
     * @param dst Output bytes reference.
     */
    public static void decode(NullableVarBinaryHolder src, BytesRef dst) {
        final int numBytes = src.end - src.start;
        if (numBytes == 0) {
            throw new IllegalArgumentException("Ids can't be empty");
        }
        // Only 0xFE and 0xFF are reserved. The default case covers both escaped (0xFD) and
        // unescaped HeaderCodec output.
        int magicChar = Byte.toUnsignedInt(src.buffer.getByte(src.start));
        switch (magicChar) {
            case PACKED_MARKER:
                unpackDigits(src.buffer, src.start + 1, numBytes - 1, dst);
                break;
            case RAW_MARKER:
                decodeRaw(src.buffer, src.start + 1, numBytes - 1, dst);
                break;
            default:
                decodeEscaped(src.buffer, src.start, numBytes, dst);
                break;
        }
    }

    /**
     * Unpack id from an packed numeric value
     */
    private static void unpackDigits(ArrowBuf src, int srcOffset, int numBytes, BytesRef dst) {
        assert dst.offset == 0 && dst.length == 0 : "dst must be at offset 0 and have length 0";
        // Two digits per packed byte at most; a trailing pad nibble only lowers the final length.
        dst.bytes = ArrayUtil.growNoCopy(dst.bytes, numBytes * 2);
        int offset = 0;
        for (int i = 0; i < numBytes - 1; ++i) {
            int b = Byte.toUnsignedInt(src.getByte(srcOffset + i));
            int b1 = b >>> 4;
            int b2 = b & 0x0F;
            assert b1 + '0' <= '9';
            dst.bytes[offset++] = (byte) (b1 + '0');
            dst.length++;
            assert b2 + '0' <= '9';
            dst.bytes[offset++] = (byte) (b2 + '0');
            dst.length++;

        }
        // The last byte is handled apart because its low nibble may be the pad. Example: 01 23 4f
        // gives "0123" from the loop, then "4", then the 0x0F is dropped.
        int b = Byte.toUnsignedInt(src.getByte(srcOffset + numBytes - 1));
        int b1 = b >>> 4;
        int b2 = b & 0x0F;
        assert b1 + '0' <= '9';
        dst.bytes[offset++] = (byte) (b1 + '0');
        dst.length++;
        if (b2 != 0x0F) {
            assert b2 + '0' <= '9';
            dst.bytes[offset] = (byte) (b2 + '0');
            dst.length++;
        }
    }

    /**
     * Unpack id from an packed numeric value into UTF-16 chars
     */
    private static void unpackDigitsToChars(ArrowBuf src, int srcOffset, int numBytes, BytesRef dst) {
        assert dst.offset == 0 && dst.length == 0 : "dst must be at offset 0 and have length 0";
        // Two digits per byte, and two output bytes per UTF-16 char.
        dst.bytes = ArrayUtil.growNoCopy(dst.bytes, numBytes * 2 * 2);
        int offset = 0;
        for (int i = 0; i < numBytes - 1; ++i) {
            int b = Byte.toUnsignedInt(src.getByte(srcOffset + i));
            int b1 = b >>> 4;
            int b2 = b & 0x0F;
            assert b1 + '0' <= '9';
            ByteUtils.writeChar((char) (b1 + '0'), dst.bytes, offset);
            offset += 2;
            dst.length += 2;
            assert b2 + '0' <= '9';
            ByteUtils.writeChar((char) (b2 + '0'), dst.bytes, offset);
            offset += 2;
            dst.length += 2;

        }
        int b = Byte.toUnsignedInt(src.getByte(srcOffset + numBytes - 1));
        int b1 = b >>> 4;
        int b2 = b & 0x0F;
        assert b1 + '0' <= '9';
        ByteUtils.writeChar((char) (b1 + '0'), dst.bytes, offset);
        offset += 2;
        dst.length += 2;
        if (b2 != 0x0F) {
            assert b2 + '0' <= '9';
            ByteUtils.writeChar((char) (b2 + '0'), dst.bytes, offset);
            dst.length += 2;
        }

    }

    /**
     * Copies the bytes after the 0xFF marker unchanged.
     */
    private static void decodeRaw(ArrowBuf src, int srcOffset, int numBytes, BytesRef dst) {
        assert dst.offset == 0 && dst.length == 0 : "dst must be at offset 0 and have length 0";
        dst.bytes = ArrayUtil.growNoCopy(dst.bytes, numBytes);
        src.getBytes(srcOffset, dst.bytes, 0, numBytes);
        dst.length = numBytes;
    }

    private static void decodeVarBytes(ArrowBuf src, int srcOffset, int numBytes, BytesRef dst) {
        assert dst.offset == 0 && dst.length == 0 : "dst must be at offset 0 and have length 0";
        // Each UTF-8 byte yields at most one UTF-16 code unit, so 2 bytes per input byte is
        // enough.
        dst.bytes = ArrayUtil.growNoCopy(dst.bytes, numBytes * 2);
        dst.length = Utf8ToUtf16.convertArrowUtf8ToUtf16(src, srcOffset, numBytes, dst.bytes, 0);
    }

    private static void decodeEscaped(ArrowBuf src, int srcOffset, int numBytes, BytesRef dst) {
        assert dst.offset == 0 && dst.length == 0 : "dst must be at offset 0 and have length 0";
        // Only a single escape byte is removed, matching the single 0xFD added by encodeBytes.
        if (Byte.toUnsignedInt(src.getByte(srcOffset)) == ESCAPE_MARKER) {
            ++srcOffset;
            --numBytes;
        }
        final int length = HeaderCodec.decodedLength(numBytes, false, -1, null);
        dst.bytes = ArrayUtil.growNoCopy(dst.bytes, length);
        dst.length = HeaderCodec.decode(src, srcOffset, srcOffset + numBytes, dst.bytes, 0, true, false, -1, null);
    }

    private static void decodeEscapedToChars(ArrowBuf src, int srcOffset, int numBytes, BytesRef dst) {
        assert dst.offset == 0 && dst.length == 0 : "dst must be at offset 0 and have length 0";
        if (Byte.toUnsignedInt(src.getByte(srcOffset)) == ESCAPE_MARKER) {
            ++srcOffset;
            --numBytes;
        }
        final int length = HeaderCodec.decodedLength(numBytes, false, -1, null);
        // Two bytes per decoded char.
        dst.bytes = ArrayUtil.growNoCopy(dst.bytes, length * 2);
        dst.length = HeaderCodec.decodeToUtf16(src, srcOffset, srcOffset + numBytes, dst.bytes, 0, true, false, -1, null);
    }

    /**
     * Decode the content of {@code src} into {@code dst} as UTF-16 chars, two bytes per char.
     * @param src Input bytes.
     * @param dst Output bytes reference.
     */
    public static void decodeToString(NullableVarBinaryHolder src, BytesRef dst) {
        final int numBytes = src.end - src.start;
        if (numBytes == 0) {
            throw new IllegalArgumentException("Ids can't be empty");
        }
        int magicChar = Byte.toUnsignedInt(src.buffer.getByte(src.start));
        switch (magicChar) {
            case PACKED_MARKER:
                unpackDigitsToChars(src.buffer, src.start + 1, numBytes - 1, dst);
                break;
            case RAW_MARKER:
                // Here the raw bytes are read as UTF-8, whereas decode copies them unchanged.
                decodeVarBytes(src.buffer, src.start + 1, numBytes - 1, dst);
                break;
            default:
                decodeEscapedToChars(src.buffer, src.start, numBytes, dst);
                break;
        }
    }

    /**
     * Whether the encoded ID at {@code off} is a raw ID.
     */
    @VisibleForTesting
    static boolean isRaw(ArrowBuf buf, int off) {
        int magicChar = Byte.toUnsignedInt(buf.getByte(off));
        return magicChar == RAW_MARKER;
    }

    /**
     * Whether the encoded ID at {@code off} is a packed numeric ID.
     */
    @VisibleForTesting
    static boolean isPacked(ArrowBuf buf, int off) {
        int magicChar = Byte.toUnsignedInt(buf.getByte(off));
        return magicChar == PACKED_MARKER;
    }

    /**
     * Whether the encoded ID at {@code off} is neither raw nor packed numeric.
     */
    @VisibleForTesting
    static boolean isPlain(ArrowBuf buf, int off) {
        int magicChar = Byte.toUnsignedInt(buf.getByte(off));
        // Escaped IDs, which start with 0xFD, also count as plain.
        return (magicChar != RAW_MARKER && magicChar != PACKED_MARKER);
    }

}
