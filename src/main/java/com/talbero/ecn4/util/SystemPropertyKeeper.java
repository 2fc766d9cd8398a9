package com.talbero.ecn4.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Keeps the state of java system properties during a session. All changes are rolled back on {@link #reset()}.
 */
public final class SystemPropertyKeeper {

  /**
   * Constructs a new instance of the SystemPropertyKeeper.
   */
  public SystemPropertyKeeper() {
    this(System.getProperties());
  }

  /**
   * Constructs an instance of the SystemPropertyKeeper for a specified set of properties.
   *
   * @param inPropertiesRef The properties to keep.
   */
  public SystemPropertyKeeper(Properties inPropertiesRef) {
    // Keeps a live reference to restore into, plus a shallow snapshot of its own entries only;
    // defaults from a parent Properties are not copied.
    _propertiesRef = inPropertiesRef;
    // Entries are snapshotted with new HashMap; values later replaced in the live properties do
    // not change the snapshot.
    _originalProperties = new HashMap<Object, Object>(inPropertiesRef);

    if (LOGGER.isTraceEnabled()) {
      for (Map.Entry<Object, Object> pairs : _originalProperties.entrySet()) {
        // The casts assume every key and value is a String, as is true of normal system
        // properties; other types would throw ClassCastException when trace logging is on.
        String stringKey = (String) pairs.getKey();
        String stringValue = (String) pairs.getValue();
        LOGGER.trace(String.format("Pre-test: %s  is: %s", stringKey, stringValue));
      }
    }
  }

  /**
   * Resets the state of the held properties as the keeper was constructed.
   */
  public void reset() {
    // Keys present both now and originally have their original values put back.
    for (Object key : CollectionUtils.intersection(_propertiesRef.keySet(), _originalProperties.keySet())) {
      _propertiesRef.put(key, _originalProperties.get(key));
    }
    // Restore the original properties that were removed
    for (Object key : CollectionUtils.removeAll(_originalProperties.keySet(), _propertiesRef.keySet())) {
      _propertiesRef.put(key, _originalProperties.get(key));
    }

    // Clear out any properties that were added since construction.
    final Set<Object> propertiesRefSet = new HashSet<Object>(_propertiesRef.keySet());
    final Set<Object> oldKeysSet = new HashSet<Object>(_originalProperties.keySet());
    propertiesRefSet.removeAll(oldKeysSet);

    // get all new property keys and clear them
    for (Object key : propertiesRefSet) {
      String keyString = (String) key;
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Clearing: %s  Value: %s at the end of unit test"
            , keyString, _propertiesRef.getProperty(keyString)));
      }
      _propertiesRef.remove(keyString);
    }
  }

  private final Properties _propertiesRef;
  private final Map<Object, Object> _originalProperties;

  private static final Logger LOGGER = Logger.getLogger(SystemPropertyKeeper.class);
}
