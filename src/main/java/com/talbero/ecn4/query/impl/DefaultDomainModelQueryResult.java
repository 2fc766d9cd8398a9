package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.query.api.IDomainModelQueryResult;
import com.talbero.ecn4.query.api.IDomainModelQueryResultRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The default implementation of a {@link IDomainModelQueryResult}.
 *
 */
public final class DefaultDomainModelQueryResult implements IDomainModelQueryResult {

// ------------------------------ FIELDS ------------------------------

    @NotNull
    private final Set<String> _attributeNames;

    /**
     * Rows are added through addRow and handed out only as read-only views.
     */
    @NotNull
    private final List<IDomainModelQueryResultRow> _resultRows;

    @Nullable
    private String _message;

    private boolean _failed;

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * Creates an empty default result with an empty name set.
     */
    public DefaultDomainModelQueryResult() {
        // A null name set becomes an empty set, so getAttributeNames never returns null.
        this(null);
    }

    /**
     * Creates a new result with no rows and the supplied set of attribute names.
     * @param inAttributeNames the set of attribute names
     */
    public DefaultDomainModelQueryResult(@Nullable Set<String> inAttributeNames) {
        // The supplied set is wrapped, not copied, so later changes to it by the caller show
        // through this result.
        _attributeNames = inAttributeNames != null ? Collections.unmodifiableSet(inAttributeNames) : Collections.<String>emptySet();
        _resultRows = new ArrayList<IDomainModelQueryResultRow>();
        _message = null;
        _failed = false;
    }

// ------------------------ INTERFACE METHODS ------------------------


// --------------------- Interface IDomainModelQueryResult ---------------------

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Set<String> getAttributeNames() {
        return _attributeNames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount() {
        return _resultRows.size();
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public List<IDomainModelQueryResultRow> getRows() {
        // The view is live, so rows added after this call appear in a list that was already
        // returned.
        return Collections.unmodifiableList(_resultRows);
    }

    /**
     * {@inheritDoc}
     *
     * @throws IndexOutOfBoundsException is supplied by the list access
     */
    @NotNull
    @Override
    public IDomainModelQueryResultRow getRow(int inRowIndex) {
        // An index below 0 or at or above getRowCount throws IndexOutOfBoundsException from the
        // list.
        return _resultRows.get(inRowIndex);
    }

    /**
     * {@inheritDoc}
     *
     * @throws IndexOutOfBoundsException is supplied by the list access in {@link #getRow(int)}
     */
    @Nullable
    @Override
    public String getAttribute(int inRowIndex, @Nullable String inName) {
        final IDomainModelQueryResultRow row = getRow(inRowIndex);
        return row.getAttribute(inName);
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getMessage() {
        return _message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasFailed() {
        return _failed;
    }

// -------------------------- OTHER METHODS --------------------------

    public void addRow(@NotNull IDomainModelQueryResultRow inRow) {
        // Nothing checks that the row's attribute names match getAttributeNames.
        _resultRows.add(inRow);
    }

    /**
     * Sets the message attribute.
     * @param inMessage the message
     */
    public void setMessage(@Nullable String inMessage) {
        _message = inMessage;
    }

    /**
     * Sets the failed indicator.
     * @param inFailed the failed indicator
     */
    public void setFailed(boolean inFailed) {
        // This flag and the message are independent; setting failed does not set a message.
        _failed = inFailed;
    }

}
