package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.query.api.DomainModelQueryException;
import com.talbero.ecn4.query.api.IDomainModelQuery;
import com.talbero.ecn4.query.api.IDomainModelQueryInput;
import com.talbero.ecn4.query.api.IDomainModelQueryResult;
import com.talbero.ecn4.util.Ecn4Util;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * {@code Abstract-}{@link IDomainModelQuery} base implementation. Queries can be read-only or read/write policies. Each
 * query knows its ECN4 context.
 *
 */
public abstract class AbstractDomainModelQuery implements IDomainModelQuery {

// ------------------------------ FIELDS ------------------------------

    @NotNull
    private final String _name;

    /**
     * The value is fixed at construction, and isReadOnly is final, so a query never switches
     * between read and write actions.
     */
    private final boolean _readOnly;

    @NotNull
    private final IEcn4Context _context;

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * Creates a new abstract domain model query.
     * @param inName the name of the query
     * @param inContext ECN4 context instance
     */
    protected AbstractDomainModelQuery(@NotNull String inName, @NotNull IEcn4Context inContext) {
        // Queries built without an explicit policy default to read-only and so run in a domain
        // model read action.
        this(inName, true, inContext);
    }

    /**
     * Creates a new abstract domain model query.
     * @param inName the name of the query
     * @param inReadOnly whether this query runs in a read-only manner
     * @param inContext ECN4 context instance
     */
    protected AbstractDomainModelQuery(@NotNull String inName, boolean inReadOnly, @NotNull IEcn4Context inContext) {
        _name = inName;
        _readOnly = inReadOnly;
        _context = inContext;
    }

// ------------------------ INTERFACE METHODS ------------------------


// --------------------- Interface IDomainModelQuery ---------------------

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String getName() {
        return _name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isReadOnly() {
        return _readOnly;
    }

    /**
     * Returns the ECN4 context of this query.
     * @return the ECN4 context
     */
    @NotNull
    public IEcn4Context getContext() {
        return _context;
    }

    /**
     * Queries the domain model. Depending on the original read-only policy, this method will run in a domain model
     * read or write action.
     * @param inInput query input parameters
     * @return result of the query
     */
    @NotNull
    @Override
    public IDomainModelQueryResult query(@NotNull final IDomainModelQueryInput inInput) throws DomainModelQueryException {
        // A new action is created on every call, so no action state is shared between query
        // executions.
        final AbstractAction<IDomainModelQueryResult> action = createAction(inInput);
        final ActionResult<IDomainModelQueryResult> actionResult = action.execute();
        // Any exception raised inside the action comes back in the action result rather than being
        // thrown, so it is rethrown here as a checked exception after logging.
        if (actionResult.hasException()) {
            final Throwable cause = actionResult.getException();
            // The input is included through its toString, which for the default input prints the
            // parameter map, for example {animal=[dog, horse]}.
            final String message = String.format("Error executing %s query >%s< with input >%s<", _readOnly ? "READ" : "WRITE", _name, inInput);
            LOGGER.error(Ecn4Util.buildErrorMessage(message, cause), cause);
            throw new DomainModelQueryException(message, cause);
        }
        // Whatever accessModel stored is returned unchanged, so a result with hasFailed set to
        // true is still a normal return and not an exception.
        final IDomainModelQueryResult result = actionResult.getResultValue();
        return result;
    }

    /**
     * Executes the query inside the domain model. Implementations have to execute their queries on the object model.
     * @param inInput query input parameters
     * @return result of the query
     */
    @NotNull
    protected abstract IDomainModelQueryResult accessModel(@NotNull IDomainModelQueryInput inInput);

// --------------------------- METHODS ---------------------------

    private AbstractAction<IDomainModelQueryResult> createAction(@NotNull final IDomainModelQueryInput inInput) {
        // The read-only flag alone decides whether the query runs in a read action or a write
        // action.
        if (_readOnly) {
            return new AbstractReadAction<IDomainModelQueryResult>(_context) {
                @Override
                protected void run(@NotNull final ActionResult<IDomainModelQueryResult> inResult) {
                    runInAction(inInput, inResult);
                }
            };
        } else {
            return new AbstractWriteAction<IDomainModelQueryResult>(_context) {
                @Override
                protected void run(@NotNull final ActionResult<IDomainModelQueryResult> inResult) {
                    runInAction(inInput, inResult);
                }
            };
        }
    }

    /**
     * Shared by both action variants, so accessModel is the only hook subclasses implement
     * regardless of the policy.
     */
    private void runInAction(@NotNull final IDomainModelQueryInput inInput, @NotNull final ActionResult<IDomainModelQueryResult> inResult) {
        final IDomainModelQueryResult result = accessModel(inInput);
        inResult.setResultValue(result);
    }

// ------------------------- CLASS VARIABLES -------------------------

    private static final Logger LOGGER = Logger.getLogger(AbstractDomainModelQuery.class);
}
