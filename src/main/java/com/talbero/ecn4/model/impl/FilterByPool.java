/*
 * Decides for each candidate CHE whether it qualifies: it rejects the candidate whose key equals
 * the given ITV, then any candidate whose pool key differs from the given pool, and accepts the
 * rest only when a CheHandler built from the context reports them able to take a container. The
 * getters return the constructor's values unchanged.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.ICheFilter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter that accepts CHEs, other than the given ITV, that belong to the given pool and are able to take a container.
 */
public class FilterByPool implements ICheFilter {

    private static final Logger LOGGER = Logger.getLogger(FilterByPool.class);

    private Che _itv;
    private Pool _pool;
    private CheHandler _cheHandler;
    private IEcn4Context _ecn4Context;

    public FilterByPool(@Nullable Che inItvChe, @NotNull Pool inPool, @NotNull IEcn4Context inContext) {
        _itv = inItvChe;
        _pool = inPool;
        _ecn4Context = inContext;
        // One handler, made from the context, answers the container check for every candidate this
        // filter sees.
        _cheHandler = new CheHandler(_ecn4Context);
    }


    @Override
    public boolean accept(@NotNull Che inCandidate) {
        // Keeps the ITV the filter was built for from being offered as its own candidate.
        if (inCandidate.equalsByKey(_itv)) {
            return false;
        }
        Pool chePool = inCandidate.getPool();
        if (!_pool.equalsByKey(chePool)) {
            // The trace check skips building the formatted message when trace logging is off.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Skipping the Truck >%s< as it's >%s< is different from >%s<'s >%s< ",
                        inCandidate.toLogString(), _pool.toLogString(), inCandidate.toLogString(),
                        chePool.toLogString()));
            }
            return false;
        }
        // Any other availability, such as NOT_RIGHT_STATE or LADEN_OR_LOGGEDOUT, rejects the
        // candidate.
        return ItvContainerAvailability.ABLE_TO_TAKE_CONTAINER.equals(_cheHandler.isAbleToReceiveContainer(inCandidate));
    }

    /**
     * @return the ITV
     */
    public Che getItv() {
        return _itv;
    }

    /**
     * @return the Pool
     */
    public Pool getPool() {
        return _pool;
    }

    /**
     * @return the CheHandler
     */
    public CheHandler getCheHandler() {
        return _cheHandler;
    }

    /**
     * @return the ecn4 context
     */
    public IEcn4Context getEcn4Context() {
        return _ecn4Context;
    }

}
