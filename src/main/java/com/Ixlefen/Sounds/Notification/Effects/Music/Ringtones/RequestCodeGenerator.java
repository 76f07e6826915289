package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. The sequence starts from the clock, so codes of an
 * earlier process (whose PendingIntents may still be alive) are unlikely to come back.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    private RequestCodeGenerator() {
    }

    /** A new positive number on each call; thread-safe. */
    public static int next() {
        while (true) {
            int current = last.get();
            int next = current >= Integer.MAX_VALUE - 1 ? 1 : current + 1;
            if (last.compareAndSet(current, next)) return next;
        }
    }
}
