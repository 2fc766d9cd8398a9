package com.talbero.ecn4.memory.api;

import com.talbero.community.bento.BentoNode;

import org.jetbrains.annotations.NotNull;

/**
 * This interface is used as a delegate for clients who want to listen to updates of the Bento data.
 *
 */
public interface IBentoEventListener {
  /**
   * This method is called every time when a new node has been added to the Bento. Specifically when the {@link IBentoPublisher#put(BentoNode)}
   * is called. Implementors of this method <em>should not</em> modify the content of the node as the data is not copied.
   *
   * @param inNode The node which has been added.
   */
  void put(@NotNull final BentoNode inNode);
}
