/*
 * Walks the tiers of a yard stack one at a time, upward from the first tier or downward from the
 * last, building a fresh StowedTier for each step. A single cursor, _currentTier, serves both
 * directions: up returns the current tier then advances, while down steps back then returns. The
 * factories therefore start the cursor at the first tier or one past the last. Each step runs a
 * new storage read through the StowedTier constructor.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

public class StowedTierIterator {

    public static StowedTierIterator createUpwardIterator(@NotNull XpsYardStack inYardStack,
                                                          Class<?> inPositionableClass,
                                                          @NotNull IEcn4Context inContext) {
        return new StowedTierIterator(inYardStack, inYardStack.getFirstTier(), inPositionableClass, inContext);
    }

    public static StowedTierIterator createDownwardIterator(@NotNull XpsYardStack inYardStack,
                                                            @NotNull Class<?> inPositionableClass,
                                                            @NotNull IEcn4Context inContext) {
        // Starting one past the last tier lets the first down() return the last tier. Example with
        // tiers 1 to 3: the cursor starts at 4 and down() yields 3, 2, 1, after which hasDown is
        // false.
        return new StowedTierIterator(inYardStack, inYardStack.getLastTier() + 1, inPositionableClass, inContext);
    }

    private StowedTierIterator(@NotNull XpsYardStack inYardStack,
                               int inTier,
                               @NotNull Class<?> inPositionableClass,
                               @NotNull IEcn4Context inContext) {
        _positionableClass = inPositionableClass;
        _yardStack = inYardStack;
        _currentTier = inTier;
        _context = inContext;
    }

    /**
     * Because up and down share the cursor, calling down right after up returns the same tier that
     * up just returned.
     */
    public boolean hasUp() {
        return _currentTier <= _yardStack.getLastTier();
    }

    /**
     * @return The current tier
     * @throws NoSuchElementException if there are no tiers above the current one.
     */
    @NotNull
    public StowedTier up() {
        if (!hasUp()) {
            throw new NoSuchElementException();
        }
        // The tier built is the cursor's value before the increment, so with tiers 1 to 3 an
        // upward walk yields 1, 2, 3 and leaves the cursor at 4.
        return new StowedTier(_yardStack, _currentTier++, _positionableClass, _context);
    }

    public boolean hasDown() {
        return _yardStack.getFirstTier() < _currentTier;
    }

    /**
     * @throws NoSuchElementException if there are no tiers below the current one.
     */
    @NotNull
    public StowedTier down() {
        if (!hasDown()) {
            throw new NoSuchElementException();
        }
        return new StowedTier(_yardStack, --_currentTier, _positionableClass, _context);
    }

    private @NotNull final XpsYardStack _yardStack;
    private @NotNull final Class<?> _positionableClass;
    private @NotNull final IEcn4Context _context;
    private int _currentTier;
}
