// Stand-in for the maker's messaging library message id mapper (not served by any registry).
package com.talbero.community.message;

import org.jetbrains.annotations.NotNull;

/**
 * Gives message ids a readable name, for logs and error messages.
 */
public interface IMessageIdMapper {

    /**
     * @return a readable name of the message id; an unknown id gives a text that contains the number.
     */
    @NotNull
    String messageIdToString(int inMessageId);
}
