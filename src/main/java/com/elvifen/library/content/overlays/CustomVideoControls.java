/*
 * Builds the bar in code after inflating the factory's layout into it, then ties it to one
 * CustomVideoView. The view's play state changes reach onPlayStateChange, which swaps the play
 * icon and calls updateProgress. updateProgress copies duration and position into the seek bar and
 * polls every 250 ms while the video plays and the bar is visible. Clicks go out through the two
 * signals, touches restart the hide runnable, and hiding stops the polling.
 */
package com.elvifen.library.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.elvifen.library.MainApplication;
import com.elvifen.library.content.delegates.IPlayable;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * A bar under a video: a play/pause button, a seek bar that follows the video and seeks it when
 * dragged, and a button to enter or leave full screen. The buttons only report clicks (the play
 * button with the state asked for); the owner acts on them. With the hide timer on, the bar hides
 * itself a few seconds after it was last touched.
 */
public class CustomVideoControls extends LinearLayout implements CustomVideoView.OnPlayStateChangeListener {

	public enum FullscreenState {
		YES, NO
	}

	private static final int HIDE_DELAY_MS = 3000;
	private static final int PROGRESS_INTERVAL_MS = 250;

	@Inject SignalFactory _signalFactory;
	@Inject ViewFactory _viewFactory;

	private SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	private SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
	private ImageButton _playButton;
	private ImageButton _fullscreenButton;
	private SeekBar _seekBar;
	private CustomVideoView _videoView = null;
	private boolean _hideTimerEnabled = false;

	public CustomVideoControls(Context context) {
		super(context);
		init(context);
	}

	public CustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Injection must come first, since the signals and the inflation use the injected
		// factories.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();

		_viewFactory.inflateVideoControls(context, this);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Alpha 0x99 is 153 of 255, which is black at 60 percent opacity.
		setBackgroundColor(Color.argb(0x99, 0, 0, 0));

		_playButton = new ImageButton(context);
		_playButton.setImageResource(android.R.drawable.ic_media_play);
		_playButton.setBackgroundColor(Color.TRANSPARENT);
		_playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				restartHideTimer();
				// Asks for the opposite of what the video is doing; with no video view attached it
				// always asks for PLAYING.
				boolean playing = _videoView != null && _videoView.isPlaying();
				_togglePlayClickedSignal.dispatch(playing ? IPlayable.PlayState.PAUSED : IPlayable.PlayState.PLAYING);
			}
		});
		addView(_playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		_seekBar = new SeekBar(context);
		_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; the setProgress calls in updateProgress report fromUser as
				// false, so polling never seeks the video back.
				if (fromUser && _videoView != null) {
					_videoView.seekTo(progress, true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The hide timer stops while the thumb is held, so the bar cannot vanish mid-drag;
				// releasing it starts the full three seconds again.
				removeCallbacks(_hideRunnable);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				restartHideTimer();
			}
		});
		// Zero width with weight 1 gives the seek bar all the width the two buttons leave.
		addView(_seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		_fullscreenButton = new ImageButton(context);
		_fullscreenButton.setBackgroundColor(Color.TRANSPARENT);
		_fullscreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_fullscreenClickedSignal.dispatch(null);
			}
		});
		addView(_fullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setFullscreenState(FullscreenState.NO);
	}

	public void setCustomVideoView(CustomVideoView videoView) {
		_videoView = videoView;
		videoView.addOnPlayStateChangeListener(this);
		// Syncs at once, so the seek bar fills without waiting for the next play state change.
		updateProgress();
	}

	/** Dispatches the play state the button asks for: PLAYING or PAUSED. */
	public Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
		return _togglePlayClickedSignal;
	}

	public Signal<Void> getFullscreenClickedSignal() {
		return _fullscreenClickedSignal;
	}

	public void setFullscreenState(FullscreenState state) {
		_fullscreenButton.setImageResource(state == FullscreenState.YES ? android.R.drawable.ic_menu_close_clear_cancel
				: android.R.drawable.ic_menu_crop);
	}

	/** In milliseconds. */
	public void setSeekBarProgress(int progress) {
		_seekBar.setProgress(progress);
	}

	public int getSeekBarProgress() {
		return _seekBar.getProgress();
	}

	public void setHideTimerEnabled(boolean enabled) {
		_hideTimerEnabled = enabled;
		restartHideTimer();
	}

	private void restartHideTimer() {
		// Cancelling first keeps at most one pending hide, and when the timer is off this only
		// cancels. A touch at 1000 ms hides the bar at 4000 ms unless another touch comes first.
		removeCallbacks(_hideRunnable);
		if (_hideTimerEnabled) {
			postDelayed(_hideRunnable, HIDE_DELAY_MS);
		}
	}

	private final Runnable _hideRunnable = new Runnable() {
		@Override
		public void run() {
			// INVISIBLE keeps the bar's space in the layout, and the visibility change stops
			// progress polling through onVisibilityChanged.
			setVisibility(INVISIBLE);
		}
	};

	private final Runnable _progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};

	private void updateProgress() {
		// Removing any queued poll first keeps at most one pending, however often this is called.
		removeCallbacks(_progressRunnable);
		if (_videoView == null) {
			return;
		}
		// Values are copied only once the video is prepared; before that the bar keeps what it
		// had.
		if (_videoView.isPrepared()) {
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_videoView.getProgress());
		}
		// Polling stops once the video pauses or the bar is hidden; a later play state change or
		// visibility change starts it again.
		if (_videoView.isPlaying() && getVisibility() == VISIBLE) {
			postDelayed(_progressRunnable, PROGRESS_INTERVAL_MS);
		}
	}

	@Override
	public void onPlayStateChange(Playing isPlaying) {
		_playButton.setImageResource(isPlaying == Playing.YES ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
		updateProgress();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// The null check covers calls that arrive before init has built the seek bar; this
		// callback also fires when an ancestor's visibility changes.
		if (_seekBar != null) {
			updateProgress();
		}
	}
}
