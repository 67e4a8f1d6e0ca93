package com.weaver.common.distribution.genid;

/**
 * Unique, increasing long ids for the rows of the monitor's tables: milliseconds since 2020 in the
 * high bits, a per-millisecond sequence in the low 22 bits.
 */
public final class IdGenerator {

    private static final long EPOCH = 1577836800000L;
    private static final int SEQUENCE_BITS = 22;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private static long lastMillis = -1L;
    private static long sequence;

    private IdGenerator() {
    }

    public static synchronized long generate() {
        long now = System.currentTimeMillis();
        if (now < lastMillis) {
            now = lastMillis;
        }
        if (now == lastMillis) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // this millisecond's ids are spent: take the next millisecond's
                now = lastMillis + 1;
            }
        } else {
            sequence = 0;
        }
        lastMillis = now;
        return ((now - EPOCH) << SEQUENCE_BITS) | sequence;
    }
}
