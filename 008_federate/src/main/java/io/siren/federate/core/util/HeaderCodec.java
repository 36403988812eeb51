package io.siren.federate.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

import org.apache.arrow.memory.ArrowBuf;

/**
 * Base64 between text held in Arrow buffers and its bytes, and the reading of Base64-encoded
 * transport headers.
 * <p>
 * {@code encode} packs Base64 text into the bytes it stands for, which is shorter, and
 * {@code decode} writes the bytes back as Base64 text. Text is encoded without padding.
 */
public final class HeaderCodec {

    private static final byte[] STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();
    private static final int[] STANDARD_VALUES = values(STANDARD);
    private static final int[] URL_SAFE_VALUES = values(URL_SAFE);

    private HeaderCodec() {
    }

    private static int[] values(byte[] alphabet) {
        int[] values = new int[256];
        java.util.Arrays.fill(values, -1);
        for (int i = 0; i < alphabet.length; i++) {
            values[alphabet[i]] = i;
        }
        return values;
    }

    /**
     * Whether the text can be packed and written back to the same text: it holds only URL-safe
     * Base64 characters, without padding, its length is not 1 modulo 4, and the unused bits of its
     * last character are zero.
     */
    public static boolean canEncode(ArrowBuf src, int start, int len) {
        if (len == 0 || len % 4 == 1) {
            return false;
        }
        for (int i = start; i < start + len; i++) {
            if (URL_SAFE_VALUES[Byte.toUnsignedInt(src.getByte(i))] < 0) {
                return false;
            }
        }
        int last = URL_SAFE_VALUES[Byte.toUnsignedInt(src.getByte(start + len - 1))];
        return switch (len % 4) {
            case 2 -> (last & 0x0F) == 0;
            case 3 -> (last & 0x03) == 0;
            default -> true;
        };
    }

    /**
     * The number of bytes the text {@code src[srcOff:srcEnd]} packs into. Padding characters, if
     * any, are not counted.
     */
    public static int encodedLength(ArrowBuf src, int srcOff, int srcEnd, boolean isURL, boolean isMIME) {
        int len = 0;
        for (int i = srcOff; i < srcEnd; i++) {
            int b = Byte.toUnsignedInt(src.getByte(i));
            if (b == '=') {
                break;
            }
            if (!isMIME || (isURL ? URL_SAFE_VALUES : STANDARD_VALUES)[b] >= 0) {
                len++;
            }
        }
        return len / 4 * 3 + Math.max(0, len % 4 - 1);
    }

    /**
     * Packs the Base64 text {@code src[srcOff:srcEnd]} into {@code dst} from {@code dstOff}, and
     * returns the number of bytes written. Characters outside the alphabet are skipped when
     * {@code isMIME} is set, and rejected otherwise.
     */
    public static int encode(ArrowBuf src, int srcOff, int srcEnd, byte[] dst, int dstOff, boolean isURL, boolean isMIME) {
        final int[] values = isURL ? URL_SAFE_VALUES : STANDARD_VALUES;
        int bits = 0;
        int nBits = 0;
        int pos = dstOff;
        for (int i = srcOff; i < srcEnd; i++) {
            int b = Byte.toUnsignedInt(src.getByte(i));
            if (b == '=') {
                break;
            }
            int v = values[b];
            if (v < 0) {
                if (isMIME) {
                    continue;
                }
                throw new IllegalArgumentException("Illegal base64 character " + Integer.toHexString(b));
            }
            bits = (bits << 6) | v;
            nBits += 6;
            if (nBits >= 8) {
                nBits -= 8;
                dst[pos++] = (byte) (bits >> nBits);
            }
        }
        return pos - dstOff;
    }

    /**
     * The length of the Base64 text of {@code numBytes} bytes, with its line separators when
     * {@code linemax} is positive.
     */
    public static int decodedLength(int numBytes, boolean doPadding, int linemax, byte[] newline) {
        int len = doPadding ? 4 * ((numBytes + 2) / 3) : numBytes / 3 * 4 + (numBytes % 3 == 0 ? 0 : numBytes % 3 + 1);
        if (linemax > 0 && newline != null && len > 0) {
            len += (len - 1) / linemax * newline.length;
        }
        return len;
    }

    /**
     * Writes the bytes {@code src[srcOff:srcEnd]} as Base64 text into {@code dst} from
     * {@code dstOff}, and returns the number of bytes written.
     */
    public static int decode(ArrowBuf src, int srcOff, int srcEnd, byte[] dst, int dstOff, boolean isURL,
                             boolean doPadding, int linemax, byte[] newline) {
        return write(src, srcOff, srcEnd, dst, dstOff, isURL, doPadding, linemax, newline, 1);
    }

    /**
     * Like {@link #decode(ArrowBuf, int, int, byte[], int, boolean, boolean, int, byte[])}, but
     * each character takes two bytes, as a UTF-16 code unit.
     */
    public static int decodeToUtf16(ArrowBuf src, int srcOff, int srcEnd, byte[] dst, int dstOff, boolean isURL,
                                    boolean doPadding, int linemax, byte[] newline) {
        return write(src, srcOff, srcEnd, dst, dstOff, isURL, doPadding, linemax, newline, 2);
    }

    private static int write(ArrowBuf src, int srcOff, int srcEnd, byte[] dst, int dstOff, boolean isURL,
                             boolean doPadding, int linemax, byte[] newline, int charWidth) {
        final byte[] alphabet = isURL ? URL_SAFE : STANDARD;
        final int[] pos = {dstOff, 0};
        int i = srcOff;
        for (; i + 3 <= srcEnd; i += 3) {
            int bits = Byte.toUnsignedInt(src.getByte(i)) << 16 | Byte.toUnsignedInt(src.getByte(i + 1)) << 8
                    | Byte.toUnsignedInt(src.getByte(i + 2));
            for (int shift = 18; shift >= 0; shift -= 6) {
                put(alphabet[(bits >> shift) & 0x3F], dst, pos, linemax, newline, charWidth);
            }
        }
        int rest = srcEnd - i;
        if (rest > 0) {
            int bits = Byte.toUnsignedInt(src.getByte(i)) << 16 | (rest == 2 ? Byte.toUnsignedInt(src.getByte(i + 1)) << 8 : 0);
            put(alphabet[(bits >> 18) & 0x3F], dst, pos, linemax, newline, charWidth);
            put(alphabet[(bits >> 12) & 0x3F], dst, pos, linemax, newline, charWidth);
            if (rest == 2) {
                put(alphabet[(bits >> 6) & 0x3F], dst, pos, linemax, newline, charWidth);
            } else if (doPadding) {
                put((byte) '=', dst, pos, linemax, newline, charWidth);
            }
            if (doPadding) {
                put((byte) '=', dst, pos, linemax, newline, charWidth);
            }
        }
        return pos[0] - dstOff;
    }

    /**
     * pos holds the next write offset and the number of characters written on the current line.
     */
    private static void put(byte c, byte[] dst, int[] pos, int linemax, byte[] newline, int charWidth) {
        if (linemax > 0 && newline != null && pos[1] == linemax) {
            for (byte b : newline) {
                putChar(b, dst, pos, charWidth);
            }
            pos[1] = 0;
        }
        putChar(c, dst, pos, charWidth);
        pos[1]++;
    }

    private static void putChar(byte c, byte[] dst, int[] pos, int charWidth) {
        if (charWidth == 2) {
            ByteUtils.writeChar((char) c, dst, pos[0]);
        } else {
            dst[pos[0]] = c;
        }
        pos[0] += charWidth;
    }

    /**
     * Reads a transport header value: a serialized Java object, Base64-encoded. Only JDK classes
     * such as maps, sets and strings are accepted in it.
     */
    public static Object decode(String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;!*"));
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot read header value", e);
        }
    }
}
