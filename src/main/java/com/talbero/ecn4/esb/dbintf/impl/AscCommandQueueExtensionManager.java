package com.talbero.ecn4.esb.dbintf.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.Ecn4RuntimeException;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.dbintf.AscOperationalStatus;
import com.talbero.ecn4.esb.dbintf.api.IAscCommandQueueExtension;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.extensions.impl.AbstractExtensionManager;
import com.talbero.ecn4.extensions.impl.ExtensionManagerFactory;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;

import java.text.Collator;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages the ASC command queue (abort handler) extensions.
 */
public final class AscCommandQueueExtensionManager extends AbstractExtensionManager<IAscCommandQueueExtension> {

    /**
     * Holds the class name configured under the DEFAULT abort handler. It stays null when the
     * operation has no DEFAULT entry or when the operation is "none".
     */
    private String _configuredClassName;
    private static final String DEFAULT = "DEFAULT";
    private static final String COMPONENT_ABORT_HANDLERS = "aborthandlers";

    // ------------------------------------------------------------------------
    // CONSTRUCTORS:
    // ------------------------------------------------------------------------

    /**
     * creates a new instance of this class and returns it.
     * @return a newly created instance of this class.
     */
    @NotNull
    public static IExtensionManager<IAscCommandQueueExtension> createAscCommandQueueExtensionManager() {
        return new AscCommandQueueExtensionManager();
    }

    /**
     * Use createAscCommandQueueExtensionManager to create instances.
     */
    private AscCommandQueueExtensionManager() {
    }

    // ------------------------------------------------------------------------
    // PUBLIC METHODS:
    // ------------------------------------------------------------------------

    /**
     * Method documentation see interface {@link com.talbero.ecn4.extensions.api.IExtensionManager#getAll(IEcn4Context)}
     *
     * @param inContext - IEcn4Context
     * @return a collection with all registered ASC command queue extensions.
     */
    @NotNull
    @Override
    public Collection<IAscCommandQueueExtension> getAll(@NotNull IEcn4Context inContext) {

        // The list is rebuilt on every call, so callers get an immutable snapshot. Changes the
        // caller makes cannot reach the factory's registry.
        ImmutableList.Builder<IAscCommandQueueExtension> builder = ImmutableList.builder();
        builder.addAll(ExtensionManagerFactory.getAllExtensionAscCommandQueue());
        return builder.build();
    }

    /**
     * Registers and initializes the abort handler extensions configured for the current ASC operation.
     *
     * @param inContext - IEcn4Context
     */
    @Override
    public void initializeConfiguredClasses(@NotNull IEcn4Context inContext) {

        // When extensions are disabled, no class names are registered. Every later get() then
        // returns null, because _configuredClassNames stays empty.
        if (!inContext.getAppSettings().getSetting("com.talbero.ecn4.extensions.ENABLED").booleanValue()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Extension not enabled therefore extension classes not initialized...");
            }
            return;
        }

        AppSettings appSettings = inContext.getAppSettings();
        String ascOperation = appSettings.getSetting("com.talbero.ecn4.asc.OPERATION").asString();

        // The comparison ignores case, so "NONE" or "None" also skips registration. A null
        // operation setting would throw here.
        if (NONE.compareToIgnoreCase(ascOperation) != 0) {
            AppSettings ascOperationSettings = appSettings.getComponent("com.talbero.ecn4.asc." + ascOperation);

            AppSettings abortHandlerSettings = ascOperationSettings.getComponent(COMPONENT_ABORT_HANDLERS);

            // Each abort handler setting name becomes a registered extension name, mapped to its
            // configured class. The name must be registered before get() is called, because get()
            // looks the class up by name.
            for (AppSetting abortSetting : abortHandlerSettings.getSettings()) {
                String abortSettingClassName = getConfiguredClassName(abortSetting);
                addConfiguredClassName(abortSetting.getName(), abortSettingClassName);

                IAscCommandQueueExtension dbintfAbortExtension = get(abortSetting.getName(),
                    createInitializer(inContext),
                    inContext);

                // One handler that fails to resolve aborts initialization of every handler after
                // it. Handlers already initialized stay registered.
                if (dbintfAbortExtension == null) {
                    throw new IllegalArgumentException(String.format("unable to initialize extension class >%s< for %s", abortSettingClassName, abortSetting.getName()));
                }
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("... initialized extension: >%s< class: >%s<", abortSetting.getName(), abortSettingClassName));
                }
                // Only the DEFAULT entry feeds _configuredClassName. If several entries match
                // ignoring case, the last one wins.
                if (DEFAULT.equalsIgnoreCase(abortSetting.getName())) {
                    _configuredClassName = abortSettingClassName;
                }
            }

            // A missing DEFAULT entry is only logged, not treated as an error.
            if (_configuredClassName == null) {
                LOGGER.warn(String.format("DEFAULT extension class settings missing for >%s<", ascOperationSettings.getName()));
            }
        }
    }


    /**
     * Method documentation see interface {@link AbstractExtensionManager#get(String, IExtensionInitializer, IEcn4Context)}
     *
     * @param inExtensionName              - String
     * @param inExtensionInitializer       - IExtensionInitializer<T>
     * @param inContext                    - IEcn4Context
     * @return T an initialized instance of the correct extension, as found by class name; or, null,
     *         if no extension of the specified name is currently registered.
     */
    @Nullable
    @Override
    public IAscCommandQueueExtension get(
        @NotNull final String inExtensionName,
        @NotNull IExtensionInitializer<IAscCommandQueueExtension> inExtensionInitializer,
        @NotNull IEcn4Context inContext
    ) {

        // The match uses the collator of the CHE locale, not String.equals. Whether case or
        // accents count therefore depends on that collator's strength.
        Collator collator = Collator.getInstance(CheLocale.get());
        String extensionClassName = _configuredClassNames.get(inExtensionName);
        if (extensionClassName != null) {
            // The first registered extension whose getName() matches the configured class name is
            // used. A fresh instance of it is returned, never the registered one.
            for (IAscCommandQueueExtension extension : getAll(inContext)) {
                if (collator.equals(extensionClassName, extension.getName())) {
                    IAscCommandQueueExtension newExtn = createExtension(extension, inExtensionInitializer);
                    return newExtn;
                }
            }
        }

        return null;
    }

    /**
     * getDefault
     *
     * @return a new default abort extension processor
     */
    @NotNull
    @Override
    public IAscCommandQueueExtension getDefault(@NotNull IEcn4Context inContext) {
        return new DefaultAscAbortExtensionProcessor();
    }

    /**
     * get
     *
     * @param inAbortCode - Code
     * @return T
     */
    @Nullable
    public IAscCommandQueueExtension get(
        @NotNull AscOperationalStatus inAbortCode,
        @NotNull IEcn4Context inContext
    ) {

        // Abort codes are looked up by their name. The name must equal a setting name under the
        // operation's "aborthandlers" component.
        IAscCommandQueueExtension ascCommandQueueExtension = get(inAbortCode.getName(), createInitializer(inContext),
            inContext);
        return ascCommandQueueExtension;
    }

    /**
     * Creates a new instance of the extension class specified in the inExtension instance, through reflection of the
     * class retrieved by getClass(), wraps it in a logging wrapper and initializes it.
     * @param inExtension - the sample instance of the extension that we will base our new instance on.
     * @return an initialized, logging-wrapped extension instance.
     */
    @NotNull
    @Override
    protected IAscCommandQueueExtension createExtension(
        @NotNull IAscCommandQueueExtension inExtension,
        @NotNull IExtensionInitializer<IAscCommandQueueExtension> inExtensionInitializer
    ) {
        try {
            // Uses the runtime class of the registered sample, so that class needs an accessible
            // no-arg constructor.
            IAscCommandQueueExtension dbintfAbortExtension = inExtension.getClass().newInstance();

            AscCommandQueueExtensionLoggingWrapper loggingWrapper = new AscCommandQueueExtensionLoggingWrapper(dbintfAbortExtension);

            // The wrapper, not the raw extension, is initialized, so init calls pass through the
            // wrapper.
            inExtensionInitializer.init(loggingWrapper);

            return loggingWrapper;
        } catch (Throwable classException) {
            throw new Ecn4RuntimeException(String.format("Exception trying to create extension >%s<: %s", inExtension.toLogString(), classException.getMessage()),
                classException);
        }
    }


    @NotNull
    public static IExtensionInitializer<IAscCommandQueueExtension> createInitializer(
        @NotNull final IEcn4Context inContext
    ) {
        return new IExtensionInitializer<IAscCommandQueueExtension>() {
            @Override
            public void init(@NotNull IAscCommandQueueExtension inExtension) {

                // Locale and context must be set before init(), so that init can use them.
                inExtension.setLocale(CheLocale.get());
                inExtension.setContext(inContext);
                inExtension.init();
            }
        };
    }

    // ------------------------------------------------------------------------
    // PRIVATE STATIC FINALS:
    // ------------------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(AscCommandQueueExtensionManager.class);

    private static final String NONE = "none";
}
