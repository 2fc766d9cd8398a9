/*
 * Supplies chassis validators to the extension framework. getAll lists four built-in validators in
 * a fixed order, followed by the extension validators reported by ExtensionManagerFactory.
 * initializeConfiguredClasses reads the class name set under the chassis validator property and
 * registers it with the base manager. getDefault reads that name again and asks the inherited get
 * for an instance. createExtension is the hook that wraps a validator in a logging wrapper and
 * applies the initializer from createInitializer, which gives the validator its context and the
 * current locale before calling its init.
 */
package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IChassisValidator;
import com.talbero.ecn4.equipment.impl.AllowAttachedPullChassisValidator;
import com.talbero.ecn4.equipment.impl.ChassisValidatorLoggingWrapper;
import com.talbero.ecn4.equipment.impl.DefaultChassisValidator;
import com.talbero.ecn4.equipment.impl.ReservedPullAllowedChassisValidator;
import com.talbero.ecn4.equipment.impl.ReservedPullNotAllowedChassisValidator;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ChassisValidatorManager extends AbstractExtensionManager<IChassisValidator> {

    /**
     * The constructor is private, so this factory is the only way to obtain a manager.
     */
    @NotNull
    public static ChassisValidatorManager create() {
        return new ChassisValidatorManager();
    }

    private ChassisValidatorManager() {
    }

    @NotNull
    @Override
    public Collection<IChassisValidator> getAll(@NotNull IEcn4Context inContext) {
        // Guava's builder rejects null elements, so a null from instanceForName throws here rather
        // than leaving a gap in the list.
        ImmutableList.Builder<IChassisValidator> builder = ImmutableList.builder();
        builder.add(Ecn4Util.instanceForName(IChassisValidator.class, DefaultChassisValidator.class.getName(), null, null));
        builder.add(Ecn4Util.instanceForName(IChassisValidator.class, AllowAttachedPullChassisValidator.class.getName(), null, null));
        builder.add(Ecn4Util.instanceForName(IChassisValidator.class, ReservedPullNotAllowedChassisValidator.class.getName(), null, null));
        builder.add(Ecn4Util.instanceForName(IChassisValidator.class, ReservedPullAllowedChassisValidator.class.getName(), null, null));
        // The raw List cast lets addAll take the extension validators whatever element type the
        // factory method declares; they follow the built-ins.
        builder.addAll(List.class.cast(ExtensionManagerFactory.getAllExtensionChassisValidators()));
        return builder.build();
    }

    public void initializeConfiguredClasses(@NotNull IEcn4Context inContext) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Initializing configured Chassis validator...");
        }
        // Nothing is caught here, so any exception from looking up the configured name reaches the
        // caller and stops initialization.
        final String configuredClassName = getConfiguredClassName(
                COM_NAVIS_ECN4_CHASSIS_VALIDATOR, inContext);
        addConfiguredClassName(COM_NAVIS_ECN4_CHASSIS_VALIDATOR, configuredClassName);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("... initialized configured chassis validator property: >%s< class: >%s<",
                    COM_NAVIS_ECN4_CHASSIS_VALIDATOR, configuredClassName));
        }

    }

    @NotNull
    @Override
    protected IChassisValidator createExtension(
            @NotNull IChassisValidator inExtension, IExtensionInitializer<IChassisValidator> inExtensionInitializer) {
        try {
            // The given validator itself is wrapped, not a fresh copy, and the initializer runs on
            // the wrapper. Any Throwable, including an Error, becomes an IllegalArgumentException
            // naming the validator's log string.
            final IChassisValidator result = ChassisValidatorLoggingWrapper.getInstance(inExtension);
            inExtensionInitializer.init(result);
            return result;
        } catch (Throwable classException) {
            throw new IllegalArgumentException(
                    String.format("unable to create new chassis validator >%s<", inExtension.toLogString()), classException);
        }
    }

    @NotNull
    @Override
    public IChassisValidator getDefault(@NotNull IEcn4Context inContext) {
        // The name and a new initializer are obtained on every call; this method keeps nothing
        // between calls.
        final String validatorClassName = getConfiguredClassName(COM_NAVIS_ECN4_CHASSIS_VALIDATOR, inContext);
        IExtensionInitializer<IChassisValidator> extensionInitializer = createInitializer(inContext);
        final IChassisValidator configuredValidator = get(validatorClassName, extensionInitializer, inContext);
        // A null from get becomes an exception, so callers never receive null.
        if (configuredValidator == null) {
            throw new IllegalArgumentException(
                    String.format("unable to find configured chassis validator >%s<", validatorClassName));
        }
        return configuredValidator;
    }

    @NotNull
    private static IExtensionInitializer<IChassisValidator> createInitializer(@NotNull final IEcn4Context inContext) {
        return new IExtensionInitializer<IChassisValidator>() {
            @Override
            public void init(@NotNull IChassisValidator inExtension) {
                // Context and locale are set before init, so init runs last on a validator that
                // already has both.
                inExtension.setContext(inContext);
                inExtension.setLocale(CheLocale.get());
                inExtension.init();
            }
        };
    }


    private static final Logger LOGGER = Logger.getLogger(ChassisValidatorManager.class);
    @NonNls
    private static final String COM_NAVIS_ECN4_CHASSIS_VALIDATOR = "com.talbero.ecn4.equipment.CHASSIS_VALIDATOR";

}
