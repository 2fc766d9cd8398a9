/*
 * Looks up TBD units and containers for the local stream providers that extend it. Each lookup
 * wraps a filtered handler search in a read action built on the provider's context, and the
 * action's run method stores the match in an ActionResult. The caller then executes the action,
 * rethrows any exception the result carries, and turns a missing match into a BizFailure, so every
 * lookup either returns a non-null entity or throws. Subclasses call these package-private methods
 * while they handle request messages.
 */
package com.talbero.ecn4.tbdunit.impl;

import com.talbero.ecn4.ECN4BizFailureException;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.mapper.api.ITbdUnitFilter;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.util.BizFailure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AbstractLocalTbdUnitStreamProvider is the base class for local TBD unit stream providers,
 * offering lookups of TBD units and containers.
 */
public abstract class AbstractLocalTbdUnitStreamProvider extends AbstractLocalStreamProvider {
    /**
     * Only passes the bootstrap up; getContext(), which every lookup here uses, is inherited from
     * AbstractLocalStreamProvider.
     */
    protected AbstractLocalTbdUnitStreamProvider(@NotNull Ecn4Bootstrap inEcn4Bootstrap) {
        super(inEcn4Bootstrap);
    }

    /**
     * Returns an TbdUnit with the given gkey.
     *
     * @param inGkey TbdUnit gkey
     * @return TbdUnit with the given gkey
     * @throws BizFailure in case of failure
     */
    @NotNull
    TbdUnit getTbdUnit(long inGkey) throws BizFailure {
        AbstractAction<TbdUnit> action =
                new AbstractReadAction<TbdUnit>(getContext()) {
                    @Override
                    protected void run(ActionResult<TbdUnit> inResult) {
                        // A fresh handler is built inside run on each lookup, from the outer
                        // provider's context; the qualified this reaches past the anonymous action
                        // to the provider.
                        TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(AbstractLocalTbdUnitStreamProvider.this.getContext());
                        TbdUnit tbdUnit = tbdUnitHandler.getTbdUnitByFilter(new ITbdUnitFilter() {
                            @Override
                            public boolean accept(@NotNull TbdUnit inCandidate) {
                                // The primitive inGkey is boxed to a Long for the comparison, and
                                // a unit matches when Ecn4Util.equalsAndNotNull accepts its key
                                // against it, e.g. a request for 42 accepts a unit keyed 42L.
                                Long candidateGKey = inCandidate.getKey();
                                return Ecn4Util.equalsAndNotNull(candidateGKey, inGkey);
                            }
                        });
                        inResult.setResultValue(tbdUnit);
                    }
                };

        ActionResult<TbdUnit> result = action.execute();
        // Rethrows any exception the result carries from the run before its value is read, so a
        // failed lookup is not reported as merely not found.
        result.throwExceptionIfExists();
        TbdUnit tbdUnit = result.getResultValue();
        // When no unit is accepted the result value stays null, and that becomes a BizFailure
        // naming the gkey, so callers never receive null.
        if (tbdUnit == null) {
            throw ECN4BizFailureException.create("Could not find TbdUnit with Gkey " + inGkey);
        }
        return tbdUnit;
    }

    /**
     * Returns an container with the given gkey.
     *
     * @param inGkey container gkey
     * @return container with the given gkey
     * @throws BizFailure in case of failure
     */
    @NotNull
    Container getContainer(long inGkey) throws BizFailure {
        AbstractAction<Container> action =
                new AbstractReadAction<Container>(getContext()) {
                    @Override
                    protected void run(ActionResult<Container> inResult) {
                        ContainerHandler containerHandler = new ContainerHandler(AbstractLocalTbdUnitStreamProvider.this.getContext());
                        Container container = containerHandler.getContainerByFilter(new IContainerFilter() {
                            @Override
                            public boolean accept(Container inCandidate) {
                                // Same key match as the TBD unit lookup, applied to containers.
                                Long candidateGKey = inCandidate.getKey();
                                return Ecn4Util.equalsAndNotNull(candidateGKey, inGkey);
                            }
                        });
                        inResult.setResultValue(container);
                    }
                };

        ActionResult<Container> result = action.execute();
        // As in the TBD unit lookup, failures from the run surface here before the not-found
        // check.
        result.throwExceptionIfExists();
        Container container = result.getResultValue();
        if (container == null) {
            throw ECN4BizFailureException.create("Could not find Container with Gkey " + inGkey);
        }
        return container;
    }

    /**
     * Returns an container with the given equipment id.
     *
     * @param inEqId container equipment id
     * @return container with the given equipment ID.
     * @throws BizFailure in case of failure
     */
    @NotNull
    Container getContainer(@Nullable final String inEqId) throws BizFailure {
        AbstractAction<Container> action =
                new AbstractReadAction<Container>(getContext()) {
                    @Override
                    protected void run(@NotNull ActionResult<Container> inResult) {
                        ContainerHandler containerHandler = new ContainerHandler(AbstractLocalTbdUnitStreamProvider.this.getContext());
                        Container container = containerHandler.getContainerByFilter(new IContainerFilter() {
                            @Override
                            public boolean accept(Container inCandidate) {
                                String candidateEqId = inCandidate.getEquipmentId();
                                // A container with a null equipment id never matches and is
                                // skipped.
                                return candidateEqId != null && candidateEqId.equals(inEqId);
                            }
                        });
                        inResult.setResultValue(container);
                    }
                };

        ActionResult<Container> result = action.execute();
        result.throwExceptionIfExists();
        Container container = result.getResultValue();
        // If inEqId is null, equals never matches any candidate, so a null id always ends here
        // with the message "Could not find Container with equipmentId null".
        if (container == null) {
            throw ECN4BizFailureException.create("Could not find Container with equipmentId " + inEqId);
        }
        return container;
    }
}
