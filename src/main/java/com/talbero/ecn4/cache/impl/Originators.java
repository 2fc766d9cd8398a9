/*
 * Provides two shared Originator constants, ECN4 and NOT_ECN4, built with Originator.valueOf; the
 * class cannot be instantiated.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.xpscache.Originator;

import net.jcip.annotations.Immutable;

@Immutable
public final class Originators {

  private Originators() {
  }

  public static final Originator ECN4 = Originator.valueOf("ECN4");
  public static final Originator NOT_ECN4 = Originator.valueOf("NOT_ECN4");
}
