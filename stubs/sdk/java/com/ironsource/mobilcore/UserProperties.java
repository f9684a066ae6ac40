// Stand-in for the MobileCore SDK's user properties: the app passes an empty one to
// MobileCore.init, which ignores it here.
package com.ironsource.mobilcore;

public class UserProperties {

    public UserProperties() {
    }
}
