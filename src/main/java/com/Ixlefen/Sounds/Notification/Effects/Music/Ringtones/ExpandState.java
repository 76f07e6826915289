package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

/** The playlist manager's progress, stored by name in its SharedPreferences. */
public enum ExpandState {
    UNKNOWN, LOADING, EXPANDING, SAVING, EXPANDED, SAVED, FRESH, STALE, NOT_FOUND,
    ERROR_LOADING, CANCELLED_LOADING, ERROR_EXPANDING, CANCELLED_EXPANDING, ERROR_SAVING
}
