package com.talbero.ecn4.xmlrdt.forms;

import org.jetbrains.annotations.Nullable;

/**
 * Stateless; returns the slice of a list to show for the next page up or down from a current
 * position.
 */
public final class PaginationRangeCalculator {

    /**
     * Pagination algorithm. Calculate range to be returned in the next request.
     *
     * @param inTotalSize the total size of items for this pagination.
     * @param inCurrentOffset A 0-based offset of the current position, or -1 if unknown.
     * @param inRequestedRangeSize the total number of items that we will try to show,
     *                    or 0 for indicating the default range size.
     * @param inPageDown true for paging down;
     *                   false for paging up.
     * @return calculated range position.
     */
    public Range getRange(int inTotalSize,
                          int inCurrentOffset,
                          int inRequestedRangeSize,
                          boolean inPageDown) {
        // step 1: If number requested is 0, and
        //           if down key, then use total size;
        //           if up key, then the range will be from current line up (i.e. use current position).
        if (inRequestedRangeSize == 0) {
            if (inPageDown) {
                inRequestedRangeSize = inTotalSize;
            } else {
                if (inCurrentOffset < 0) {
                    inRequestedRangeSize = inTotalSize;
                } else {
                    // Paging up by default shows the rows above the current one; at offset 0 at
                    // least one row is kept, e.g. offset 6 gives size 6 and range (0, 6).
                    inRequestedRangeSize = Math.max(inCurrentOffset, 1);
                }
            }
        }

        // Step 1.1: if PageDown and there isn't anything more to show, then
        //        then use -1 for current position (that means starting from some end)
        //        and adjust range size to match the total size.
        if (inCurrentOffset == inTotalSize - 1 && inPageDown) {
            inCurrentOffset = -1;
            inRequestedRangeSize = Math.min(inTotalSize, inRequestedRangeSize);
        }

        if (inCurrentOffset < 0) {
            int startIndex, numberOfJobs;
            if (inPageDown) {
                startIndex = 0;
                numberOfJobs = Math.min(inRequestedRangeSize, inTotalSize);
            } else {
                // return the last screen of the entire list
                startIndex = Math.max(inTotalSize - inRequestedRangeSize, 0);
                numberOfJobs = Math.min(startIndex + inRequestedRangeSize, inTotalSize) - startIndex;

            }

            Range range = new Range(startIndex, numberOfJobs);
            return range;
        }


        // Step 2: set startIndex and numberOfJobs.
        int startIndex;
        if (inPageDown) {
            // Clamped so a start past the end is never produced; for an empty list this gives -1.
            startIndex = Math.min(inCurrentOffset + 1, inTotalSize - 1);
        } else {
            // Paging up ends just above the current row, e.g. (10, 6, 3, false) gives (3, 3); near
            // the top it is clamped to 0.
            startIndex = Math.max(inCurrentOffset - inRequestedRangeSize, 0);
        }

        // The length is cut at the end of the list, e.g. (10, 8, 2, true) gives (9, 1).
        int numberOfJobs = Math.min(startIndex + inRequestedRangeSize, inTotalSize) - startIndex;
        Range range = new Range(startIndex, numberOfJobs);
        return range;
    }

    /**
     * Data holder class
     */
    public static final class Range {
        private int _startIndex;
        private int _length;

        public Range(final int inStartIndex, final int inLength) {
            _startIndex = inStartIndex;
            _length = inLength;
        }

        public int getStartIndex() {
            return _startIndex;
        }

        public int getLength() {
            return _length;
        }


        /**
         * Value equality on start and length so tests can compare ranges with assertEquals.
         */
        @Override
        public boolean equals(@Nullable final Object inOther) {
            if (this == inOther) {
                return true;
            }
            if (inOther == null || getClass() != inOther.getClass()) {
                return false;
            }

            Range range = (Range) inOther;

            if (_length != range.getLength()) {
                return false;
            }
            if (_startIndex != range.getStartIndex()) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = _startIndex;
            result = 31 * result + _length;
            return result;
        }
    }
}
