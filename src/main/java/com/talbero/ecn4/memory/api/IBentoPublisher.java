package com.talbero.ecn4.memory.api;

import com.talbero.community.bento.BentoNode;

import org.jetbrains.annotations.NotNull;

/**
 * This publisher interface is used by clients wishing to add a {@link com.talbero.community.bento.BentoNode}
 * and by clients wishing to subscribe to added nodes.
 *
 */
public interface IBentoPublisher {
  /**
   * This method should be used when adding a new node to the model.
   *
   * @param inNode The node to add.
   */
  void put(@NotNull final BentoNode inNode);

  /**
   * This method is used to register a callback to be notified of updates to data.
   *
   * @param inCallback The callback.
   */
  void addBentoEventListener(@NotNull final IBentoEventListener inCallback);

  /**
   * This method is used to unregister a callback.
   *
   * @param inCallback The callback.
   */
  void removeBentoEventListener(@NotNull final IBentoEventListener inCallback);
}
