/*
 * Base for the album and artist screens that adds a mini player bar mirroring the shared player
 * engine held by App. onCreateView lets the parent build the view, then binds the bar's views and
 * click handlers. onResume registers a listener with App and refreshes the bar, and onPause clears
 * the listener, so engine callbacks reach this fragment only while it is resumed. The bar is
 * visible only when the engine has a playlist, and its text and cover follow that playlist's
 * selected track.
 */
package com.obnonia.freemp3downloads.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.PlayerActivity;
import com.obnonia.freemp3downloads.media.player.PlayerEngine;
import com.obnonia.freemp3downloads.media.player.PlayerEngineListener;
import com.obnonia.freemp3downloads.media.player.Playlist;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.util.cache.ChashManager;
import com.obnonia.freemp3downloads.widget.RemoteImageView;

public abstract class AlbumArtistFragment extends TrackFragment {
	
	protected RelativeLayout playerBar;
	protected RelativeLayout playerBarClickable;
	protected RemoteImageView playerBarImage;
	protected TextView playerBarSong;
	protected TextView playerBarArtist;
	protected ImageButton playerBarPlay;
	protected ImageButton playerBarNext;
	protected ImageButton playerBarPrev;

	
	/**
	 * The engine is fetched from App on every call rather than stored in a field.
	 */
	protected PlayerEngine getPlayerEngine(){
		return App.getInstance().getPlayerEngineInterface();
	}
	
	/**
	 * These callbacks touch the bar's views, so they depend on initPlayerBar having run; onResume
	 * always comes after onCreateView, which makes that hold.
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
		@Override
		public void onTrackStop() {
			playerBarPlay.setImageResource(R.drawable.ic_player_play);
		}
		
		@Override
		public void onTrackStreamError() {
			Toast.makeText(getActivity(), R.string.msg_stream_error, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onTrackProgress(int progress) {
		}
		
		@Override
		public void onTrackPause() {
			playerBarPlay.setImageResource(R.drawable.ic_player_play);
		}
		
		@Override
		public void onTrackChanged(Track playlistEntry) {
		}
		
		@Override
		public void onTrackBuffering(int progress) {
		}
		
		@Override
		public boolean onTrackStart() {
			updateStatePlayerBar();
			playerBarPlay.setImageResource(R.drawable.ic_player_pause);
			return true;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The bar fields are assigned only here, and this must follow the super call so the
		// inflated layout already exists.
		initPlayerBar(v);
		return v;
	}
	
	private void initPlayerBar(View v) {
		playerBar = (RelativeLayout) v.findViewById(R.id.playerBar);  
		playerBarClickable = (RelativeLayout) v.findViewById(R.id.playerBarClickable);  
		playerBarImage = (RemoteImageView) v.findViewById(R.id.imageBar);  
		playerBarSong = (TextView) v.findViewById(R.id.titleSong);  
		playerBarArtist = (TextView) v.findViewById(R.id.titleArtist);  
		playerBarPrev = (ImageButton) v.findViewById(R.id.previousBar);  
		playerBarNext = (ImageButton) v.findViewById(R.id.nextBar);  
		playerBarPlay = (ImageButton) v.findViewById(R.id.play_pauseBar);
		
		playerBarImage.setBackgroundResource(R.drawable.ic_white);
		
		
		
		
		playerBarPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle reads the engine's current state and sets the icon at once instead of
				// waiting for the pause or start callback.
				if(getPlayerEngine().isPlaying()) {
					getPlayerEngine().pause();
					playerBarPlay.setImageResource(R.drawable.ic_player_play);
				} else {
					getPlayerEngine().play();
					playerBarPlay.setImageResource(R.drawable.ic_player_pause);
				}
			}
		});
		
		playerBarNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected track is read straight after stepping, so the text and cover change
				// without waiting for a callback.
				getPlayerEngine().next(false);
				updateTrackInfo();
			}
		});
		
		playerBarPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPlayerEngine().prev(false);
				updateTrackInfo();
			}
		});
		
		
		playerBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerActivity.launch(getActivity());
			}
		});
		
	}

	/**
	 * The placeholder is set on both branches so a stale cover does not linger while a new one
	 * loads. Remote covers are cached by the URL's hashCode: a hit sets the bitmap directly, and a
	 * miss hands the URL to RemoteImageView to load.
	 */
	private void setRemoteImage(String artworkUrl){
		
		if (TextUtils.isEmpty(artworkUrl)) {
				playerBarImage.setDefaultPlaceholder();
		} else {
			playerBarImage.setDefaultPlaceholder();
			Bitmap cover = ChashManager.getSmallRemoteCoverCache(getActivity()).get(artworkUrl.hashCode());
			if (cover != null) {
				playerBarImage.setImageBitmap(cover);
			} else {
				playerBarImage.setImageUrl(artworkUrl);
			}

		}
		
	}
	
	/**
	 * Local tracks with an album id first try the small local cover cache, keyed by that id parsed
	 * as a long. A non-numeric id makes Long.valueOf throw NumberFormatException. For example, a
	 * local track with album id "42" and no cached cover falls back to its artwork URL, as does
	 * any non-local track.
	 */
	private void updateTrackInfo(){
		Playlist playlist = getPlayerEngine().getPlaylist();
		Track playingTrack = playlist.getSelectedTrack();
		
		playerBarArtist.setText(playingTrack.getArtistName());
		playerBarSong.setText(playingTrack.getName());
		
		String albumId = playingTrack.getAlbumId();
		if (playingTrack.isLocal() && !TextUtils.isEmpty(albumId)) {
			Bitmap cover = ChashManager.getSmallCoverCache(getActivity()).getCover(Long.valueOf(albumId));
			if (cover != null) {
				playerBarImage.setImageBitmap(cover);
			} else {
				setRemoteImage(playingTrack.getArtworkUrl());
			}
		} else {
			setRemoteImage(playingTrack.getArtworkUrl());
		}
		
	}

	/**
	 * With no playlist the bar is set to GONE, so it takes up no space in the layout.
	 */
	private void updateStatePlayerBar(){
		Playlist playlist =getPlayerEngine().getPlaylist();
		if (playlist != null) {
			playerBar.setVisibility(View.VISIBLE);
			updateTrackInfo();
			if(getPlayerEngine().isPlaying()) {
				playerBarPlay.setImageResource(R.drawable.ic_player_pause);
			} else {
				playerBarPlay.setImageResource(R.drawable.ic_player_play);
			}
		} else {
			playerBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		App.getInstance().setPlayerEngineListener(mPlayerEngineListener);
		updateStatePlayerBar();
		log("omResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the listener here stops engine callbacks from touching this fragment's views
		// after it leaves the foreground.
		App.getInstance().setPlayerEngineListener(null);
	}

}
