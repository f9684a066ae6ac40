/*
 * Fills a supplied root view with a small banner. The constructor prepares an AdMob AdView and a
 * StartApp Banner, then showSmartBanner() or showMediumBanner() sets the ad unit and size and
 * starts the AdMob load. The listener puts whichever banner is ready into root: the AdView when it
 * loads, or the StartApp banner when the AdMob load fails. When the app setting disables banners,
 * nothing is created and every method returns without effect. The lifecycle methods pass pause,
 * resume and destroy on to the AdView.
 */
package com.obnonia.freemp3downloads.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.settings.Settings;
import com.startapp.android.publish.banner.Banner;

import java.util.Random;

public class SmallBanner  {
    enum Position {
        BOTTOM
    }
    
    private Context ctx;

    private AdView smallBanner;

    private RelativeLayout.LayoutParams bannerParameters;

    private Banner startAppBanner;

    private View root;
    
    /** True if banners should show */
    private boolean isShowBanners;
    
    private static final String[] IDS = Settings.ADMOB_SMALL_BANNERS_IDS;

    /**
     * Shared by all instances to pick among IDS.
     */
    private static Random random = new Random();  
    
    public SmallBanner(Context ctx, View root) {
        this.ctx = ctx;
        this.root = root;
        
        // Read once; if false, smallBanner and startAppBanner stay null, which is why every later
        // method checks this flag first.
        isShowBanners = App.isShowBanners();
        if (isShowBanners) {
            smallBanner = new AdView(ctx);
            startAppBanner = new Banner(ctx);
            
            // Used only for the StartApp banner, which wraps its content and is centred
            // horizontally in root; the AdView is added with default parameters.
            bannerParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
            
            
            // Without a root the AdView can still load, but no listener exists to place either
            // banner on screen.
            if (root != null) {
                smallBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        
                        // root must be a ViewGroup, or this cast throws when the callback fires.
                        ViewGroup rootView = (ViewGroup) root;
                        // Clearing first keeps exactly one banner in root even if a callback fires
                        // more than once.
                        rootView.removeAllViews();
                        rootView.addView(startAppBanner, bannerParameters);
                        root.setVisibility(View.VISIBLE);
                    }
                    
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        ViewGroup rootView = (ViewGroup) root;
                        rootView.removeAllViews();
                        rootView.addView(smallBanner);
                        root.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    } 
    
    public SmallBanner showSmartBanner() {        
        if (isShowBanners) {
            // The Mobile Ads SDK lets the ad unit id and size be set only once per AdView, so call
            // just one show method, once, per instance.
            smallBanner.setAdUnitId(getId());
            smallBanner.setAdSize(AdSize.SMART_BANNER);
        
            AdRequest.Builder builder = new AdRequest.Builder();
            if (Settings.TEST_MODE) {
                builder.addTestDevice(Settings.TEST_DEVICE_ID);
            }    
            smallBanner.loadAd(builder.build()); 
        }
        // Returns this so the call can be chained, e.g. new SmallBanner(ctx,
        // root).showSmartBanner().
        return this;
    }
    
    public SmallBanner showMediumBanner() {    
        if (isShowBanners) {
            // Uses one fixed unit id rather than a random pick from IDS.
            smallBanner.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
            smallBanner.setAdSize(AdSize.MEDIUM_RECTANGLE);
        
            AdRequest.Builder builder = new AdRequest.Builder();
            if (Settings.TEST_MODE) {
                builder.addTestDevice(Settings.TEST_DEVICE_ID);
            }    
            smallBanner.loadAd(builder.build()); 
        }
        
        return this;
    }
    
    /** Picks a random small banner id, falling back to the first one */
    private static String getId() {
        // With three entries in IDS, nextInt(3) yields 0, 1 or 2, so each id is picked with equal
        // chance; if the pick throws, result keeps IDS[0].
        String result = IDS[0];
        try {
            result = IDS[random.nextInt(IDS.length)];
        } catch (Exception e) {}
        return result;
    }
    
    public void onDestroy() {
        if (isShowBanners) {
            // Guarded because smallBanner is null when banners are disabled.
            smallBanner.destroy();
        }
    }
    
    public void onPause() {
        if (isShowBanners) {
            // Same guard as onDestroy, since smallBanner exists only when banners are enabled.
            smallBanner.pause();
        }
    }
    
    public void onResume() {
        if (isShowBanners) {
            smallBanner.resume();
        }
    }
}
