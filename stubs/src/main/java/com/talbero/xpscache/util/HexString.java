// Stand-in for the cache library's hex string helper (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Hex text to and from character text, two hex digits per character.
 */
public final class HexString {

    private HexString() {
    }

    /**
     * @param inHex hex digits, two per character (e.g. <code>"4142"</code> gives <code>"AB"</code>).
     * @throws IllegalArgumentException if the length is odd or a digit is not hex.
     */
    @NotNull
    public static String hexToString(@NotNull String inHex) {
        if (inHex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits in >" + inHex + "<");
        }
        final StringBuilder sb = new StringBuilder(inHex.length() / 2);
        for (int i = 0; i < inHex.length(); i += 2) {
            final int high = Character.digit(inHex.charAt(i), 16);
            final int low = Character.digit(inHex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: >" + inHex + "<");
            }
            sb.append((char) (high * 16 + low));
        }
        return sb.toString();
    }

    /**
     * @return the text as hex digits, two per character (characters above 255 are cut to their low byte).
     */
    @NotNull
    public static String stringToHex(@NotNull String inText) {
        final StringBuilder sb = new StringBuilder(inText.length() * 2);
        for (int i = 0; i < inText.length(); i++) {
            sb.append(String.format("%02X", inText.charAt(i) & 0xFF));
        }
        return sb.toString();
    }
}
