/*
 * Holds a fixed list of bundles and finds a bundle by table id or by the factory's domain class.
 * Both lookups scan the list in order and return the first match, or null when nothing matches.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains a collection of all domain bundle.
 * each bundle is relevant for a specific domain object
 */
@Immutable
public final class BundleManager implements IBundleManager
{
  @NotNull private final List<IBundle<? extends IDomainObject>> _bundles;


  public BundleManager(List<IBundle<? extends IDomainObject>> inBundles)
  {
    // The argument list is copied, so later changes to it do not reach the manager.
    _bundles = new ArrayList<IBundle<? extends IDomainObject>>(inBundles);

  }

  @Override
  @Nullable
  public IBundle<? extends IDomainObject> getBundleByTableId(int inTableId)
  {
    // If two bundles share a table id, the earlier one in the list wins.
    for (IBundle<? extends IDomainObject> bundle : _bundles)
    {
      if (bundle.getTableId() == inTableId)
      {
        return bundle;
      }
    }
    return null;
  }

  @Override
  @Nullable
  public <T extends IDomainObject> IBundle<T> getBundleByDomainObjectClass(@Nullable Class<T> inClass)
  {
    if (inClass == null)
    {
      return null;
    }
    for (IBundle<? extends IDomainObject> bundle : _bundles)
    {
      // Uses equals on the class, so a subclass of a bundle's domain class does not match it.
      if (bundle.getFactory().getDomainObjectClass().equals(inClass))
      {
        // The unchecked cast rests on the equality check just above.
        return (IBundle<T>) bundle;
      }
    }
    return null;
  }

  @Override
  @NotNull
  public List<IBundle<? extends IDomainObject>> getAllBundles()
  {
    // Returns a read-only view of the internal copy.
    return Collections.unmodifiableList(_bundles);
  }
}
