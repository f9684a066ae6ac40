package com.obnonia.freemp3downloads.settings;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.BaseActivity;

/**
 * Theme colour and whether the Downloaded tab lists the phone's music. A new colour is stored and
 * the screen restarts at once to show it.
 */
public class SettingsActivity extends BaseActivity {

	private RadioGroup themeGroup;
	private CheckBox phoneMusic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		themeGroup = (RadioGroup) findViewById(R.id.themeGroup);
		phoneMusic = (CheckBox) findViewById(R.id.phoneMusic);

		// The current values are set before the listeners, so showing them changes nothing.
		// Compared in lower case, as Settings reads it.
		final String currentColor = Settings.instance.getThemeColor(this)
				.toLowerCase();
		int checkedId = getButtonId(currentColor);
		if (checkedId != -1) {
			themeGroup.check(checkedId);
		}
		phoneMusic.setChecked(Settings.instance.isPhoneMusicInDownloaded(this));

		themeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						String name = getColorName(checkedId);
						if (name != null && !name.equals(currentColor)) {
							log("theme " + name);
							Settings.instance.setThemeColor(name);
							// Theme colours are read when a screen is created.
							restart();
						}
					}
				});

		phoneMusic
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Settings.instance.setPhoneMusicInDownloaded(isChecked);
					}
				});
	}

	// Returns -1 for an unknown colour, so no button is checked.
	private int getButtonId(String colorName) {
		int id = -1;
		if ("purple".equals(colorName)) {
			id = R.id.themePurple;
		} else if ("cyan".equals(colorName)) {
			id = R.id.themeCyan;
		} else if ("green".equals(colorName)) {
			id = R.id.themeGreen;
		} else if ("blue".equals(colorName)) {
			id = R.id.themeBlue;
		} else if ("pink".equals(colorName)) {
			id = R.id.themePink;
		}
		return id;
	}

	// Returns null for an id that is not one of the colour buttons.
	private String getColorName(int buttonId) {
		String name = null;
		if (buttonId == R.id.themePurple) {
			name = "purple";
		} else if (buttonId == R.id.themeCyan) {
			name = "cyan";
		} else if (buttonId == R.id.themeGreen) {
			name = "green";
		} else if (buttonId == R.id.themeBlue) {
			name = "blue";
		} else if (buttonId == R.id.themePink) {
			name = "pink";
		}
		return name;
	}
}
