/*
 * Accepts a SharedParameter only when its id equals the entity key and each requested attribute
 * equals the value in the map that StafCommandUtil builds from that parameter.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.SharedParameter;
import com.talbero.ecn4.staf.command.StafCommandUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class SharedParameterValueMatchingFilter extends AttributeValueMatchingFilter<SharedParameter> {

    public SharedParameterValueMatchingFilter(@NotNull IEcn4Context inContext,
                                              @NotNull String inEntityKey,
                                              @NotNull Map<String, String> inAttributes) {
        super(inContext, inEntityKey, inAttributes);
    }

    public boolean accept(@NotNull SharedParameter inCandidate) {
        // The id is checked first, so a mismatched id returns before any parsing.
        if (!getEntityKey().equals(inCandidate.getId())) {
            return false;
        }
        Map<String, String> parsedAttributes = StafCommandUtil.getSharedParameterMap(inCandidate);
        for (Map.Entry<String, String> attribute : getAttributes().entrySet()) {
            // A key absent from the parsed map gives null, which no requested value equals, so it
            // rejects; with no requested attributes any id match is accepted. Example: requesting
            // X=1 accepts parsed {X=1, Y=2} but rejects {X=2}.
            if (!attribute.getValue().equals(parsedAttributes.get(attribute.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
