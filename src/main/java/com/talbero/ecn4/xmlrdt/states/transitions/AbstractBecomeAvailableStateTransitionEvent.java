/*
 * Holds the shared logic for transitions that make a CHE available. It resolves the CHE and the
 * optional pool named in the request, records availability through EcOperations and, when a
 * trailer ID is present, updates that bare chassis location. The lookups run in a read action that
 * returns replicated copies, and the later updates use those copies. Callers supply the HasTrailer
 * value, which is passed straight through to becomeAvailable.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolHandler;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractBecomeAvailableStateTransitionEvent extends AbstractStateTransitionEvent {

	/**
	 * The CHE name must resolve, while the pool name may be absent; a missing pool name never
	 * raises UNKNOWN_POOL.
	 */
	void perform(@NotNull final HasTrailer inHasTrailer, @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException {
		XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

		if (message == null) {
			throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
		}

		if (context == null) {
			throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
		}

		final CheNaturalKey cheName = message.getCheName();
		final PoolNaturalKey poolName = message.getPoolName();
		final String trailerID = message.getTrailerIDString();

		final CheHandler cheHandler = new CheHandler(context);
		final PoolHandler poolHandler = new PoolHandler(context);
		AbstractAction<DoubleValue<Che, Pool>> validateBecomeAvailableAction = new AbstractReadAction<DoubleValue<Che, Pool>>(context) {

			@Override
			protected void run(final ActionResult<DoubleValue<Che, Pool>> inResult) throws XmlRdtStateTransitionException {
				// Lookup and replication both happen inside the read action; only the replicated
				// Che and Pool leave it, paired in a DoubleValue with the CHE first.
				Che che = cheHandler.getCheByNaturalKey(cheName);
				if (che == null) {
					throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName), true);
				}

				Pool pool = poolHandler.getPoolByNaturalKey(poolName);
				// Only a pool that was named but not found is an error. With no pool name the
				// check is skipped, and whatever the lookup returned is carried forward as the
				// pool.
				if (poolName != null && pool == null) {
					throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_POOL, null, poolName), true);
				}

				DoubleValue<Che, Pool> result = new DoubleValue<Che, Pool>((Che) che.replicate(0), DomainObjectHandler.replicate(pool,
				                                                                                                                0));
				inResult.setResultValue(result);
			}
		};
		ActionResult<DoubleValue<Che, Pool>> validateResult = validateBecomeAvailableAction.execute();
		// Any exception raised in the read action, such as UNKNOWN_CHE or UNKNOWN_POOL, is handed
		// to handleInputException along with CANNOT_BECOME_AVAILABLE before the result is read.
		handleInputException(validateResult, "Error processing become available request", XmlRdtErrorCode.CANNOT_BECOME_AVAILABLE, LOGGER);
		DoubleValue<Che, Pool> cheAndPool = validateResult.getResultValue();
		Che che = cheAndPool.getFirst();
		Pool pool = cheAndPool.getSecond();

		assert che != null;

		try {
			final EcOperations ecOperations = new EcOperations(context);
			ecOperations.becomeAvailable(che, pool, inHasTrailer, trailerID);

			// The chassis update runs only for a non-blank trailer ID, so a null, empty or
			// all-space ID skips it. It shares the try block with becomeAvailable, so a failure in
			// either goes to handleExecutionException.
			if (StringUtils.isNotBlank(trailerID)) {
				ChassisOperations.updateBareChassisLocation(che, XpsLogicalBlockPurpose.CITC.name(), trailerID, false, context);
			}
		} catch (Exception e) {
			handleExecutionException(e, "Error becoming available", XmlRdtErrorCode.CANNOT_BECOME_AVAILABLE, LOGGER);
		}
	}

	private static final Logger LOGGER = Logger.getLogger(AbstractBecomeAvailableStateTransitionEvent.class);
}
