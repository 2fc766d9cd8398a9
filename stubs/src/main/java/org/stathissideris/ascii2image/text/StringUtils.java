// Stand-in for ditaa's org.stathissideris.ascii2image.text.StringUtils (the library is not served here); only contains(String, String).
package org.stathissideris.ascii2image.text;

public class StringUtils {

    /**
     * True when inFragment occurs in inBig.
     */
    public static boolean contains(String inBig, String inFragment) {
        return inBig.indexOf(inFragment) != -1;
    }
}
