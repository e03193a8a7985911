/*
 * Action that waits a time in milliseconds, zero by default.
 */
package com.elvifen.library.articlemodel;

public final class SleepOverlayAction extends OverlayAction {
	public int timeInMs = 0;
}
