// Stand-in for the Google Mobile Ads SDK's ad listener: the app subclasses it and overrides only
// the events it cares about, so every method here is an empty hook.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    /** errorCode is the SDK's reason, e.g. 3 for "no fill". */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
