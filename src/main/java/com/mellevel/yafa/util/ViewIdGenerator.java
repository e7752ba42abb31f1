/*
 * Issues view ids from a shared atomic counter and returns the value before the increment. After
 * 0x00ffffff it wraps to 1, and the compare-and-set loop retries when another thread has moved the
 * counter first.
 */
package com.mellevel.yafa.util;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {

    private final static AtomicInteger counter = new AtomicInteger(1);

    public static int generateViewId() {
        int current;
        int next;

        do {
            current = counter.get();
            next = current + 1;
            if (next > 0x00ffffff) {
                next = 1;
            }
        } while (!counter.compareAndSet(current, next));

        return current;
    }
}
