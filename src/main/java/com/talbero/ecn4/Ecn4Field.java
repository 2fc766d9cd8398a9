package com.talbero.ecn4;

/**
 * Marker interface for ECN4 message fields.
 */
public interface Ecn4Field {
}
