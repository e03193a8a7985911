package com.elvifen.library.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.elvifen.library.MainApplication;
import com.elvifen.library.content.overlays.AudioPlayable;
import com.elvifen.library.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class used to interact with the Android Audio framework. This
 * class knows how to register/unregister components that interact with
 * AudioManager such as MediaButtonEventReceiver and RemoteControlClient.
 *
 * @see android.media.MediaPlayer
 * @see android.media.AudioManager
 * @see android.media.RemoteControlClient
 */
@Singleton
public class MediaUtils {

    /**
     * Looked up once from the application context at construction.
     */
    private final AudioManager _audioManager;

    @Inject
    public MediaUtils() {
        _audioManager = (AudioManager)MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Registers a {@link BroadcastReceiver} with the global {@link AudioManager}.
     *
     * @param mediaButtonIntentReceiver An {@link BroadcastReceiver} that
     * will receive {@code MEDIA_BUTTON} intents and react to them accordingly.
     */
    public void registerMediaButtonEventReceiver(BroadcastReceiver mediaButtonIntentReceiver) {
        // Only the receiver's class name is used, not the instance. The system targets a component
        // of that class in this app's package.
        ComponentName mediaButtonComponent = new ComponentName(MainApplication.getAppContext().getPackageName(),
                                                               mediaButtonIntentReceiver.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
    }

    /**
     * Registers and configures a {@link RemoteControlClient} with our {@link AudioManager}
     * instance. Also registers the given {@link BroadcastReceiver} with
     * the global {@link AudioManager} for {@code MEDIA_BUTTON} intents.
     *
     * @param mediaButtonIntentReceiver An {@link BroadcastReceiver} that will
     * receive {@code MEDIA_BUTTON} intents and react to them accordingly.
     *
     * @return A RemoteControlClient object that must be stored and 
     * correctly unregistered when no longer needed.
     *
     * @see #unregisterRemoteControlClient(android.media.RemoteControlClient)
     */
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver mediaButtonIntentReceiver) {

        // So we can get events from the headset playback controls
        registerMediaButtonEventReceiver(mediaButtonIntentReceiver);

        // We need pending intent to init the client
        ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(),
                                                        mediaButtonIntentReceiver.getClass().getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(componentName);
        // Request code 0 and no flags mean an equal intent returns the existing PendingIntent
        // rather than a new one.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);

        RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);

        // The client must later be passed to unregisterRemoteControlClient.
        _audioManager.registerRemoteControlClient(remoteControlClient);

        // Set our flags accordingly
        int flags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
        // Only play, pause and stop are advertised; other transport keys stay disabled.
        flags |= RemoteControlClient.FLAG_KEY_MEDIA_PAUSE;
        flags |= RemoteControlClient.FLAG_KEY_MEDIA_STOP;
        remoteControlClient.setTransportControlFlags(flags);

        return remoteControlClient;
    }

    /**
     * Unregister the given {@link RemoteControlClient}.
     *
     * @param remoteControlClient
     *
     * @see #registerRemoteControlClient(android.content.BroadcastReceiver)
     */
    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
        // Unregisters only the client. The media button receiver registered alongside it stays
        // registered.
        _audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    /**
     * This can be used if direct access to the global {@link AudioManager} instance is needed.
     *
     * @return The global {@link AudioManager} of system services.
     */
    public AudioManager getAudioManager() {
        return _audioManager;
    }

    /**
     * @return Allocates a new {@link MediaPlayer} object. In order to play a given media source,
     * a data source must be set on it.
     */
    public MediaPlayer getMediaPlayer() {
        // Each call creates a new player, which the caller owns and must release.
        return new MediaPlayer();
    }

    /**
     * Kick off the {@link BackgroundAudioService} with the URI of the given
     * {@link AudioPlayable} instance.
     *
     * @param playable Reference to an {@link AudioPlayable} object.
     * @param action This will be passed to {@link BackgroundAudioService}
     * as the action of the intent
     */
    public void startBackgroundAudioService( AudioPlayable playable, String action ) {

        // Create a intent to pass to the service
        Intent intent = new Intent(action);
        // String.valueOf turns a null uri into the string "null" rather than omitting the extra.
        intent.putExtra("playable_uri", String.valueOf(playable.getAudioOverlay().uri));
        // The explicit class name selects the service, so the action does not pick the target; it
        // only tells the service what to do.
        intent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME );

        // Start the service
        MainApplication.getAppContext().startService(intent);
    }
}
