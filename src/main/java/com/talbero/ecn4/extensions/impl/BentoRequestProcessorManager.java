/*
 * Finds the processor for an incoming bento message by its numeric message ID. getAll builds a new
 * list on every call: processors from ExtensionManagerFactory come first, then the ten built-in
 * processors, each built reflectively through a constructor taking IEcn4Context. get walks that
 * list and returns the first processor whose accept(int) is true, after an initializer has set its
 * context and called init. Because extension processors come first, one that accepts an ID shadows
 * the built-in processor for that ID.
 */
package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheMessageRequestProcessor;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.CheResetTPStatusProcessor;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.Ecn4PingRequestProcessor;
import com.talbero.ecn4.bento.ExchLaneUpdateProcessor;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.bento.LastKnownPositionRequestProcessor;
import com.talbero.ecn4.bento.SwapCheckRequestProcessor;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BentoRequestProcessorManager extends AbstractExtensionManager<IBentoRequestProcessor> {
    @NotNull
    public static BentoRequestProcessorManager create() {
        return new BentoRequestProcessorManager();
    }

    @NotNull
    @Override
    public Collection<IBentoRequestProcessor> getAll(@NotNull final IEcn4Context inContext) {
        final ImmutableList.Builder<IBentoRequestProcessor> builder = ImmutableList.builder();
        // Added before the defaults, so for any message ID an extension processor is tried ahead
        // of the built-in ones.
        builder.addAll((List) ExtensionManagerFactory.getAllExtensionBentoRequestProcessors());

        final Class[] defaultBentoRequestProcessorClasses = {
                CheMessageRequestProcessor.class,
                CheResetRequestProcessor.class,
                CheResetTPStatusProcessor.class,
                DispatchRequestProcessor.class,
                EcEventMessageProcessor.class,
                Ecn4PingRequestProcessor.class,
                ExchLaneUpdateProcessor.class,
                ForceLiftRequestProcessor.class,
                LastKnownPositionRequestProcessor.class,
                SwapCheckRequestProcessor.class
        };

        for (Class defaultBentoRequestProcessorClass : defaultBentoRequestProcessorClasses) {
            // Each getAll call builds new built-in instances, so a lookup does not reuse a
            // built-in processor created by an earlier lookup.
            builder.add((IBentoRequestProcessor) Ecn4Util.instanceForName(defaultBentoRequestProcessorClass,
                                                                          defaultBentoRequestProcessorClass.getName(),
                                                                          new Class[]{IEcn4Context.class},
                                                                          new Object[]{inContext}));
        }

        return builder.build();
    }

    @Override
    public void initializeConfiguredClasses(@NotNull final IEcn4Context inContext) {
    }

    @NotNull
    @Override
    protected IBentoRequestProcessor createExtension(@NotNull IBentoRequestProcessor inExtension, IExtensionInitializer<IBentoRequestProcessor> inExtensionInitializer) {
        try {
            // The same instance is initialized and returned, not a copy. Any failure, including an
            // Error, is wrapped in an IllegalArgumentException carrying the processor's log
            // string.
            inExtensionInitializer.init(inExtension);

            return inExtension;
        } catch (Throwable classException) {
            throw new IllegalArgumentException(
                    String.format("unable to create new chassis validator >%s<", inExtension.toLogString()), classException);
        }
    }

    @NotNull
    @Override
    public IBentoRequestProcessor getDefault(@NotNull IEcn4Context inContext) {
        // There is no default processor; this manager resolves processors only by message ID.
        return null;
    }

    @Nullable
    public IBentoRequestProcessor get(@NotNull final BentoNodeEnvelope inRequestEnvelope, @NotNull final IEcn4Context inContext) {
        // The int ID becomes a string only to fit the name-based get signature, and the override
        // below parses it back: 42 becomes "42", then 42 again.
        final String messageID = Integer.toString(inRequestEnvelope.getMessageId());
        final IBentoRequestProcessor bentoRequestProcessor = get(messageID, createInitializer(inContext), inContext);

        if (bentoRequestProcessor == null) {
            // A miss is logged at error level here and null is returned, while the overriding get
            // logs a miss only at trace level.
            LOGGER.error(String.format("Could not find bento request processor for message ID %s", messageID));
        }

        return bentoRequestProcessor;
    }

    @NotNull
    private static IExtensionInitializer<IBentoRequestProcessor> createInitializer(@NotNull final IEcn4Context inContext) {
        return new IExtensionInitializer<IBentoRequestProcessor>() {
            @Override
            public void init(@NotNull final IBentoRequestProcessor inExtension) {
                // setContext runs before init, so the processor already has its context when init
                // runs.
                inExtension.setContext(inContext);
                inExtension.init();
            }
        };
    }

    @Override
    @Nullable
    public IBentoRequestProcessor get(@NotNull final String inMessageID, @NotNull final IExtensionInitializer<IBentoRequestProcessor> inExtensionInitializer, @NotNull final IEcn4Context inContext) {
        // Replaces name matching with accept(int). A non-numeric string makes parseInt throw
        // NumberFormatException before getAll builds any processor.
        final int messageID = Integer.parseInt(inMessageID);

        for (final IBentoRequestProcessor extension : getAll(inContext)) {
            if (extension.accept(messageID)) {
                final IBentoRequestProcessor newExtension;

                newExtension = createExtension(extension, inExtensionInitializer);

                return newExtension;
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Unable to find an extension associated with message ID name >%s<", inMessageID));
        }

        return null;
    }


    /**
     * Private, so instances come only from create().
     */
    private BentoRequestProcessorManager() {
    }

    private static final Logger LOGGER = Logger.getLogger(BentoRequestProcessorManager.class);
}
