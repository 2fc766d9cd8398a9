/*
 * Fills a metafield dictionary by running a fixed sequence of nineteen per-entity loaders. Each
 * loader is built with the same source label and given the same dictionary mutator. loadDictionary
 * is the only entry point and keeps no state between calls: every loader is created fresh and
 * discarded after its load call. All loaders share one try block, so the first one that throws
 * stops the rest of the sequence, and the failure is logged instead of being passed to the caller.
 */
package com.talbero.ecn4.metafields;

import com.talbero.framework.metafields.IMetafieldDictionaryMutator;
import com.talbero.framework.metafields.provider.MetafieldDictionaryLoader;
import com.talbero.xpscache.metafields.CheECStateMetafieldLoader;
import com.talbero.xpscache.metafields.CheMetafieldLoader;
import com.talbero.xpscache.metafields.CheZoneMetafieldLoader;
import com.talbero.xpscache.metafields.ContainerArgoMetafieldLoader;
import com.talbero.xpscache.metafields.ContainerPositionMetafieldLoader;
import com.talbero.xpscache.metafields.EcEventMetafieldLoader;
import com.talbero.xpscache.metafields.EcUserMetafieldLoader;
import com.talbero.xpscache.metafields.PointOfWorkMetafieldLoader;
import com.talbero.xpscache.metafields.PoolMetafieldLoader;
import com.talbero.xpscache.metafields.RefDataEquipmentTypeMetafieldLoader;
import com.talbero.xpscache.metafields.SharedParametersMetafieldLoader;
import com.talbero.xpscache.metafields.StackStatusMetafieldLoader;
import com.talbero.xpscache.metafields.StowFactorFilterMetafieldLoader;
import com.talbero.xpscache.metafields.TbdUnitMetafieldLoader;
import com.talbero.xpscache.metafields.WorkAssignmentMetafieldLoader;
import com.talbero.xpscache.metafields.WorkExecutionMetafieldLoader;
import com.talbero.xpscache.metafields.WorkInstructionMetafieldLoader;
import com.talbero.xpscache.metafields.WorkQueueMetafieldLoader;
import com.talbero.xpscache.metafields.WorkShiftMetafieldLoader;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Main loader class for XPS cache metafields
 */
public final class Ecn4MetafieldLoader implements MetafieldDictionaryLoader
{
    /**
     * Returns normally even when loading fails, so a caller cannot tell from the call alone
     * whether every loader ran.
     */
    @Override
    public void loadDictionary(@NotNull IMetafieldDictionaryMutator inMetafieldDictionary)
    {
        // Held in a local so every loader below receives the identical label, which matches this
        // class's simple name.
        String loaderSource = LOADER_SOURCE;
        // Catching Throwable covers Errors as well as exceptions, so a failure such as a class
        // that cannot be linked ends up in the log rather than propagating out of loadDictionary.
        try
        {
            // Order only matters when a loader fails: loaders before the failing one have already
            // run, and those after it never do. For example, if the sixth loader throws, the five
            // before it have finished and the remaining thirteen are skipped.
            new CheECStateMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new CheMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new CheZoneMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new ContainerArgoMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new ContainerPositionMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            // Sits between the container loaders and the event loader rather than with the other
            // Work loaders; moving it changes which loaders still run when an earlier one throws.
            new WorkShiftMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new EcEventMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new EcUserMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new PointOfWorkMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new PoolMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new RefDataEquipmentTypeMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new SharedParametersMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new StackStatusMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new StowFactorFilterMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new TbdUnitMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new WorkAssignmentMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new WorkExecutionMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new WorkInstructionMetafieldLoader(loaderSource).load(inMetafieldDictionary);
            new WorkQueueMetafieldLoader(loaderSource).load(inMetafieldDictionary);
        }
        catch (Throwable t)
        {
            // Passing the Throwable as well as the message records the stack trace; a null
            // getMessage prints as the text null through string concatenation.
            LOGGER.error("cannot load metafields: " + t.getMessage(), t);
        }
    }

    /**
     * Static log4j logger keyed by this class, shared by all instances.
     */
    private static final Logger LOGGER = Logger.getLogger(Ecn4MetafieldLoader.class);

    private static final String LOADER_SOURCE = "Ecn4MetafieldLoader";
}
