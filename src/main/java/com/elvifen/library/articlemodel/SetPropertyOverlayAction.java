/*
 * Action that sets a named property on its target to a string value.
 */
package com.elvifen.library.articlemodel;

public final class SetPropertyOverlayAction extends OverlayAction {
	public String propertyName;
	public String propertyValue;
}
