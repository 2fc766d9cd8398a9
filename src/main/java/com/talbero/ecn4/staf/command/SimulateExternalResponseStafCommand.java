/*
 * Turns a STAF parameter list into a command that simulates an AEMS response for one ASC. The
 * list-based createCommand checks the size of the list and parses the operation name. The other
 * createCommand gets LocalTosAemsOperations from the context's ASC service and passes it to the
 * subclass for that operation. The base class converts the ASC id to a CheNaturalKey and keeps it
 * with the operation, the operations object and the context. Its helper runs a read action to turn
 * that key into the CHE's full name.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.esb.aems.LocalTosAemsOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.staf.command.simulated.SimulatedAscStatusResponseStafCommand;
import com.talbero.ecn4.staf.command.simulated.SimulatedModuleStatusResponseStafCommand;
import com.talbero.ecn4.staf.command.simulated.SimulatedOrderStatusResponseStafCommand;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Handles the 'SimulateExternalResponse(AscId, Operation, { Attribute })' STAF command.
 */
public abstract class SimulateExternalResponseStafCommand implements IStafCommand {

    /**
     * Needs a context whose ASC service is an AemsManager and whose CHE operations factory returns
     * LocalTosAemsOperations; a failure of either cast becomes an IllegalStateException.
     */
    @NotNull
    public static SimulateExternalResponseStafCommand createCommand(@NotNull String inAscId, @NotNull Operation inOperation, @NotNull List<String> inParameters, @NotNull IEcn4Context inContext) {
        LocalTosAemsOperations localTosAemsOperations;
        try {
            AemsManager ascService = (AemsManager) inContext.getAscService();
            localTosAemsOperations = (LocalTosAemsOperations) ascService.getCheOperationsFactory().create();
        } catch (ClassCastException ignored) {
            throw new IllegalStateException("ECN4 is not configured for simulating ASC (AEMS) operations");
        }

        // Each Operation constant has its own case and subclass, so the default branch is reached
        // only if a constant is added without a matching case.
        switch (inOperation) {
            case SetAscStatus: {
                SimulateExternalResponseStafCommand command = SimulatedAscStatusResponseStafCommand.create(inAscId, inOperation, localTosAemsOperations, inParameters, inContext);
                return command;
            }
            case SetModuleStatus: {
                SimulateExternalResponseStafCommand command = SimulatedModuleStatusResponseStafCommand.create(inAscId, inOperation, localTosAemsOperations, inParameters, inContext);
                return command;
            }
            case SetOrderStatus: {
                SimulateExternalResponseStafCommand command = SimulatedOrderStatusResponseStafCommand.create(inAscId, inOperation, localTosAemsOperations, inParameters, inContext);
                return command;
            }
            default:
                throw new IllegalArgumentException("Operation not yet implemented: " + inOperation);
        }
    }

    /**
     * Creates the command to simulate AEMS response messages.
     *
     * @param inParameters command parameters are expected as 'ascId operation attributes'
     * @return an object that implements this command
     */
    @NotNull
    public static SimulateExternalResponseStafCommand createCommand(@NotNull List<String> inParameters, @NotNull IEcn4Context inContext) {
        // Only the ASC id and the operation are required; attributes are optional. For example,
        // ["A1","SetAscStatus"] gives subList(2,2), an empty attribute list.
        if (inParameters.size() < 2) {
            throw new IllegalArgumentException("Argument(s) missing. Syntax is: SimulateExternalResponse(AscId, Operation, { Attribute })");
        }

        Operation operation;
        try {
            // valueOf needs the exact, case-sensitive constant name, so "setascstatus" is rejected
            // with a message that lists SetAscStatus,SetModuleStatus,SetOrderStatus.
            operation = Operation.valueOf(inParameters.get(1));
        } catch (IllegalArgumentException ignored) {
            String message = String.format("Unknown operation '%s'. (%s)", inParameters.get(1), StringUtils.join(Operation.values(), ','));
            throw new IllegalArgumentException(message);
        }


        // The attributes are passed as a subList view that shares its elements with inParameters,
        // not as a separate copy.
        SimulateExternalResponseStafCommand command = createCommand(inParameters.get(0), operation, inParameters.subList(2, inParameters.size()), inContext);
        return command;
    }

    protected SimulateExternalResponseStafCommand(@NotNull String inAscId, @NotNull Operation inOperation, @NotNull LocalTosAemsOperations inLocalTosAemsOperations, @NotNull IEcn4Context inContext) {
        // The raw id string is converted to a natural key once, here, so subclasses work only with
        // the key.
        _ascId = CheNaturalKey.get(inAscId);
        _operation = inOperation;
        _localTosAemsOperations = inLocalTosAemsOperations;
        _context = inContext;
    }

    @NotNull
    private final CheNaturalKey _ascId;

    /** Returns the natural key of the ASC the simulated response is sent for. */
    @NotNull
    public CheNaturalKey getAscId() {
        return _ascId;
    }

    @NotNull
    private final Operation _operation;

    /** Returns the operation the simulated response is sent for. */
    @NotNull
    public Operation getOperation() {
        return _operation;
    }

    @NotNull
    private final LocalTosAemsOperations _localTosAemsOperations;

    /**
     * Returns the operations object that createCommand got from the ASC service's factory, for
     * subclasses to use.
     */
    @NotNull
    public LocalTosAemsOperations getLocalTosAemsOperations() {
        return _localTosAemsOperations;
    }

    @NotNull
    private final IEcn4Context _context;

    /** Returns a reference to the current ECN4 context.*/
    @NotNull
    public IEcn4Context getContext() {
        return _context;
    }

    /**
     * Obtains the full name of the ASC with the given natural key.
     *
     * @param inAscId is the natural key of the ASC; should never be {@code null}
     * @return a string with the full name of ASC with natural key {@code inAscId}; never {@code null}
     */
    @NotNull
    protected String getFullNameForNaturalKey(@NotNull final CheNaturalKey inAscId) {
        // The lookup runs inside a read action: run stores its result in inResult, and execute
        // returns that ActionResult.
        AbstractAction<String> action = new AbstractReadAction<String>(getContext()) {
            @Override
            protected void run(@NotNull ActionResult<String> inResult) {
                // The qualified this takes the context from the enclosing command instance.
                CheHandler cheHandler = new CheHandler(SimulateExternalResponseStafCommand.this.getContext());
                Che che = cheHandler.getCheByNaturalKey(inAscId);
                // Fails on an unknown key, and also at 360 when the CHE exists but has no full
                // name, so the method never returns null.
                if (che == null) {
                    throw new IllegalArgumentException(String.format("Che with natural key %s is not defined", inAscId));
                }

                String fullName = che.getFullName();
                if (fullName == null) {
                    throw new IllegalArgumentException(String.format("Che with natural key %s doesn't have a full name", inAscId));
                }

                inResult.setResultValue(fullName);
            }
        };

        ActionResult<String> actionResult = action.execute();
        // Checks for an exception recorded by the action before the result value is read.
        actionResult.throwExceptionIfExists();

        return actionResult.getResultValue();
    }

    /** The supported operations for simulating external response messages. */
    public enum Operation {

        /**
         * The constant names are the exact strings that createCommand accepts as the operation
         * parameter.
         */
        SetAscStatus,
        SetModuleStatus,
        SetOrderStatus;
    }
}
