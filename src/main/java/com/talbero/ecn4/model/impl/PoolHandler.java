package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IPoolFilter;
import com.talbero.ecn4.mapper.api.IPoolMapper;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides utility methods to deal with {@link Pool} instances in the rdt.
 */
public class PoolHandler extends DomainObjectHandler
{
    /**
     * Constructor.
     *
     * @param inContext ECN4 context
     */
    public PoolHandler(@NotNull final IEcn4Context inContext)
    {
        super(inContext);
    }


    /**
     * Returns the Pool that matches a {@link PoolNaturalKey}.
     *
     * @param inNaturalKey the natural key
     * @return a Pool instance or null
     */
    @Nullable
    @SuppressWarnings("unused")
    public Pool getPoolByNaturalKey(@Nullable final PoolNaturalKey inNaturalKey)
    {
        Pool pool = getByNaturalKey(inNaturalKey, Pool.class);

        // End return pool
        return pool;
    }


    // --------------------------------------------------------------------------
    /**
     * This method returns the Pool that covers the given {@link WorkInstruction}'s current POW. If the WI has no
     * current POW, or no Pool covers that POW, null is returned.
     *
     * @param inWorkInstruction the WI
     * @return the Pool, or null if we can't match it up
     */
    @Nullable
    @SuppressWarnings("unused")
    public Pool getPoolCoveringWorkInstruction(@NotNull final WorkInstruction inWorkInstruction)
    {
        // Fetch the current POW
        PointOfWork pointOfWork = inWorkInstruction.getCurrentPow(_context);
        // A work instruction without a current point of work cannot be matched to a pool, so the
        // search stops here.
        if (pointOfWork == null)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug(String.format("Invalid Search: Searching for pool from WI %s - WI has now POW", inWorkInstruction.toLogString()));
            }
            return null;
        }

        // Fetch the pool
        Pool pool = getPoolCoveringPointOfWork(pointOfWork);
        // A point of work that belongs to no pool is reported at debug level and yields null
        // rather than an error.
        if (pool == null)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug(String.format("Invalid Search: Searching for pool from WI %s - POW %s has no pool",
                                           inWorkInstruction.toLogString(), pointOfWork.toLogString()));
            }
            return null;
        }

        // End return pool
        return pool;
    }


    // --------------------------------------------------------------------------
    /**
     * This will return a {@link Pool} that has an entry containing the {@link PointOfWork}.
     *
     * @param inPointOfWork the POW
     * @return a Pool, or null if not found
     */
    @Nullable
    @SuppressWarnings("unused")
    public Pool getPoolCoveringPointOfWork(@NotNull final PointOfWork inPointOfWork)
    {
        IPoolMapper poolMapper = _context.getPoolMapper();

        // The first pool whose point-of-work list contains the given one wins; if several pools
        // share it, which one is returned depends on the mapper's iteration order.
        Pool pool = poolMapper.getFirstByFilter(new IPoolFilter()
        {
            @Override
            public boolean accept(Pool inCandidate)
            {
                List<PointOfWork> pointOfWorkList = inCandidate.getPointOfWorks(_context);
                for (PointOfWork pointOfWork : pointOfWorkList)
                {
                    // Points of work are matched by key, not by object identity.
                    if (pointOfWork.equalsByKey(inPointOfWork))
                    {
                        return true;
                    }
                }
                return false;
            }
        });

        // End return pool
        return pool;
    }


    //-----------------------------------------------------------------------------
    /** Keep a static reference to a {@link Logger} instance. */
    private static final Logger LOGGER = Logger.getLogger(PoolHandler.class);
}
