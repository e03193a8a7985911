package com.elvifen.library.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.AudioOverlay;
import com.elvifen.library.collectionview.CollectionFragment;
import com.elvifen.library.collectionview.model.VideoOverlayViewModel;
import com.elvifen.library.content.delegates.IPlayable;
import com.elvifen.library.content.overlays.AudioPlayable;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks one foreground playable and one background audio item. It also receives the noisy-audio
 * and media-button broadcasts in onReceive.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
	@Inject
	MediaUtils _mediaUtils;
	
	private VideoOverlayViewModel _fullscreenVideoOverlay;
	private IPlayableContent _foregroundPlayable;
	
	/**
	 * Static, so the background audio reference is shared by all instances. The listener reads it
	 * through the class name.
	 */
	private static AudioPlayable _backgroundAudioPlayable;
	private RemoteControlClient _backgroundAudioRemoteControlClient;
	
	private CollectionFragment _fragment;

    /**
	 * Creates a new instance of the MediaPlaybackManager and injects its dependencies
	 * when the application is available
	 */
	@Inject
	public MediaPlaybackManager()
	{
		_fullscreenVideoOverlay = null;
		_foregroundPlayable = null;
		_backgroundAudioRemoteControlClient = null;
		
		_fragment = null;
		
        // Injects only when the application exists. When this object is built through the
        // adapter's get(), its members are injected again afterward.
        Context applicationContext = MainApplication.getApplication();
		if (applicationContext != null)
		{
	        MainApplication.getApplication().getApplicationGraph().inject(this);
		}
	}
	
	//==============================================================================================
	// Methods
	//==============================================================================================
	//TODO: We are way too open to being manipulated from multiple threads
	//Sets the video overlay that is in full screen mode
	public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel overlay) {
		_fullscreenVideoOverlay = overlay;
	}
	
	//Returns the full screen overlay
	public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
		return _fullscreenVideoOverlay;
	}
	
	/**
	 * Sets the new foreground playable, stopping playback for the previous one
	 * @param playable the next item to play
	 */
	public void setFocusContent(IPlayableContent playable, CollectionFragment fragment) {
		// Setting the same playable again does nothing, including the fragment update.
		if (_foregroundPlayable != playable) {
            // determine if we should kill the active background audio
			boolean stopBackgroundAudio = (playable != null) ? true : false;
			stopPlayables(stopBackgroundAudio, true);

			_foregroundPlayable = playable;
			
			// The stop handler is moved so that only the newest fragment's stop signal pauses
			// playback.
			if (_fragment != fragment) {
				if (_fragment != null) {
					_fragment.getStoppedSignal().remove(_fragmentPausedHandler);
				}
				
				if (fragment != null) {
					_fragment = fragment;
					_fragment.getStoppedSignal().add(_fragmentPausedHandler);
				}
			}
		}
	}
	
	/**
	 * Sets the new background playable, stopping playback for the previous one
	 */
	public void setBackgroundAudioPlayable(AudioPlayable playable) {
		
		//Don't set the background audio playable to the same thing
		if (_backgroundAudioPlayable != playable) {
			// determine if we should kill the active foreground playable
			boolean stopForegroundPlayable = (playable != null) ? true : false;
			// The old background audio is always stopped. A non-null replacement also stops the
			// foreground playable.
			stopPlayables(true, stopForegroundPlayable);
			if (_backgroundAudioPlayable != null) {
				// The listener is detached before the reference changes, so the old item's state
				// changes stop reaching it.
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
			}
			
			_backgroundAudioPlayable = playable;

			if (_backgroundAudioPlayable != null) {
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);

				//Force an update on the audio state for this audio item
				_backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
			}
		}
		
		// This runs even when the playable is unchanged, so the client is registered and the
		// metadata refreshed on every call. The subtext fills the author, artist and album fields.
		if (_backgroundAudioPlayable != null) {
			_backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

			String articleTitle = _backgroundAudioPlayable.getDisplaySubtext();

			RemoteControlClient.MetadataEditor editor =
				_backgroundAudioRemoteControlClient.editMetadata(true)
						.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
						.putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, articleTitle)
						.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, articleTitle)
						.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, articleTitle)
						.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());

			editor.apply();
			// Set after the metadata, this reports PLAYING whatever state the forced callback
			// above saw.
			_backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		} else if (_backgroundAudioRemoteControlClient != null) {
			// With no background audio left, the client is unregistered and cleared.
			_mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
			_backgroundAudioRemoteControlClient = null;
		}
	}
	
	private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {
		@Override
		public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState newState) {
			//Only react to state changes of the current background audio.
			if (MediaPlaybackManager._backgroundAudioPlayable == playable) {
				//The background audio has changed state. Update the NotificationBar accordingly.
				_mediaUtils.startBackgroundAudioService(MediaPlaybackManager._backgroundAudioPlayable,
						"UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
				if (_backgroundAudioRemoteControlClient != null) {
					_backgroundAudioRemoteControlClient.setPlaybackState(
							newState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
		}
	};
	
	/**
	 * Each item is paused before it is released. The foreground reference is cleared here; the
	 * background one is left for the caller to replace.
	 */
	private void stopPlayables(boolean stopBackgroundAudio, boolean stopForegroundAudio) {
		if (_backgroundAudioPlayable != null && stopBackgroundAudio) {
			_backgroundAudioPlayable.getPlayDelegate().pause();
			_backgroundAudioPlayable.getPlayDelegate().release();
		}
		
		if (_foregroundPlayable != null && stopForegroundAudio) {
			_foregroundPlayable.getPlayDelegate().pause();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}
	
	/**
	 * Gets the foreground playable content
	 * @return the current foreground content
	 */
	public IPlayableContent getFocusContent() {
		return _foregroundPlayable;
	}

    public AudioPlayable getBackgroundAudioPlayable() {
        return _backgroundAudioPlayable;
    }
	
	/**
	 * Release the foreground playable object, if exists
	 */
	public void onFocusEntityChanged() {
		// Focus changed so before we switch to the next element destroy current item
		if (_foregroundPlayable != null) {
			// The foreground playable is reset rather than paused before it is released.
			_foregroundPlayable.getPlayDelegate().reset();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	/**
	 * Pauses playback when the audio output becomes noisy and forwards media button
	 * presses to the background audio service.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The key event extra is read for every broadcast but used only in the media-button
		// branch.
		KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		//Handle Audio detaching:
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
			// Only foreground audio is paused; other foreground playables keep running.
			if (_foregroundPlayable instanceof AudioPlayable) {
				IPlayable playDelegate = _foregroundPlayable.getPlayDelegate();
				AudioOverlay audioOverlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();
				DpsLog.d(DpsLogCategory.AUDIO,
						"Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s",
						audioOverlay.id);
				playDelegate.pause();
			}
			
			if (_backgroundAudioPlayable != null) {
				DpsLog.d(DpsLogCategory.AUDIO,
						"Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s",
						_backgroundAudioPlayable.getAudioOverlay().id);
				_backgroundAudioPlayable.getPlayDelegate().pause();
			}
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(action) &&
				_backgroundAudioPlayable != null &&
				event.getAction() == KeyEvent.ACTION_UP) {
			//Handle MEDIA_BUTTON actions
			String backgroundAudioAction = null;
			// Any other key code leaves the action null and is ignored.
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					backgroundAudioAction = "TOGGLE_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					backgroundAudioAction = "STOP_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					backgroundAudioAction = "PLAY_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					backgroundAudioAction = "PAUSE_BACKGROUND_AUDIO";
					break;
			}
			
			if (backgroundAudioAction != null) {
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, backgroundAudioAction);
			}
		}
	}
	
	//==============================================================================================
	// Signals 	
	//==============================================================================================
	
	private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void unused)	{
                //Handle configuration changes they don't actually stop/start the Activity
                if (_fragment.getActivity() != null && !_fragment.getActivity().isChangingConfigurations()) {
                    if (_foregroundPlayable != null) {
                        _foregroundPlayable.getPlayDelegate().pause();
                        _foregroundPlayable.getPlayDelegate().release();
            
                        if (_fragment.getActivity().isFinishing()) {
                            _foregroundPlayable = null;
                        }
                    }
                }
		}
	};
}
