package com.talbero.ecn4.memory.api;

import com.talbero.ecn4.model.api.IDomainObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface provides a mechanism for retrieving configured bundles, which relate domain objects/mappers and table IDs together.
 *
 */
public interface IBundleManager {
  /**
   * This method is used to retrieve a bundle by its associated table ID.
   *
   * @param inId The table ID
   *
   * @return An associated bundle. Returns <code>null</code> if a bundle was not found.
   */
  @Nullable IBundle<? extends IDomainObject> getBundleByTableId(final int inId);

  /**
   * This method is used to retrieve a bundle by its associated domain object.
   *
   * @param inClass The class of the domain object.
   *
   * @return An associated bundle. Returns <code>null</code> if a bundle was not found.
   */
  @Nullable <T extends IDomainObject> IBundle<T> getBundleByDomainObjectClass(@Nullable final Class<T> inClass);

  /**
   * This method is used to retrieve all the configured bundles.
   *
   * @return All bundles.
   */
  @NotNull List<IBundle<? extends IDomainObject>> getAllBundles();
}
