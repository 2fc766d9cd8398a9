/*
 * Supplies stack status validators and falls back to DefaultStackStatusValidator whenever no
 * validator class is configured. getAll lists the default validator, built reflectively, then the
 * validators from ExtensionManagerFactory. initializeConfiguredClasses registers the configured
 * class name, or the default class name if reading the setting throws IllegalArgumentException.
 * getDefault uses the raw setting value to choose which name to look up, and passes an initializer
 * that sets context and locale before init. createExtension passes the matched validator to
 * StackStatusValidatorLoggerWrapper.getInstance and initializes what that returns.
 */
package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.impl.DefaultStackStatusValidator;
import com.talbero.ecn4.equipment.impl.StackStatusValidatorLoggerWrapper;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.model.api.IStackStatusValidator;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"UnusedDeclaration"})
public class StackStatusValidatorManager extends AbstractExtensionManager<IStackStatusValidator> {


    @NotNull
    public static StackStatusValidatorManager create() {
        return new StackStatusValidatorManager();
    }


    private StackStatusValidatorManager() {
    }

    @Override
    @NotNull
    public Collection<IStackStatusValidator> getAll(@NotNull final IEcn4Context inContext) {
        final ImmutableList.Builder<IStackStatusValidator> builder = ImmutableList.builder();
        // The default validator is instantiated from its class name with null type and argument
        // arrays and placed first.
        builder.add(Ecn4Util.instanceForName(IStackStatusValidator.class, DefaultStackStatusValidator.class.getName(), null, null));
        // The factory's list goes through a cast to List and a raw Iterable, so its elements are
        // added without a generic type check.
        builder.addAll((Iterable) List.class.cast(ExtensionManagerFactory.getAllExtensionChassisValidators()));

        return builder.build();
    }

    @Override
    public void initializeConfiguredClasses(@NotNull final IEcn4Context inContext) {

        if (LOGGER.isInfoEnabled()) {

            LOGGER.info("Initializing configured Chassis validator...");
        }
        try {

            // If this throws IllegalArgumentException, the catch below registers the default class
            // instead, so startup continues without a configured validator.
            final String configuredClassName = getConfiguredClassName(COM_NAVIS_ECN4_STACKSTATUS_VALIDATOR, inContext);
            addConfiguredClassName(COM_NAVIS_ECN4_STACKSTATUS_VALIDATOR, configuredClassName);

            if (LOGGER.isInfoEnabled()) {

                LOGGER.info(String.format("... initialized configured stack status validator property: >%s< class: >%s<", COM_NAVIS_ECN4_STACKSTATUS_VALIDATOR, configuredClassName));
            }
        } catch (IllegalArgumentException ignored) {

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Stack Status Validator is not configured, will use DefaultStackStatusValidator");
            }
            // The default class name is registered under the same key, so the key holds a class
            // name in both branches.
            String configuredClassName = DefaultStackStatusValidator.class.getName();
            addConfiguredClassName(COM_NAVIS_ECN4_STACKSTATUS_VALIDATOR, configuredClassName);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("... initialized configured stack status validator property: >%s< class: >%s<",
                        COM_NAVIS_ECN4_STACKSTATUS_VALIDATOR,
                        configuredClassName));
            }
        }
    }

    @Override
    @NotNull
    protected IStackStatusValidator createExtension(@NotNull IStackStatusValidator inExtension,
                                                    IExtensionInitializer<IStackStatusValidator> inExtensionInitializer) {

        try {
            // No fresh instance is made here. The given validator is handed to
            // StackStatusValidatorLoggerWrapper.getInstance, and that result is what gets
            // initialized and returned.
            IStackStatusValidator stackStatusValidator = StackStatusValidatorLoggerWrapper.getInstance(inExtension);
            inExtensionInitializer.init(stackStatusValidator);
            return stackStatusValidator;
        } catch (Throwable classException) {
            // Any Throwable, including one raised by init, is rethrown as IllegalArgumentException
            // naming the validator's log string, with the cause attached.
            throw new IllegalArgumentException(
                    String.format("unable to create new chassis validator >%s<", inExtension.toLogString()),
                    classException);
        }
    }

    @Override
    @NotNull
    public IStackStatusValidator getDefault(@NotNull IEcn4Context inContext) {
        final AppSettings appSettings = inContext.getAppSettings();
        // The raw value is read only to test whether a validator is configured at all.
        final String configuredClassName =
                appSettings.getSetting(COM_NAVIS_ECN4_STACKSTATUS_VALIDATOR).getValue();
        String validatorClassName = DefaultStackStatusValidator.class.getName();
        // isNotEmpty is false for both null and "". For example, an unset setting keeps the
        // DefaultStackStatusValidator name, and only a non-empty value is resolved through
        // getConfiguredClassName.
        if (StringUtils.isNotEmpty(configuredClassName)) {
            validatorClassName = getConfiguredClassName(COM_NAVIS_ECN4_STACKSTATUS_VALIDATOR, inContext);
        }
        IStackStatusValidator configuredValidator = get(validatorClassName, createInitializer(inContext), inContext);

        // A null lookup result is turned into an exception, so the caller never receives null.
        if (configuredValidator == null) {
            throw new IllegalArgumentException(String.format("unable to find configured chassis validator >%s<", validatorClassName));
        }
        return configuredValidator;
    }

    @NotNull
    private static IExtensionInitializer<IStackStatusValidator> createInitializer(@NotNull final IEcn4Context inContext) {
        // Context is set before locale here, and init always runs after both.
        return new IExtensionInitializer<IStackStatusValidator>() {
            @Override
            public void init(@NotNull final IStackStatusValidator inExtension) {
                inExtension.setContext(inContext);
                inExtension.setLocale(CheLocale.get());
                inExtension.init();
            }
        };
    }

    // This setting key names the validator class; getDefault and initializeConfiguredClasses both
    // read it.
    @NonNls
    private static final String COM_NAVIS_ECN4_STACKSTATUS_VALIDATOR = "com.talbero.ecn4.equipment.STACK_STATUS_VALIDATOR";

    private static final Logger LOGGER = Logger.getLogger(ChassisValidatorManager.class);

}
