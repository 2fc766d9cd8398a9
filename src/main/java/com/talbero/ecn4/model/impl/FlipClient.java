/*
 * Tells whether a CHE is a flip client: a surrogate-clerk CHE kind always is; otherwise the CHE is
 * one only when a context has been set and a surrogate key is found for its natural key.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IFlipClient;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtSurrogateChe;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class to determine own flip clients.
 */
public class FlipClient implements IFlipClient {

    private IEcn4Context _context;

    @Override
    @NotNull
    public IEcn4Context getContext() {
        return _context;
    }

    @Override
    public void setContext(@NotNull IEcn4Context inContext) {
        _context = inContext;
    }

    @Override
    public boolean isFlipClient(@NotNull Che inChe) {
        if (CheKind.isSurrogateClerk(inChe.getCheKind())) {
            return true;
        }
        // The surrogate lookup needs the context, so before setContext is called the answer is
        // false.
        if (_context == null) {
            return false;
        }
        CheNaturalKey surrogateKey = XmlRdtSurrogateChe.findMySurrogate(_context, inChe.getNaturalKey());
        return surrogateKey != null;
    }
}
