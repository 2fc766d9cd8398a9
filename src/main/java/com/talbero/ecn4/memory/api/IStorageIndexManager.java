package com.talbero.ecn4.memory.api;

import com.talbero.ecn4.core.api.IAccessProtectorDependent;
import com.talbero.ecn4.model.api.IStorageIndex;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface is an independent way of generating a storage index.
 *
 */
public interface IStorageIndexManager extends IAccessProtectorDependent {
  /**
   * This method is used to retrieve the current storage index.
   *
   * @return The current storage index.
   */
  @NotNull IStorageIndex getStorageIndex();

  /**
   * This method is used to retrieve the current yard model
   *
   * @return the current yard model
   */
  @Nullable
  IXpsYardModel getYardModel();

  /**
   * This method is used to set the current yard model
   *
   */
  void setYardModel(@Nullable IXpsYardModel inYardModel);
}
