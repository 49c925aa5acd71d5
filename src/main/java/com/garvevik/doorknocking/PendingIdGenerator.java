package com.garvevik.doorknocking;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. The counter starts from the clock, so codes from an
 * earlier process are not handed out again soon after a restart.
 */
public final class PendingIdGenerator {
    private static final AtomicInteger nextId =
        new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private PendingIdGenerator() {
    }

    public static int next() {
        return nextId.incrementAndGet();
    }
}
