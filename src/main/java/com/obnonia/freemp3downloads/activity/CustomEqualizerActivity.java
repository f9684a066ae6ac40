/*
 * Builds an equalizer screen with one seek bar per band and saves each change through App. A
 * short-lived Equalizer on audio session 0 supplies the band count, level range and center
 * frequencies, and it is released once the rows exist. Each bar then either drives the app's
 * running equalizer or edits the saved Equalizer.Settings. initTheme must run after
 * setupEqualizerFxAndUI because it tints the bars collected in seekBars.
 */
package com.obnonia.freemp3downloads.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class CustomEqualizerActivity extends Activity {
	private TextView mButton;
	private LinearLayout mContainerRows;
	/**
	 * Filled while the rows are built, then read by initTheme for tinting.
	 */
	private List<SeekBar> seekBars = new ArrayList<SeekBar>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_equalizer);

		mButton = (TextView) findViewById(R.id.close);
		mContainerRows = (LinearLayout) findViewById(R.id.containerRows);

		// Lets the window span the full width while fitting its height to the rows.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		setupEqualizerFxAndUI();
		initTheme();
	}

	private void setupEqualizerFxAndUI() {
		// Created with priority 0 on session 0 and used only to read band data, then released
		// after the loop.
		Equalizer mEqualizer = new Equalizer(0, 0);
		final Equalizer.Settings settings = App.getInstance()
				.getEqualizerSettings();
		short bands = mEqualizer.getNumberOfBands();

		// Levels are in millibels; for example, a range of -1500..1500 gives the labels "-15 dB"
		// and "15 dB".
		final short minEQLevel = mEqualizer.getBandLevelRange()[0];
		final short maxEQLevel = mEqualizer.getBandLevelRange()[1];

		for (short i = 0; i < bands; i++) {
			final short band = i;
			LinearLayout row = (LinearLayout) getLayoutInflater().inflate(
					R.layout.row_equalizer, null);
			TextView top = (TextView) row.findViewById(R.id.topText);
			TextView left = (TextView) row.findViewById(R.id.left);
			TextView right = (TextView) row.findViewById(R.id.right);
			SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekBar);

			// Center frequencies come in milliHertz, so 60000 is shown as "60 Hz".
			top.setText((mEqualizer.getCenterFreq(band) / 1000) + " Hz");

            left.setText((minEQLevel / 100) + " dB");
            right.setText((maxEQLevel / 100) + " dB");

            // Progress runs from 0 to the range width, offset by the minimum. With a range of
            // -1500..1500, max is 3000, and a saved level of 300 starts at progress 1800.
            seekBar.setMax(maxEQLevel - minEQLevel);
            // Assumes the saved bandLevels has at least as many entries as this device reports
            // bands.
            seekBar.setProgress(settings.bandLevels[band] - minEQLevel);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                	App app = App.getInstance();
                	// A running equalizer is changed live and its resulting properties are saved;
                	// otherwise only the stored settings change.
                	if(app.isEqualizerRunning())
                	{
                		Equalizer mEqualizer = app.getMyEqualizer(); 
                		// Maps back the other way: progress 1800 with a minimum of -1500 sets 300
                		// millibels.
                		mEqualizer.setBandLevel(band, (short)(minEQLevel + progress));
                		app.updateEqualizerSettings(mEqualizer.getProperties());
                	}
                	else
                	{
                		settings.bandLevels[band] = (short)(minEQLevel + progress);
                		app.updateEqualizerSettings(settings);
                	}
                }

                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            seekBars.add(seekBar);
            mContainerRows.addView(row);

		}
		mEqualizer.release();
	    // The OK button is built in code and appended after the rows, so it sits below the last
	    // band.
	    mButton = new Button(this);
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    // Margin and padding are raw pixels, not dp.
	    params.topMargin = 25;
	    mButton.setLayoutParams(params);
	    mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); 
	    mButton.setTextColor(getResources().getColor(R.color.white));
	    mButton.setBackgroundColor(getResources().getColor(Settings.instance.getThemeColorLightID(this)));
	    mButton.setPadding(20,20,20,20);
	    mButton.setGravity(Gravity.CENTER_HORIZONTAL);
	    mButton.setText(R.string.dialog_ok);
	    mButton.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View v) 
	    	{
	    		finish();
	    	}
	    });
	    mContainerRows.addView(mButton);
	}
	
	private void initTheme() {
		// The name is lower-cased so theme names match regardless of case; any unrecognized name
		// gets the pink drawables.
		String theme = Settings.instance.getThemeColor(this).toLowerCase();
		int resProgress;
		int resThumb;

		if (theme.equals("purple")) {
			resProgress = R.drawable.purple_scrubber_progress_horizontal_holo_light;
			resThumb = R.drawable.purple_scrubber_control_selector_holo_light;
		} else if (theme.equals("cyan")) {
			resProgress = R.drawable.cyan_scrubber_progress_horizontal_holo_light;
			resThumb = R.drawable.cyan_scrubber_control_selector_holo_light;
		} else if (theme.equals("green")) {
			resProgress = R.drawable.green_scrubber_progress_horizontal_holo_light;
			resThumb = R.drawable.green_scrubber_control_selector_holo_light;
		} else if (theme.equals("blue")) {
			resProgress = R.drawable.blue_scrubber_progress_horizontal_holo_light;
			resThumb = R.drawable.blue_scrubber_control_selector_holo_light;
		} else {
			resProgress = R.drawable.pink_scrubber_progress_horizontal_holo_light;
			resThumb = R.drawable.pink_scrubber_control_selector_holo_light;
		}

		for (SeekBar seekBar : seekBars) {
			// Each bar draws its own level, so each gets drawables of its own.
			final Drawable progressDrawable = getResources().getDrawable(
					resProgress);
			final Drawable thumb = getResources().getDrawable(resThumb);
			seekBar.setProgressDrawable(progressDrawable);
			seekBar.setThumb(thumb);
		}
	}

}
