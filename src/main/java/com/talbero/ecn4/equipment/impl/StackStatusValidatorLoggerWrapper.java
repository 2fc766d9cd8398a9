/*
 * Decorator for IStackStatusValidator that logs each call and its return around the wrapped
 * validator from getExtension. isPositionValidForContainer also makes sure the delegate runs with
 * lock access. If the current lock provider already grants read or write access, it calls the
 * delegate directly. Otherwise it runs the same call inside an AbstractReadAction and returns that
 * action's result. The lock provider comes from the context returned by this wrapper's own
 * getContext, which itself logs and delegates.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.model.api.IStackStatusValidator;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * <b>Decorator (Wrapper) pattern</b> implementation for {@link IStackStatusValidator}.
 * <p/>
 * 	Each method of the class logs the call and its return and delegates interface logic to the extension.
 *
 */
public class StackStatusValidatorLoggerWrapper extends AbstractLoggingWrapper<IStackStatusValidator> implements IStackStatusValidator {

	public StackStatusValidatorLoggerWrapper(IStackStatusValidator inExtension) {
		super(inExtension, LOGGER);
	}

	/**
	 * Creates a new wrapper on each call; no instance is cached.
	 */
	public static IStackStatusValidator getInstance(IStackStatusValidator inExtension) {
		return new StackStatusValidatorLoggerWrapper(inExtension);
	}

	//---------------------------------------------------------
	// IStackStatusValidator
	//---------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@NotNull
	@Override
	public XmlRdtError isPositionValidForContainer(@NotNull final String inPosition, @NotNull final Container inContainer, @NotNull final IEcn4Context inContext) {

		// This call goes through the logged getContext below, so the delegate's context, not
		// inContext, supplies the lock provider.
		final IEcn4Context context = getContext();
		// In case there is a lock already then we should just execute the code.
		final ILockProvider lockProvider = context.getLockProvider();
		// When access is already held, the call runs directly and no nested read action is
		// started.
		if (lockProvider.isReadOrWriteAccessGranted()) {
			try {
				logCall();
				return getExtension().isPositionValidForContainer(inPosition, inContainer, inContext);
			} finally {
				logReturn();
			}
		}

		// Otherwise run the check inside a read action
		AbstractAction<XmlRdtError> action = new AbstractReadAction<XmlRdtError>(context) {
			// The delegate's result is stored in the ActionResult, because run returns nothing.
			@Override
			protected void run(final ActionResult<XmlRdtError> inResult) {
				try {
					// The qualified this is needed to reach the wrapper's logging and extension
					// methods from inside the anonymous action.
					StackStatusValidatorLoggerWrapper.this.logCall();
					inResult.setResultValue(StackStatusValidatorLoggerWrapper.this.getExtension().isPositionValidForContainer(inPosition, inContainer, inContext));
				} finally {
					StackStatusValidatorLoggerWrapper.this.logReturn();
				}
			}
		};

		// Executing the action runs run under the read action and hands back the holder whose
		// value was set there.
		ActionResult<XmlRdtError> result = action.execute();

		XmlRdtError xmlRdtError = result.getResultValue();
		// The non-null check only takes effect when assertions are enabled; otherwise a null from
		// the delegate would be returned as is.
		assert xmlRdtError != null;
		return xmlRdtError;
	}


	//---------------------------------------------------------
	// IEcn4ContextAware
	//---------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@NotNull
	@Override
	public IEcn4Context getContext() {
		try {
			logCall();
			// The context is read from the wrapped validator.
			return getExtension().getContext();
		} finally {
			logReturn();
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setContext(@NotNull final IEcn4Context inContext) {
		try {
			logCall();
			// The new context is set on the wrapped validator, which later
			// isPositionValidForContainer calls use for their lock provider.
			getExtension().setContext(inContext);
		} finally {
			logReturn();
		}
	}



	private static final Logger LOGGER = Logger.getLogger(StackStatusValidatorLoggerWrapper.class);
}
