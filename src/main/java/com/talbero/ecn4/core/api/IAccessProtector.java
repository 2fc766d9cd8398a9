package com.talbero.ecn4.core.api;

/**
 * <p>
 * Access protector allows checking the current access when a thread wants to perform an operation.
 * Use this as a 'security check' before directly manipulating data structures.
 * This is especially useful in operations where iteration is required over a collection.
 * </p>
 */
public interface IAccessProtector {

    /**
     * Asserts whether read is granted or not
     */
    void assertReadAccessGranted();

    /**
     * Asserts whether write is granted or not
     */
    void assertWriteAccessGranted();

    /**
     * Asserts whether read is not granted
     */
    void assertNoReadAccessGranted();

    /**
     * Asserts whether write is not granted
     */
    void assertNoWriteAccessGranted();
}
