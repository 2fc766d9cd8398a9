/*
 * Fans each bento node out to every registered listener, in the order they were registered.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.memory.api.IBentoEventListener;
import com.talbero.ecn4.memory.api.IBentoPublisher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class BentoPublisher implements IBentoPublisher
{
  @Override
  public void put(@NotNull BentoNode inBentoNode)
  {
    // Iterates a snapshot of the list. A listener added or removed during delivery does not affect
    // the current put, and an exception from one listener stops delivery to the rest.
    for (IBentoEventListener listener : _listeners)
    {
      listener.put(inBentoNode);
    }
  }

  @Override
  public void removeBentoEventListener(@NotNull IBentoEventListener inBentoEventListener)
  {
    _listeners.remove(inBentoEventListener);
  }

  @Override
  public void addBentoEventListener(@NotNull IBentoEventListener inBentoEventListener)
  {
    _listeners.add(inBentoEventListener);
  }

  /**
   * Adding a listener twice makes it receive each node twice, and a single remove call deletes
   * only one of those entries.
   */
  private final List<IBentoEventListener> _listeners = new CopyOnWriteArrayList<IBentoEventListener>();

}
