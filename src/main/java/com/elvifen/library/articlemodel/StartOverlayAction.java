/*
 * Start action with a stop-at-end flag that is false by default.
 */
package com.elvifen.library.articlemodel;

/**
 * Starts all motions.
 */
public final class StartOverlayAction extends OverlayAction {
	public boolean stopAtEnd = false;
}
