/*
 * Plays one video overlay fullscreen, sharing play state and position with a view model that the
 * MediaPlaybackManager holds. onCreate builds the views and wires the video callbacks and control
 * signals. onStart prepares the video, and onReady seeks to the saved position and may start
 * playback. onStop saves the position and play state into the model without notifying anyone and
 * unprepares the video. When the activity is finishing, onDestroy sets both values again with
 * notification, so other listeners see the final state. Tracker events bracket playback, and which
 * lifecycle step sends the stop event depends on the model's playInContext flag.
 */
package com.elvifen.library.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.VideoOverlayTracker;
import com.elvifen.library.articlemodel.VideoOverlay;
import com.elvifen.library.collectionview.model.AbstractContentViewModel;
import com.elvifen.library.collectionview.model.VideoOverlayViewModel;
import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.content.delegates.IPlayable;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.factories.ViewFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Provides a fullscreen activity for rendering video overlays.
 */
public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener,
        CustomVideoView.OnReadyListener {

    /**
     * Set when playback ends while the activity is not resumed. onResume consumes it with
     * compareAndSet, so finish runs only once.
     */
    private final AtomicBoolean _finishOnResume = new AtomicBoolean(false);
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    ViewFactory _viewFactory;
    private VideoOverlayTracker _tracker;
    private VideoOverlayViewModel _videoViewModel;
    private CustomVideoView _videoView = null;

    private FullscreenCustomVideoControls _videoControls = null;
    /**
     * Only the first onReady may start a video that does not play in context on its own. Later
     * readies, after onStart prepares again, play only if the model says it is playing.
     */
    private boolean _isFirstTimeBeingReady = true;
    /**
     * Set on each onStart and cleared once onReady or the play button has sent a start event, so
     * each start sends trackVideoStart at most once.
     */
    private boolean _needsAnalyticsStartEvent = false;
    /**
     * Null means the value has not been asked for yet. After the first call, the DeviceUtils
     * answer is kept for the life of this instance.
     */
    private Boolean _immersiveModeEnabled = null;
    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            finish();
        }
    };

    public FullscreenVideoActivity() {
        // Injection happens in the constructor, so the three injected fields are set before
        // Android calls onCreate. This needs the application graph to exist already.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _videoViewModel = _mediaManager.getFullscreenVideoOverlay();
        // The manager must hold a fullscreen overlay before this activity is started; otherwise
        // onCreate throws.
        if (_videoViewModel == null) {
            throw new IllegalStateException("View model did not contain the video overlay");
        }
        _tracker = (VideoOverlayTracker)_videoViewModel.getTracker();

        // Removed again in onDestroy.
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        VideoOverlay model = _videoViewModel.model;

        ViewGroup main = _viewFactory.createFullscreenVideoView(this);
        setContentView(main);

        _videoView = (CustomVideoView)main.findViewById(R.id.videoView);
        _videoView.setDataUri(model.uri);
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);
        // When the model does not allow pausing, taps are ignored, so the controls can never be
        // shown this way.
        _videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_videoViewModel.model.allowPause) {
                    return;
                }

                toggleControlVisibility();
            }
        });

        _videoControls = (FullscreenCustomVideoControls) main.findViewById(R.id.videoControls);
        _videoControls.setCustomVideoView(_videoView);
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // If the saved seek time equals the time recorded when playback last finished, the video
        // was left at its end, so it is reset. For example, finished at 30000 with a seek time of
        // 30000 resets, while a seek time of 12000 keeps the position.
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
            _videoViewModel.reset();
        }

        getDeviceFlippedSignal().add(_deviceFlippedHandler);
    }

    @Override
    public void onReady() {
        // The loaded video is seeked to the model's position, and the seek bar is set to match.
        adjustVideoControlsPositionInImmersiveMode();
        int seekTime = _videoViewModel.getSeekTime();

        _videoView.seekTo(seekTime, true);
        _videoControls.setSeekBarProgress(seekTime);

        // Play if the view model is playing, or on the first ready when the
        // video does not play in context.
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
            // Clearing the flag stops the play button from sending a second start. Videos that do
            // not play in context send a start event here; in-context videos send only a resume.
            _needsAnalyticsStartEvent = false;
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            } else {
                _tracker.trackVideoResume(_videoView.getProgress());
            }

            _videoView.play();
        }

        // Cleared after every ready, whether or not playback began. A later onReady (for example,
        // after returning from the background, where onStop saved the state as paused) will not
        // autoplay.
        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can change the screen size and the navigation bar side, so the
        // control margins are worked out again.
        adjustVideoControlsPositionInImmersiveMode();
    }

    @Override
    public void onFinishedPlaying() {
        // In-context playback sends its stop events here. Out-of-context playback sends them in
        // onDestroy when the activity finishes.
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
        }

        // The finished position is stored before reset, so the next onCreate can compare it with
        // the seek time.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();

        // finish is called only while resumed; otherwise it is deferred through the flag to
        // onResume.
        if (isActivityResumed()) {
            finish();
        } else {
            _finishOnResume.set(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        _needsAnalyticsStartEvent = true;
        // Paired with unprepare in onStop, so the video is prepared again on each return to the
        // foreground.
        _videoView.prepare();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_finishOnResume.compareAndSet(true, false)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs only for a real exit, not for a configuration change. _videoView is passed as the
        // sender, so this activity's own isPlaying handler ignores the dispatch.
        if (isFinishing()) {
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, AbstractContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, AbstractContentViewModel.DispatchChange.YES);

            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }
        }

        // Runs on every destroy, including recreation after a configuration change.
        _videoView.close();
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
    }

    @Override
    public void finish() {
        super.finish();

        // Disable the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reload the activity when a new intent arrives.
        recreate();
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
        // A playback error ends the video the same way a normal finish does: tracking, saving the
        // finished position, reset and closing.
        onFinishedPlaying();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is dispatched first. The hide timer is only changed while the controls are
        // visible: off on touch down, back on at touch up.
        boolean result = super.dispatchTouchEvent(ev);

        // If the video controls are visible, there is a timer to auto-hide them.
        // Disable the auto hide while the user interacts with the media controls
        if (_videoControls.getVisibility() == View.VISIBLE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                _videoControls.setHideTimerEnabled(false);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                _videoControls.setHideTimerEnabled(true);
            }
        }

        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Store the current progress and play state in the view model without dispatching.
        if (_videoView.isPrepared()) {
            // Position and state are saved only when the video is prepared.
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
            // When the activity is just going to the background, the state is saved as paused, so
            // returning does not autoplay. On rotation or finish, the real state is kept, so the
            // new instance or onDestroy can use it.
            if (!isChangingConfigurations() && !isFinishing()) {
                _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.NO);
            } else {
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, AbstractContentViewModel.DispatchChange.NO);
            }
        }

        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            // The pause is tracked before pausing, while getProgress still gives the position at
            // which playback stopped.
            _tracker.trackVideoPause(_videoView.getProgress());

            _videoView.pause();
        }

        _videoView.unprepare();

        // Stop events are sent here only when the activity is going to the background. Rotation
        // sends none, and finishing leaves stop tracking to onDestroy or onFinishedPlaying.
        if (!isChangingConfigurations() && !isFinishing()) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
        }
    }

    private void toggleControlVisibility() {
        // Every tap on the video, showing or hiding, sends trackStart(false).
        _tracker.trackStart(false);

        // The hide timer is turned off before hiding and turned on after showing, so it only runs
        // while the controls are visible.
        if (_videoControls.getVisibility() == View.VISIBLE) {
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);
        } else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }

    @SuppressLint("NewApi")
    private void adjustVideoControlsPositionInImmersiveMode() {
        if (isImmersiveModeEnabled()) {
            /*
                Place the controls at the bottom of the screen and keep them clear of the
                soft navigation bar:
                   1. Navigation bar at bottom: reduce top margin by its height
                   2. Navigation bar at right: set right margin to its width
                   3. Navigation bar at left: set left margin to its width
             */
            Point deviceScreenSize = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(deviceScreenSize);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, _videoControls.getHeight());
            // The controls are placed at the bottom of the real screen. For example, a screen
            // height of 1920 and controls 150 high give a top margin of 1770; a bottom navigation
            // bar 144 high lowers it to 1626. Any position other than the three cases leaves only
            // this top margin.
            params.topMargin = deviceScreenSize.y - _videoControls.getHeight();

            switch (_deviceUtils.getSoftNavigationBarPosition(this)) {
                case BOTTOM:
                    params.topMargin -= _deviceUtils.getSoftNavigationBarHeightInActivity(this);
                    break;
                case RIGHT:
                    params.leftMargin = 0;
                    params.rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
                    break;
                case LEFT:
                    params.leftMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
                    params.rightMargin = 0;
                    break;
            }

            _videoControls.setLayoutParams(params);
        }
    }

    private boolean isImmersiveModeEnabled() {
        if (_immersiveModeEnabled == null) {
            // Asked once. Later rotations reuse the cached answer.
            _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled(this);
        }

        return _immersiveModeEnabled;
    }

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {

        @Override
        public void onDispatch(Object sender) {
            // Changes this activity dispatches itself, with _videoView as the sender, are ignored.
            if (sender == _videoView) {
                return;
            } else if (!_videoViewModel.isPlaying()) {
                // Playback was stopped elsewhere, so close this activity.
                _videoView.close();
                finish();
            }
        }
    };

    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {

        @Override
        public void onDispatch(IPlayable.PlayState to) {
            if (to == IPlayable.PlayState.PLAYING) {
                // On the first play after an onStart in which onReady did not autoplay, a start
                // event is sent once before the resume.
                if (_needsAnalyticsStartEvent) {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(false);
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }

                // A resume is tracked on every play, including the first one.
                _tracker.trackVideoResume(_videoView.getProgress());

                _videoView.play();
            } else if (to == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());

                _videoView.pause();
            } else {
                // Only PLAYING and PAUSED are expected; any other state throws.
                throw new IllegalArgumentException("Unexpected play state: " + to);
            }
        }
    };

    private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Flipping the device can move the navigation bar, so the control margins are worked
            // out again.
            adjustVideoControlsPositionInImmersiveMode();
        }
    };

}
