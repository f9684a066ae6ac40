// Stand-in for the Google Mobile Ads SDK's ad request: there is no ad network here, so a request
// carries nothing the stand-in ad views use; the builder only keeps the app's call chain working.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        /** Test devices only matter to a real ad server; the id is ignored. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
