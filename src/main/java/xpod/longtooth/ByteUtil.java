/*
 * Converts between little-endian byte layouts and Java values for the relay code. It covers
 * fixed-width integers, a 64-bit token split into the two NodeId fields, a 12-byte Address record
 * and its five-number dotted text, and hex text, plus hashing, digest and copy helpers.
 * readAddress and parseAddress both fill the hash through hashAddress, so every Address they
 * return carries a hash consistent with its fields. formatAddress reverses the bit packing that
 * parseAddress applies to the last three numbers. All members are static, and the shared Random is
 * the only state.
 */
package xpod.longtooth;

import java.security.MessageDigest;
import java.util.Random;

final class ByteUtil {

    /**
     * Shared generator behind nextRandom; nextInt can return any int, negatives included.
     */
    private static Random random = new Random();
    /**
     * toHex only reaches the first sixteen entries, because each index it uses is masked to four
     * bits.
     */
    private static final char[] hexChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
            'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

    static int nextRandom() {
        return ByteUtil.random.nextInt();
    }

    // Characters that are not hex digits are used with their raw byte value.
    static void parseHex(String hex, byte[] buffer) {
        // Each pair of input bytes becomes one output byte at index i/2, so buffer needs at least
        // (length+1)/2 bytes. An odd trailing digit becomes the high nibble with a zero low
        // nibble, e.g. "A" gives 0xA0.
        byte[] b = hex.getBytes();
        int max = b.length;
        for (int i = 0; i < max; i+=2) {
            int h = b[i];
            if (h >= 'a' && h <= 'f')
                h = h - 'a' + 10;
            else if (h >= 'A' && h <= 'F')
                h = h - 'A' + 10;
            else if (h >= '0' && h <= '9')
                h = h - '0';
            int l = 0;
            if (i + 1 < max) {
                l = b[i + 1];
                if (l >= 'a' && l <= 'f')
                    l = l - 'a' + 10;
                else if (l >= 'A' && l <= 'F')
                    l = l - 'A' + 10;
                else if (l >= '0' && l <= '9')
                    l = l - '0';
            }
            // For hex input such as "3f", h is 3 and l is 15, so the byte written is 0x3F.
            buffer[i/2] = (byte)((h << 4) | l);
        }
    }
    static String toHex(byte[] buffer, int offset, int len) {
        // Two uppercase digits per byte, e.g. byte -1 is masked to 255 and gives "FF".
        char[] b = new char[len * 2];
        int p = 0;
        for (int i=0; i<len; i++) {
            int v = buffer[i + offset] & 0xFF;
            b[p++] = hexChars[v >> 4 & 0xF];
            b[p++] = hexChars[v & 0xF];
        }
        return new String(b);
    }
    static NodeId readToken(byte[] b, int offset) {
        NodeId na = new NodeId();
        long token = readLongLe(b, offset);
        // The token uses the low 28 bits for low and the next 20 bits for high; the top 16 bits of
        // the eight bytes read are ignored.
        na.low = (int)(token & 0xfffffff);
        na.high = (int)(token >> 28 & 0xfffff);
        return na;
    }
    static void writeToken(NodeId na, byte[] b, int offset) {
        // high is masked to 20 bits, but low is ORed in as a sign-extended int, so low must fit in
        // 28 bits to survive a round trip through readToken.
        long token = ((long) (na.high & 0xfffff) << 28) | na.low;
        writeLongLe(token, b, offset);
    }
    static void writeAddress(Address a, byte[] b, int offset) {
        // Record layout is first, second and packed as little-endian ints at offsets 0, 4 and 8,
        // twelve bytes in all.
        writeIntLe(a.first, b, offset + 0);
        writeIntLe(a.second, b, offset + 4);
        writeIntLe(a.packed, b, offset + 8);
    }
    static Address readAddress(byte[] b, int offset) {
        Address a = new Address();
        a.first = readIntLe(b, offset + 0);
        a.second = readIntLe(b, offset + 4);
        a.packed = readIntLe(b, offset + 8);
        // The hash is not stored in the bytes, so it is recomputed on every read.
        a.hash = hashAddress(a);
        return a;
    }
    static Address parseAddress(String str) {
        Address a = null;
        // Anything other than exactly five dot-separated parts returns null; a part that is not a
        // decimal int makes Integer.valueOf throw NumberFormatException.
        String[] parts = str.trim().split("[.]");
        if (parts.length == 5) {
            a = new Address();
            a.first = Integer.valueOf(parts[0]);
            a.second = Integer.valueOf(parts[1]);
            int b = Integer.valueOf(parts[2]);
            int c = Integer.valueOf(parts[3]);
            int d = Integer.valueOf(parts[4]);
            // Ranges match the packed field widths: b 0..4095 (12 bits), c 0..1023 (10 bits) and d
            // 1..1023; anything outside them returns null.
            if (b > 4095 || b < 0 || c > 1023 || c < 0 || d > 1023 || d < 1)
                a = null;
            else {
                // E.g. "1.2.3.4.5" packs to (3<<20)|(4<<10)|5 = 3149829.
                a.packed = ((b << 20) | (c << 10) | d);
                a.hash = hashAddress(a);
            }
        }
        return a;
    }
    static int hashAddress(Address a) {
        // Folds first and second into a 32-bit value, puts it beside packed in one long, then
        // folds that long to an int.
        long sum = ((long) a.first << 32) | a.second;
        sum = ((sum ^ sum >>> 32) << 32) | a.packed;
        return (int) (sum ^ (sum >>> 32));
    }
    static int readIntLe(byte[] ba, int offset) {
        // Bytes 0-2 are masked to stop sign extension; byte 3 is left unmasked, so its sign
        // becomes the sign of the result.
        return (ba[0 + offset] & 0xff)
                | ((ba[1 + offset] & 0xff) << 8)
                | ((ba[2 + offset] & 0xff) << 16)
                | (ba[3 + offset] << 24);
    }
    static void writeIntLe(int v, byte[] buffer, int offset) {
        // Writes four bytes from offset onward, least significant first, so offset+3 must lie
        // inside buffer.
        buffer[3 + offset] = (byte) (v >> 24);
        buffer[2 + offset] = (byte) (v >> 16);
        buffer[1 + offset] = (byte) (v >> 8);
        buffer[0 + offset] = (byte)v;
    }
    static void writeLongLe(long v, byte[] buffer, int offset) {
        buffer[7 + offset] = (byte) (v >> 56);
        buffer[6 + offset] = (byte) (v >> 48);
        buffer[5 + offset] = (byte) (v >> 40);
        buffer[4 + offset] = (byte) (v >> 32);
        buffer[3 + offset] = (byte) (v >> 24);
        buffer[2 + offset] = (byte) (v >> 16);
        buffer[1 + offset] = (byte) (v >> 8);
        buffer[0 + offset] = (byte)v;
    }
    static long readLongLe(byte[] ba, int offset) {
        // Only byte 7 is unmasked, because shifting it by 56 pushes its sign extension out of the
        // long.
        return (ba[0 + offset] & 0xffL)
                | ((ba[1 + offset] & 0xffL) << 8)
                | ((ba[2 + offset] & 0xffL) << 16)
                | ((ba[3 + offset] & 0xffL) << 24)
                | ((ba[4 + offset] & 0xffL) << 32)
                | ((ba[5 + offset] & 0xffL) << 40)
                | ((ba[6 + offset] & 0xffL) << 48)
                | ((long) ba[7 + offset] << 56);
    }
    static int hashBytes(byte[] b, int offset, int len) {
        int h = 0;
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                // Uses the same 31-multiplier fold as String.hashCode but over signed bytes; a
                // zero or negative len returns 0.
                h = 31 * h + b[offset + i];
            }
        }
        return h;
    }
    static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
    static String formatAddress(Address a) {
        // Unpacks the 12/10/10-bit fields that parseAddress packed, so parsed text formats back to
        // the same numbers, minus any leading zeros.
        int m = a.packed >> 20 & 0xFFF;
        int n = a.packed >> 10 & 0x3FF;
        int c = a.packed & 0x3FF;
        StringBuilder text = new StringBuilder();
        text.append(Integer.toString(a.first))
                .append(".")
                .append(Integer.toString(a.second))
                .append(".")
                .append(Integer.toString(m))
                .append(".")
                .append(Integer.toString(n))
                .append(".")
                .append(Integer.toString(c));
        return text.toString();
    }
    static void copyBytes(byte[] dest, int destPos, byte[] src, int srcPos, int length) {
        // A null array makes the copy a no-op instead of an exception; bounds errors from
        // arraycopy still propagate.
        if (dest != null && src != null) System.arraycopy(src, srcPos, dest, destPos, length);
    }
    static void md5Digest(byte[] buffer, byte[] hash, int len) {
        try {
            // Writes the 16-byte digest into hash at offset 0. Any exception is printed and
            // swallowed, so callers get no error signal.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(buffer, 0, len);
            digest.digest(hash, 0, 16);
        } catch (Exception ex) {ex.printStackTrace();}
    }
}
