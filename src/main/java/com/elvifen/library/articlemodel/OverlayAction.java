/*
 * Base for single overlay actions, adding the name of the target the action applies to.
 */
package com.elvifen.library.articlemodel;

public abstract class OverlayAction extends BaseOverlayAction {
	public String target;
}
