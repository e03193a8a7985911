package com.elvifen.library.content.overlays;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Plays one video on a surface with a MediaPlayer that it makes on demand (prepare or play) and
 * frees on unprepare, keeping the position so playback can go on from there. Listeners hear when
 * it is ready, finished, fails and starts or stops playing.
 */
public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback {

	public enum State {
		UNPREPARED, PREPARING, READY, PLAYING, PAUSED
	}

	public interface OnErrorListener {
		void onError(MediaPlayer mediaPlayer, int what, int extra);
	}

	public interface OnFinishedListener {
		void onFinishedPlaying();
	}

	public interface OnReadyListener {
		void onReady();
	}

	public interface OnPlayStateChangeListener {
		enum Playing {
			YES, NO
		}

		void onPlayStateChange(Playing isPlaying);
	}

	@Inject SignalFactory _signalFactory;
	@Inject MediaUtils _mediaUtils;

	private final List<OnErrorListener> _errorListeners = new ArrayList<>();
	private final List<OnFinishedListener> _finishedListeners = new ArrayList<>();
	private final List<OnReadyListener> _readyListeners = new ArrayList<>();
	private final List<OnPlayStateChangeListener> _playStateListeners = new ArrayList<>();
	private SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

	private Uri _uri = null;
	private Dimension _size = null;
	private MediaPlayer _player = null;
	private State _state = State.UNPREPARED;
	private boolean _playWhenReady = false;
	private boolean _surfaceReady = false;
	/** The position kept while there is no player, and applied once one is ready. */
	private int _position = 0;

	public CustomVideoView(Context context) {
		super(context);
		init();
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_creatingMediaPlayerSignal = _signalFactory.createSignal();
		getHolder().addCallback(this);
	}

	public void setDataUri(Uri uri) {
		if (_uri != null && !_uri.equals(uri)) {
			unprepare();
			_position = 0;
		}
		_uri = uri;
	}

	/** The size the video is shown at, in place of what the layout gives. */
	public void setSize(Dimension size) {
		_size = size;
		requestLayout();
	}

	public Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
		return _creatingMediaPlayerSignal;
	}

	public void addOnErrorListener(OnErrorListener listener) {
		_errorListeners.add(listener);
	}

	public void addOnFinishedListener(OnFinishedListener listener) {
		_finishedListeners.add(listener);
	}

	public void addOnReadyListener(OnReadyListener listener) {
		_readyListeners.add(listener);
	}

	public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
		_playStateListeners.add(listener);
	}

	public State getState() {
		return _state;
	}

	public boolean isPrepared() {
		return _state == State.READY || _state == State.PLAYING || _state == State.PAUSED;
	}

	/** Also while the ready listeners hear of a video whose pending play starts right after them. */
	public boolean isPlaying() {
		return _state == State.PLAYING || (_state == State.READY && _playWhenReady);
	}

	/** In milliseconds. */
	public int getProgress() {
		return isPrepared() ? _player.getCurrentPosition() : _position;
	}

	/** In milliseconds; 0 until prepared. */
	public int getDuration() {
		return isPrepared() ? _player.getDuration() : 0;
	}

	/**
	 * Makes the player and loads the video; the ready listeners hear when it can play.
	 */
	public void prepare() {
		if (_state != State.UNPREPARED || _uri == null) {
			return;
		}
		_player = _mediaUtils.getMediaPlayer();
		_creatingMediaPlayerSignal.dispatch(this);
		_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				_state = State.READY;
				if (_position > 0) {
					mp.seekTo(_position);
				}
				for (OnReadyListener listener : new ArrayList<>(_readyListeners)) {
					listener.onReady();
				}
				if (_playWhenReady && _state == State.READY) {
					play();
				}
			}
		});
		_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				_position = mp.getCurrentPosition();
				// a finished video is stopped, not paused: listeners hear of it once it no longer reports PLAYING
				_state = State.PAUSED;
				notifyPlayState(OnPlayStateChangeListener.Playing.NO);
				for (OnFinishedListener listener : new ArrayList<>(_finishedListeners)) {
					listener.onFinishedPlaying();
				}
			}
		});
		_player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				for (OnErrorListener listener : new ArrayList<>(_errorListeners)) {
					listener.onError(mp, what, extra);
				}
				release();
				return true;
			}
		});
		try {
			_player.setDataSource(getContext(), _uri);
			if (_surfaceReady) {
				_player.setDisplay(getHolder());
			}
			_state = State.PREPARING;
			_player.prepareAsync();
		} catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
			DpsLog.e(DpsLogCategory.OVERLAYS, e, "Cannot open video %s", _uri);
			for (OnErrorListener listener : new ArrayList<>(_errorListeners)) {
				listener.onError(_player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			release();
		}
	}

	/** Plays, preparing first when needed. */
	public void play() {
		_playWhenReady = true;
		if (_state == State.UNPREPARED) {
			prepare();
		} else if (_state == State.READY || _state == State.PAUSED) {
			_player.start();
			setState(State.PLAYING);
		}
	}

	public void pause() {
		_playWhenReady = false;
		if (_state == State.PLAYING) {
			_player.pause();
			setState(State.PAUSED);
		}
	}

	/**
	 * @param keepUntilPrepared whether a position given while there is no player is kept and
	 *                          applied once one is ready
	 */
	public void seekTo(int millis, boolean keepUntilPrepared) {
		if (isPrepared()) {
			_player.seekTo(millis);
			_position = millis;
		} else if (keepUntilPrepared || _state == State.UNPREPARED) {
			_position = millis;
		}
	}

	/** Frees the player, keeping the position. */
	public void unprepare() {
		if (isPrepared()) {
			_position = _player.getCurrentPosition();
		}
		_playWhenReady = false;
		release();
	}

	/** Frees the player and forgets every listener. */
	public void close() {
		unprepare();
		_errorListeners.clear();
		_finishedListeners.clear();
		_readyListeners.clear();
		_playStateListeners.clear();
		_creatingMediaPlayerSignal.removeAll();
	}

	private void release() {
		boolean wasPlaying = _state == State.PLAYING;
		if (_player != null) {
			_player.release();
			_player = null;
		}
		_state = State.UNPREPARED;
		if (wasPlaying) {
			notifyPlayState(OnPlayStateChangeListener.Playing.NO);
		}
	}

	/** Listeners hear that playing stops while the video still reports PLAYING, and that it starts once it does. */
	private void setState(State state) {
		final boolean wasPlaying = _state == State.PLAYING;
		if (wasPlaying && state != State.PLAYING) {
			notifyPlayState(OnPlayStateChangeListener.Playing.NO);
		}
		_state = state;
		if (!wasPlaying && state == State.PLAYING) {
			notifyPlayState(OnPlayStateChangeListener.Playing.YES);
		}
	}

	private void notifyPlayState(OnPlayStateChangeListener.Playing playing) {
		for (OnPlayStateChangeListener listener : new ArrayList<>(_playStateListeners)) {
			listener.onPlayStateChange(playing);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (_size != null && _size.width > 0 && _size.height > 0) {
			setMeasuredDimension(resolveSize(_size.width, widthMeasureSpec), resolveSize(_size.height, heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_surfaceReady = true;
		if (_player != null) {
			_player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		_surfaceReady = false;
		if (_player != null) {
			_player.setDisplay(null);
		}
	}
}
