package com.obnonia.freemp3downloads.media.player;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the player's next and previous buttons: a tap skips to the next or previous
 * track, holding the button seeks the playing track forward or back until it is let go.
 */
public class OnSeekToListenerImp implements View.OnTouchListener {

	/** How long a press must last before it seeks rather than skips. */
	private static final int HOLD_DELAY = 500;
	/** How often, and by how much, a held button seeks. */
	private static final int SEEK_INTERVAL = 250;
	private static final int SEEK_STEP = 5000;

	private Activity activity;
	private PlayerEngine playerEngine;
	private SeekToMode seekToMode;
	private Handler handler = new Handler();
	private boolean isSeeking;

	private Runnable seekRunnable = new Runnable() {
		@Override
		public void run() {
			isSeeking = true;
			if (seekToMode == SeekToMode.EForward) {
				playerEngine.forward(SEEK_STEP);
			} else {
				playerEngine.rewind(SEEK_STEP);
			}
			handler.postDelayed(this, SEEK_INTERVAL);
		}
	};

	public OnSeekToListenerImp(Activity activity, PlayerEngine playerEngine,
			SeekToMode seekToMode) {
		this.activity = activity;
		this.playerEngine = playerEngine;
		this.seekToMode = seekToMode;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isSeeking = false;
			handler.postDelayed(seekRunnable, HOLD_DELAY);
			break;
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(seekRunnable);
			if (!isSeeking) {
				if (seekToMode == SeekToMode.EForward) {
					playerEngine.next(false);
				} else {
					playerEngine.prev(false);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(seekRunnable);
			break;
		}
		return true;
	}
}
