/*
 * Runs MusicService under Robolectric and checks its player notification through the
 * NotificationManager shadow. Each test starts the service with a playlist, idles the main looper
 * so asynchronous preparation and broadcasts finish, presses notification actions by label and
 * reads the session state through a MediaControllerCompat. The tests expect settings.json to make
 * section 12 a plain section, 30 one with the notification player disabled, and 20 and 21 live
 * sections that stop differently.
 */
package com.obvizo.v2.core.common.music;

import static android.os.Looper.getMainLooper;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	private ServiceController<MusicService> mController;

	@Before
	public void setUp() {
		// Media of 60000 ms whose preparation has no delay, so prepareAsync completes as soon as
		// the main looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * Builds an item with the custom keys that MusicService reads for the notification; the deep
	 * link test expects the __UNFORMATTED_ID__ value abc as the link's item parameter.
	 */
	private static MediaMetadataCompat item(String mediaId, String sectionId, String title) {
		return new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
				.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist")
				.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "file:///music/" + title + ".mp3")
				.putString("__SECTION_ID__", sectionId)
				.putString("__PLAYLIST_ID__", "p1")
				.putString("__UNFORMATTED_ID__", "abc")
				.build();
	}

	private MusicService start(MediaMetadataCompat... items) {
		Intent intent = new Intent().putParcelableArrayListExtra(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(items)));
		// create runs onCreate, then startCommand delivers the Intent given to buildService with
		// flags 0 and start id 1.
		mController = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
		return mController.get();
	}

	private Notification notification() {
		// Id 103 is the one the service is expected to post and go to the foreground with; null
		// means no notification is posted.
		return shadowOf(mController.get().getSystemService(NotificationManager.class)).getNotification(103);
	}

	private List<String> labels() {
		return Arrays.stream(notification().actions).map(a -> a.title.toString()).collect(Collectors.toList());
	}

	private String title() {
		return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/**
	 * Sends every action whose title matches, none when no label matches, then idles the main
	 * looper so the broadcast and session callback run before the caller checks.
	 */
	private void press(String label) throws PendingIntent.CanceledException {
		for (Notification.Action action : notification().actions)
			if (action.title.toString().equals(label))
				action.actionIntent.send();
		shadowOf(getMainLooper()).idle();
	}

	private int state() {
		return new MediaControllerCompat(mController.get(), mController.get().getSessionToken()).getPlaybackState().getState();
	}

	@Test
	public void startShowsThePlayerNotification() {
		// A 1000 ms preparation delay keeps the first item buffering, so the notification first
		// offers Play; after one second of looper time it is playing and offers Pause.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
		MusicService service = start(item("m1", "12", "First"), item("m2", "12", "Second"));
		Notification notification = notification();
		assertEquals(103, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("First", title());
		assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Index 0 of two items: Next is offered, Previous is not.
		assertEquals(List.of("Play", "Next"), labels());
		assertNotNull(notification.getLargeIcon());
		assertEquals(service.getSessionToken().getToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=m1&item=abc", open.getDataString());

		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(List.of("Pause", "Next"), labels());
	}

	@Test
	public void startCreatesTheChannelOnOreo() {
		// Emulates API 27 so the notification code takes its Oreo path and must create the
		// channel.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.obvizo.v2.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
		MusicService service = start(item("m1", "12", "First"));
		assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("media_channel"));
	}

	@Test
	public void sectionWithNotificationPlayerDisabledShowsNone() {
		// Section 30 is expected to have the notification player disabled, so neither a
		// notification nor a foreground notification appears.
		MusicService service = start(item("m1", "30", "First"));
		shadowOf(getMainLooper()).idle();
		assertNull(notification());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void pauseAndPlayButtons() throws Exception {
		start(item("m1", "12", "First"), item("m2", "12", "Second"));
		shadowOf(getMainLooper()).idle();
		press("Pause");
		assertEquals(STATE_PAUSED, state());
		assertEquals(List.of("Play", "Next"), labels());
		// Play resumes the same paused item through onPlayFromMediaId, so the player restarts
		// without being prepared again.
		press("Play");
		assertEquals(STATE_PLAYING, state());
		assertEquals(List.of("Pause", "Next"), labels());
	}

	@Test
	public void nextAndPreviousButtons() throws Exception {
		start(item("m1", "12", "First"), item("m2", "12", "Second"));
		shadowOf(getMainLooper()).idle();
		press("Next");
		assertEquals("Second", title());
		// At index 1 of two items only Previous is offered.
		assertEquals(List.of("Previous", "Pause"), labels());
		press("Previous");
		assertEquals("First", title());
		assertEquals(List.of("Pause", "Next"), labels());
	}

	@Test
	public void stopButtonOfLiveSections() throws Exception {
		// Live section 20 is expected to reset the player, giving STATE_NONE, and section 21 to
		// stop it, giving STATE_STOPPED.
		assertStopGives("20", STATE_NONE);
		assertStopGives("21", STATE_STOPPED);
	}

	private void assertStopGives(String sectionId, int state) throws Exception {
		MusicService service = start(item("m1", sectionId, "Live"));
		shadowOf(getMainLooper()).idle();
		// Live sections show a stop icon on the first action while its label stays Pause, which
		// press matches.
		assertEquals(R.drawable.ic_stop_white_24dp, notification().actions[0].getIcon().getResId());
		press("Pause");
		assertEquals(state, state());
		// Stopping leaves the foreground but keeps the notification posted.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNotNull(notification());
	}

	@Test
	public void itemWithoutMediaIdHasNoLinkAndPlayDoesNothing() throws Exception {
		start(item(null, "12", "First"));
		shadowOf(getMainLooper()).idle();
		// Without a media id the link data is empty, and pressing Play leaves the state paused.
		assertEquals("", shadowOf(notification().contentIntent).getSavedIntent().getDataString());
		press("Pause");
		press("Play");
		assertEquals(STATE_PAUSED, state());
	}

	@Test
	public void destroyRemovesTheNotificationAndReceiver() {
		MusicService service = start(item("m1", "12", "First"));
		shadowOf(getMainLooper()).idle();
		mController.destroy();
		assertNull(notification());
		// Destroying the service must remove the notification and unregister the receiver of the
		// pause action.
		assertFalse(shadowOf(service.getApplication()).hasReceiverForIntent(new Intent("com.obvizo.skydivespa.pause")));
	}
}
