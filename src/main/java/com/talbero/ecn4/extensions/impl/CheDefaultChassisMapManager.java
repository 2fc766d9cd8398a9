/*
 * Supplies ICheDefaultChassisMap implementations to the extension framework and falls back to
 * DefaultCheDefaultChassisMap when no class is configured. getAll lists that default, followed by
 * the extensions reported by ExtensionManagerFactory. initializeConfiguredClasses registers the
 * configured class name, or the default's name when the lookup throws IllegalArgumentException.
 * getDefault makes the same choice from the raw setting value and asks the inherited get for an
 * instance. createExtension builds a new instance of the given object's class, wraps it for
 * logging and runs the initializer, which sets context and locale before init.
 */
package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.ICheDefaultChassisMap;
import com.talbero.ecn4.equipment.impl.CheDefaultChassisMapLoggingWrapper;
import com.talbero.ecn4.equipment.impl.DefaultCheDefaultChassisMap;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class CheDefaultChassisMapManager extends  AbstractExtensionManager<ICheDefaultChassisMap> {

    @NotNull
    public static CheDefaultChassisMapManager create() {
        return new CheDefaultChassisMapManager();
    }

    private CheDefaultChassisMapManager() {
    }

    @NotNull
    @Override
    public Collection<ICheDefaultChassisMap> getAll(@NotNull IEcn4Context inContext) {
        ImmutableList.Builder<ICheDefaultChassisMap> builder = ImmutableList.builder();
        builder.add(Ecn4Util.instanceForName(ICheDefaultChassisMap.class, DefaultCheDefaultChassisMap.class.getName(), null,
                null));
        // The raw List cast lets addAll accept the extension maps whatever element type the
        // factory method declares.
        builder.addAll(List.class.cast(ExtensionManagerFactory.getAllExtensionCheDefaultChassisMap()));
        return builder.build();
    }

    public void initializeConfiguredClasses(@NotNull IEcn4Context inContext) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Initializing configured Che Default Chassis...");
        }

        // An IllegalArgumentException from the lookup or the registration is treated as not
        // configured, and the default class name is registered instead; other exceptions
        // propagate.
        try {
            final String configuredClassName = getConfiguredClassName(
                    COM_NAVIS_ECN4_CHE_DEFAULT_CHASSIS_MAP, inContext);
            addConfiguredClassName(COM_NAVIS_ECN4_CHE_DEFAULT_CHASSIS_MAP, configuredClassName);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("... initialized configured Che Default Chassis property: >%s< class: >%s<",
                        COM_NAVIS_ECN4_CHE_DEFAULT_CHASSIS_MAP, configuredClassName));
            }
        } catch (IllegalArgumentException e) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Che Default Chassis is not configured, will use Default Che Default Chassis");
            }

            final String configuredClassName = DefaultCheDefaultChassisMap.class.getName();
            addConfiguredClassName(COM_NAVIS_ECN4_CHE_DEFAULT_CHASSIS_MAP, configuredClassName);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("... initialized configured Che Default Chassis property: >%s< class: >%s<",
                        COM_NAVIS_ECN4_CHE_DEFAULT_CHASSIS_MAP, configuredClassName));
            }
        }
    }

    @NotNull
    @Override
    protected ICheDefaultChassisMap createExtension(@NotNull ICheDefaultChassisMap inExtension,
                                               @NotNull IExtensionInitializer<ICheDefaultChassisMap> inExtensionInitializer) {
        try {
            // Only the class of the given object is used. Class.newInstance builds a new instance
            // through its no-argument constructor, so a map class without an accessible one fails
            // here.
            final ICheDefaultChassisMap result
                    = new CheDefaultChassisMapLoggingWrapper(inExtension.getClass().newInstance());
            inExtensionInitializer.init(result);
            return result;
        } catch (IllegalAccessException | InstantiationException classException) {
            throw new IllegalArgumentException(
                    String.format("unable to create CheDefaultChassisMapper >%s<", inExtension.toLogString()),
                    classException);
        }
    }

    @NotNull
    @Override
    public ICheDefaultChassisMap getDefault(@NotNull IEcn4Context inContext) {
        AppSettings appSettings = inContext.getAppSettings();
        // The raw setting value decides the branch. For a null or empty value the default class
        // name is used without calling getConfiguredClassName, so an unset property never reaches
        // that lookup.
        String configuredClassName = appSettings.getSetting(COM_NAVIS_ECN4_CHE_DEFAULT_CHASSIS_MAP).getValue();

        final String validatorClassName = StringUtils.isNotEmpty(configuredClassName) ?
                getConfiguredClassName(COM_NAVIS_ECN4_CHE_DEFAULT_CHASSIS_MAP, inContext) :
                DefaultCheDefaultChassisMap.class.getName();

        final ICheDefaultChassisMap configuredCheDefaultChassisMapper =
                get(validatorClassName, createInitializer(inContext), inContext);

        // A null from get becomes an exception, so callers never receive null.
        if (configuredCheDefaultChassisMapper == null) {
            throw new IllegalArgumentException(
                    String.format("unable to find configured Che Default Chassis >%s<", validatorClassName));
        }

        return configuredCheDefaultChassisMapper;
    }

    /**
     * Public and static, so it can be used without a manager instance.
     */
    public static IExtensionInitializer<ICheDefaultChassisMap> createInitializer(
            @NotNull final IEcn4Context inContext) {

        return new IExtensionInitializer<ICheDefaultChassisMap>() {
            @Override
            public void init(@NotNull ICheDefaultChassisMap inExtension) {
                // Context and locale are set before init, so init runs on a map that already has
                // both.
                inExtension.setContext(inContext);
                inExtension.setLocale(CheLocale.get());
                inExtension.init();
            }
        };
    }

    private static final Logger LOGGER = Logger.getLogger(CheDefaultChassisMapManager.class);

    @NonNls
    private static final String COM_NAVIS_ECN4_CHE_DEFAULT_CHASSIS_MAP = "com.talbero.ecn4.equipment.CHE_DEFAULT_CHASSIS_MAP";
}
