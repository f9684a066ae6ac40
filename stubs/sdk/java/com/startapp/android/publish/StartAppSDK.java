// Stand-in for the StartApp SDK's set-up entry point: there is no ad network here, so there is
// nothing to set up.
package com.startapp.android.publish;

import android.content.Context;

public final class StartAppSDK {

    private StartAppSDK() {
    }

    public static void init(Context context, String devId, String appId, boolean enabled) {
    }
}
