/*
 * Shared base of single overlay actions and action groups, with a loop count that starts at one.
 */
package com.elvifen.library.articlemodel;

public abstract class BaseOverlayAction {
	public int loopCount = 1;
}
