package com.elvifen.library.articlemodel;

/**
 * When a MultiStateActionArea executes this, it will start automatically cycling through the
 * child states in the specified direction, waiting {@link #delayInMs} amount of time between
 * each state.
 */
public final class PlaySlideshowOverlayAction extends OverlayAction {
	public boolean stopAtEnd = false;
	/**
	 * By default the wait between states is two seconds and the transition duration is zero.
	 */
	public int delayInMs = 2000;
	public boolean reverseDirection = false;
	public boolean toggle = false;
	public int stateTransitionDurationInMs = 0;
}
