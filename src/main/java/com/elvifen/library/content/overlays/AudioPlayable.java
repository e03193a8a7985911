package com.elvifen.library.content.overlays;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.elvifen.library.articlemodel.AudioOverlay;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.articlemodel.OverlayAction;
import com.elvifen.library.articlemodel.PauseOverlayAction;
import com.elvifen.library.articlemodel.PlaySlideshowOverlayAction;
import com.elvifen.library.articlemodel.ResetOverlayAction;
import com.elvifen.library.articlemodel.StartOverlayAction;
import com.elvifen.library.articlemodel.StopOverlayAction;
import com.elvifen.library.collectionview.CollectionFragment;
import com.elvifen.library.content.IPlayableContent;
import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.content.delegates.ContentPlayDelegate;
import com.elvifen.library.content.delegates.IPlayable;
import com.elvifen.library.content.overlays.binding.IOverlayActionTarget;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.utils.MediaUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.io.IOException;

/**
 * The sound of an AudioOverlay, playable apart from its view so it can go on in the background
 * while the reader moves elsewhere. Playing makes it the media manager's foreground playable, or
 * its background audio when the overlay continues playing in the background. While it plays, the
 * progress listener hears the position about once per frame of the overlay's progress images.
 */
public class AudioPlayable implements IPlayableContent {

	public interface ProgressListener {
		void onProgress(boolean isPlaying, int currentProgress, int maxProgress);
	}

	private static final int DEFAULT_PROGRESS_INTERVAL_MS = 250;
	private static final int MIN_PROGRESS_INTERVAL_MS = 50;

	private final Article _article;
	private final AudioOverlay _overlay;
	private final int _frameCount;
	private final ThreadUtils _threadUtils;
	private final MediaUtils _mediaUtils;
	private final MediaPlaybackManager _mediaManager;
	private final CollectionFragment _fragment;
	private final PlayDelegate _playDelegate = new PlayDelegate();
	private final Handler _handler = new Handler(Looper.getMainLooper());

	private MediaPlayer _player = null;
	private ProgressListener _progressListener = null;

	public AudioPlayable(Article article, AudioOverlay overlay, int frameCount, ThreadUtils threadUtils, MediaUtils mediaUtils,
			MediaPlaybackManager mediaManager, CollectionFragment fragment) {
		_article = article;
		_overlay = overlay;
		_frameCount = frameCount;
		_threadUtils = threadUtils;
		_mediaUtils = mediaUtils;
		_mediaManager = mediaManager;
		_fragment = fragment;
	}

	public Article getArticle() {
		return _article;
	}

	public AudioOverlay getAudioOverlay() {
		return _overlay;
	}

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	/** The sound's name: its file name, or the overlay's id. */
	public String getDisplayTitle() {
		if (_overlay.uri != null && _overlay.uri.getLastPathSegment() != null) {
			return _overlay.uri.getLastPathSegment();
		}
		return _overlay.id;
	}

	/** The article the sound belongs to. */
	public String getDisplaySubtext() {
		return _article.getTitle();
	}

	/** In milliseconds; 0 before the sound is loaded. */
	public long getDuration() {
		return _player == null ? 0 : Math.max(0, _player.getDuration());
	}

	/** The play position in milliseconds; 0 before playing or after a reset. */
	public int getProgress() {
		return _player == null ? 0 : Math.max(0, _player.getCurrentPosition());
	}

	public void setProgressListener(ProgressListener listener) {
		_progressListener = listener;
		reportProgress();
	}

	/**
	 * Start plays, pause and stop pause, reset goes back to the start; a slideshow action plays or,
	 * as a toggle, pauses. The caller reports the action as done.
	 */
	public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate,
			OnEventOverlayBinding.Type triggeringEvent) {
		if (action instanceof StartOverlayAction) {
			_playDelegate.play();
		} else if (action instanceof PlaySlideshowOverlayAction) {
			if (((PlaySlideshowOverlayAction) action).toggle && _playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
				_playDelegate.pause();
			} else {
				_playDelegate.play();
			}
		} else if (action instanceof PauseOverlayAction || action instanceof StopOverlayAction) {
			_playDelegate.pause();
		} else if (action instanceof ResetOverlayAction) {
			_playDelegate.reset();
		} else {
			DpsLog.d(DpsLogCategory.AUDIO, "AudioPlayable does not handle %s", action);
		}
	}

	//
	// Player
	//

	private boolean preparePlayer() {
		if (_player != null) {
			return true;
		}
		if (_overlay.uri == null) {
			DpsLog.w(DpsLogCategory.AUDIO, "Audio overlay %s has no sound", _overlay.id);
			return false;
		}
		MediaPlayer player = _mediaUtils.getMediaPlayer();
		try {
			player.setDataSource(_overlay.uri.getPath());
			player.prepare();
		} catch (IOException | IllegalStateException e) {
			DpsLog.e(DpsLogCategory.AUDIO, e, "Cannot play %s", _overlay.uri);
			player.release();
			return false;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				_playDelegate.reset();
			}
		});
		player.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
		_player = player;
		return true;
	}

	private long progressInterval() {
		long duration = getDuration();
		if (_frameCount > 0 && duration > 0) {
			return Math.max(MIN_PROGRESS_INTERVAL_MS, duration / _frameCount);
		}
		return DEFAULT_PROGRESS_INTERVAL_MS;
	}

	private final Runnable _progressRunnable = new Runnable() {
		@Override
		public void run() {
			reportProgress();
			if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
				_handler.postDelayed(this, progressInterval());
			}
		}
	};

	private void reportProgress() {
		final ProgressListener listener = _progressListener;
		if (listener != null) {
			listener.onProgress(_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING, getProgress(), (int) getDuration());
		}
	}

	/**
	 * Drives the player from the play state.
	 */
	private class PlayDelegate extends ContentPlayDelegate {
		PlayDelegate() {
			super(AudioPlayable.this);
		}

		@Override
		public boolean play() {
			if (getPlayState() == PlayState.PLAYING || !preparePlayer()) {
				return false;
			}
			if (_overlay.continuePlayingInBackground) {
				_mediaManager.setBackgroundAudioPlayable(AudioPlayable.this);
			} else {
				_mediaManager.setFocusContent(AudioPlayable.this, _fragment);
			}
			_player.start();
			boolean changed = super.play();
			_handler.removeCallbacks(_progressRunnable);
			_handler.post(_progressRunnable);
			return changed;
		}

		@Override
		public boolean pause() {
			if (getPlayState() != PlayState.PLAYING) {
				return false;
			}
			if (_player != null && _player.isPlaying()) {
				_player.pause();
			}
			boolean changed = super.pause();
			reportProgress();
			return changed;
		}

		@Override
		public boolean reset() {
			if (_player != null) {
				if (_player.isPlaying()) {
					_player.pause();
				}
				_player.seekTo(0);
			}
			boolean changed = super.reset();
			_handler.removeCallbacks(_progressRunnable);
			reportProgress();
			return changed;
		}

		/** Frees the player unless it is playing; it is made again on the next play. */
		@Override
		public void release() {
			if (getPlayState() != PlayState.PLAYING && _player != null) {
				_handler.removeCallbacks(_progressRunnable);
				_player.release();
				_player = null;
				if (getPlayState() == PlayState.PAUSED) {
					super.reset();
				}
			}
		}

		@Override
		public boolean changeVolume(float volume) {
			boolean changed = super.changeVolume(volume);
			if (changed && _player != null) {
				_player.setVolume(volume, volume);
			}
			return changed;
		}
	}
}
