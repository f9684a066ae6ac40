/*
 * Shows an info screen whose body and heading come from the launching intent's EXTRA_TEXT and
 * EXTRA_TRACK_NAME extras. A themed close strip ends the screen with RESULT_CANCELED.
 */
package com.obnonia.freemp3downloads.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.settings.Settings;

public class AboutAppActivity extends FragmentActivity {
	
	public static final String EXTRA_TEXT = "EXTRA_TEXT";
	public static final String EXTRA_TRACK_NAME = "EXTRA_TRACK_NAME";
	private RelativeLayout closeSec;
	private TextView close;
	private static final String TAG = "AboutAppActivity";
	private String text;
	private String title;
	/**
	 * Theme color resource ID, read when the instance is constructed and later applied to the
	 * close strip as a background resource.
	 */
	private int color = Settings.instance.getThemeColorID(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_app);
		
		text = getIntent().getStringExtra(EXTRA_TEXT);
		title = getIntent().getStringExtra(EXTRA_TRACK_NAME);
		
		// The heading is filled only together with the body; without EXTRA_TEXT both views keep
		// their layout defaults, even if a title extra was sent.
		if ( text != null ) 
		{
			TextView txt = (TextView) findViewById(R.id.descApp);
			txt.setText(text);
			
			TextView titleTxt = (TextView) findViewById(R.id.title);
			titleTxt.setText(title);
		}
		
		closeSec = (RelativeLayout) findViewById(R.id.closeSec);
		closeSec.setBackgroundResource(color);
		
		close = (TextView) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
}
