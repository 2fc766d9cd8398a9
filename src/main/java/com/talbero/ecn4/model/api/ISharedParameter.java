package com.talbero.ecn4.model.api;

/**
 * Adds no members to the abstract shared parameter interface.
 */
public interface ISharedParameter extends IAbstractSharedParameter {
}
