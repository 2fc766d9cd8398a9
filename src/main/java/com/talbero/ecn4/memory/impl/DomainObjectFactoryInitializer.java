/*
 * Seeds the primary-key generator of each given domain object class from the keys its mapper
 * already holds, inside a write action. For each class it resolves the bundle and reads all
 * current keys from the bundle's mapper. It then builds an IncrementingPKeyGenerator for the
 * bundle's table id and installs it on the bundle's factory. Keys are read when this runs, so only
 * objects already in the mappers shape each generator.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.StopWatch;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class DomainObjectFactoryInitializer {

    private static final Logger LOGGER = Logger.getLogger(DomainObjectFactoryInitializer.class);

    private final IEcn4Context _context;

    public DomainObjectFactoryInitializer(@NotNull IEcn4Context inContext) {
        this._context = inContext;
    }

    public void initialize(@NotNull final List<Class<? extends IDomainObject>> inDomainObjectClasses) {
        AbstractAction<Void> initAction = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                internalInitialize(inDomainObjectClasses);
            }
        };

        // An exception from any class, including a missing bundle, surfaces here from the action
        // result.
        final ActionResult<Void> actionResult = initAction.execute();
        actionResult.throwExceptionIfExists();
    }

    private void internalInitialize(@NotNull final List<Class<? extends IDomainObject>> inDomainObjectClasses) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Initialize " + inDomainObjectClasses.size() + " domain object factories...");
        }

        final StopWatch stopWatch = new StopWatch(DomainObjectFactoryInitializer.class.getSimpleName());
        stopWatch.start("initialize");

        // Classes are handled in list order; a failure part-way stops the rest and leaves earlier
        // factories with their new generators.
        for (Class<? extends IDomainObject> domainObjectClass : inDomainObjectClasses) {
            setKeyGenerator(domainObjectClass);
        }

        stopWatch.stop();

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("...initialized " + inDomainObjectClasses.size() + " domain object factories, " + stopWatch.shortSummary());
        }
    }

    /**
     * Generic over T so that the bundle, mapper and factory stay typed to the same domain object
     * class.
     */
    private <T extends IDomainObject> void setKeyGenerator(@NotNull Class<T> inDomainObjectClass) {
        final IBundleManager bundleManager = _context.getBundleManager();

        // load the bundle for table
        final IBundle<T> bundle = bundleManager.getBundleByDomainObjectClass(inDomainObjectClass);
        // A class with no bundle has no factory to configure, so it is logged and thrown.
        if (bundle == null) {
            LOGGER.error("bundle manager must provide a non-null bundle for " + inDomainObjectClass);
            throw new IllegalStateException("bundle manager must provide a non-null bundle for " + inDomainObjectClass);
        }

        // now when bundle is loaded - get the mapper
        final IDomainObjectMapper<T> mapper = bundle.getMapper(_context);
        List<Long> keys = mapper.getAllKeys();
        IncrementingPKeyGenerator keyGenerator = new IncrementingPKeyGenerator(bundle.getTableId(), keys);

        // now set the key generator
        bundle.getFactory().setKeyGenerator(keyGenerator);

        if (LOGGER.isInfoEnabled()) {
            // Logs the decoded form of the generator's next key, read through peekNextKey.
            LOGGER.info(String.format("Key generator for %s starts with %d", inDomainObjectClass, keyGenerator.decode(keyGenerator.peekNextKey())));
        }
    }
}
