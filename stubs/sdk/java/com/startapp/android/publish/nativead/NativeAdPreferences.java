// Stand-in for the StartApp SDK's native ad request options: the stand-in loader returns no ads
// whatever is asked, so the setters only keep the values and chain.
package com.startapp.android.publish.nativead;

public class NativeAdPreferences {

    public enum NativeAdBitmapSize {
        SIZE340X340
    }

    private int adsNumber = 1;

    private boolean autoBitmapDownload;

    private NativeAdBitmapSize imageSize;

    public NativeAdPreferences() {
    }

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        this.adsNumber = adsNumber;
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        this.autoBitmapDownload = autoBitmapDownload;
        return this;
    }

    public NativeAdPreferences setImageSize(NativeAdBitmapSize imageSize) {
        this.imageSize = imageSize;
        return this;
    }
}
