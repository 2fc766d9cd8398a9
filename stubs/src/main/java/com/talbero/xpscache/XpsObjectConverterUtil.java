// Stand-in for the cache library's XpsObjectConverterUtil (not served by any registry).
package com.talbero.xpscache;

import org.jetbrains.annotations.NotNull;

/**
 * Text forms of cached object values. A flag set is written as binary digits, highest flag first,
 * e.g. "101" = flags 0 and 2 (leading zeros may be left out).
 */
public final class XpsObjectConverterUtil {

    private XpsObjectConverterUtil() {
    }

    /**
     * @return the 32 flag set written in the text
     * @throws IllegalArgumentException when the text is not 1 to 32 binary digits
     */
    public static int parseBitSet32(@NotNull final String inText) {
        return (int) parseBits(inText, 32);
    }

    /**
     * @return the 8 flag set written in the text
     * @throws IllegalArgumentException when the text is not 1 to 8 binary digits
     */
    public static byte parseBitSet8(@NotNull final String inText) {
        return (byte) parseBits(inText, 8);
    }

    /**
     * @return the flags of the set as binary digits without leading zeros ("0" for none)
     */
    @NotNull
    public static String formatBitSet32(final int inBits) {
        return Integer.toBinaryString(inBits);
    }

    /**
     * @return the flags of the set as binary digits without leading zeros ("0" for none)
     */
    @NotNull
    public static String formatBitSet8(final byte inBits) {
        return Integer.toBinaryString(inBits & 0xFF);
    }

    private static long parseBits(@NotNull final String inText, final int inMaxBits) {
        final String text = inText.trim();
        if (text.isEmpty() || text.length() > inMaxBits) {
            throw new IllegalArgumentException("not a set of " + inMaxBits + " flags: >" + inText + "<");
        }
        long bits = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c != '0' && c != '1') {
                throw new IllegalArgumentException("not a set of " + inMaxBits + " flags: >" + inText + "<");
            }
            bits = (bits << 1) | (c - '0');
        }
        return bits;
    }
}
