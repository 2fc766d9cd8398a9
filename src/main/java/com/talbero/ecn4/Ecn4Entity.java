package com.talbero.ecn4;

/**
 * Marker interface for ECN4 entities.
 */
public interface Ecn4Entity {
}
