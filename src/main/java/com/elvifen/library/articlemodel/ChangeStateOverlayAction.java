/*
 * Overlay action carrying the name of the state its target should take.
 */
package com.elvifen.library.articlemodel;

public final class ChangeStateOverlayAction extends OverlayAction {
	public String state;
}
