package com.talbero.ecn4.query.api;

/**
 * Class {@code DomainModelQueryException} indicates a problem while executing a domain model query. This class is
 * used to wrap checked transport exceptions that may have to be raised during query execution.
 *
 */
public final class DomainModelQueryException extends Exception {

    /**
     * A checked exception, so every caller of a query has to handle a failed execution explicitly.
     */
    public DomainModelQueryException() {
    }

    public DomainModelQueryException(final String inMessage) {
        super(inMessage);
    }

    public DomainModelQueryException(final String inMessage, final Throwable inCause) {
        super(inMessage, inCause);
    }

    public DomainModelQueryException(final Throwable inCause) {
        super(inCause);
    }

}
