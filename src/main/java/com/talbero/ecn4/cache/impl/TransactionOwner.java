package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies a transaction owner, per thread, as "/" followed by the che full name
 * and, if a user is logged in, "/" and the login name.
 */
public final class TransactionOwner {

    private TransactionOwner() {
    }

    @NotNull // never null
    public static String getOwner() {
        // Never null: the thread-local's initial value is the empty string until set is called on
        // this thread.
        return THREAD_INSTANCE.get();
    }

    public static void set(
        @NotNull
        final String inCheId
    ) {
        // The value is per thread; other threads keep their own owner.
        THREAD_INSTANCE.set("/" + inCheId); // NOPMD
    }

    public static void set(
        @Nullable // null is allowed
        final CheNaturalKey inCheNaturalKey,
        @NotNull
        final IEcn4Context inContext
    ) {
        // A null key leaves the current owner unchanged rather than clearing it.
        if (inCheNaturalKey == null) {
            return;
        }

        AbstractReadAction<Che> action = new AbstractReadAction<Che>(inContext) {
            @Override
            protected void run(ActionResult<Che> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);

                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);

                inResult.setResultValue(che);
            }
        };
        ActionResult<Che> actionResult = action.execute(); // TODO handle this errors. Should be moved inside the action
        // A che that is not found gives a null result, and set(Che) then leaves the owner
        // unchanged.
        Che che = actionResult.getResultValue();
        set(che);
    }

    public static void set(
        @Nullable // null is allowed
        final Che inChe
    ) {
        if (inChe == null) {
            return;
        }

        // Example: full name "ASC041" with login "bob" gives "/ASC041/bob"; with a blank login,
        // just "/ASC041".
        StringBuilder sb = new StringBuilder("/").append(inChe.getFullName());

        String loginName = inChe.getCheECState().getLoginName();
        if (StringUtils.isNotBlank(loginName)) {
            sb.append("/").append(loginName);
        }

        THREAD_INSTANCE.set(sb.toString());
    }

    // use only in testing
    public static void remove() {
        // Returns this thread to the empty initial value; pooled threads otherwise keep the last
        // owner.
        THREAD_INSTANCE.remove();
    }

    private static final ThreadLocal<String> THREAD_INSTANCE = new ThreadLocal<String>() {
        @NotNull // never null
        @Override
        protected String initialValue() {
            return "";
        }
    };
}
