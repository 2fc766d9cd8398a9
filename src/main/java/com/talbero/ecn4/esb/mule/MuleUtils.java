/*
 * Publishes the bootstrap, its context and a data source into the Mule registry and reads them
 * back by key, so callables and other code can reach them without holding references.
 * initializeMule must run first: it fills the MuleRegistery singleton with the context and a local
 * client, and every helper that reads the singleton throws IllegalStateException until then.
 * Registration failures are rethrown as IllegalArgumentException, and lookups that find nothing
 * throw IllegalStateException rather than returning null.
 */
package com.talbero.ecn4.esb.mule;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.datasource.impl.MuleDataSource;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;
import org.mule.api.client.MuleClient;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.RegistrationException;

/**
 * Utility methods to keep Mule specific details seperate from where they might be needed.
 */
public final class MuleUtils {

    /**
     * NetworkNodeService looks the context up through this constant directly in the event's
     * registry, bypassing the helpers here.
     */
    @Nls
    public static final String ECN4_CONTEXT_KEY = "ecn4Context";

    @Nls
    public static final String DATA_SOURCE_API_KEY = "dataSourceApi";

    /**
     * Kept private: the bootstrap is read back only through getEcn4Bootstrap.
     */
    private static final String ECN4_BOOTSTRAP_KEY = "ecn4Bootstrap";

    /**
     * Convenience class
     */
    private MuleUtils() {
    }

    /**
     * Order matters: the context must be stored in the singleton before the two register calls,
     * because both fetch it from there; the bootstrap's context is then registered separately
     * under its own key.
     */
    public static void initializeMule(@NotNull MuleContext inMuleContext, @NotNull Ecn4Bootstrap inEcn4Bootstrap) {
        MuleRegistery muleRegistery = MuleRegistery.INSTANCE;
        muleRegistery.initializeMuleContext(inMuleContext);
        muleRegistery.initializeMuleClient(inMuleContext);
        registerEcn4Bootstrap(inEcn4Bootstrap);
        registerEcn4Context(inEcn4Bootstrap.getContext());
    }

    private static void registerEcn4Context(@NotNull IEcn4Context inEcn4Context) {
        MuleContext muleContext = MuleRegistery.INSTANCE.muleContext();
        MuleRegistry registry = muleContext.getRegistry();
        try {
            registry.registerObject(ECN4_CONTEXT_KEY, inEcn4Context);
        } catch (RegistrationException registrationException) {
            throw new IllegalArgumentException("Could not register the Ecn4Context within the Mule registery", registrationException);
        }
    }

    private static void registerEcn4Bootstrap(@NotNull Ecn4Bootstrap inEcn4Bootstrap) {
        MuleContext muleContext = MuleRegistery.INSTANCE.muleContext();
        MuleRegistry registry = muleContext.getRegistry();
        try {
            registry.registerObject(ECN4_BOOTSTRAP_KEY, inEcn4Bootstrap);
        } catch (RegistrationException registrationException) {
            throw new IllegalArgumentException("Could not register the Ecn4Bootstrap within the Mule registery", registrationException);
        }
    }

    /**
     * Unlike the other registrations this one is public, and it only works once initializeMule has
     * stored the context; a failure surfaces as IllegalArgumentException.
     */
    public static void registerDataSource(@NotNull MuleDataSource inDataSource) {
        MuleContext muleContext = MuleRegistery.INSTANCE.muleContext();
        MuleRegistry registry = muleContext.getRegistry();
        try {
            registry.registerObject(DATA_SOURCE_API_KEY, inDataSource);
        } catch (RegistrationException registrationException) {
            throw new IllegalArgumentException("Could not register the MuleDataSource within the Mule registery", registrationException);
        }
    }

    @NotNull
    public static Ecn4Bootstrap getEcn4Bootstrap() {
        MuleContext muleContext = MuleRegistery.INSTANCE.muleContext();
        MuleRegistry registry = muleContext.getRegistry();
        Ecn4Bootstrap ecn4Bootstrap = (Ecn4Bootstrap) registry.get(ECN4_BOOTSTRAP_KEY);
        if (ecn4Bootstrap == null) {
            throw new IllegalStateException(
                    "Ecn4Bootstrap not registered within the Mule registry");
        }
        return ecn4Bootstrap;
    }

    @NotNull
    public static IEcn4Context getEcn4Context() {
        MuleContext muleContext = MuleRegistery.INSTANCE.muleContext();
        return getEcn4Context(muleContext);
    }

    /**
     * Takes the context as a parameter, so it works from an event's context even when the
     * singleton was never initialized; the no-argument overload just feeds it the singleton's
     * context.
     */
    @NotNull
    public static IEcn4Context getEcn4Context(@NotNull MuleContext inMuleContext) {
        MuleRegistry registry = inMuleContext.getRegistry();
        Object ecn4Context = registry.lookupObject(ECN4_CONTEXT_KEY);
        if (ecn4Context == null) {
            throw new IllegalStateException(
                    "Ecn4Context not registered within the Mule registery");
        }
        return (IEcn4Context) ecn4Context;
    }

    @NotNull
    public static MuleClient muleClient() {
        return MuleRegistery.INSTANCE.muleClient();
    }

    @NotNull
    public static MuleContext muleContext() {
        MuleContext muleContext = MuleRegistery.INSTANCE.muleContext();
        return muleContext;
    }
}
