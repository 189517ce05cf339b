/*
 * Counts up from 1 on a static AtomicInteger, so concurrent callers never get the same id until
 * the int wraps past its maximum.
 */
package com.ElraRia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process lives, such as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
