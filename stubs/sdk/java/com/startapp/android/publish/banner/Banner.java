// Stand-in for the StartApp SDK's banner view: there is no ad network here, so the banner never
// gets an ad and stays an empty FrameLayout (zero size under wrap_content).
package com.startapp.android.publish.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {

    public Banner(Context context) {
        super(context);
    }
}
