// Stand-in for the StartApp SDK's ad load listener: told whether an ad load succeeded or failed.
package com.startapp.android.publish;

public interface AdEventListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
