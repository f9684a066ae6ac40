// Stand-in for the Google Mobile Ads SDK's banner sizes: no banner is ever drawn here, so the
// sizes are only the named constants the app passes to AdView.setAdSize.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
