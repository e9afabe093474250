/*
 * Builds the media-player notification for MusicService, keeps it current and turns its button
 * broadcasts into transport-control calls on a MediaControllerCompat bound to the service's
 * session token. startNotification reads metadata and playback state from the controller, builds
 * the notification, registers the controller callback and this receiver, then puts the service in
 * the foreground under id 103. The callback mCb stores each new playback state and, on metadata
 * changes, rebuilds and re-posts the notification; when the session is destroyed it rebinds to a
 * fresh token. stopNotification undoes the registrations and removes the notification, and
 * mNotificationDisplayed gates both paths. Sections of LIVE type get a stop button instead of
 * pause and no chronometer.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * 
 * This class is for handling the music playing notification in the NotificationBar
 *
 */
public class MusicNotificationManager extends BroadcastReceiver {

	private MusicService mMusicService;
	private MediaSessionCompat.Token mSessionToken;
	private MediaControllerCompat mController;
	private MediaControllerCompat.TransportControls mTransportControls;
	private PlaybackStateCompat mPlaybackState;
	private MediaMetadataCompat mMetadata;
	/**
	 * True once a notification has been started, or when set by setStarted; it gates receiver and
	 * callback registration, the unregistering in stopNotification and the time fields set in
	 * setNotificationPlaybackState.
	 */
	private boolean mNotificationDisplayed;
	private NotificationManagerCompat mNotificationManager;
	/**
	 * These three are refreshed from the metadata on each createNotification call; onReceive later
	 * reads mSectionId to choose how to stop a live stream.
	 */
	private String mPlaylistId;
	private String mSectionId;
	private boolean mIsLiveStream;

	/**
	 * All five share request code 100 but carry different actions, so each is a distinct
	 * PendingIntent and can route to a separate case in onReceive.
	 */
	private final PendingIntent mPauseIntent;
	private final PendingIntent mPlayIntent;
	private final PendingIntent mStopIntent;
	private final PendingIntent mPreviousIntent;
	private final PendingIntent mNextIntent;

	private final int mNotificationColor;

	/**
	 * Instantiates a new music notification manager.
	 * This creates the pending intents for the notification actions
	 *
	 * @param service the service
	 * @throws RemoteException the remote exception
	 */
	public MusicNotificationManager(MusicService service) throws RemoteException {
		mMusicService = service;
		// mController and mTransportControls are created here, and startNotification and onReceive
		// use them directly.
		updateSessionToken();

		mNotificationColor = Color.DKGRAY;

		mNotificationManager = NotificationManagerCompat.from(mMusicService);

		String pkg = mMusicService.getPackageName();
		int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
		mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.skydivespa.pause").setPackage(pkg), flags);
		mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.skydivespa.play").setPackage(pkg), flags);
		mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.skydivespa.stop").setPackage(pkg), flags);
		mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.skydivespa.prev").setPackage(pkg), flags);
		mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.skydivespa.next").setPackage(pkg), flags);

		// Clears any notifications this app left posted before the first one is built.
		mNotificationManager.cancelAll();
	}

	/**
	 * Shows the player notification for the given section and playlist
	 *
	 * @param sectionId the section id
	 * @param playlistId the playlist id
	 */
	public void startNotification(String sectionId, String playlistId)
	{
		if(sectionId == null || playlistId == null)
			return;

		// A per-section setting can turn the player off; in that case nothing is built, registered
		// or shown.
		if(!Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
		{
			// Pulled fresh from the controller so the notification reflects the current track and
			// state.
			mMetadata = mController.getMetadata();
			mPlaybackState = mController.getPlaybackState();

			Notification notification = createNotification();
			// createNotification has already overwritten mPlaylistId from the metadata, so this
			// compares the argument with the metadata's playlist: shown with argument "A" and
			// metadata "B" means registering again.
			if((!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) && notification != null) {
				mController.registerCallback(mCb);
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.obvizo.skydivespa.next");
				// Only one of stop or pause is listened for, matching the intent that
				// addPlayPauseAction attaches for live versus non-live sections.
				filter.addAction(mIsLiveStream ? "com.obvizo.skydivespa.stop" : "com.obvizo.skydivespa.pause");
				filter.addAction("com.obvizo.skydivespa.play");
				filter.addAction("com.obvizo.skydivespa.prev");
				// Not exported, so only broadcasts from this app reach it; the action intents are
				// also scoped to the package.
				ContextCompat.registerReceiver(mMusicService, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
			}
			if(notification != null) {
				mNotificationDisplayed = true;
				// Same id 103 is used for cancel and for notify in the callback, so all three
				// refer to one notification.
				mMusicService.startForegroundForMusicService(103, notification);
			}
		}
	}

	/**
	 * IMPORTANCE_NONE with private lockscreen visibility; the id is returned unchanged so the
	 * caller can hand it straight to the builder.
	 */
	private String createNotificationChannel(String channelId, String channelName) {
		NotificationChannel chan = new NotificationChannel(channelId,
				channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service = (NotificationManager) GBApplication.getAppContext().
				getSystemService(Context.NOTIFICATION_SERVICE);
		service.createNotificationChannel(chan);
		return channelId;
	}

	/**
	 * Remove the notification and unregister the receiver
	 */
	public void stopNotification()
	{
		if(mNotificationDisplayed)
		{
			mNotificationDisplayed = false;
			mController.unregisterCallback(mCb);
			mMusicService.stopForegroundForMusicService(true);
			try
			{
				// The catch also covers the case where the flag was set via setStarted without
				// startNotification ever registering the receiver.
				mNotificationManager.cancel(103);
				mMusicService.unregisterReceiver(this);
			}
			catch(IllegalArgumentException ex)
			{
				// Thrown if the receiver was not registered, nothing to do.
			}
		}
	}
	
	/**
	 * Sets the flag only; it neither shows nor registers anything.
	 */
	public void setStarted(boolean started) {
		mNotificationDisplayed = started;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if(action == null)
			return;
		
		switch (action)
		{
			case "com.obvizo.skydivespa.pause":
				mTransportControls.pause();
				break;
			case "com.obvizo.skydivespa.play":
				// Play restarts from the current metadata's media id rather than calling play();
				// if the id fails Utils.isStringValid the tap does nothing.
				final String mediaId = mMetadata.getDescription().getMediaId();
				if(Utils.isStringValid(mediaId))
					mTransportControls.playFromMediaId(mediaId, null);
				break;
			case "com.obvizo.skydivespa.stop":
				// For live streams a per-section setting decides between the ACTION_RESET custom
				// action and a plain stop.
				if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
					mTransportControls.sendCustomAction("ACTION_RESET", null);
				else mTransportControls.stop();
				break;
			case "com.obvizo.skydivespa.next":
				mTransportControls.skipToNext();
				break;
			case "com.obvizo.skydivespa.prev":
				mTransportControls.skipToPrevious();
				break;
		}
	}

	private void updateSessionToken() throws RemoteException {
		// Rebinds when a token appears or differs from the held one; the old controller's callback
		// is dropped first so it stops driving this notification.
		MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
		if ((mSessionToken == null && freshToken != null) ||
				(mSessionToken != null && !mSessionToken.equals(freshToken))) {
			if (mController != null) {
				mController.unregisterCallback(mCb);
			}
			mSessionToken = freshToken;
			if (mSessionToken != null) {
				mController = new MediaControllerCompat(mMusicService, mSessionToken);
				mTransportControls = mController.getTransportControls();
				// The callback is re-attached only while a notification is showing; otherwise
				// startNotification registers it later.
				if (mNotificationDisplayed) {
					mController.registerCallback(mCb);
				}
			}
		}
	}

	/**
	 * Create the intent to open the mobile application and get to a dedicated player
	 *
	 * @param description {@link MediaDescriptionCompat}
	 * @return {@link PendingIntent}
	 */
	private PendingIntent createContentIntent(MediaDescriptionCompat description)
	{
		final Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
		// SINGLE_TOP lets an existing top SplashscreenActivity receive the link instead of a new
		// instance being started.
		openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openUI.setData(Uri.parse(createInternalLink(description)));
		return PendingIntent.getActivity(mMusicService, 100, openUI,
				IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Creating the internal link to open a dedicated player in the mobile application via the notification
	 *
	 * @param description {@link MediaDescriptionCompat}
	 * @return String The internal link
	 */
	private String createInternalLink(MediaDescriptionCompat description)
	{
		final String mediaId = description.getMediaId();
		final String unformattedId = mMetadata.getString("__UNFORMATTED_ID__");
		// Example: media id "s1" and unformatted id "42" give the custom scheme followed by
		// "#!section=s1&item=42"; if either is empty the link is "".
		return !(TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(unformattedId)) ?
				String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", mediaId, unformattedId) : "";
	}

	private Notification createNotification() {
		// Returns null when metadata or state is missing, and every caller then skips posting.
		if (mMetadata == null || mPlaybackState == null) {
			return null;
		}

		mSectionId = mMetadata.getString("__SECTION_ID__");
		mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
		// String.valueOf turns a missing section id into the text "null" before the type lookup.
		mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

		// Channels are required from API 26, so the channel is created there. Before that the id is
		// passed as-is.
		String channelId = Utils.hasOreo_API26() ?
				createNotificationChannel("media_channel", "gb_media_channel") :
				"media_channel";

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, channelId);
		MediaDescriptionCompat description = mMetadata.getDescription();

		String thumbnailPath = mMetadata.getString("__LARGE_THUMBNAIL__");
		Bitmap bitmap;
		// Large icon: cached album art when a path exists, the audiotrack icon on a cache miss,
		// and the app icon when there is no path.
		if(thumbnailPath != null && !thumbnailPath.isEmpty())
		{
			bitmap = AlbumArtCache.getInstance().getBigImage(thumbnailPath);
			if(bitmap == null) {
				bitmap = BitmapFactory.decodeResource(mMusicService.getResources(),
						R.drawable.ic_audiotrack_white_24dp);
			}
		}
		else
			bitmap = BitmapFactory.decodeResource(mMusicService.getResources(),R.drawable.icon);

		// Counts the previous button so the compact view shows just play/pause: with previous
		// present it sits at index 1, otherwise at 0.
		int slotReserved=0;

		if((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0)
		{
			notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
					mMusicService.getString(R.string.label_previous), mPreviousIntent);
			slotReserved++;
		}
		addPlayPauseAction(notificationBuilder);

		if((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0)
			notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
					mMusicService.getString(R.string.label_next), mNextIntent);

		notificationBuilder.setColorized(true);

		notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
						.setShowActionsInCompactView(slotReserved)
						.setMediaSession(mSessionToken)
						.setShowCancelButton(true)
						.setCancelButtonIntent(createActionIntent()))
				.setColor(mNotificationColor)
				.setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(createContentIntent(description))
				.setContentTitle(description.getTitle())
				.setContentText(description.getSubtitle())
				.setLargeIcon(bitmap);

		// setNotificationPlaybackState may still turn the chronometer off when not playing.
		if(!mIsLiveStream)
			notificationBuilder.setUsesChronometer(true);

		setNotificationPlaybackState(notificationBuilder);
		return notificationBuilder.build();
	}

	/**
	 * Builds a media-button broadcast carrying an ACTION_DOWN KeyEvent for KEYCODE_MEDIA_STOP. It is
	 * used as the style's cancel intent.
	 */
	private PendingIntent createActionIntent() {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setPackage(mMusicService.getPackageName());
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
		// Request code 0 and a distinct action keep it apart from the code-100 action intents.
		return PendingIntent.getBroadcast(mMusicService, 0, intent, IntentUtils.getPendingIntentFlags(0));
	}

	private void addPlayPauseAction(NotificationCompat.Builder builder) {
		final String label;
		final int icon;
		final PendingIntent intent;
		// While playing, the label is always pause, but live sections get the stop icon and stop
		// intent.
		if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
			label = mMusicService.getString(R.string.label_pause);
			icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
			intent = mIsLiveStream ? mStopIntent : mPauseIntent;
		} else {
			label = mMusicService.getString(R.string.label_play);
			icon = R.drawable.ic_play_arrow_white_24dp;
			intent = mPlayIntent;
		}
		builder.addAction(new NotificationCompat.Action(icon, label, intent));
	}

	/**
	 * Notification playback state
	 *
	 * @param builder The Notification
	 */
	private void setNotificationPlaybackState(NotificationCompat.Builder builder) {

		// On the first startNotification call the flag is still false here, so this branch runs
		// and calls stopForegroundForMusicService(false) just before startForeground is called.
		if(mPlaybackState != null && mNotificationDisplayed) {

			//Adding time controls at the notification
			if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0)
			{
				// Backdating "when" by the position makes the chronometer count from it: at 30000
				// ms played it starts at 0:30.
				builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
						.setShowWhen(true);

				if(!mIsLiveStream)
					builder.setUsesChronometer(true);
			}
			else
			{
				// Not playing, or a negative position: time display and chronometer are cleared.
				builder.setWhen(0)
						.setShowWhen(false)
						.setUsesChronometer(false);
			}

			// Ongoing while playing
			builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);

		} else {
			mMusicService.stopForegroundForMusicService(false);
		}
	}

	private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
		@Override
		public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
			// Only the state is stored here; the notification picks it up on the next rebuild.
			mPlaybackState = state;
			if (state.getState() == PlaybackStateCompat.STATE_NONE ||
					state.getState() == PlaybackStateCompat.STATE_STOPPED) {
				// Passing false leaves the notification visible after playback stops or resets.
				mMusicService.stopForegroundForMusicService(false);
			}
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			mMetadata = metadata;
			Notification notification = createNotification();
			if (notification != null) {
				// Posting under 103 replaces the foreground notification in place.
				mNotificationManager.notify(103, notification);
			}
		}

		@Override
		public void onSessionDestroyed() {
			super.onSessionDestroyed();
			try {
				// A RemoteException here leaves the previous controller in place.
				updateSessionToken();
			} catch (RemoteException e) {
			}
		}
	};

}
