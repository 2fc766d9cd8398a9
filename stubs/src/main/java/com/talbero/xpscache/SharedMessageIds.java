// Stand-in for the cache library's SharedMessageIds (not served by any registry).
package com.talbero.xpscache;

import com.talbero.community.message.IMessageIdMapper;
import com.talbero.xpscache.constants.MessageIds;

/**
 * Message id naming shared by the Bento clients and servers.
 */
public final class SharedMessageIds {

    private SharedMessageIds() {
    }

    /** Names message ids with {@link MessageIds#toString(int)}. */
    public static final IMessageIdMapper DEFAULT_MESSAGE_ID_MAPPER = MessageIds::toString;
}
