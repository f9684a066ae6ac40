// Stand-in for the StartApp SDK's single native ad: the stand-in loader never returns any, so
// this is only the shape the app reads (title, image, impression and click reports).
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;

public interface NativeAdDetails {

    String getTitle();

    Bitmap getImageBitmap();

    void sendImpression(Context context);

    void sendClick(Context context);
}
