/*
 * Plays a playlist with one MediaPlayer behind one MediaSessionCompat: onStartCommand plays the
 * first item, and the session callback pauses, resumes, stops, resets or moves between items.
 * Every change ends in setState, which publishes the state and the allowed skips, then has
 * MusicNotificationManager rebuild the notification for the current item. mPlaylist, mIndex and
 * mState are shared by all these paths, so the callbacks assume a playlist was started.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a playlist in the background, with the media session that the player notification follows.
 * Start it with an Intent whose extra {@link #EXTRA_PLAYLIST} holds the items.
 */
public class MusicService extends Service {

	/** The extra of the start Intent: an ArrayList of MediaMetadataCompat, the first item plays */
	public static final String EXTRA_PLAYLIST = "com.obvizo.v2.PLAYLIST";

	private MediaSessionCompat mSession;
	private MusicNotificationManager mMusicNotificationManager;
	private final MediaPlayer mPlayer = new MediaPlayer();
	private ArrayList<MediaMetadataCompat> mPlaylist;
	private int mIndex;
	/**
	 * The last state passed to setState, read to tell a paused item that can resume from one that
	 * must be prepared again.
	 */
	private int mState;

	@Override
	public void onCreate() {
		super.onCreate();
		mSession = new MediaSessionCompat(this, "MusicService");
		mSession.setCallback(new MediaSessionCompat.Callback() {
			@Override
			public void onPause() {
				mPlayer.pause();
				setState(PlaybackStateCompat.STATE_PAUSED);
			}

			@Override
			public void onPlayFromMediaId(String mediaId, Bundle extras) {
				for (int i = 0; i < mPlaylist.size(); i++) {
					if (mediaId.equals(mPlaylist.get(i).getDescription().getMediaId())) {
						// Resumes without preparing again only when the same item is paused; any
						// other match, including the same item while stopped or playing, restarts
						// it from the beginning through play.
						if (i == mIndex && mState == PlaybackStateCompat.STATE_PAUSED) {
							mPlayer.start();
							setState(PlaybackStateCompat.STATE_PLAYING);
						} else play(i);
						return;
					}
				}
			}

			@Override
			public void onStop() {
				mPlayer.stop();
				setState(PlaybackStateCompat.STATE_STOPPED);
			}

			@Override
			public void onCustomAction(String action, Bundle extras) {
				// Unlike onStop, reset returns the player to its idle state and drops its source,
				// so a later start must go through play again.
				if ("ACTION_RESET".equals(action)) {
					mPlayer.reset();
					setState(PlaybackStateCompat.STATE_NONE);
				}
			}

			@Override
			public void onSkipToNext() {
				// Out-of-range skips are ignored, matching the actions that setState advertises.
				if (mIndex + 1 < mPlaylist.size())
					play(mIndex + 1);
			}

			@Override
			public void onSkipToPrevious() {
				if (mIndex > 0)
					play(mIndex - 1);
			}
		});
		mSession.setActive(true);
		// The prepareAsync in play finishes here, so an item shows as buffering until the player
		// is prepared and only then as playing.
		mPlayer.setOnPreparedListener(player -> {
			player.start();
			setState(PlaybackStateCompat.STATE_PLAYING);
		});
		try {
			mMusicNotificationManager = new MusicNotificationManager(this);
		} catch (RemoteException e) {
			// The service cannot run without its notification manager, so a RemoteException from
			// it aborts creation.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ArrayList<MediaMetadataCompat> playlist = intent.getParcelableArrayListExtra(EXTRA_PLAYLIST);
		// A missing or empty playlist leaves whatever is playing untouched.
		if (playlist != null && !playlist.isEmpty()) {
			mPlaylist = playlist;
			play(0);
		}
		return START_NOT_STICKY;
	}

	private void play(int index) {
		mIndex = index;
		MediaMetadataCompat item = mPlaylist.get(index);
		mSession.setMetadata(item);
		int state = PlaybackStateCompat.STATE_BUFFERING;
		try {
			// MediaPlayer accepts a data source only in its idle state, so without reset a second
			// item would fail.
			mPlayer.reset();
			mPlayer.setDataSource(this, Uri.parse(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
			mPlayer.prepareAsync();
		} catch (IOException e) {
			state = PlaybackStateCompat.STATE_ERROR;
		}
		setState(state);
	}

	/**
	 * Sets the session's playback state, then rebuilds the notification, which waits for this.
	 */
	private void setState(int state) {
		mState = state;
		// Example: at index 0 of a two-item playlist only ACTION_SKIP_TO_NEXT is set, at index 1
		// only ACTION_SKIP_TO_PREVIOUS, and a single item gets no skip actions.
		long actions = (mIndex > 0 ? PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0)
				| (mIndex + 1 < mPlaylist.size() ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT : 0);
		mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
				.setState(state, mPlayer.getCurrentPosition(), 1f).build());
		MediaMetadataCompat item = mPlaylist.get(mIndex);
		// The section and playlist ids come from custom metadata keys that the playlist items
		// carry next to the standard ones.
		mMusicNotificationManager.startNotification(item.getString("__SECTION_ID__"), item.getString("__PLAYLIST_ID__"));
	}

	/**
	 * Gets the token of the media session.
	 *
	 * @return the session token
	 */
	public MediaSessionCompat.Token getSessionToken() {
		return mSession.getSessionToken();
	}

	/**
	 * Puts the service in the foreground with the given notification.
	 *
	 * @param id the notification id
	 * @param notification the notification
	 */
	public void startForegroundForMusicService(int id, Notification notification) {
		startForeground(id, notification);
	}

	/**
	 * Takes the service out of the foreground.
	 *
	 * @param removeNotification whether the notification is removed too
	 */
	public void stopForegroundForMusicService(boolean removeNotification) {
		stopForeground(removeNotification);
	}

	@Override
	public void onDestroy() {
		mMusicNotificationManager.stopNotification();
		mPlayer.release();
		mSession.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
