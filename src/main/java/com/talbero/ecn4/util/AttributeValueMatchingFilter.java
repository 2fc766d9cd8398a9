package com.talbero.ecn4.util;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Accepts a candidate only when its natural key value or key string equals the entity key and
 * every configured attribute resolves to the expected string.
 */
public class AttributeValueMatchingFilter<T extends IDomainObject> implements IDomainObjectFilter<T> {
  @NotNull
  protected final IEcn4Context _context;
  @NotNull
  private final String _entityKey;
  @NotNull
  private final Map<String, String> _attributes;
  @NotNull
  private final AttributeResolver _attributeResolver;

  /**
   * Create an AttributeValueMatchingFilter
   *
   * @param inContext    - context
   * @param inEntityKey  - entity key
   * @param inAttributes - attributes
   */
  public AttributeValueMatchingFilter(@NotNull IEcn4Context inContext,
                                      @NotNull String inEntityKey,
                                      @NotNull Map<String, String> inAttributes) {
    _context = inContext;
    _entityKey = inEntityKey;
    _attributes = inAttributes;
    _attributeResolver = new AttributeResolver(inContext);
  }

  @Override
  public boolean accept(@NotNull T inCandidate) {

    String entityKey = getTunedEntityKey();
    // Matches on either form of identity, so callers may pass a natural key value or a key's
    // toString.
    if (!((inCandidate.getNaturalKey().value().equals(entityKey)) || (inCandidate.getKey().toString().equals(entityKey)))) {
      return false;
    }

    // Runs only after the identity check passes, so attributes are resolved for matching
    // candidates alone.
    boolean equalValues = equalsAllEntityValues(inCandidate);

    return equalValues;
  }

  /**
   * Iterate all attributes defined in the entity info and match them with the
   * attribute values of inDomainObject. Return true if all matched
   *
   * @param inDomainObject - domain object
   * @return true if all matched
   */
  private boolean equalsAllEntityValues(@NotNull T inDomainObject) {
    IBundleManager bundleManager = _context.getBundleManager();
    for (Map.Entry<String, String> attribute : _attributes.entrySet()) {
      Object value = Ecn4Util.getValueForAttribute(bundleManager,
                                                   inDomainObject,
                                                   attribute.getKey(),
                                                   _attributeResolver,
                                                   null);
      // Values are compared as strings; a null resolved value becomes "null" and matches only an
      // expected "null". An empty attribute map accepts every identity match.
      if (!(attribute.getValue().equals(String.valueOf(value)))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Filter adapter to tune entity key.
   * Override in filter implementation if tuning is needed
   *
   * @return the entity key to match candidates against
   */
  @NotNull
  public String getTunedEntityKey() {
    // Subclasses may override this to adjust the key used in accept; getEntityKey always returns
    // the raw key.
    return _entityKey;
  }

  @NotNull
  public String getEntityKey() {
    return _entityKey;
  }

  @NotNull
  public IEcn4Context getContext() {
    return _context;
  }

  @NotNull
  public Map<String, String> getAttributes() {
    // Returns a read-only view; changes to the map passed to the constructor remain visible
    // through it.
    return Collections.unmodifiableMap(_attributes);
  }
}
