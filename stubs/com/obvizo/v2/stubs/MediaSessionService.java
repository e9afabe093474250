/*
 * Hands metadata and playback state to the registered controller callbacks at once, on the calling
 * thread, whereas Android's media session service posts these updates through its handler.
 */
package com.obvizo.v2.stubs;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's media session service, which Robolectric leaves out: each session keeps
 * the metadata and playback state it is given and hands them to its controllers' callbacks, and
 * the controllers' transport controls reach the session's callback.
 */
@Implements(MediaSessionManager.class)
public class MediaSessionService extends ShadowMediaSessionManager {

	@Implementation
	protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
		return new Session(callback).mSession;
	}

	/** Leaves the controller's calls to the real class, which reaches the session below. */
	@Implements(MediaController.class)
	public static class Controller {
	}

	/** One session; it answers as ISession and as ISessionController. */
	public static class Session {
		private final ISessionCallback mCallback;
		private final List<ISessionControllerCallback> mControllers = new ArrayList<>();
		private final Binder mBinder = new Binder();
		private final ISession mSession = ReflectionHelpers.createDelegatingProxy(ISession.class, this);
		private final ISessionController mController = ReflectionHelpers.createDelegatingProxy(ISessionController.class, this);
		private MediaMetadata mMetadata;
		private PlaybackState mState;

		Session(ISessionCallback callback) {
			mCallback = callback;
		}

		public IBinder asBinder() {
			return mBinder;
		}

		public ISessionController getController() {
			return mController;
		}

		public void setMetadata(MediaMetadata metadata, long duration, String description) throws RemoteException {
			mMetadata = metadata;
			for (ISessionControllerCallback controller : new ArrayList<>(mControllers))
				controller.onMetadataChanged(metadata);
		}

		public void setPlaybackState(PlaybackState state) throws RemoteException {
			mState = state;
			for (ISessionControllerCallback controller : new ArrayList<>(mControllers))
				controller.onPlaybackStateChanged(state);
		}

		public MediaMetadata getMetadata() {
			return mMetadata;
		}

		public PlaybackState getPlaybackState() {
			return mState;
		}

		public void registerCallback(String packageName, ISessionControllerCallback controller) {
			// A callback registered twice is kept twice here and gets each update twice; Android's
			// session record ignores a repeated registration.
			mControllers.add(controller);
		}

		public void unregisterCallback(ISessionControllerCallback controller) {
			mControllers.remove(controller);
		}

		public void destroySession() throws RemoteException {
			for (ISessionControllerCallback controller : new ArrayList<>(mControllers))
				controller.onSessionDestroyed();
		}

		public void playFromMediaId(String packageName, String mediaId, Bundle extras) throws RemoteException {
			mCallback.onPlayFromMediaId(packageName, Process.myPid(), Process.myUid(), mediaId, extras);
		}

		public void pause(String packageName) throws RemoteException {
			mCallback.onPause(packageName, Process.myPid(), Process.myUid());
		}

		public void stop(String packageName) throws RemoteException {
			mCallback.onStop(packageName, Process.myPid(), Process.myUid());
		}

		public void next(String packageName) throws RemoteException {
			mCallback.onNext(packageName, Process.myPid(), Process.myUid());
		}

		public void previous(String packageName) throws RemoteException {
			mCallback.onPrevious(packageName, Process.myPid(), Process.myUid());
		}

		public void sendCustomAction(String packageName, String action, Bundle args) throws RemoteException {
			mCallback.onCustomAction(packageName, Process.myPid(), Process.myUid(), action, args);
		}
	}
}
