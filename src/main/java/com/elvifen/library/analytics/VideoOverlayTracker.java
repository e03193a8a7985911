/*
 * Tracks an overlay's start and stop and reports video playback events (start, stop, pause,
 * resume) through the inherited tracker, using one shared media-metrics map. trackVideoStart must
 * come first: it builds the media settings on its first call, and until they are in the map the
 * other three video methods only log a warning and return. A small play-state machine guarded by
 * one lock suppresses repeated events, so each state change is reported once however often the
 * player calls in. Every event rewrites "progress" before sending the same map.
 */
package com.elvifen.library.analytics;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.joins.CollectionElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoOverlayTracker extends OverlayTracker {
    /**
     * Passed to every trackMedia call; holds "videoName" and "mediaSettings" once initialized,
     * plus the latest "progress" in whole seconds.
     */
    protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<>();

    public enum VideoPlayState {
        UNINITIALIZED,
        PLAYING,
        PAUSED,
        STOPPED
    }

    /**
     * Stays UNINITIALIZED until the first trackVideoStart; read and written only while holding
     * _videoPlayStateLock.
     */
    private VideoPlayState _videoPlayState = VideoPlayState.UNINITIALIZED;
    private final Object _videoPlayStateLock = new Object();
    private AtomicBoolean _isOverlayStarted = new AtomicBoolean(false);

    public VideoOverlayTracker(Overlay overlay, Article article, CollectionElement collection) {
        super(overlay, article, collection);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void trackStart(boolean isAutoPlay) {
        // compareAndSet lets only the first of repeated start calls reach the superclass until a
        // stop resets the flag.
        if (_isOverlayStarted.compareAndSet(false, true)) {
            super.trackStart(isAutoPlay);
        }
    }

    @Override
    public void trackStop() {
        // Mirrors trackStart: a stop without a prior start, or a second stop, is ignored.
        if (_isOverlayStarted.compareAndSet(true, false)) {
            super.trackStop();
        }
    }

    public void trackVideoStart(int totalDurationInMs, int playTimeInMs) {
        synchronized (_videoPlayStateLock) {
            // Media settings are built once, on the first start; a later start after a stop or
            // pause reuses them.
            if (_videoPlayState == VideoPlayState.UNINITIALIZED) {
                initializeMediaSettings(totalDurationInMs);
            }

            if (_videoPlayState != VideoPlayState.PLAYING) {
                // Playback position is rounded up to whole seconds, e.g. 12300 ms gives 13.0.
                _mediaMetrics.put("progress", Math.ceil(playTimeInMs / 1000.0));
                _tracker.trackMedia("VideoStart", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }

    public void trackVideoStop(int playTimeInMs) {
        // Checked before taking the lock, so calls arriving before any trackVideoStart are dropped
        // with a warning.
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }

        synchronized (_videoPlayStateLock) {
            if (_videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil(playTimeInMs / 1000.0));
                _tracker.trackMedia("VideoStop", _mediaMetrics);
                _videoPlayState = VideoPlayState.STOPPED;
            }
        }
    }

    public void trackVideoPause(int playTimeInMs) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }

        synchronized (_videoPlayStateLock) {
            // A pause after a stop is not reported, so a stopped video never moves to PAUSED.
            if (_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil(playTimeInMs / 1000.0));
                _tracker.trackMedia("VideoPause", _mediaMetrics);
                _videoPlayState = VideoPlayState.PAUSED;
            }
        }
    }

    public void trackVideoResume(int playTimeInMs) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }

        synchronized (_videoPlayStateLock) {
            // Resume is sent from PAUSED or STOPPED; only an already PLAYING state is skipped.
            if (_videoPlayState != VideoPlayState.PLAYING) {
                _mediaMetrics.put("progress", Math.ceil(playTimeInMs / 1000.0));
                _tracker.trackMedia("VideoResume", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }

    private void initializeMediaSettings(int totalDurationInMs) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            String videoName = (String) _overlayMetrics.getData("id");
            // The duration is floored to whole seconds, e.g. 95800 ms gives 95.0, while progress
            // elsewhere is rounded up; the video name is the overlay metrics' "id" entry.
            MediaSettings settings = Media.settingsWith(videoName, Math.floor(totalDurationInMs / 1000.0), "Android Native Player", "Android Native Player Id");
            settings.milestones = "25,50,75";
            settings.segmentByMilestones = true;
            settings.completeCloseOffsetThreshold = 2;

            _mediaMetrics.put("videoName", videoName);
            _mediaMetrics.put("mediaSettings", settings);
        } else {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has already been initialized. MediaSettings should only be initialized once");
        }
    }
}
