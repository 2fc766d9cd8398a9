/*
 * Keeps one StateMachine per CHE natural key in a Guava LoadingCache, creating each one on first
 * request through whichever state machine factory is current, and passes push messages to every
 * registered sender. The command factory, form manager and state machine factory are volatile so
 * setters can swap them while other threads read them. Swapping the state machine factory affects
 * only keys not yet cached, because machines already built are kept. The full constructor wraps an
 * AccessProtector over the given context, while the no-argument constructor installs empty
 * factories and a delegate built with no arguments.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.core.impl.AccessProtector;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.AccessProtectorDelegate;
import com.talbero.ecn4.util.DecrementingKeyGenerator;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommandFactory;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtPushMessageSender;
import com.talbero.ecn4.xmlrdt.forms.EmptyXmlRdtFormManager;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtFormManager;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtFormManager;
import com.talbero.ecn4.xmlrdt.states.EmptyStateMachineFactory;
import com.talbero.ecn4.xmlrdt.states.IStateMachineFactory;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.StateMachineFactory;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class manages the xml rdt states, forms and Push messages
 * <p/>
 *
 */
@ThreadSafe
public final class XmlRdtManager implements IXmlRdtManager {

  @NotNull
  private volatile IXmlRdtCommandFactory _xmlRdtCommandFactory = new XmlRdtCommandFactory();
  @NotNull
  private volatile IXmlRdtFormManager _xmlRdtFormManager;
  @NotNull
  private volatile IStateMachineFactory _stateMachineFactory;
  private IEcn4Context _context;

  /**
   * The builder sets no size or expiry limit, so a machine stays cached once created, and nothing
   * in this class evicts it.
   */
  @NotNull
  private final LoadingCache<CheNaturalKey, StateMachine> _stateMachinesCache = CacheBuilder
          .newBuilder()
          .build(new CacheLoader<CheNaturalKey, StateMachine>() {
            @Override
            public StateMachine load(CheNaturalKey inCheNaturalKey) {
              // The volatile factory is read at load time, so the factory in place when a key is
              // first requested decides that key's machine; Guava runs one load per key even when
              // several threads ask at once.
              return _stateMachineFactory.createStateMachine(inCheNaturalKey);
            }
          });

  /**
   * A ConcurrentLinkedQueue lets senders be added or removed while pushMessage iterates over it.
   * Iteration is weakly consistent, duplicates are kept, and remove deletes one matching entry.
   */
  @NotNull
  private final Collection<IXmlRdtPushMessageSender> _pushMessageSenders = new ConcurrentLinkedQueue<IXmlRdtPushMessageSender>();

  @NotNull
  private final AccessProtectorDelegate _protectorDelegate;

  /**
   * The no-argument constructor assigns the same starting value again.
   */
  @NotNull
  private IKeyGenerator _keyGenerator = new DecrementingKeyGenerator(-1);

  private static final Logger LOGGER = Logger.getLogger(XmlRdtManager.class);

  /**
   * Creates a new XmlRdtManager
   *
   * @param inStateMachineFactory the xml rdt state machine state to use
   * @param inXmlRdtFormManager the form manager to use
   * @param inContext the context whose lock the access protector checks
   */
  public XmlRdtManager(@NotNull StateMachineFactory inStateMachineFactory, @NotNull XmlRdtFormManager inXmlRdtFormManager,
                       @NotNull IEcn4Context inContext) {
    _xmlRdtFormManager = inXmlRdtFormManager;
    _stateMachineFactory = inStateMachineFactory;
    _context = inContext;
    // This must come after the assignment to _context, because the protector is built from that
    // field.
    _protectorDelegate = new AccessProtectorDelegate(new AccessProtector(_context));
  }

  /**
   * Creates an empty manager
   */
  public XmlRdtManager() {
    // Replaces the field initializer's XmlRdtCommandFactory, which the full constructor keeps.
    _xmlRdtCommandFactory = new EmptyXmlRdtCommandFactory();
    _xmlRdtFormManager = new EmptyXmlRdtFormManager();
    _stateMachineFactory = new EmptyStateMachineFactory();
    _keyGenerator = new DecrementingKeyGenerator(-1);
    // _context stays null in this constructor.
    _protectorDelegate = new AccessProtectorDelegate();
  }

  /**
   * Returns the currently used XmlRdtCommandFactory
   *
   * @return the currently used XmlRdtCommandFactory
   */
  @NotNull
  public IXmlRdtCommandFactory getCommandFactory() {
    return _xmlRdtCommandFactory;
  }

  /**
   * Sets the XmlRdtCommandFactory to use
   *
   * @param inFactory the factory to use
   */
  public void setCommandFactory(@NotNull IXmlRdtCommandFactory inFactory) {
    _xmlRdtCommandFactory = inFactory;
  }

  /**
   * Gets the form manager
   *
   * @return form manager
   */
  @NotNull
  public IXmlRdtFormManager getFormManager() {
    return _xmlRdtFormManager;
  }

  /**
   * Sets a new form manager.
   *
   * @param inManager the form manager to use
   */
  public void setFormManager(@NotNull IXmlRdtFormManager inManager) {
    _xmlRdtFormManager = inManager;
  }

  /**
   * {@inheritDoc}
   */
  @NotNull
  public IStateMachineFactory getStateMachineFactory() {
    return _stateMachineFactory;
  }

  /**
   * {@inheritDoc}
   */
  public void setStateMachineFactory(@NotNull IStateMachineFactory inFactory) {
    _stateMachineFactory = inFactory;
  }

  /**
   * {@inheritDoc}
   */
  @NotNull
  public StateMachine getStateMachine(@NotNull final CheNaturalKey inCheId) {
    try {
      // On a miss the cache loads the machine before returning, so a non-null machine comes back
      // or an exception is thrown. A checked failure from the loader arrives as ExecutionException
      // and is rethrown unchecked with the key in the message.
      return _stateMachinesCache.get(inCheId);
    } catch (ExecutionException e) {
      throw new RuntimeException(String.format("Problem retrieving state machine for %s", inCheId), e);
    }
  }

  @Override
  public @NotNull
  Map<CheNaturalKey, StateMachine> getStateMachines() {
    // Guava's asMap is a live view backed by the cache, so changes made through it also change the
    // cache.
    return _stateMachinesCache.asMap();
  }

  /**
   * {@inheritDoc}
   */
  public void resetStateMachine(@NotNull CheNaturalKey inCheId) throws StateMachineException {
    // getIfPresent never creates a machine, so resetting a CHE that was never requested only logs
    // a warning. A cached machine is reinitialised in place and keeps its identity.
    StateMachine stateMachine = _stateMachinesCache.getIfPresent(inCheId);
    if (stateMachine != null) {
      stateMachine.init();
    } else {
      LOGGER.warn(String.format("Attempt to reset non-existing state machine for CHE %s", inCheId));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addXmlRdtPushMessageSender(@NotNull IXmlRdtPushMessageSender inSender) {
    _pushMessageSenders.add(inSender);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeXmlRdtPushMessageSender(@NotNull IXmlRdtPushMessageSender inSender) {
    _pushMessageSenders.remove(inSender);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void pushMessage(@Nullable CheNaturalKey inCheNaturalKey, @NotNull XmlRdtEnvelope inMessage) {
    // Senders run in insertion order on the caller's thread, and the nullable key is passed
    // through unchanged. An exception from one sender propagates and skips the senders after it.
    for (IXmlRdtPushMessageSender sender : _pushMessageSenders) {
      sender.pushMessage(inCheNaturalKey, inMessage);
    }
  }

  @Override
  public @NotNull IKeyGenerator getKeyGenerator() {
    return _keyGenerator;
  }

  /**
   * Returns the configured access protector for this manager.
   *
   * @return the configured access protector or null if there is none
   */
  public @Nullable
  IAccessProtector getAccessProtector() {
    // The result is whatever the delegate holds, which may be null.
    return _protectorDelegate.getAccessProtector();
  }
}
