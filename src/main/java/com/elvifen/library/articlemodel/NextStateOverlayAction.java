package com.elvifen.library.articlemodel;

/**
 * Toggles the current state
 * If {@link #stopAtEnd} is {@code true}, then once the end of the states list is reached,
 * it stops there. If the toggle is currently at the end and {@link #stopAtEnd} is {@code false},
 * then it goes back to the beginning of the states list and continues on. This cycle continues
 * until the button's number of iterations is finished.
 * {@link #isForwardDirection} indicates the direction in which to move around the states. If
 * {@code true}, then it progresses normally starting at the first state. If {@code false},
 * then it moves around in reverse starting at the last state.
 */
public final class NextStateOverlayAction extends OverlayAction {
	public boolean stopAtEnd = false;
	/**
	 * This has no default, so every caller must choose the direction. stopAtEnd defaults to false,
	 * so progress wraps around to the start.
	 */
	public boolean isForwardDirection;

	public NextStateOverlayAction(boolean isForwardDirection) {
		this.isForwardDirection = isForwardDirection;
	}
}
