/*
 * Supplies equipment queuing strategies to the extension framework. The three built-in strategies
 * are created once per manager, when its fields are initialized. getAll returns those same
 * objects, followed by the extension strategies from ExtensionManagerFactory. The overridden get
 * first tries to build the named class directly by reflection and falls back to the inherited
 * lookup on any failure. getDefault goes through that get, while initializeConfiguredClasses calls
 * super.get and so skips the reflection attempt. createExtension wraps the given strategy for
 * logging and applies the initializer, which sets context and locale before init.
 */
package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IEquipmentQueuingStrategy;
import com.talbero.ecn4.equipment.impl.FIFOEquipmentQueuingStrategy;
import com.talbero.ecn4.equipment.impl.FIFOTruckPowQueuingStrategy;
import com.talbero.ecn4.equipment.impl.LoadSequenceStraddleQueuingStrategy;
import com.talbero.ecn4.equipment.impl.QueuingStrategyLoggingWrapper;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class EquipmentQueuingStrategyManager extends AbstractExtensionManager<IEquipmentQueuingStrategy> {

    @NotNull
    public static EquipmentQueuingStrategyManager create() {
        return new EquipmentQueuingStrategyManager();
    }

    private EquipmentQueuingStrategyManager() {
    }


    /**
     * Instance fields are initialized before the constructor body runs, so a failure in
     * instanceForName makes create() itself fail.
     */
    @NotNull
    private final IEquipmentQueuingStrategy _fifoQueuingStrategy
            = Ecn4Util.instanceForName(IEquipmentQueuingStrategy.class, FIFOEquipmentQueuingStrategy.class.getName(), null,
            null);

    private final IEquipmentQueuingStrategy _fifoTruckPowQueuingStrategy
            = Ecn4Util.instanceForName(IEquipmentQueuingStrategy.class, FIFOTruckPowQueuingStrategy.class.getName(), null, null);
    private final IEquipmentQueuingStrategy  _loadSequenceQueuingStrategy =
            Ecn4Util.instanceForName(IEquipmentQueuingStrategy.class,LoadSequenceStraddleQueuingStrategy.class.getName(),null,null);

    @NotNull
    @Override
    public Collection<IEquipmentQueuingStrategy> getAll(@NotNull IEcn4Context inContext) {
        ImmutableList.Builder<IEquipmentQueuingStrategy> builder = ImmutableList.builder();
        builder.add(_fifoQueuingStrategy);
        builder.add(_fifoTruckPowQueuingStrategy);
        builder.add(_loadSequenceQueuingStrategy);
        // The raw List cast lets addAll take the extension strategies whatever element type the
        // factory method declares.
        builder.addAll(List.class.cast(ExtensionManagerFactory.getAllExtensionQuayCraneQueuingStrategies()));
        return builder.build();
    }

    public void initializeConfiguredClasses(@NotNull IEcn4Context inContext) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Initializing configured queuing strategy...");
        }
        final String configuredClassName = getConfiguredClassName(
                COM_NAVIS_ECN4_QUAYCRANE_QUEUING_STRATEGY, inContext);
        addConfiguredClassName(COM_NAVIS_ECN4_QUAYCRANE_QUEUING_STRATEGY, configuredClassName);

        // The configured strategy is built eagerly here, so a bad class name fails at
        // initialization. super.get bypasses this class's reflective get, and the result is
        // dropped after the null check.
        final IEquipmentQueuingStrategy configuredStrategy
                = super.get(configuredClassName, createInitializer(inContext), inContext);

        if (configuredStrategy == null) {
            throw new IllegalArgumentException(
                    String.format("unable to initialize queue strategy class >%s<", configuredClassName));
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("... initialized configured queuing strategy property: >%s< class: >%s<",
                    COM_NAVIS_ECN4_QUAYCRANE_QUEUING_STRATEGY, configuredClassName));
        }
    }

    @NotNull
    @Override
    protected IEquipmentQueuingStrategy createExtension(@NotNull IEquipmentQueuingStrategy inExtension, @NotNull IExtensionInitializer<IEquipmentQueuingStrategy> inExtensionInitializer) {
        try {
            // The given instance itself is wrapped and the initializer runs on the wrapper; any
            // Throwable becomes an IllegalArgumentException naming the strategy's log string.
            final IEquipmentQueuingStrategy result = new QueuingStrategyLoggingWrapper(inExtension);
            inExtensionInitializer.init(result);
            return result;
        } catch (Throwable classException) {
            throw new IllegalArgumentException(
                    String.format("unable to create new quay crane queuing strategy >%s<", inExtension.toLogString()), classException);
        }
    }

    @Override
    public IEquipmentQueuingStrategy get(@NotNull String inExtensionName, @NotNull IExtensionInitializer<IEquipmentQueuingStrategy> inExtensionInitializer, @NotNull IEcn4Context inContext) {
        try {
            // Because createExtension is inside the try, a failure while wrapping or initializing
            // also leads to the fallback, not only a class that cannot be loaded. For example, if
            // instanceForName throws for a name, the trace message is logged and super.get is
            // asked for the same name.
            return createExtension(Ecn4Util.instanceForName(IEquipmentQueuingStrategy.class, inExtensionName, new Class[0], new Object[0]), inExtensionInitializer);
        } catch (Throwable classLoadException) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Extension >%s< not found through reflection", inExtensionName));
            }
            return super.get(inExtensionName, inExtensionInitializer, inContext);
        }
    }

    @NotNull
    @Override
    public IEquipmentQueuingStrategy getDefault(@NotNull IEcn4Context inContext) {

        // The configured name is read on every call, and the call goes through the overridden get,
        // so the reflection attempt comes first.
        final String configuredClassName = getConfiguredClassName(
                COM_NAVIS_ECN4_QUAYCRANE_QUEUING_STRATEGY, inContext);

        final IEquipmentQueuingStrategy configuredStrategy
                = get(configuredClassName, createInitializer(inContext), inContext);

        // A null from get becomes an exception, so callers never receive null.
        if (configuredStrategy == null) {
            throw new IllegalArgumentException(
                    String.format("unable to find configured quay crane queuing strategy >%s<", configuredClassName));
        }

        return configuredStrategy;
    }

    @NotNull
    public static IExtensionInitializer<IEquipmentQueuingStrategy> createInitializer(@NotNull final IEcn4Context inContext) {
        return new IExtensionInitializer<IEquipmentQueuingStrategy>() {

            @Override
            public void init(@NotNull IEquipmentQueuingStrategy inExtension) {
                // Init runs last, after context and locale are in place.
                inExtension.setContext(inContext);
                inExtension.setLocale(CheLocale.get());
                inExtension.init();
            }
        };
    }

    private static final Logger LOGGER = Logger.getLogger(EquipmentQueuingStrategyManager.class);

    @NonNls
    public static final String COM_NAVIS_ECN4_QUAYCRANE_QUEUING_STRATEGY = "com.talbero.ecn4.equipment.QUEUING_STRATEGY";
}
