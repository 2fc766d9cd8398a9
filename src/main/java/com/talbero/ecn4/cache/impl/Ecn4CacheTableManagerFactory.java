/*
 * Static factory that builds a CacheTableManager with an empty custom mapping; the private
 * constructor keeps the class from being instantiated.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.cache.api.ICacheTableManager;

import java.util.HashMap;
import java.util.Map;

public final class Ecn4CacheTableManagerFactory {

  private Ecn4CacheTableManagerFactory() {
  }

  public static ICacheTableManager create() {
    Map<String,Integer> customMapping = new HashMap<String, Integer>();
    return new CacheTableManager(customMapping);
  }
}
