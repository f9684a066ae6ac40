// Stand-in for the StartApp SDK's native ad loader: there is no ad network here, so a load never
// yields any ads; the list stays empty and the listener is told of the failure later on the main
// thread, as the real SDK does.
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAd implements Ad {

    private static final String TAG = "StartAppNativeAd";

    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<NativeAdDetails>();

    public StartAppNativeAd(Context context) {
    }

    public void loadAd(NativeAdPreferences preferences, final AdEventListener listener) {
        Log.d(TAG, "loadAd: no ad network, reporting failure");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(StartAppNativeAd.this);
                }
            }
        });
    }

    /** The ads received so far: always empty here. */
    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }
}
