package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

public final class Equality {

    private Equality() {
    }

    /** Null-safe equals: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
