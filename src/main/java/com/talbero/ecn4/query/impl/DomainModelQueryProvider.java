package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.query.api.IDomainModelQuery;
import com.talbero.ecn4.query.api.IDomainModelQueryProvider;
import com.talbero.ecn4.util.Ecn4Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default implementation of a {@link IDomainModelQueryProvider} for domain model queries on the GDM.
 *
 */
public final class DomainModelQueryProvider extends AbstractService implements IDomainModelQueryProvider {

// ------------------------------ FIELDS ------------------------------

    @NotNull
    private final List<Class<? extends IDomainModelQuery>> _queryClasses;

    @NotNull
    private final List<IDomainModelQuery> _queries;

    @NotNull
    private final List<String> _queryNames;

// -------------------------- STATIC METHODS --------------------------

    /**
     * Creates query provider from query classes.
     * @param inQueryClasses the query classes
     * @param inContext the ECN4 context to be provided to each created query instance
     * @return the domain model query provider
     */
    public static DomainModelQueryProvider createFromClasses(@NotNull List<Class<? extends IDomainModelQuery>> inQueryClasses, @NotNull IEcn4Context inContext) {
        final DomainModelQueryProvider queryProvider = new DomainModelQueryProvider(inQueryClasses, inContext);
        return queryProvider;
    }

    /**
     * Creates query provider from resources pointing to query class names.
     * @param inResources the resources
     * @param inContext the ECN4 context to be provided to each created query instance
     * @return the domain model query provider
     */
    public static DomainModelQueryProvider createFromResources(@NotNull List<URL> inResources, @NotNull Ecn4Context inContext) {
        final List<String> queryClassNames;
        try {
            // Each line of the resources is read with the ASCII charset and taken as one query
            // class name.
            queryClassNames = Ecn4Util.readLinesFromResources(inResources, "ASCII");
        } catch (IOException ioe) {
            final String message = "Cannot read query resources";
            LOGGER.error(Ecn4Util.buildErrorMessage(message, ioe), ioe);
            // A read failure is logged and rethrown unchecked, so no provider is created from
            // partial resources.
            throw new RuntimeException(message, ioe);
        }
        final DomainModelQueryProvider queryProvider = DomainModelQueryProvider.createFromClassNames(queryClassNames, inContext);
        return queryProvider;
    }

    /**
     * Creates query provider from query class names.
     * @param inQueryClassNames the query class names
     * @param inContext the ECN4 context to be provided to each created query instance
     * @return the domain model query provider
     */
    public static DomainModelQueryProvider createFromClassNames(@NotNull List<String> inQueryClassNames, @NotNull Ecn4Context inContext) {
        final List<Class<? extends IDomainModelQuery>> queryClasses = new ArrayList<Class<? extends IDomainModelQuery>>();
        for (String queryClassName : inQueryClassNames) {
            // Load query class
            final Class<IDomainModelQuery> queryClass = Ecn4Util.classForName(IDomainModelQuery.class, queryClassName);
            queryClasses.add(queryClass);
        }

        final DomainModelQueryProvider queryProvider = new DomainModelQueryProvider(queryClasses, inContext);
        return queryProvider;
    }

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * Creates query provider from query classes.
     * @param inQueryClasses the query classes
     * @param inContext the ECN4 context to be provided to each created query instance
     */
    private DomainModelQueryProvider(@NotNull List<Class<? extends IDomainModelQuery>> inQueryClasses, @NotNull IEcn4Context inContext) {
        // The class list is copied before wrapping, so later changes to the caller's list do not
        // affect this provider.
        _queryClasses = Collections.unmodifiableList(new ArrayList<Class<? extends IDomainModelQuery>>(inQueryClasses));

        // Query instances
        final List<IDomainModelQuery> queries = new ArrayList<IDomainModelQuery>();
        // Every query class needs a constructor that takes exactly an IEcn4Context, and each one
        // is instantiated with the provider's context.
        final Class<?>[] inParamTypes = {IEcn4Context.class};
        final Object[] inParams = {inContext};
        // All queries are created eagerly here, one per class in list order, so a duplicated class
        // yields two instances.
        for (final Class<? extends IDomainModelQuery> queryClass : inQueryClasses) {
            final IDomainModelQuery query = Ecn4Util.instanceForName(IDomainModelQuery.class, queryClass, inParamTypes, inParams);
            queries.add(query);
        }
        _queries = Collections.unmodifiableList(queries);

        // Query names
        final List<String> queryNames = new ArrayList<String>();
        for (IDomainModelQuery query : _queries) {
            final String queryName = query.getName();
            queryNames.add(queryName);
        }
        // Names keep the order of the classes, and duplicate names are not rejected.
        _queryNames = Collections.unmodifiableList(queryNames);

        // Logging
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Provided named queries: " + _queryNames);
            LOGGER.info("Provided named query classes " + _queryClasses);
        }
    }

// ------------------------ INTERFACE METHODS ------------------------

    @Override
    protected void initService() {
        // No initialization required
    }

    @Override
    protected void destroyService() {
        // No destroy required
    }

// --------------------- Interface IDomainModelQueryProvider ---------------------

    @NotNull
    @Override
    public List<String> getQueryNames() {
        return _queryNames;
    }

    @Nullable
    @Override
    public IDomainModelQuery getQuery(@Nullable String inName) {
        for (final IDomainModelQuery query : _queries) {
            // This is a linear search that returns the first match, so with duplicate names a
            // later query can never be found; a null name always gives null.
            if (query.getName().equals(inName)) {
                return query;
            }
        }
        return null;
    }

// --------------------- Getter / Setter methods ---------------------

    /**
     * @return query classes provided by this provider
     */
    @NotNull
    public List<Class<? extends IDomainModelQuery>> getQueryClasses() {
        return _queryClasses;
    }

// ------------------------- CLASS VARIABLES -------------------------

    private static final Logger LOGGER = Logger.getLogger(DomainModelQueryProvider.class);
}
