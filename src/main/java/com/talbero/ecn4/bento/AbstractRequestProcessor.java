/*
 * Base for Bento request processors that each handle one message id: subclasses supply
 * getMessageId, and accept, getName and toLogString all derive from it, while the context is held
 * for subclasses to read.
 */
package com.talbero.ecn4.bento;

import com.talbero.ecn4.IEcn4Context;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract class for handling a hunks of incoming Bento requests.
 * <p/>
 */
public abstract class AbstractRequestProcessor implements IBentoRequestProcessor {

  @Override
  @NotNull
  public IEcn4Context getContext() {
    return _context;
  }

  @Override
  public void setContext(@NotNull final IEcn4Context inContext) {
    _context = inContext;
  }

  public AbstractRequestProcessor() {
  }

  public AbstractRequestProcessor(@NotNull final IEcn4Context inContext) {
    _context = inContext;
  }
  /**
   * The single message id this processor handles; being abstract and package-private, it can only
   * be implemented by subclasses in this package.
   */
  abstract int getMessageId();

  @Override
  public boolean accept(@NotNull final BentoNodeEnvelope inRequestEnvelope) {
    return accept(inRequestEnvelope.getMessageId());
  }

  @Override
  public boolean accept(final int inMessageID) {
    return inMessageID == getMessageId();
  }

  @Override
  public void init() { }

  @Override
  public void setLocale(@NotNull final Locale inLocale) {
  }

  @NotNull
  @Override
  public String getName() {
    // Class name with the id appended and no separator, e.g. a processor class ending in Foo with
    // id 7 gives a name ending in Foo7.
    return String.format("%s%d",this.getClass().getName(),getMessageId());
  }
  @NotNull
  @Override
  public String toLogString() {
    return getName();
  }

  private IEcn4Context _context;
  public static final String CHE_NATURAL_KEY       = "cheNaturalKey";
  public static final String CHE_ID                = "cheId";
  public static final String WI_PKEY               = "workInstructionPKey";
  public static final String CHE_MOVE_PURPOSE      = "cheMovePurpose";
  public static final String CHE_SUB_STACK         = "cheSubStack";
}
