/*
 * Shows a video overlay on a collection page, either playing the clip in place through a
 * CustomVideoView with its controls or handing it to FullscreenVideoActivity. Taps, binding
 * actions, lifecycle events, the media manager and the shared VideoOverlayViewModel all request
 * play changes through a ContentPlayDelegate subclass. Its overrides let the base class update
 * state and then run the matching private play, pause, release or reset method on the UI thread.
 * An OverlayLifecycleDelegate subclass calls prepare, unload, autostart and view tracking as the
 * overlay nears, enters and leaves the window. Seek and playing changes that other views make to
 * the shared model arrive through signals, which are subscribed only between prepare and unload.
 */
package com.elvifen.library.content.overlays;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.OverlayTracker;
import com.elvifen.library.analytics.VideoOverlayTracker;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.articlemodel.OverlayAction;
import com.elvifen.library.articlemodel.PauseOverlayAction;
import com.elvifen.library.articlemodel.StartOverlayAction;
import com.elvifen.library.articlemodel.StopOverlayAction;
import com.elvifen.library.articlemodel.VideoOverlay;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.collectionview.gesture.HasOnDoubleTapListener;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.collectionview.model.AbstractContentViewModel;
import com.elvifen.library.collectionview.model.VideoOverlayViewModel;
import com.elvifen.library.content.IPlayableContent;
import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.content.delegates.ContentPlayDelegate;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.content.delegates.IPlayable;
import com.elvifen.library.content.overlays.binding.IOverlayActionTarget;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout
    implements HasOnDoubleTapListener, HasOnGestureListener, IPlayableContent,
    CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener,
    CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget {

  /**
   * Null unless the model plays in context; when initView wires it up, it is also used as the
   * sender tag that lets this view ignore its own model updates.
   */
  private CustomVideoView _videoView = null;
  private CustomVideoControls _videoControls = null;
  private View _videoContainer = null;

  /**
   * Keeps prepare and unload balanced, so the two view-model handlers are added at most once and
   * removed only if they were added.
   */
  private boolean _listeningToViewModel = false;

  /**
   * The Start binding action still waiting on playback: onFinishedPlaying calls done(), while
   * reset, onError or a newer Start action calls cancel().
   */
  private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
  /**
   * Set by each in-view play and cleared by reset; onReady reads it to decide whether to restore
   * the model's seek time, and single taps read it to choose between toggling and starting.
   */
  private boolean _hasPlayedSinceLastReset = false;
  /**
   * True only for the duration of launchFullScreenActivity, so a release that runs in that window
   * skips stop tracking.
   */
  private boolean _launchingFullScreen = false;

  private final VideoOverlayViewModel _videoViewModel;
  private final VideoOverlayTracker _tracker;

  @Inject
  BackgroundExecutor _executor;

  @Inject
  MediaPlaybackManager _mediaManager;

  @Inject
  ThreadUtils _threadUtils;

  @Inject
  ViewFactory _viewFactory;

  private final ContentPlayDelegate _playDelegate;
  private final OverlayLifecycleDelegate _lifecycleDelegate;

  /**
   * Handles the controls' play/pause button, which is only hooked up for in-context playback; any
   * state other than PLAYING or PAUSED throws.
   */
  private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler =
      new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState item) {
          if (item == IPlayable.PlayState.PLAYING) {
            // If the video sits exactly at the recorded end position, it rewinds first; for
            // example, with progress 30000 and finished seek time 30000 it seeks to 0, so play
            // restarts the clip instead of landing on the end again.
            if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
              _videoView.seekTo(0, true);
            }
            _playDelegate.play();
          }
          else if (item == IPlayable.PlayState.PAUSED) {
            _playDelegate.pause();
          }
          else {
            throw new IllegalArgumentException("Unexpected play state: " + item);
          }
        }
      };

  private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void item) {
      launchFullScreenActivity();
    }
  };

  /**
   * Hooked up in initView only for in-context playback, so the media manager learns of this
   * overlay once a player is actually being created.
   */
  private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler =
      new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView item) {
          // Let the media manager know to listen for events from this video.
          _mediaManager.setFocusContent(VideoOverlayView.this, _collectionContext.getFragment());
        }
      };

  private final Signal.Handler<CustomVideoView> _seekChangedHandler =
      new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView sender) {
          // Updates sent with this view's own video view as sender are skipped, so the view does
          // not react to seeks it made itself.
          if (sender != _videoView) {
            // If we've hit the finished-time, and we hide when done, stop playback.
            if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()
                && _videoViewModel.model.hideWhenFinishedPlaying) {
              // Reaching the finished time on a hide-when-finished overlay resets it, which hides
              // the container, instead of seeking.
              _playDelegate.reset();
            }
            else {
              int newSeekTime = _videoViewModel.getSeekTime();
              _videoView.seekTo(newSeekTime, true);
              _videoControls.setSeekBarProgress(newSeekTime);
            }
          }
        }
      };

  private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
    @Override
    public void onDispatch(Object sender) {
      // As in the seek handler, only changes from other senders are applied; the model's playing
      // flag then decides between play and pause.
      if (sender != _videoView) {
        if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
          _playDelegate.play();
        }
        else {
          _playDelegate.pause();
        }
      }
    }
  };

  private final CollectionContext _collectionContext;

  private final DynamicContentContext _contentContext;

  public VideoOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext,
                          VideoOverlayViewModel videoViewModel, SignalFactory signalFactory) {

    // The collection's activity becomes the view's context, which getContext() later passes to the
    // view factory.
    super(collectionContext.getActivity());

    _collectionContext = collectionContext;
    _contentContext = contentContext;

    _videoViewModel = videoViewModel;

    MainApplication application = MainApplication.getApplication();
    // Injection has to happen here, before initView uses _viewFactory and before the lifecycle
    // delegate is given _executor.
    application.getApplicationGraph().inject(this);
    // The model's tracker must be a VideoOverlayTracker; any other type throws ClassCastException
    // here.
    _tracker = (VideoOverlayTracker)_videoViewModel.getTracker();
    initView();

    if (_videoViewModel.model.contentDescriptionForAutomation != null) {
      setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
    }

    _playDelegate = new ContentPlayDelegate(this) {
      // Each state change is forwarded to the view on the UI thread.
      @Override
      public boolean play() {
        // Forwarding still happens when super.play() refuses, provided the model is not played in
        // context. Example: super returns false and playInContext is false, so the condition fails
        // and play() is posted, which relaunches fullscreen.
        if (!super.play() && _videoViewModel.model.playInContext) {
          return false;
        }
        VideoOverlayView.this._threadUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            VideoOverlayView.this.play();
          }
        });
        return true;
      }

      @Override
      public boolean pause() {
        // Pause and reset are forwarded only when the base delegate reports an actual state
        // change, while release is always forwarded.
        if (super.pause()) {
          VideoOverlayView.this._threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              VideoOverlayView.this.pause();
            }
          });
          return true;
        }
        return false;
      }

      @Override
      public void release() {
        super.release();
        VideoOverlayView.this._threadUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            VideoOverlayView.this.release();
          }
        });
      }

      @Override
      public boolean reset() {
        if (super.reset()) {
          VideoOverlayView.this._threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              VideoOverlayView.this.reset();
            }
          });
          return true;
        }
        return false;
      }

      @Override
      public boolean changeVolume(float newVolume) {
        return super.changeVolume(newVolume);
      }
    };

    // Created after the play delegate because its callbacks call into it. The model's autoStart
    // flag and delay are passed through, and onAutoStart is overridden below.
    _lifecycleDelegate = new OverlayLifecycleDelegate(this,
        _collectionContext.getOverlayBindingActionService(),
        _videoViewModel.model.autoStart, _videoViewModel.model.autoStartDelay,
        _collectionContext, _executor, signalFactory) {
      @Override
      public void onNear(int priority, WindowLocation location) {
        super.onNear(priority, location);
        // Prepare the view to load the video content. This will not actually trigger the video to load.
        VideoOverlayView.this.prepare();
      }

      @Override
      public void onInView() {
        super.onInView();
        // The view is tracked only when the lifecycle state actually changed, so repeated onInView
        // calls are not counted again.
        if (_prevState != _state) {
          VideoOverlayView.this._tracker.trackView();
        }
        // Prepare the view to load the video content. This will not actually trigger the video to load.
        VideoOverlayView.this.prepare();
      }

      @Override
      public void onAutoStart() {
        // If we autoplay, make sure to play the video (if it's a video overlay)
        VideoOverlayView.this._tracker.trackStart(true);
        // Going through the play delegate means the private play() still applies its IN_VIEW check
        // before anything starts.
        VideoOverlayView.this.getPlayDelegate().play();
      }

      @Override
      public void onExitFar() {
        super.onExitFar();
        // Unloads the view and closes the video, if it's there.
        VideoOverlayView.this.unload();
      }

      @Override
      public void onUnfocus() {
        super.onUnfocus();
        // Stop video playback and reset.
        VideoOverlayView.this._playDelegate.reset();
        // Unloads the view and close any loaded resources (like videos).
        VideoOverlayView.this.unload();
      }

      @Override
      public IContentLifecycle.ReadyState getReadyState() {
        // This content is always fully ready.
        return IContentLifecycle.ReadyState.FULL;
      }

      @Override
      public boolean addVisibilityBlocker(Object blocker) {
        // If we're playing, then we don't want anyone making us invisible.
        if (VideoOverlayView.this._playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
          // Refusing the blocker keeps a playing video on screen; once playback stops, blockers
          // are handled by the superclass.
          return false;
        }
        return super.addVisibilityBlocker(blocker);
      }
    };

    // Resumes when the shared model already reports playing; this runs last because the posted
    // play() reads _lifecycleDelegate.
    if (_videoViewModel.isPlaying()) {
      _playDelegate.play();
    }
  }

  private void initView() {
    // Without bounds nothing is inflated, so the video, controls and container fields all stay
    // null.
    if (_videoViewModel.model.bounds == null) {
      DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
      return;
    }

    FrameLayout.LayoutParams videoOverlayLayoutParams =
        new FrameLayout.LayoutParams(_videoViewModel.model.bounds.width(),
            _videoViewModel.model.bounds.height());

    setLayoutParams(videoOverlayLayoutParams);
    _viewFactory.inflateVideoOverlayView(getContext(), this);
    _videoControls = (CustomVideoControls) dpsFindViewById(R.id.videoControls);

    // Only in-context playback wires up the video view, its four listeners, the size from the
    // bounds and the control signals; otherwise a tap goes to fullscreen.
    if (_videoViewModel.model.playInContext) {
      _videoView = (CustomVideoView) dpsFindViewById(R.id.videoView);
      _videoView.setDataUri(_videoViewModel.model.uri);
      _videoView.addOnFinishedListener(this);
      _videoView.addOnReadyListener(this);
      _videoView.addOnErrorListener(this);
      _videoView.addOnPlayStateChangeListener(this);
      _videoView.setSize(new Dimension(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height()));
      _videoControls.setCustomVideoView(_videoView);
      _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
      _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
      _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
    }

    // Container and controls start hidden; playVideo shows the container, and single taps or the
    // control bar toggle the controls.
    _videoContainer = dpsFindViewById(R.id.videoContainer);
    _videoContainer.setVisibility(INVISIBLE);
    _videoControls.setVisibility(INVISIBLE);
  }

  public View dpsFindViewById(int resid) {
    return findViewById(resid);
  }

  private void prepare() {
    // Called from both onNear and onInView, possibly many times; the flag keeps the handlers from
    // being added twice.
    if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
      _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
      _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
      _listeningToViewModel = true;
    }
  }

  public void unload() {
    // Closes the video and drops the model subscriptions, so changes from other views are not
    // mirrored until prepare runs again.
    if (_videoViewModel.model.playInContext) {
      _videoView.close();
      if (_listeningToViewModel) {
        _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
        _listeningToViewModel = false;
      }
    }
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public boolean setLayerType(int layerType) {
    return false;
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState targetLifecycleState) {
    return 0;
  }

  private void play() {
    // Only play while in view.
    if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
      return;
    }

    // The false argument marks a start that was not an autostart; onAutoStart has already tracked
    // its own start with true before it reaches here.
    _tracker.trackStart(false);

    _hasPlayedSinceLastReset = true;

    // Tell the lifecycle delegate that playback was started manually.
    _lifecycleDelegate.manuallyStart();

    // In-context overlays play in place; all others open the fullscreen activity on every play.
    if (_videoViewModel.model.playInContext) {
      playVideo();
    }
    else {
      launchFullScreenActivity();
    }
  }

  /**
   * Hands playback to FullscreenVideoActivity. It decides whether to keep playing, pauses the
   * in-context video, and writes the playing flag and seek-bar position into the shared model
   * without dispatching. It then stores the model with the media manager before starting the
   * activity.
   */
  private void launchFullScreenActivity() {
    // Determine if the video should play after switching to fullscreen.
    boolean playFullscreen = _videoViewModel.isPlaying();

    if (_videoViewModel.model.playInContext) {
      // If the in-context video is prepared, only play back if it's already playing.
      if (_videoView.isPrepared()) {
        // A prepared video overrides the model's flag; for example, if the model says playing but
        // the video is PAUSED, fullscreen opens paused.
        playFullscreen = _videoView.getState() == CustomVideoView.State.PLAYING;
      }

      // Pause the in-context video before switching to fullscreen, otherwise it will continue
      // to play in the background.
      _videoView.pause();
    }
    else {
      // If we're in fullscreen, then we play back. The user has explicitly triggered it, or has
      // started the video to move to fullscreen.
      playFullscreen = true;
    }

    // Raised before focus is cleared, so a release that happens while focus moves away does not
    // log a stop.
    _launchingFullScreen = true;
    _mediaManager.setFocusContent(null, null);

    // Update our state to match what will appear in fullscreen.
    _videoViewModel.setPlaying(
        playFullscreen, _videoView, AbstractContentViewModel.DispatchChange.NO);

    // We also want to save the position in case it was changed.
    _videoViewModel.setSeekTime(
        _videoControls.getSeekBarProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);

    // Set up all of the necessary state we need in the FullscreenVideoActivity.
    _mediaManager.setFullscreenVideoOverlay(_videoViewModel);

    // Launch the fullscreen video activity.
    Activity activity = MainApplication.getCurrentActivity();
    // The intent starts from the application's current activity; REORDER_TO_FRONT brings an
    // existing FullscreenVideoActivity forward instead of stacking a new one.
    Intent intent = new Intent(activity, FullscreenVideoActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    activity.startActivity(intent);
    // Cleared as soon as startActivity returns, so later releases track stops again.
    _launchingFullScreen = false;
  }

  private void playVideo() {
    _videoContainer.setVisibility(VISIBLE);

    // A PAUSED video is tracked as a resume, and any other prepared state as a start with duration
    // and position. An UNPREPARED video is not tracked here; onReady logs its start once the
    // player is ready and playing.
    if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
      if (_videoView.getState() == CustomVideoView.State.PAUSED) {
        _tracker.trackVideoResume(_videoView.getProgress());
      }
      else {
        _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
      }
    }

    _videoView.play();
  }

  private void pause() {
    if (_videoViewModel.model.playInContext) {
      _videoView.pause();
    }

    // Dispatches playing=false to other listeners with this view's video view as sender, so this
    // view's own handler ignores it.
    _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.YES);
  }

  private void release() {
    if (_videoViewModel.model.playInContext) {
      // Stops are tracked only for a video that got prepared and not during a fullscreen handoff;
      // unprepare then runs in every in-context case.
      if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
        _tracker.trackVideoStop(_videoView.getProgress());
        _tracker.trackStop();
      }
      _videoView.unprepare();
    }
  }

  private void reset() {
    // Any pending Start action is cancelled, because a reset ends playback without the clip
    // finishing.
    if (_currentExecutionDelegate != null) {
      _currentExecutionDelegate.cancel();
      _currentExecutionDelegate = null;
    }

    // Go back into a not-prepared state, so that when the user presses play, we will treat it
    // as if it's the first time.
    _hasPlayedSinceLastReset = false;

    if (_videoViewModel.model.playInContext) {
      // Only a video that is still playing gets stop tracking; a paused video is not tracked again
      // here.
      if (_videoView.getState() == CustomVideoView.State.PLAYING) {
        _tracker.trackVideoStop(_videoView.getProgress());
        _tracker.trackStop();
      }
      _videoView.pause();
      // Set the seek time to 0. We don't want to dispatch a change event when we do this.
      _videoView.seekTo(0, false);
      _videoControls.setVisibility(INVISIBLE);
      _videoContainer.setVisibility(INVISIBLE);
    }

    // The shared model is reset last, after the video has been rewound without dispatch.
    _videoViewModel.reset();
  }

  // CustomVideoView.OnFinishedListener
  @Override
  public void onFinishedPlaying() {
    // Runs when the video view reports that playback reached the end.
    if (_videoViewModel.model.playInContext) {
      _tracker.trackVideoStop(_videoView.getProgress());
      _tracker.trackStop();
    }

    // Record our progress so that future playback events can get this data back.
    _videoViewModel.setFinishedSeekTime(_videoView.getProgress());

    // Hide-when-finished overlays reset, which hides the container; all others only pause and
    // leave it visible.
    if (_videoViewModel.model.hideWhenFinishedPlaying) {
      _playDelegate.reset();
    }
    else {
      _playDelegate.pause();
    }

    // Let any binding actions know that we're done.
    if (_currentExecutionDelegate != null) {
      // A Start action that began playback is marked done only now, at the end of the clip.
      _currentExecutionDelegate.done();
      _currentExecutionDelegate = null;
    }
  }

  @Override
  public VideoOverlay getData() {
    return _videoViewModel.model;
  }

  @Override
  public DynamicContentContext getContentContext() {
    return _contentContext;
  }

  // CustomVideoView.OnReadyListener
  @Override
  public void onReady() {
    // Tracks a start when the player becomes ready while already playing, covering the case
    // playVideo skipped because the video was still unprepared.
    if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY) {
      if (_videoView.isPlaying()) {
        _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
      }
    }
    // Restore the model's seek time if the video hasn't played since the last reset.
    if (_hasPlayedSinceLastReset || _videoViewModel.getSeekTime() == _videoView.getProgress()) {
      return;
    }
    // For example, with a model seek time of 12000, progress 0 and no play since the last reset,
    // the video jumps to 12000 and dispatches the change.
    _videoView.seekTo(_videoViewModel.getSeekTime(), true);
  }

  /**
   * Start keeps its delegate until the clip finishes, errors or is reset, while Pause and Stop
   * call done() at once, before their posted call runs. All three actions post to this view's
   * message queue instead of acting during the call.
   */
  @Override
  public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate executionDelegate,
                            OnEventOverlayBinding.Type triggeringEvent) {
    if (action instanceof StartOverlayAction) {
      // Start dispatches only if we're not already playing, or we're in fullscreen mode.
      if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
        // If there was an existing action that never resolved, make sure we resolve it now.
        if (_currentExecutionDelegate != null) {
          _currentExecutionDelegate.cancel();
        }
        // The new delegate is stored before posting, so a finish or error during the resulting
        // playback resolves it.
        _currentExecutionDelegate = executionDelegate;
        post(new Runnable() {
          @Override
          public void run() {
            _playDelegate.play();
          }
        });
      }
    }
    else if (action instanceof PauseOverlayAction) {
      post(new Runnable() {
        @Override
        public void run() {
          _playDelegate.pause();
        }
      });
      executionDelegate.done();
    }
    else if (action instanceof StopOverlayAction) {
      post(new Runnable() {
        @Override
        public void run() {
          _playDelegate.reset();
        }
      });
      executionDelegate.done();
    }
  }

  /**
   * One instance serves as both gesture and double-tap listener. onDown returns true so the
   * detector keeps delivering the gesture, and a visible control bar's hide timer is paused while
   * the finger is down and restarted on lift.
   */
  private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
    @Override
    public boolean onDown(MotionEvent e) {
      if (_videoControls.getVisibility() == VISIBLE) {
        _videoControls.setHideTimerEnabled(false);
      }
      return true;
    }

    @Override
    public boolean onUp(MotionEvent e) {
      if (_videoControls.getVisibility() == VISIBLE) {
        _videoControls.setHideTimerEnabled(true);
      }
      return false;
    }

    // In-context autostart videos that disallow pause ignore taps by returning false. After a play
    // since the last reset, a tap toggles the controls when showControlsByDefault is set, and
    // otherwise toggles play and pause. Before any play, or for fullscreen-only overlays, a tap
    // always plays.
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      boolean consumed = false;

      if (!_videoViewModel.model.allowPause) {
        if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
          return false;
        }
        // With allowPause false but no in-context autostart, only a warning is logged and the tap
        // goes on to the normal handling below.
        DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
      }

      if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {
        if (!_videoViewModel.model.allowPause) {
          if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
            return false;
          }
          DpsLog
              .w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
        }

        if (_videoViewModel.model.showControlsByDefault) {
          consumed = true;
          // Showing or hiding the controls is also tracked as a start (not an autostart).
          _tracker.trackStart(false);

          // Toggle the video controls.
          _videoControls.setVisibility(_videoControls.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
          // A control bar that has just been shown gets its auto-hide timer started.
          if (_videoControls.getVisibility() == VISIBLE) {
            _videoControls.setHideTimerEnabled(true);
          }
        }
        else {
          consumed = true;
          // If we are playing in context and we are not already playing, then we should play the video.
          if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            // 'pause/stop' when playing in context
            _playDelegate.pause();
          }
          else {
            _playDelegate.play();
          }
        }
      }
      else {
        // For fullscreen-only overlays this play goes through play() to launchFullScreenActivity.
        consumed = true;
        _playDelegate.play();
      }

      return consumed;
    }
  };

  @Override
  public OnGestureListener getOnGestureListener() {
    return _gestureListener;
  }

  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
    return _gestureListener;
  }

  public OverlayTracker getTracker() {
    return _tracker;
  }

  /**
   * Logs the player error codes with the overlay id, then cancels any pending Start action so its
   * binding is resolved.
   */
  @Override
  public void onError(MediaPlayer mediaPlayer, int what, int extra) {
    DpsLog.e(
        DpsLogCategory.VIDEO,
        "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)",
        what, extra, _videoViewModel.model.id);

    // Cancel dispatch on the current delegate, if we have one
    if (_currentExecutionDelegate != null) {
      _currentExecutionDelegate.cancel();
      _currentExecutionDelegate = null;
    }

    // Unload and rewind happen only when pause actually changes the delegate state; an error while
    // already paused leaves the view as it is.
    if (_playDelegate.pause()) {
      unload();

      // In order to get the video controls to show the 0 position, seek the video to the front.
      _videoView.seekTo(0, false);
    }

  }

  @Override
  public OverlayLifecycleDelegate getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  @Override
  public IPlayable getPlayDelegate() {
    return _playDelegate;
  }

  // CustomVideoView.OnPlayStateChangeListener
  @Override
  public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing isPlaying) {
    // Keeps the play delegate in step with play-state changes reported by the video view itself. A
    // pause is tracked only if the view's state still reads PLAYING, and every resume report is
    // tracked.
    if (_videoViewModel.model.playInContext) {
      if (isPlaying == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
        _playDelegate.pause();
        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
          _tracker.trackVideoPause(_videoView.getProgress());
        }
      }
      else {
        _playDelegate.play();
        _tracker.trackVideoResume(_videoView.getProgress());
      }
    }
  }

  @Override
  public void onWindowSystemUiVisibilityChanged(final int visibility) {
    // On API 16, invalidate a playing video shortly after the system UI goes fullscreen
    // to prevent it from freezing.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN &&
        _videoView != null &&
        _videoView.isPlaying() &&
        (visibility & SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
      // This branch needs _videoView to be non-null, which holds only for overlays that play in
      // context; the invalidate is scheduled 400 ms after the fullscreen flag appears.
      postDelayed(new Runnable() {
        @Override
        public void run() {
          DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
          _videoView.invalidate();
        }
      }, 400);
    }
  }

}
