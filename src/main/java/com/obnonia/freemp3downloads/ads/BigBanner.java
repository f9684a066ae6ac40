/*
 * Schedules full-screen interstitial ads for an activity. start() loads an AdMob interstitial and
 * posts a show two minutes later, and closing that ad calls start() again, so ads repeat while the
 * activity runs. If the AdMob load fails, a MobileCore interstitial is shown at once, and each
 * later MobileCore ad is posted two minutes after the previous one is dismissed. A separate exit
 * ad is preloaded by startExitBanner() and shown by showExitBanner(), which uses MobileCore when
 * that load failed, and dismissing it finishes the activity when that activity is MainActivity.
 * stop() and onPause() cancel the pending shows on both handlers.
 */
package com.obnonia.freemp3downloads.ads;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.obnonia.freemp3downloads.activity.BaseActivity;
import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.settings.Settings;

import java.util.concurrent.TimeUnit;

public class BigBanner extends AdMob {

    protected static final String TAG = "BigBanner";
    
    /** Big banner */
    private InterstitialAd bigBanner;
    
    /** Big banner on close */
    private InterstitialAd bigBannerClose;
    
    /** Show AdMob big banner */
    protected Handler adMobHandler = new Handler();
    
    /** Show MobileCore big banner */
    protected Handler mobileCoreHandler = new Handler();
    
    /** True if show any banner */
    private static volatile boolean isShowNow;
    
    /**
     * Set when the exit AdMob ad fails to load, which makes showExitBanner() use MobileCore
     * instead; it starts false, so the AdMob exit ad is tried until a failure is reported.
     */
    private boolean isMobileCoreClose;
    
    /** Show AdMob big banner run */
    protected Runnable showBanner = new Runnable() {
        public void run() {
            Log.d(TAG, "Big banner show");
            // If the ad has not finished loading, nothing is shown and nothing is rescheduled
            // here; a later load failure still reaches onAdFailedToLoad.
            if (bigBanner.isLoaded()) {
                isShowNow = true;
                bigBanner.show();
            }
        }
    };
    
    private boolean isMobileCore;
    
    /** Show MobileCore big banner run */
    protected Runnable showBannerMobileCore = new Runnable() {
        public void run() {
            Log.d(TAG, "Big banner show");
            // Marked as showing before the call, and cleared only by a back or quit confirmation
            // in showMobileCoreBanner().
            isShowNow = true;
            showMobileCoreBanner();
        }
    };
        
    public BigBanner(BaseActivity ctx) {
        super(ctx);        
    }
    
    public void startMobileCore() {
        if (isShowBanner) {
            // Posted on mobileCoreHandler so stop() can cancel it; each back or quit confirmation
            // calls this again, giving one MobileCore ad two minutes after the previous one is
            // dismissed.
            mobileCoreHandler.postDelayed(showBannerMobileCore, TimeUnit.MINUTES.toMillis(2));
        }
    }
    
    private void showMobileCoreBanner() {
        MobileCore.showInterstitial(ctx, new CallbackResponse() {
            @Override
            public void onConfirmation(TYPE type) {
                Log.i("onConfirmation()", type.name());
                // Only back and quit restart the timer; any other confirmation type leaves
                // isShowNow set and schedules nothing.
                switch(type) {
                    case INTERSTITIAL_BACK:
                        Log.i("onConfirmation()", "back");
                        isShowNow = false;
                        startMobileCore();
                    break;
                    case INTERSTITIAL_QUIT:
                        Log.i("onConfirmation()", "quit");
                        isShowNow = false;
                        startMobileCore();
                    break;
                }
            }
        });
    }
    
    private void create() {
        if (isShowBanner) {   
            // A new InterstitialAd and listener replace the previous ones on each call, and the
            // load starts at once so it can finish during the two-minute delay that start() sets.
            bigBanner = new InterstitialAd(ctx); 
            bigBanner.setAdListener(new AdListener(){
                
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);       
                    // Cancels the queued AdMob show and switches to an immediate MobileCore ad,
                    // whose dismissal starts the MobileCore cycle.
                    adMobHandler.removeCallbacks(showBanner);
                    isMobileCore = true;
                    showMobileCoreBanner();
                }
                
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Log.d(TAG, "Big banner close ");
                    // Closing restarts the cycle: start() does a fresh load and posts another show
                    // two minutes later.
                    isShowNow = false;
                    start();
                }
            });
            bigBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            
            AdRequest.Builder builder = new AdRequest.Builder();
            // In test mode the configured device is registered so that it receives test ads.
            if (Settings.TEST_MODE) {
                builder.addTestDevice(Settings.TEST_DEVICE_ID);
            }    
            bigBanner.loadAd(builder.build());
        }
    }
    
    public void start() {    
        // create() runs before the post so the ad is loading while the delay counts down: a call
        // at t = 0 loads at once and tries to show at t = 2 minutes.
        create();
        if (isShowBanner) {
            adMobHandler.postDelayed(showBanner, TimeUnit.MINUTES.toMillis(2));
        }
    }
    
    public void stop() {
        if (isShowBanner) {
            // Removes only queued shows; an ad that is already on screen or still loading is left
            // as it is.
            adMobHandler.removeCallbacks(showBanner);  
            mobileCoreHandler.removeCallbacks(showBannerMobileCore);
        }
    }
    
    public void startExitBanner() {
        if (isShowBanner) {
            // This must run before showExitBanner(), which reads bigBannerClose whenever no load
            // failure has been recorded.
            bigBannerClose = new InterstitialAd(ctx); 
            bigBannerClose.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            
            AdRequest.Builder builder = new AdRequest.Builder();
            if (Settings.TEST_MODE) {
                builder.addTestDevice(Settings.TEST_DEVICE_ID);
            }    
            bigBannerClose.loadAd(builder.build());
            bigBannerClose.setAdListener(new AdListener(){
                
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    isMobileCoreClose = true;
                }
                
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Compares the exact class, so an activity whose class is a subclass of
                    // MainActivity is not finished.
                    if (ctx.getClass() == MainActivity.class) {
                        ctx.finish();
                    }
                }
            });
        } 
    }
    
    public void showExitBanner() {
        if (isShowBanner) {
            // After a failed exit-ad load the user gets a MobileCore ad instead, and both back and
            // quit then finish MainActivity.
            if (isMobileCoreClose) {
                MobileCore.showInterstitial(ctx, new CallbackResponse() {
                    @Override
                    public void onConfirmation(TYPE type) {
                        Log.i("onConfirmation()", type.name());
                        switch(type) {
                            case INTERSTITIAL_BACK:
                            case INTERSTITIAL_QUIT:
                                if (ctx.getClass() == MainActivity.class) {
                                    ctx.finish();
                                }
                            break;
                        }
                    }
                });
            } else {
                // If the exit ad is still loading, nothing is shown and the activity is not
                // finished here.
                if (bigBannerClose.isLoaded()) {
                    bigBannerClose.show();
                }
            }
        }
    }
    
    public void onPause() {
        // Pausing cancels pending shows; start() or startMobileCore() must be called again to
        // resume them.
        stop();
    }
}
