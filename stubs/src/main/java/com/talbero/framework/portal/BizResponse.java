// Stand-in for the maker's framework business response (not served by any registry).
package com.talbero.framework.portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The answer of a business facade: a result value and messages.
 */
public class BizResponse {

    @Nullable
    public Object getResult() {
        return _result;
    }

    public void setResult(@Nullable final Object inResult) {
        _result = inResult;
    }

    public void addMessage(@NotNull final String inMessage) {
        _messages.add(inMessage);
    }

    @NotNull
    public List<String> getMessages() {
        return Collections.unmodifiableList(_messages);
    }

    @Nullable
    private Object _result;
    @NotNull
    private final List<String> _messages = new ArrayList<String>();
}
