/*
 * Base for the ad helpers: it keeps the owning activity and reads the app-wide setting once, at
 * construction, to decide whether banners may be shown.
 */
package com.obnonia.freemp3downloads.ads;

import com.obnonia.freemp3downloads.activity.BaseActivity;
import com.obnonia.freemp3downloads.settings.App;

public abstract class AdMob {   
    protected BaseActivity ctx;
    protected boolean isShowBanner;
    
    public AdMob(BaseActivity ctx) {
        this.ctx = ctx;
        isShowBanner = check();
    }
    
    protected boolean check() {
        return App.isShowBanners();
    }
}
