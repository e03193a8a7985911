/*
 * Renders an audio overlay as a custom View whose image follows playback progress, and toggles
 * play or pause on a single tap. Playback lives in an AudioPlayable, which is reused from the
 * media manager when that manager already holds one for the same article and overlay, and is
 * otherwise created new. A lifecycle delegate subclass turns progress updates on when the view is
 * near or in view and off when it is far or outside. While updates are on, the progress listener
 * picks a frame from the playback ratio and queues a background decode. The decoded bitmap reaches
 * onDraw through fields guarded by _swapLock, where it moves from next to current to swap, so
 * bitmaps are recycled or reused.
 */
package com.elvifen.library.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.articlemodel.AudioOverlay;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.OverlayAction;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.collectionview.gesture.HasOnDoubleTapListener;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.content.IPlayableContent;
import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.content.delegates.IPlayable;
import com.elvifen.library.content.overlays.binding.IOverlayActionTarget;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.MediaUtils;
import com.elvifen.library.utils.UiUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View implements HasOnDoubleTapListener, HasOnGestureListener, IOverlayView, IOverlayActionTarget
{
    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final AudioOverlay _overlay;
    private final ThreadUtils _threadUtils;
    private final com.elvifen.library.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;
    /**
     * Play assets show while stopped or at progress 0, and pause assets show while playing past 0;
     * either list may be null or empty.
     */
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    /**
     * Bytes reported only for IN_VIEW and NEAR; zero when there are no pause assets or the first
     * one has no size.
     */
    private final int _memoryEstimate;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    // the asset currently being rendered
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;

    // for swapping assets for progress updates; synchronized with _swapLock
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    /**
     * Holds the options that onDraw retired, so the next decode can take their bitmap; the decode
     * runnable takes this field and clears it.
     */
    private BitmapFactory.Options _swapOptions = null;
    private final Object _swapLock = new Object();

    private final Rect _canvasRect = new Rect();

    /**
     * Latest progress seen while a frame was still pending; onDraw replays it once the new frame
     * becomes current, so only the most recent values survive.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;

    /**
     * Assigned in the constructor from an existing playable or a new one, and never null
     * afterwards.
     */
    private AudioPlayable _audioPlayable = null;

    /**
     * Makes enable and disable idempotent, so repeated lifecycle callbacks add or remove the
     * visibility blocker and listener only once per transition.
     */
    private boolean _progressUpdatesEnabled = false;

    public AudioOverlayView(CollectionContext collectionContext,
                            DynamicContentContext contentContext,
                            AudioOverlay overlay,
                            BackgroundExecutor executor,
                            ThreadUtils threadUtils,
                            MediaUtils mediaUtils,
                            MediaPlaybackManager mediaManager,
                            com.elvifen.library.image.BitmapFactory bitmapFactory,
                            BitmapUtils bitmapUtils,
                            SignalFactory signalFactory)
    {
        super(collectionContext.getActivity());

        _collectionContext = collectionContext;
        _contentContext = contentContext;

        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        _playAssets = _overlay.playAssets;
        _pauseAssets = _overlay.pauseAssets;

        if (_pauseAssets != null && !_pauseAssets.isEmpty())
        {
            // Only the first pause asset's size is used. For example, three pause assets of
            // 100x100 count as min(3,2)=2 bitmaps, which is twice the estimate for 100x100.
            Dimension assetSize = _pauseAssets.get(0).size;

            int memoryEstimate = 0;
            if (assetSize != null)
            {
                memoryEstimate = Math.min(_pauseAssets.size(), 2) *
                                 bitmapUtils.getEstimatedBitmapSizeInBytes(assetSize.width, assetSize.height);
            }

            _memoryEstimate = memoryEstimate;
        }
        else
        {
            _memoryEstimate = 0;
        }

        // if we're supposed to continue playing the overlay in the background, then attempt to preserve the audio
        // playable.
        if (_overlay.continuePlayingInBackground)
        {
            AudioPlayable backgroundPlayable = mediaManager.getBackgroundAudioPlayable();
            if (backgroundPlayable != null)
            {
                // A background playable is adopted only when both the article id and the overlay
                // id match; any mismatch leaves _audioPlayable null, so one is created below.
                boolean isSameContent = backgroundPlayable.getArticle().getId().equals(_contentContext.getDynamicContent().getId());
                boolean isSameOverlay = backgroundPlayable.getAudioOverlay().id.equals(_overlay.id);

                if (isSameContent && isSameOverlay)
                {
                    _audioPlayable = backgroundPlayable;
                }
            }
        }
        else
        {
            // "reacquire" the preview player.
            IPlayableContent focusContent = mediaManager.getFocusContent();
            // The manager's focused content is reused under the same article and overlay match, so
            // a playable that is already running is picked up rather than replaced.
            if (focusContent instanceof AudioPlayable)
            {
                boolean isSameContent = ((AudioPlayable)focusContent).getArticle().getId().equals(_contentContext.getDynamicContent().getId());
                boolean isSameOverlay = ((AudioPlayable)focusContent).getAudioOverlay().id.equals(_overlay.id);
                if (isSameContent && isSameOverlay)
                {
                    _audioPlayable = (AudioPlayable)focusContent;
                }
            }
        }
        if (_audioPlayable == null)
        {
            // The dynamic content is cast to Article, and the frame count passed is the number of
            // pause assets, or zero when that list is null.
            _audioPlayable = new AudioPlayable((Article)_contentContext.getDynamicContent(),
                                               _overlay,
                                               _pauseAssets == null ? 0 : _pauseAssets.size(),
                                               threadUtils,
                                               mediaUtils,
                                               mediaManager,
                                               _collectionContext.getFragment());
        }

        // An anonymous subclass ties proximity to frame updates: in view and near turn them on,
        // while far, outside and exit-far turn them off.
        _lifecycle = new OverlayLifecycleDelegate(this,
                                                  collectionContext.getOverlayBindingActionService(),
                                                  _overlay.autoStart,
                                                  _overlay.autoStartDelay,
                                                  _collectionContext,
                                                  executor,
                                                  signalFactory)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                super.onNear(subPriority, location);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location)
            {
                super.onFar(subPriority, location);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                // Without background playback, losing focus resets and releases the player; with
                // it, playback is left running after unfocus.
                if (!_overlay.continuePlayingInBackground)
                {
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart()
            {
                super.onAutoStart();

                // if the user has already manually started playback, don't override that.
                if (_audioPlayable.getProgress() <= 0)
                {
                    if (!_threadUtils.isMainThread())
                    {
                        // may be called from a background thread
                        _threadUtils.postOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0, false);
                    }
                    else
                    {
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState()
            {
                // Always reports FULL readiness, whatever the decode state.
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker)
            {
                // While audio is playing, new blockers are refused with false, so the blocker
                // added by enableProgressUpdates(false) cannot hide a playing overlay.
                if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING)
                {
                    return false;
                }

                return super.addVisibilityBlocker(blocker);
            }
        };

        // One listener serves both the gesture and double-tap interfaces, and it reacts to touches
        // only while the overlay is IN_VIEW.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Returning true only when in view claims the gesture sequence; otherwise touches
                // pass through to views below.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
                {
                    // The start is marked as manual before playback toggles, so the lifecycle
                    // delegate sees a user start.
                    _lifecycle.manuallyStart();

                    IPlayable playDelegate = _audioPlayable.getPlayDelegate();

                    // RESET and PAUSED lead to play and PLAYING leads to pause; any other state
                    // throws IllegalStateException.
                    switch (playDelegate.getPlayState())
                    {
                        case RESET:
                        case PAUSED:
                        {
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            playDelegate.play();
                            break;
                        }
                        case PLAYING:
                        {
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            playDelegate.pause();
                            break;
                        }
                        default:
                        {
                            throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                        }
                    }

                    return true;
                }

                return false;
            }
        };
    }

    /**
     * Enabling removes this view's blocker and attaches the progress listener only when some play
     * or pause asset exists. Disabling adds the blocker back, detaches the listener, drops the
     * next and current assets under _swapLock, and recycles the bitmaps held by the next, current
     * and swap options.
     */
    private void enableProgressUpdates(boolean enable)
    {
        if (enable)
        {
            if (!_progressUpdatesEnabled)
            {
                _progressUpdatesEnabled = true;
                // The view itself is the blocker token, so each add and remove refer to the same
                // object.
                _lifecycle.removeVisibilityBlocker(AudioOverlayView.this);

                if ((_playAssets != null && _playAssets.size() > 0) ||
                    (_pauseAssets != null && _pauseAssets.size() > 0))
                {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        }
        else if (_progressUpdatesEnabled)
        {
            _progressUpdatesEnabled = false;
            _lifecycle.addVisibilityBlocker(AudioOverlayView.this);
            _audioPlayable.setProgressListener(null);

            // The lock makes a decode or draw that is in flight see the cleared slots; a decode
            // that finishes after this point recycles its own result, because
            // _progressUpdatesEnabled is already false.
            synchronized (_swapLock)
            {
                _nextAsset = null;
                if (_nextOptions != null && _nextOptions.inBitmap != null)
                {
                    _nextOptions.inBitmap.recycle();
                    _nextOptions = null;
                }
                _nextOptions = null;

                _currentAsset = null;
                if (_currentOptions != null && _currentOptions.inBitmap != null)
                {
                    _currentOptions.inBitmap.recycle();
                    _currentOptions = null;
                }
                _currentOptions = null;

                if (_swapOptions != null && _swapOptions.inBitmap != null)
                {
                    _swapOptions.inBitmap.recycle();
                    _swapOptions = null;
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycle;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        return false;
    }

    /**
     * Memory is claimed only in IN_VIEW and NEAR, the same states in which the lifecycle subclass
     * turns progress updates on.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        switch (state)
        {
            case IN_VIEW:
            case NEAR:
            {
                return _memoryEstimate;
            }
            default:
            {
                return 0;
            }
        }
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent)
    {
        // The action runs on the UI thread, and delegate.done() is called in the same runnable
        // right after the playable handles it.
        _threadUtils.postOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0, false);
    }

    /**
     * A freshly decoded frame is promoted under the lock: next becomes current and the old current
     * moves to the swap slot for reuse. Without a new frame, the current bitmap is simply redrawn.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        synchronized (_swapLock)
        {
            Bitmap image = null;
            if (_nextOptions != null)
            {
                image = _nextOptions.inBitmap;
                // the previous options are reused by the next decode
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;

                if (_pendingProgressUpdate != null)
                {
                    // The next fields are null by now, so the listener chooses a new asset instead
                    // of deferring again; it clears _pendingProgressUpdate itself, and Java
                    // monitors are reentrant, so it can take _swapLock again here.
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
                }
            }
            else if (_currentOptions != null && _currentOptions.inBitmap != null)
            {
                image = _currentOptions.inBitmap;
            }

            // Nothing is drawn while updates are disabled, even if a bitmap is still referenced.
            if (image != null && _progressUpdatesEnabled)
            {
                // Aspect-fit scaling uses the smaller ratio. For example, a 200x100 view and a
                // 100x100 bitmap give scales 2 and 1, so scale is 1, giving a 100x100 rect at left
                // 50 and top 0.
                float scaleX = (float)getMeasuredWidth() / image.getWidth();
                float scaleY = (float)getMeasuredHeight() / image.getHeight();

                float scale = Math.min(scaleX, scaleY);

                int width = Math.round(image.getWidth() * scale);
                int height = Math.round(image.getHeight() * scale);

                // center the scaled image within the view
                int left = Math.round((getMeasuredWidth() - width) / 2);
                int right = left + width;

                int top = Math.round((getMeasuredHeight() - height) / 2);
                int bottom = top + height;

                _canvasRect.set(left, top, right, bottom);

                canvas.drawBitmap(image, null, _canvasRect, null);
            }
        }
    }

    /*
     * Called on a pool thread.
     */
    private final Runnable _decodeRunnable = new Runnable()
    {
        // Synchronized on the runnable, so decodes queued by onProgress run one at a time; each
        // one reads whatever _nextAsset holds when it starts.
        @Override
        public synchronized void run()
        {
            Asset nextAsset;
            BitmapFactory.Options swapOptions;
            synchronized (_swapLock)
            {
                // The asset is captured under the lock, but the decode happens outside it, so
                // onDraw and onProgress are not held up meanwhile.
                nextAsset = _nextAsset;
                if (nextAsset == null)
                {
                    // progress updates were disabled before we started - no-op.
                    return;
                }

                // Taking the swap options gives this decode sole use of their bitmap; clearing the
                // field stops a later decode from taking the same one.
                swapOptions = _swapOptions;
                _swapOptions = null;
            }

            // swapOptions may be null for early decodes, before onDraw has retired any frame.
            BitmapFactory.Options newOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_overlay,
                                                                                           _lifecycle.getLifecycleState(),
                                                                                           nextAsset,
                                                                                           swapOptions);

            synchronized (_swapLock)
            {
                // If updates were turned off during the decode, the result is recycled instead of
                // published, because enableProgressUpdates has already cleared the slots.
                if (_progressUpdatesEnabled)
                {
                    _nextOptions = newOptions;
                    // Invalidation is posted because this code runs off the UI thread.
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                }
                else if (newOptions.inBitmap != null)
                {
                    newOptions.inBitmap.recycle();
                }
            }
        }
    };

    /**
     * Maps progress to a frame. It defers while a frame is pending; otherwise it picks pause or
     * play assets and queues a decode only when the chosen asset differs from both next and
     * current.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener()
    {
        @Override
        public void onProgress(boolean isPlaying, int currentProgress, int maxProgress)
        {
            synchronized (_swapLock)
            {
                if (_nextAsset != null || _nextOptions != null)
                {
                    // this progress update will be handled by onDraw when "next" has been made "current"
                    if (_pendingProgressUpdate == null)
                    {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;
                    return;
                }

                _pendingProgressUpdate = null;

                List<Asset> progressAssets;
                // while playing past 0, show the pause assets; otherwise, show the play assets
                if (isPlaying && currentProgress != 0)
                {
                    progressAssets = _pauseAssets;
                }
                else
                {
                    progressAssets = _playAssets;
                }

                if (progressAssets == null || progressAssets.isEmpty())
                {
                    return;
                }

                // For example, 10 assets at progress 45 of 100 give a ratio of 0.45 and index 4,
                // while 100 of 100 gives index 10, which is clamped to 9; a max of zero or less
                // yields index 0.
                float progressRatio = maxProgress <= 0 ? 0 : (float)currentProgress / maxProgress;

                int newProgressAssetIndex = (int)(progressAssets.size() * progressRatio);
                newProgressAssetIndex = Math.max(0, Math.min(newProgressAssetIndex, progressAssets.size() - 1));

                Asset nextAsset = progressAssets.get(newProgressAssetIndex);

                // Identity comparison skips redundant decodes while progress stays within the same
                // frame.
                if (nextAsset != null &&
                    nextAsset != _nextAsset &&
                    nextAsset != _currentAsset)
                {
                    _nextAsset = nextAsset;
                    // Setting _nextAsset before queuing also makes later updates defer until
                    // onDraw promotes the frame.
                    _executor.execute(_decodeRunnable);

                    DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                }
            }
        }
    };

    /**
     * A mutable holder reused across deferred updates; each new deferral overwrites its three
     * values.
     */
    private class PendingProgressUpdate
    {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }
}
