// Stand-in for the AppBrain ad service: it has no interstitial to show, and says so.
package com.appbrain;

import android.app.Activity;

public class AppBrain {
    public static AppBrain getAds() {
        return new AppBrain();
    }

    public boolean maybeShowInterstitial(Activity activity) {
        return false;
    }
}
