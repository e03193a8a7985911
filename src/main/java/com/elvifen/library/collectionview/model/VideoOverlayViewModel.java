package com.elvifen.library.collectionview.model;

import com.elvifen.library.MainApplication;
import com.elvifen.library.analytics.OverlayTracker;
import com.elvifen.library.analytics.VideoOverlayTracker;
import com.elvifen.library.articlemodel.VideoOverlay;
import com.elvifen.library.content.overlays.CustomVideoView;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.signal.SignalFactory;

/**
 * Holds a video overlay's shared playback state, its seek time and playing flag, for views to read
 * and update. Setters write under the base write lock. Only when called with DispatchChange.YES do
 * they dispatch the matching signal, after releasing the lock, and they pass the sender so
 * listeners can tell who made the change. The finished-playing seek time is kept outside the lock,
 * and a tracker built at construction reports analytics for the overlay.
 */
public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {

    private int _seekTime = 0;
    private boolean _isPlaying = false;
    private int _finishedPlayingSeekTime = -1;

    private VideoOverlayTracker _tracker;

    /**
     * Runs after the base constructor has injected _signalFactory, so the factory is not null
     * here.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();

    public VideoOverlayViewModel(final VideoOverlay overlay, final DynamicContent dynamicContent, final CollectionElement collectionElement) {

        super(overlay, dynamicContent);

        // Injects again, now that the subclass field initializers have run.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Casts the dynamic content to Article, which throws ClassCastException for any other
        // content type.
        this._tracker = new VideoOverlayTracker(overlay, (Article)dynamicContent, collectionElement);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    public void setSeekTime(int seekTime,
                            CustomVideoView sender,
                            AbstractContentViewModel.DispatchChange dispatchChange    /* Should the signal be dispatched? */) {

        _writeLock.lock();
            try {
                _seekTime = seekTime;
            }
            finally {
                _writeLock.unlock();
            }

            // The signal fires after unlock, so listeners on other threads can read the new value
            // through getSeekTime without waiting on this write. With NO, the value changes
            // silently.
            if (dispatchChange == AbstractContentViewModel.DispatchChange.YES) {
                _seekTimeChangedSignal.dispatch(sender);
            }
    }

    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        }
        finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    public void setPlaying(boolean playing, Object sender, AbstractContentViewModel.DispatchChange dispatchChange) {

        _writeLock.lock();
        try {
            _isPlaying = playing;
        }
        finally {
            _writeLock.unlock();
        }

        if (dispatchChange == AbstractContentViewModel.DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(sender);
        }
    }

    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Unlike the other state, this value is not guarded by the lock; it starts at -1, and reset
     * leaves it unchanged.
     */
    public void setFinishedSeekTime(int seekTime) {
        _finishedPlayingSeekTime = seekTime;
    }

    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Clears the seek time and playing state together under one write lock, without dispatching
     * either signal.
     */
    public void reset() {
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        }
        finally {
            _writeLock.unlock();
        }
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }
}
