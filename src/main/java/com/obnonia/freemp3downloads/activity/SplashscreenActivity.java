/*
 * Shows a splash layout for one second on the first creation in a process, then opens
 * MainActivity; later creations forward at once. Every creation first initialises the ad SDK and
 * starts two background threads. One thread fetches a remote user id and the other a
 * newline-separated list of ids, each stored in a static Settings field.
 */
package com.obnonia.freemp3downloads.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.UserProperties;
import com.evlelix.co.R;
import com.obnonia.freemp3downloads.settings.Settings;

import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

public class SplashscreenActivity extends Activity{
	protected static final String TAG = "SplashscreenActivity";
	private RelativeLayout rl;
	private Handler endAnimationHandler;

	private Runnable endAnimationRunnable;
	/**
	 * Static, so it resets only when the process restarts.
	 */
	public static boolean IS_FIRST_RUN = true;

	private void init(){
		loadUserIdRemote();
		UserProperties user = new UserProperties();

        // The native-ads and interstitial units are set up here, and MainActivity later shows the
        // interstitial for tabs 2 and 3.
        MobileCore.init(getApplicationContext(), "YOUR_MOBILECORE_DEV_HASH", user, MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.NATIVE_ADS,MobileCore.AD_UNITS.INTERSTITIAL);

		MobileCore.setNativeAdsBannerSupport(true);

	}

	// fetches the remote user id and the list of sound ids in background threads
	private void loadUserIdRemote(){
		// Nothing waits for these threads. A failure is only printed and leaves the Settings field
		// as it was, so readers may see an old or empty value.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String id = IOUtils.toString(new URL("http://config.example/userid.txt"));
					Settings.USER_ID_REMOTE = id;
					Log.i(TAG, "ID = "+id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// trim removes whitespace at both ends, and dropping every \r turns CRLF line
					// ends into LF, so splitting on \n gives one id per line. For example
					// "a\r\nb\r\n" becomes ["a", "b"].
					String result = IOUtils.toString(new URL("http://config.example/soundid.txt")).trim().replace("\r", "");					
					
					String[] arr = result.split("\n");
					if(arr!=null){
						Log.i("loadSCIds() arr", Arrays.toString(arr));
					}
					Settings.SC_IDS_REMOTE_ID = arr;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			// Runs on every creation, including the quick forward below.
			init();
			
			// Not the first creation in this process: skip the splash and open the main screen
			// straight away.
			if(!IS_FIRST_RUN){
				
				startActivity(new Intent(this, MainActivity.class));
				finish();
				
			}else{
				IS_FIRST_RUN = false;
		        // requestWindowFeature has to come before setContentView, or the framework throws.
		        requestWindowFeature(Window.FEATURE_NO_TITLE);

				setContentView(R.layout.splashscreen);
				
				rl = (RelativeLayout) findViewById(R.id.splashlayout);
					
				endAnimationHandler = new Handler();
				endAnimationRunnable = new Runnable() {
					
					@Override
					public void run() {
						startActivity(new Intent(SplashscreenActivity.this, MainActivity.class));
						finish();
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				};
					// MainActivity opens after 1000 ms with a fade transition, unless onDestroy
					// removes the pending runnable first.
					endAnimationHandler.postDelayed(endAnimationRunnable, 1000);
			}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Rotated or left within the second: this splash no longer opens the main screen.
		if (endAnimationHandler != null) {
			endAnimationHandler.removeCallbacks(endAnimationRunnable);
		}
	}
}
