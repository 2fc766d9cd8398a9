/*
 * Wraps a CHE reset as a command object. The factories take or parse a CHE key, a reset style and
 * a request argument. execute() hands the key and style to a CheResetRequestProcessor built on the
 * stored context. An Ecn4Exception is logged and returned as text rather than thrown, so callers
 * get a status string for those failures.
 */
package com.talbero.ecn4.staf.command;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CheResetStafCommand implements IStafCommand {

    @NotNull
    public static CheResetStafCommand createCommand(@NotNull CheNaturalKey inCheId, @NotNull final CheResetStyle inResetStyle, @NotNull final String inRequestArg, @NotNull IEcn4Context inContext) {
        final CheResetStafCommand command = new CheResetStafCommand(inCheId, inResetStyle, inRequestArg, inContext);
        return command;
    }

    /**
     * Parses text parameters in the order CHE id, reset style, optional request argument; fewer
     * than two parameters throws IllegalArgumentException before any lookup.
     */
    @NotNull
    public static CheResetStafCommand createCommand(@NotNull final List<String> inParameters, @NotNull IEcn4Context inContext) {
        if (inParameters.size() < 2) {
            throw new IllegalArgumentException("Argument(s) missing. Syntax is: CheReset(cheId, resetStyle, optional requestArt)");
        }

        final CheNaturalKey cheId = CheNaturalKey.get(inParameters.get(0));
        final CheResetStyle resetStyle;
        try {
            // valueOf matches enum constant names exactly, case included; an unknown name is
            // rethrown as a new IllegalArgumentException whose message lists every accepted style
            // joined by commas.
            resetStyle = CheResetStyle.valueOf(inParameters.get(1));
        } catch (IllegalArgumentException ignored) {
            String message = String.format("Unknown reset style '%s'. (%s)", inParameters.get(1), StringUtils.join(CheResetStyle.values(), ','));
            throw new IllegalArgumentException(message);
        }

        // Only a list of exactly three entries supplies the request argument; two entries, or more
        // than three, leave it empty and any extra entries are dropped.
        final String requestArg = inParameters.size()==3 ? inParameters.get(2) : "";

        final CheResetStafCommand command = new CheResetStafCommand(cheId, resetStyle, requestArg, inContext);
        return command;
    }

    /**
     * Private, so instances come only from the two factories, which share this single assignment
     * path.
     */
    private CheResetStafCommand(@NotNull CheNaturalKey inCheId, @NotNull final CheResetStyle inResetStyle, @NotNull final String inRequestArg, @NotNull IEcn4Context inContext) {
        _context = inContext;
        _cheId = inCheId;
        _resetStyle = inResetStyle;
        _requestArg = inRequestArg;
    }

    @Nullable
    @Override
    public String execute() {
        final CheResetRequestProcessor cheResetRequestProcessor = new CheResetRequestProcessor(_context);
        try {
            // The reset is called with the key, the style and an empty list.
            cheResetRequestProcessor.resetChe(_cheId, _resetStyle, ImmutableList.of());

        } catch (Ecn4Exception e) {
            // Builds the error text from a prefix naming the CHE plus the exception, logs it with
            // the stack trace, and returns that same text as the command result.
            String errorMessage = Ecn4Util.buildErrorMessage(String.format("Error resetting che %s", _cheId), e);
            LOGGER.error(errorMessage, e);
            return errorMessage;
        }

        // The test suite compares against this exact format, so changing it breaks that assertion.
        return String.format("Che %s reset OK", _cheId);
    }

    @NotNull
    public CheResetStyle getResetStyle() {
        return _resetStyle;
    }

    @NotNull
    public CheNaturalKey getCheId() {
        return _cheId;
    }

    @NotNull
    public String getRequestArg() {
        return _requestArg;
    }

    @NotNull
    private final IEcn4Context _context;
    @NotNull
    private final CheNaturalKey _cheId;
    @NotNull
    private final CheResetStyle _resetStyle;
    @NotNull
    private final String _requestArg;

    private static final Logger LOGGER = Logger.getLogger(CheResetStafCommand.class);
}
