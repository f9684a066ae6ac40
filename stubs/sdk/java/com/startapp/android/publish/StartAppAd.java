// Stand-in for the StartApp SDK's full-screen ad: there is no ad network here, so there is never
// an ad to show and the lifecycle hooks have nothing to do.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

    private static final String TAG = "StartAppAd";

    /** Built from a field initializer, before the activity is created, so the context is unused. */
    public StartAppAd(Context context) {
    }

    /** Shows nothing: no ad was ever loaded. */
    public boolean showAd() {
        Log.d(TAG, "showAd: no ad network, nothing to show");
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
