/*
 * Declares nextKey, peekNextKey and decode, each of which yields a long.
 */
package com.talbero.ecn4.util;

public interface IKeyGenerator {
    ///////////////////////////
    //   PUBLIC          //
    ///////////////////////////
    long nextKey();

    long peekNextKey();

    long decode(long inKey);
}
