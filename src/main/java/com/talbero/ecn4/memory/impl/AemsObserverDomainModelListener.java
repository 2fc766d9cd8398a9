/*
 * Forwards che changes in the domain model to the AEMS status observer. attach() registers the
 * listener with the che mapper and detach() unregisters it. Each event then reaches
 * domainModelChanged, which logs it and passes it to a handler. Inserts and updates offer the che
 * to the observer, and removals withdraw it. The observer is looked up from the context on every
 * call rather than cached.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.esb.api.IStatusObserver;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang.ClassUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A listener for che domain model changes that forwards them to the AEMS status observer
 */

@Immutable
public final class AemsObserverDomainModelListener implements IDomainModelEventListener
{
  private final IEcn4Context _context;

  public AemsObserverDomainModelListener(@NotNull IEcn4Context inContext)
  {
    _context = inContext;
  }

  /**
   * Picks a handler by event type. The source is passed on as is, so each handler casts it to Che.
   */
  @Override
  public void domainModelChanged(@NotNull DomainModelEvent inEvent)
  {

    IDomainObject source = inEvent.getSource();
    DomainModelEvent.DomainModelEventType eventType = inEvent.getType();

    // There is no default branch, so an event type other than these three is silently ignored.
    switch (eventType)
    {
      case INSERT:
        // The guard skips the String.format call and the class-name lookup when debug logging is
        // off.
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug(String.format("%s >%s< with key >%s< inserted into domain model",
                                     ClassUtils.getShortClassName(source.getClass()), source.getNaturalKey(), source.getKey() + "< "));
        }
        handleInsert(source);
        break;

      case UPDATE:
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug(String.format("%s >%s< with key >%s< updated in domain model",
                                     ClassUtils.getShortClassName(source.getClass()), source.getNaturalKey(), source.getKey() + "< "));
        }
        handleUpdate(source);
        break;

      case REMOVE:
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug(String.format("%s >%s< with key >%s< removed from domain model",
                                     ClassUtils.getShortClassName(source.getClass()), source.getNaturalKey(), source.getKey() + "< "));
        }
        handleRemove(source);
        break;
    }
  }

  @Override
  public void attach()
  {
    // Listens only to the che mapper, which is why the handlers can cast every source to Che.
    _context.getCheMapper().addDomainModelListener(this);
  }

  @Override
  public void detach()
  {
    _context.getCheMapper().removeDomainModelListener(this);
  }

  @Override
  @NotNull
  public String describe()
  {
    return "updates AEMS upon change of che availability";
  }

  public void handleInsert(@NotNull IDomainObject inDomainObject) {
    // Throws ClassCastException if the context's ASC service is not an AemsManager.
    IStatusObserver statusObserver = ((AemsManager) _context.getAscService()).getStatusObserver();
    statusObserver.offer((Che) inDomainObject);
  }

  /**
   * Same as an insert: the observer receives the current che either way.
   */
  public void handleUpdate(@NotNull IDomainObject inDomainObject) {
    IStatusObserver statusObserver = ((AemsManager) _context.getAscService()).getStatusObserver();
    statusObserver.offer((Che) inDomainObject);
  }

  /**
   * Calls remove rather than offer, so the che is no longer observed.
   */
  public void handleRemove(@NotNull IDomainObject inDomainObject) {
    IStatusObserver statusObserver = ((AemsManager) _context.getAscService()).getStatusObserver();
    statusObserver.remove((Che) inDomainObject);
  }
  
  public void terminate()
  {

  }

  /**
   * logger
   */
  private static final Logger LOGGER = Logger.getLogger(AemsObserverDomainModelListener.class);

}
