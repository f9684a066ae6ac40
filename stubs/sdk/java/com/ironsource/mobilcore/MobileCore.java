// Stand-in for the MobileCore SDK's entry point: there is no ad network here, so set-up does
// nothing, an interstitial is reported closed at once without showing anything, and native ads
// adapters show only the app's own rows.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.ListAdapter;

public final class MobileCore {

    private static final String TAG = "MobileCore";

    public enum LOG_TYPE {
        DEBUG
    }

    public enum AD_UNITS {
        NATIVE_ADS,
        INTERSTITIAL
    }

    private MobileCore() {
    }

    public static void init(Context context, String devHash, UserProperties userProperties,
            LOG_TYPE logType, AD_UNITS... adUnits) {
    }

    public static void setNativeAdsBannerSupport(boolean support) {
    }

    /**
     * Shows nothing and reports the interstitial closed at once, synchronously, so callers that
     * wait for the close carry on.
     */
    public static void showInterstitial(Activity activity, CallbackResponse callback) {
        Log.d(TAG, "showInterstitial: no ad network, reporting closed");
        if (callback != null) {
            callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_QUIT);
        }
    }

    /** Wraps adapter so the list shows its rows unchanged; no ad rows are added. */
    public static NativeAdsAdapter buildNativeAdsAdapter(Activity activity, ListAdapter adapter,
            int adLayoutId) {
        return new NativeAdsAdapter(adapter);
    }
}
