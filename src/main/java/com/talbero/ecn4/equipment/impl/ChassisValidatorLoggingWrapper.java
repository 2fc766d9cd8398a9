/*
 * Decorates another chassis validator so that each call is bracketed by logCall and logReturn, and
 * makes sure the delegate runs under a lock from the context's lock provider. For most checks, a
 * caller that already holds a suitable lock gets a direct call to the delegate with its arguments
 * unchanged. Otherwise an action is built in which the Che, container and work-instruction
 * arguments are reloaded as their current versions, the delegate runs, and the action's result is
 * unwrapped. Pull and job checks require write access and build write actions. Drop,
 * drop-and-marry, marry and divorce accept read or write access and build read actions.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IChassisValidator;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A logging wrapper for ChassisValidator. It takes another ChassisValidator in the
 * constructor. Every method call is surrounded with logCall and logReturn calls.
 *
 */
public class ChassisValidatorLoggingWrapper extends AbstractLoggingWrapper<IChassisValidator> implements IChassisValidator {

    /**
     * Logger handed to AbstractLoggingWrapper for the call logging around each delegate call.
     */
    private static final Logger LOGGER = Logger.getLogger(ChassisValidatorLoggingWrapper.class);

    /**
     * Factory method
     */
    public static IChassisValidator getInstance(IChassisValidator inExtension) {
        // The constructor is private, so this factory is the only way to create the wrapper. The
        // result can stand in for the delegate wherever an IChassisValidator is expected.
        return new ChassisValidatorLoggingWrapper(inExtension);
    }

    /**
     * Constructor
     */
    private ChassisValidatorLoggingWrapper(IChassisValidator inExtension) {
        super(inExtension, LOGGER);
    }

    @Override
    @NotNull
    public XmlRdtError isChassisValidForPull(@NotNull final ContainerNaturalKey inChassisNaturalKey,
                                             @NotNull final Che inCarryChe) {
        // getContext is this wrapper's own override, so fetching the context goes through the
        // delegate and is itself logged.
        IEcn4Context context = getContext();
        ILockProvider lockProvider = context.getLockProvider();
        // Only write access lets the delegate run under the caller's lock; a caller holding just
        // read access falls through to a new write action.
        if (lockProvider.isWriteAccessGranted()) {
            try {
                logCall();
                // The direct path passes the caller's Che as given, with no reload, and logReturn
                // sits in finally so it runs even when the delegate throws.
                return getExtension().isChassisValidForPull(inChassisNaturalKey, inCarryChe);
            } finally {
                logReturn();
            }
        }
        // The handler is created outside the action and captured by it, but the reload itself
        // happens inside run, under the action's lock.
        final CheHandler cheHandler = new CheHandler(context);
        AbstractAction<XmlRdtError> action = new AbstractWriteAction<XmlRdtError>(context) {
            @Override
            protected void run(ActionResult<XmlRdtError> inResult) {
                try {
                    // The caller's Che is swapped for its current version before logCall, so the
                    // lookup is not logged as part of the delegate call.
                    Che che = cheHandler.getRequiredCurrentVersion(inCarryChe);
                    logCall();
                    inResult.setResultValue(getExtension().isChassisValidForPull(inChassisNaturalKey, che));
                } finally {
                    logReturn();
                }
            }
        };
        // throwExceptionIfExists is called before the value is read, so a failure recorded by the
        // action is raised to the caller here instead of yielding an empty result.
        ActionResult<XmlRdtError> result = action.execute();
        result.throwExceptionIfExists();
        XmlRdtError xmlRdtError = result.getResultValue();
        // The delegate is expected to return a non-null XmlRdtError; this assert checks it only
        // when assertions are enabled.
        assert(xmlRdtError != null);
        return xmlRdtError;
    }

    @Override
    @NotNull
    public XmlRdtError isChassisValidForDrop(@NotNull final ContainerNaturalKey inChassisNaturalKey,
                                             @Nullable final Che inCarryChe,
                                             @NotNull final List<Container> inContainers,
                                             @NotNull final AbstractChassisValidator.ValidationType inValidationType) {
        IEcn4Context context = getContext();
        ILockProvider lockProvider = context.getLockProvider();
        // Drop checks accept either kind of access, so a caller holding read access alone still
        // calls straight through.
        if (lockProvider.isReadOrWriteAccessGranted()) {
            try {
                logCall();
                return getExtension().isChassisValidForDrop(inChassisNaturalKey, inCarryChe, inContainers, inValidationType);
            } finally {
                logReturn();
            }
        }
        final CheHandler cheHandler = new CheHandler(context);
        final ContainerHandler containerHandler = new ContainerHandler(context);
        AbstractAction<XmlRdtError> action = new AbstractReadAction<XmlRdtError>(context) {
            @Override
            protected void run(ActionResult<XmlRdtError> inResult) {
                try {
                    // The carry Che is optional here: null stays null rather than being reloaded,
                    // while every container in the list is reloaded to its current version.
                    Che che = (inCarryChe != null) ? cheHandler.getRequiredCurrentVersion(inCarryChe) : null;
                    List<Container> containers = containerHandler.getRequiredCurrentVersions(inContainers);
                    logCall();
                    inResult.setResultValue(getExtension().isChassisValidForDrop(inChassisNaturalKey, che, containers, inValidationType));
                } finally {
                    logReturn();
                }
            }
        };
        ActionResult<XmlRdtError> result = action.execute();
        result.throwExceptionIfExists();
        XmlRdtError xmlRdtError = result.getResultValue();
        assert(xmlRdtError != null);
        return xmlRdtError;
    }

    @Override
    @NotNull
    public XmlRdtError isChassisValidForDropAndMarry(@NotNull final ContainerNaturalKey inChassisNaturalKey,
                                             @Nullable final Che inCarryChe,
                                             @NotNull final List<Container> inContainers,
                                             @NotNull final AbstractChassisValidator.ValidationType inValidationType) {
        IEcn4Context context = getContext();
        ILockProvider lockProvider = context.getLockProvider();
        // Same lock rule and reload pattern as isChassisValidForDrop; only the delegate method
        // differs.
        if (lockProvider.isReadOrWriteAccessGranted()) {
            try {
                logCall();
                return getExtension().isChassisValidForDropAndMarry(inChassisNaturalKey, inCarryChe, inContainers, inValidationType);
            } finally {
                logReturn();
            }
        }
        final CheHandler cheHandler = new CheHandler(context);
        final ContainerHandler containerHandler = new ContainerHandler(context);
        AbstractAction<XmlRdtError> action = new AbstractReadAction<XmlRdtError>(context) {
            @Override
            protected void run(ActionResult<XmlRdtError> inResult) {
                try {
                    Che che = (inCarryChe != null) ? cheHandler.getRequiredCurrentVersion(inCarryChe) : null;
                    List<Container> containers = containerHandler.getRequiredCurrentVersions(inContainers);
                    logCall();
                    inResult.setResultValue(getExtension().isChassisValidForDropAndMarry(inChassisNaturalKey, che, containers, inValidationType));
                } finally {
                    logReturn();
                }
            }
        };
        ActionResult<XmlRdtError> result = action.execute();
        result.throwExceptionIfExists();
        XmlRdtError xmlRdtError = result.getResultValue();
        assert(xmlRdtError != null);
        return xmlRdtError;
    }

    @Override
    @NotNull
    public XmlRdtError isChassisValidForJobs(@NotNull final ContainerNaturalKey inChassisNaturalKey,
                                             @NotNull final Che inCarryChe,
                                             @NotNull final List<WorkInstruction> inWorkInstructions) {
        IEcn4Context context = getContext();
        ILockProvider lockProvider = context.getLockProvider();
        // Job checks need write access, like the pull check, and a caller with only read access
        // falls through to a write action.
        if (lockProvider.isWriteAccessGranted()) {
            try {
                logCall();
                return getExtension().isChassisValidForJobs(inChassisNaturalKey, inCarryChe, inWorkInstructions);
            } finally {
                logReturn();
            }
        }
        final CheHandler cheHandler = new CheHandler(context);
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        AbstractAction<XmlRdtError> action = new AbstractWriteAction<XmlRdtError>(context) {
            @Override
            protected void run(ActionResult<XmlRdtError> inResult) {
                try {
                    Che che = cheHandler.getRequiredCurrentVersion(inCarryChe);
                    // Both the Che and every work instruction are reloaded, so the delegate sees
                    // current versions of all entity arguments; the natural key is passed
                    // unchanged.
                    List<WorkInstruction> workInstructions = workInstructionHandler.getRequiredCurrentVersions(inWorkInstructions);
                    logCall();
                    inResult.setResultValue(getExtension().isChassisValidForJobs(inChassisNaturalKey, che, workInstructions));
                } finally {
                    logReturn();
                }
            }
        };
        ActionResult<XmlRdtError> result = action.execute();
        result.throwExceptionIfExists();
        XmlRdtError xmlRdtError = result.getResultValue();
        assert(xmlRdtError != null);
        return xmlRdtError;
    }

    @Override
    @NotNull
    public XmlRdtError isChassisValidForChe(@NotNull final ContainerNaturalKey inChassisNaturalKey,
                                            @NotNull final Che inCarryChe) {
        // There is no lock test here, so a new read action is built on every call, even when the
        // caller already holds access.
        IEcn4Context context = getContext();
        final CheHandler cheHandler = new CheHandler(context);
        AbstractAction<XmlRdtError> action = new AbstractReadAction<XmlRdtError>(context) {
            @Override
            protected void run(ActionResult<XmlRdtError> inResult) {
                try {
                    Che che = cheHandler.getRequiredCurrentVersion(inCarryChe);
                    logCall();
                    inResult.setResultValue(getExtension().isChassisValidForChe(inChassisNaturalKey, che));
                } finally {
                    logReturn();
                }
            }

        };
        ActionResult<XmlRdtError> result = action.execute();
        result.throwExceptionIfExists();
        XmlRdtError xmlRdtError = result.getResultValue();
        assert(xmlRdtError != null);
        return xmlRdtError;
    }

    @Override
    @NotNull
    public XmlRdtError marryChassis(@NotNull final ContainerNaturalKey inChassisNaturalKey,
                                    @NotNull final List<Container> inContainers,
                                    final String inLocationSlot) {
        IEcn4Context context = getContext();
        ILockProvider lockProvider = context.getLockProvider();
        // Marrying accepts read or write access. Only the container list is reloaded, and the
        // natural key and slot string pass through unchanged.
        if (lockProvider.isReadOrWriteAccessGranted()) {
            try {
                logCall();
                return getExtension().marryChassis(inChassisNaturalKey, inContainers, inLocationSlot);
            } finally {
                logReturn();
            }
        }
        final ContainerHandler containerHandler = new ContainerHandler(context);
        AbstractAction<XmlRdtError> action = new AbstractReadAction<XmlRdtError>(context) {
            @Override
            protected void run(ActionResult<XmlRdtError> inResult) {
                try {
                    List<Container> containers = containerHandler.getRequiredCurrentVersions(inContainers);
                    logCall();
                    inResult.setResultValue(getExtension().marryChassis(inChassisNaturalKey, containers, inLocationSlot));
                } finally {
                    logReturn();
                }
            }
        };
        ActionResult<XmlRdtError> result = action.execute();
        result.throwExceptionIfExists();
        XmlRdtError xmlRdtError = result.getResultValue();
        assert(xmlRdtError != null);
        return xmlRdtError;
    }

    @Override
    @NotNull
    public XmlRdtError divorceChassis(@Nullable final ContainerNaturalKey inChassisNaturalKey,
                                      @NotNull final Container inContainer,
                                      final String inLocationSlot) {
        // The chassis key may be null here and is forwarded as is; only the single container is
        // reloaded.
        IEcn4Context context = getContext();
        ILockProvider lockProvider = context.getLockProvider();
        if (lockProvider.isReadOrWriteAccessGranted()) {
            try {
                logCall();
                return getExtension().divorceChassis(inChassisNaturalKey, inContainer, inLocationSlot);
            } finally {
                logReturn();
            }
        }
        final ContainerHandler containerHandler = new ContainerHandler(context);
        AbstractAction<XmlRdtError> action = new AbstractReadAction<XmlRdtError>(context) {
            @Override
            protected void run(ActionResult<XmlRdtError> inResult) {
                try {
                    Container container = containerHandler.getRequiredCurrentVersion(inContainer);
                    logCall();
                    inResult.setResultValue(getExtension().divorceChassis(inChassisNaturalKey, container, inLocationSlot));
                } finally {
                    logReturn();
                }
            }
        };
        ActionResult<XmlRdtError> result = action.execute();
        result.throwExceptionIfExists();
        XmlRdtError xmlRdtError = result.getResultValue();
        assert(xmlRdtError != null);
        return xmlRdtError;
    }

    @Override
    @NotNull
    public DoubleValue<ContainerNaturalKey, XmlRdtError> findChassisForJob(@NotNull WorkInstruction inWorkInstruction,
                                                                           @NotNull Che inChe) {
        // Unlike the checks above, this call has no lock test and builds no action, and its
        // arguments go to the delegate unchanged.
        try {
            logCall();
            return getExtension().findChassisForJob(inWorkInstruction, inChe);
        } finally {
            logReturn();
        }
    }

    @Override
    @NotNull
    public IEcn4Context getContext() {
        // The wrapper keeps no context of its own and returns the delegate's, so every method
        // above reads the delegate's context through this call.
        try {
            logCall();
            return getExtension().getContext();
        } finally {
            logReturn();
        }
    }

    @Override
    public void setContext(@NotNull IEcn4Context inContext) {
        try {
            logCall();
            // Sets the context on the delegate, which is where every other method of this wrapper
            // then finds it.
            getExtension().setContext(inContext);
        } finally {
            logReturn();
        }
    }
}
