// Stand-in for the MobileCore SDK's interstitial callback: told how the user left the
// interstitial.
package com.ironsource.mobilcore;

public interface CallbackResponse {

    enum TYPE {
        INTERSTITIAL_BACK,
        INTERSTITIAL_QUIT
    }

    void onConfirmation(TYPE type);
}
