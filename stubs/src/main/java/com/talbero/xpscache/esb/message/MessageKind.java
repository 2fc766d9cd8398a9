// Stand-in for the cache library's bus message kind (not served by any registry).
package com.talbero.xpscache.esb.message;

/**
 * What a bus message does with its payload; sent as the message property
 * {@link ClientHelper#PROPERTY_MESSAGE_KIND} (the constant's name).
 */
public enum MessageKind {
    INSERT,
    UPDATE,
    DELETE,
    GET
}
