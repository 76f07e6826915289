package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the activity at index of R.array.activity_000_classes (simple class names in
     * the app's package), or the application's label when the index or class is not valid.
     */
    public static String getName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            String packageName = context.getPackageName();
            try {
                return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the application label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
