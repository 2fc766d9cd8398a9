package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IEcUserFilter;
import com.talbero.xpscache.util.HexString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * EcUserHandler
 */
public class EcUserHandler extends DomainObjectHandler {

    /**
     * Pass a IEcn4Context into the constructor
     *
     * @param inContext context for this ecn4 instance, giving access to the proper maps
     */
    public EcUserHandler(@NotNull IEcn4Context inContext) {
        super(inContext);
    }

    @Nullable
    public EcUser getEcUserByUserId(@Nullable String inUserId) {

        // A null id returns null without consulting the mapper.
        if (inUserId == null) return null;

        final IEcUserFilter filter = new FilterByUserId(inUserId);
        // Matching is exact and case-sensitive; if several users share an id, only the first one
        // the mapper yields is returned.
        final EcUser ecUser = _context.getEcUserMapper().getFirstByFilter(filter);
        return ecUser;
    }

    public boolean authenticateUser(
            @NotNull final EcUser inUser,
            @Nullable final String inPassword) {
        // A missing password matches only a stored password that is null or decodes to empty. A
        // null stored password likewise matches only the empty string.
        if (inPassword == null) {
            final String storedPassword = inUser.getPassword();
            return storedPassword == null || decodeAndUnScramblePassword(storedPassword).isEmpty();
        }
        final String storedPassword = inUser.getPassword();
        if (storedPassword == null) return inPassword.isEmpty();
        final String password = decodeAndUnScramblePassword(storedPassword);
        return inPassword.equals(password);
    }


    /**
     * Implementation of IEcUserFilter that accepts EcUsers with a specified user id
     *
     */
    private static final class FilterByUserId implements IEcUserFilter {
        private FilterByUserId(@NotNull String inUserId) {
            _userId = inUserId;
        }

        @NotNull
        private final String _userId;

        @Override
        public boolean accept(EcUser inCandidate) {
            return _userId.equals(inCandidate.getUserId());
        }
    }


    /**
     * Decodes a password that may be hex encoded with a "0x" prefix and reverses the Sparcs scrambling by shifting
     * each character by SPARCS_SCRAMBLE_OFFSET.
     *
     * @param inPassword   the scrambled password
     *
     * @return the decoded and unscrambled password
     */
    public static String decodeAndUnScramblePassword(@NotNull String inPassword) {
        String scrambledText;

        // Only a lower-case "0x" prefix marks hex, and the prefix is stripped before decoding.
        // Unscrambling always runs on the result.
        if ( inPassword.startsWith("0x") ) {
            scrambledText = HexString.hexToString(inPassword.substring(2));
        } else {
            scrambledText = inPassword;
        }

        return unScramblePassword(scrambledText);
    }

    private static String unScramblePassword(@NotNull String inPassword) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inPassword.length(); i++) {
            // Each char is shifted up by 17 and wraps at the char range, e.g. stored 'P' (80)
            // becomes 'a' (97).
            sb.append((char)(inPassword.charAt(i) + SPARCS_SCRAMBLE_OFFSET));
        }
        return sb.toString();
    }

    static final char SPARCS_SCRAMBLE_OFFSET = 17;

}
