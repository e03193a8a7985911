/*
 * Tracks one playable content's play state (RESET, PLAYING, PAUSED) and volume, telling the single
 * optional listener each time the state actually changes. Each transition returns whether it
 * changed anything, so a repeated call does nothing and returns false.
 */
package com.elvifen.library.content.delegates;

import com.elvifen.library.content.IPlayableContent;

/**
 * A simple {@link IPlayable} which can be delegated to by any object which can
 * be in PLAYING, PAUSED, or RESET states.
 * 
 * 
 */
public class ContentPlayDelegate implements IPlayable {

    private PlayState _state = PlayState.RESET;
    private final IPlayableContent _playable;
    private IPlayable.OnPlayStateChangedListener _listener;
    private float _volume = 1.0f;

    /**
     * Constructor
     * 
     * @param playable
     *            The content that this is delegating for
     */
    public ContentPlayDelegate(IPlayableContent playable) {
        _playable = playable;
    }

    @Override
    public boolean play() {
        boolean changed = false;
        // Play is accepted from both RESET and PAUSED; a second play() while PLAYING keeps the
        // state, notifies nobody and returns false.
        if (_state != PlayState.PLAYING) {
            _state = PlayState.PLAYING;
            if (_listener != null) {
                _listener.onPlayStateChange(_playable, _state);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean pause() {
        boolean changed = false;
        // Only PLAYING can pause: pause() from RESET returns false and stays RESET, so content
        // that never started never reports PAUSED.
        if (_state == PlayState.PLAYING) {
            _state = PlayState.PAUSED;
            if (_listener != null) {
                _listener.onPlayStateChange(_playable, _state);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean reset() {
        boolean changed = false;
        if (_state != PlayState.RESET) {
            _state = PlayState.RESET;
            if (_listener != null) {
                _listener.onPlayStateChange(_playable, _state);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float volume) {
        // Both bounds are inclusive, so 0 and 1 pass and 1.5 throws; a valid change updates only
        // the stored level and never reaches the listener.
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }
        boolean changed = false;
        if (_volume != volume) {
            _volume = volume;
            changed = true;
        }
        return changed;
    }

    @Override
    public float getVolume() {
      return _volume;
    }
    
    @Override
    public void release(){
      if (_state == PlayState.PLAYING){
      }
    }
}
