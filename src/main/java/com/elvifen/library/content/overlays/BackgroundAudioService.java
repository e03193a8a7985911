/*
 * Runs as a started service around the media manager's background AudioPlayable. onStartCommand
 * applies each intent's action to the playable's play delegate. If the state ends at RESET the
 * service stops; otherwise it posts a notification for the new state. The notification's buttons
 * and its dismissal send further start commands back into onStartCommand through serviceIntent.
 */
package com.elvifen.library.content.overlays;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.elvifen.library.MainApplication;
import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.content.delegates.IPlayable;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Keeps the background audio going while the reader is elsewhere, with a notification that shows
 * what plays and can pause, resume or stop it. MediaUtils.startBackgroundAudioService sends it
 * the actions below; they act on the media manager's background audio playable.
 */
public class BackgroundAudioService extends Service {

	/**
	 * These two name this service in the explicit intents that serviceIntent builds.
	 */
	public static final String PACKAGE_NAME = "com.elvifen.library";
	public static final String CLASS_NAME = "com.elvifen.library.content.overlays.BackgroundAudioService";

	public static final String ACTION_PLAY = "PLAY_BACKGROUND_AUDIO";
	public static final String ACTION_PAUSE = "PAUSE_BACKGROUND_AUDIO";
	public static final String ACTION_TOGGLE = "TOGGLE_BACKGROUND_AUDIO";
	public static final String ACTION_STOP = "STOP_BACKGROUND_AUDIO";
	public static final String ACTION_UPDATE_NOTIFICATION = "UPDATE_BACKGROUND_AUDIO_NOTIFICATION";

	private static final int NOTIFICATION_ID = 0x0a0d10;
	private static final String CHANNEL_ID = "background_audio";

	@Inject MediaPlaybackManager _mediaManager;
	@Inject OverlayFactory _overlayFactory;

	@Override
	public void onCreate() {
		super.onCreate();
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns no binder, so the service is driven only through start commands.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent == null ? null : intent.getAction();
		final AudioPlayable playable = _mediaManager.getBackgroundAudioPlayable();

		// With a null intent or no background playable there is nothing to control, so the service
		// ends; START_NOT_STICKY keeps the system from restarting it with a null intent.
		if (playable == null || action == null) {
			stopAudioService();
			return START_NOT_STICKY;
		}

		final IPlayable player = playable.getPlayDelegate();
		if (ACTION_PLAY.equals(action)) {
			player.play();
		} else if (ACTION_PAUSE.equals(action)) {
			player.pause();
		} else if (ACTION_TOGGLE.equals(action)) {
			if (player.getPlayState() == IPlayable.PlayState.PLAYING) {
				player.pause();
			} else {
				player.play();
			}
		} else if (ACTION_STOP.equals(action)) {
			// Reset comes first because release frees the player only when the state is not
			// PLAYING; without it, a stop while playing would keep the player.
			player.reset();
			player.release();
			stopAudioService();
			return START_NOT_STICKY;
		} else if (!ACTION_UPDATE_NOTIFICATION.equals(action)) {
			DpsLog.w(DpsLogCategory.AUDIO, "BackgroundAudioService: unknown action %s", action);
		}

		// A toggle from PLAYING, for example, leaves PAUSED and posts a paused notification; only
		// a state back at RESET ends the service.
		if (player.getPlayState() == IPlayable.PlayState.RESET) {
			stopAudioService();
		} else {
			showNotification(playable, player.getPlayState() == IPlayable.PlayState.PLAYING);
		}
		return START_NOT_STICKY;
	}

	private void showNotification(AudioPlayable playable, boolean playing) {
		NotificationCompat.Builder builder = _overlayFactory.getBuilderForAudioNotification(this);
		// Android 8 and later need a channel; creating one whose id already exists leaves that
		// channel in place, and low importance posts without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
			builder.setChannelId(CHANNEL_ID);
		}
		// Only a playing notification is ongoing, so a paused one can be swiped away, which fires
		// the stop intent set as its delete intent.
		builder.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(playable.getDisplayTitle())
				.setContentText(playable.getDisplaySubtext())
				.setOngoing(playing)
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, null,
						serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, null, serviceIntent(ACTION_STOP))
				.setDeleteIntent(serviceIntent(ACTION_STOP));
		Notification notification = builder.build();

		// While playing the service runs in the foreground. When paused it leaves the foreground
		// but keeps the notification, posting it again under the same id.
		if (playing) {
			startForeground(NOTIFICATION_ID, notification);
		} else {
			stopForeground(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		}
	}

	private PendingIntent serviceIntent(String action) {
		Intent intent = new Intent(action);
		intent.setClassName(PACKAGE_NAME, CLASS_NAME);
		// The action's hash as request code gives each action its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes one that already exists.
		return PendingIntent.getService(this, action.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void stopAudioService() {
		// Both removals are needed: stopForeground drops the notification when the service was in
		// the foreground, and cancel drops it when it was posted with notify after a pause.
		stopForeground(true);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		stopSelf();
	}
}
