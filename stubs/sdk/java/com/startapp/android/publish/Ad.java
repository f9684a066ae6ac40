// Stand-in for the StartApp SDK's ad type: the app only receives it as the argument of
// AdEventListener's callbacks and never calls anything on it.
package com.startapp.android.publish;

public interface Ad {
}
