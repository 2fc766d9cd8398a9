/*
 * Hands out 64-bit primary keys whose lowest byte is a fixed table id and whose upper bits carry a
 * record counter that wraps at 2^23. The constructor decodes the keys already in use and drops any
 * outside 0 to 2^23 - 1. It then sorts them, finds the widest gap between neighbours, and picks a
 * starting counter from that gap or from the free space below the smallest or above the largest
 * key. After construction the only changing state is one atomic counter, which nextKey advances
 * and peekNextKey reads without changing.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.IKeyGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ThreadSafe
public final class IncrementingPKeyGenerator implements IKeyGenerator {
    private static final Logger LOGGER = Logger.getLogger(IncrementingPKeyGenerator.class);

    private static final long WRAP_BOUNDARY = 8388608; // 2^23
    private static final long WRAP_MASK = WRAP_BOUNDARY - 1; //2^23 - 1

    /**
     * Width a free run of decoded keys must reach before the constructor accepts it outright,
     * without comparing the space on either side of the used keys.
     */
    private static final long SAFE_GAP_SIZE = 1000000;

    /**
     * Placed in the low byte of every key this instance produces.
     */
    private final int _tableId;

    /**
     * Next decoded key to hand out, kept unmasked so it can grow past the wrap boundary; nextKey
     * masks it, and getAndIncrement gives concurrent callers distinct counter values.
     */
    private final AtomicLong _currentKeyDecoded;


    public IncrementingPKeyGenerator(int inTableId, @NotNull List<Long> inInitialEncodedKeys) {
        // Only an upper bound is checked; encode keeps just the low eight bits of whatever id it
        // is given.
        if (inTableId > 0xFF) {
            throw new IllegalArgumentException("Table ids > 0xFF are not allowed: " + inTableId);
        }

        _tableId = inTableId;

        List<Long> initialDecodedKeys = getDecodedKeys(inInitialEncodedKeys);
        // getTheLargestChunk sorts initialDecodedKeys in place, which the first and last element
        // reads below depend on; it returns null only when no key survived decoding, as with an
        // empty input or one holding only out-of-range keys.
        DoubleValue<Long, Long> largestChunk = getTheLargestChunk(initialDecodedKeys);

        if (largestChunk == null) {
            LOGGER.warn(
                    "Resetting PKGenerator. Initial encoded/decoded keys is empty," +
                            "deciding to start pk increment from 1");
            _currentKeyDecoded = new AtomicLong(1);
            return;
        }

        Long largestGap = largestChunk.getSecond();
        if (largestGap == null) {
            LOGGER.warn(
                    "Resetting PKGenerator. Largest gap in the list is null, " +
                            "deciding to start pk increment from 1");
            _currentKeyDecoded = new AtomicLong(1);
            return;
        }

        long minimumDecodedKey = initialDecodedKeys.get(0);
        long maximumDecodedKey = initialDecodedKeys.get(initialDecodedKeys.size() - 1);
        // Room above the largest key up to the wrap boundary; with largest key 1000235 this is
        // 8388608 - 1000235 = 7388373.
        long freeSpaceToTheRight = WRAP_BOUNDARY - maximumDecodedKey;
        long freeSpaceToTheLeft = minimumDecodedKey;

        Long minimumStartingKey = largestChunk.getFirst();
        Long chunkSize = largestGap;
        // With a narrow inner gap the choice goes, in order, to the space below the smallest key,
        // the space above the largest, the inner gap if it beats both sides, and otherwise the
        // larger side. Example: keys 105 to 1009 give gap 304 and left space 105, so the right
        // side (8387599) wins and counting resumes at 1010.
        if (largestGap < SAFE_GAP_SIZE) {
            LOGGER.warn("Largest gap value for the list of PK's is less than " + SAFE_GAP_SIZE);

            if (freeSpaceToTheLeft >= SAFE_GAP_SIZE) {
                minimumStartingKey = 0L;
                chunkSize = freeSpaceToTheLeft;
            } else if (freeSpaceToTheRight >= SAFE_GAP_SIZE) {
                minimumStartingKey = maximumDecodedKey;
                chunkSize = freeSpaceToTheRight;
            } else if (largestGap > freeSpaceToTheLeft && largestGap > freeSpaceToTheRight) {
                minimumStartingKey = largestChunk.getFirst();
                chunkSize = largestGap;
            } else {
                // there is probably no way to find safe gap size
                // just find which side has more elbow space
                boolean freeSpaceToRightIsMax = freeSpaceToTheRight > freeSpaceToTheLeft;
                minimumStartingKey = freeSpaceToRightIsMax ? maximumDecodedKey : 0L;
                chunkSize = freeSpaceToRightIsMax ? freeSpaceToTheRight : freeSpaceToTheLeft;
            }
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Decided to start the pk increment from %s as the chunk space %s is the maximum",
                    minimumStartingKey, chunkSize));
        }

        // The counter starts one above the chosen lower bound, so the first key is 1 for the left
        // side, or one above the key that opens the chosen gap or right side.
        _currentKeyDecoded = new AtomicLong(minimumStartingKey != null ? (minimumStartingKey + 1) : 1);
    }

    public List<Long> getDecodedKeys(@NotNull List<Long> inInitialEncodedKeys) {
        List<Long> decodedKeys = new ArrayList<>();

        if (inInitialEncodedKeys.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("There are no encoded keys to decode");
            }
            return Collections.emptyList();
        }

        for (Long encodedKey : inInitialEncodedKeys) {
            decodedKeys.add(decode(encodedKey));
        }

        // Keys built from negative decoded values come back, through the unsigned shift, far above
        // the boundary, so this filter drops them along with any key at or past 2^23; the result
        // can be empty even for non-empty input.
        List<Long> nonNegativeKeys = decodedKeys.stream().filter(inKey -> (inKey >= 0) && (inKey < WRAP_BOUNDARY)).
                collect(Collectors.toList());

        return nonNegativeKeys;
    }

    @Nullable
    public static DoubleValue<Long, Long> getTheLargestChunk(@NotNull List<Long> inInitialDecodedKeys) {

        if (inInitialDecodedKeys.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("There is no largest chunk on the empty list");
            }
            return null;
        }

        Collections.sort(inInitialDecodedKeys);

        // Starting at Long.MIN_VALUE lets the first gap win; with one key the loop never runs, so
        // the result is that key with a gap of 0.
        long largestGap = Long.MIN_VALUE;
        long index = inInitialDecodedKeys.get(0);
        int decodedKeysLength = inInitialDecodedKeys.size();

        for (int i = 0; i < decodedKeysLength - 1; i++) {
            long gap = inInitialDecodedKeys.get(i + 1) - inInitialDecodedKeys.get(i);

            // The strict comparison keeps the first of several equal gaps, e.g. keys 10, 20, ...,
            // 60 yield start 10 with gap 10.
            if (gap > largestGap) {
                index = inInitialDecodedKeys.get(i);
                largestGap = gap;
            }
        }

        return new DoubleValue<>(index, largestGap == Long.MIN_VALUE ? 0 : largestGap);
    }

    /**
     * Next key wraps around back to 0 once it hits 2^23. The lowest byte of the encoded key holds the table id.
     *
     * If the peeked key was out of range the one returned by de-referencing the internal atomic long
     * will be different.
     *
     * @return next key from the internal sequence
     */
    @Override
    public long nextKey() {
        // The mask keeps the low 23 bits, so counter 8388608 yields decoded key 0 and 8388609
        // yields 1, while the stored counter keeps rising.
        long nextKeyEncoded = encode(_currentKeyDecoded.getAndIncrement() & WRAP_MASK, _tableId);
        return nextKeyEncoded;
    }

    /**
     * Peek the next key. This is only for informational purposes, don't read this key and assume that it will be
     * allocated to an object.
     *
     * @return the next key
     */
    @Override
    public long peekNextKey() {
        long nextKeyEncoded = encode(_currentKeyDecoded.get(), _tableId);
        return nextKeyEncoded;
    }

    @Override
    public long decode(long inKey) {
        // Unsigned shift so that the leading bit is always zero-filled, even for negative keys.
        long decodedKey = inKey >>> 8;


        // Shifting drops the table-id byte: 365 decodes to 1.
        return decodedKey;
    }

    public static long encode(long inDecodedKey, int inTableId) {
        int tableId = inTableId & 0xFF; //Ensure 1 byte
        // Shifting left by eight frees the low byte for the table id; decoded 1 with table 109
        // gives 256 | 109 = 365.
        long recordId = inDecodedKey << 8;
        long encodedKey = recordId | tableId;
        return encodedKey;
    }

}
