package com.elvifen.library.content.delegates;

import com.elvifen.library.content.IPlayableContent;

/**
 * Every state change returns whether anything changed, so callers can skip work on repeated calls.
 */
public interface IPlayable {

    /**
     * Plays the content from its current state. This can be interpreted
     * differently by different content.
     * 
     * @return True if the state changed as a result of this method.
     */
    boolean play();

    /**
     * Pauses the content from its current state. This can be interpreted
     * differently by different content.
     * 
     * @return True if the state changed as a result of this method.
     */
    boolean pause();

    /**
     * Resets the state of the playable content. This can be interpreted
     * differently by different content.
     * 
     * @return True if the state changed as a result of this method.
     */
    boolean reset();

    /**
     * Gets the current state of the playable content.
     * 
     * @return The PlayState.
     */
    PlayState getPlayState();
    
    /**
     * Releases and cleans up the playable content as is needed. This can be interpreted
     * differently by different content.
     */
    void release();

    /**
     * Sets a listener to notify whenever the play state of the playable content
     * changes state.
     */
    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    /**
     * Sets the volume for the media being played.
     * 
     * @param volume
     *            A value between 0 and 1.0
     * @return True if the state changed as a result of this method.
     */
    boolean changeVolume(float volume);
    
    /**
     * Returns the current volume setting
     * 
     * @return A value between 0 and 1.0
     */
    float getVolume();

    /**
     * Enum associated with the play state of the content.
     * 
     * 
     */
    public enum PlayState {
        /**
         * This play state indicates that the content is not playing and
         * is in its initial state.
         */
        RESET,

        /**
         * This play state indicates that the content is playing.
         */
        PLAYING,

        /**
         * This play state indicates that the content is not playing and is
         * currently paused.
         */
        PAUSED;
    }

    /**
     * ContentPlayDelegate calls this only for play-state changes, never for volume, and only after
     * the new state is stored.
     */
    interface OnPlayStateChangedListener {
        /**
         * The state passed in is the new state, not the previous one.
         */
        void onPlayStateChange(IPlayableContent playable, PlayState state);
    }

}
