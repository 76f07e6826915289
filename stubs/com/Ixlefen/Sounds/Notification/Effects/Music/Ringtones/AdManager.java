// Stand-in for the ad service (not rebuilt here): shows no ad.
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Hides the ad container, as there is no ad to show. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) container.setVisibility(View.GONE);
    }

    public static void resume() {
    }
}
