/*
 * Bindable button overlay with one asset per visual state and a state transition duration of 500
 * by default.
 */
package com.elvifen.library.articlemodel;

public class ButtonOverlay extends BindableOverlay {

	public Asset normalAsset;
	public Asset selectedAsset;
	public Asset disabledAsset;
	public int stateTransitionDuration = 500;
	public Asset downAsset;
	
	
	public ButtonOverlay(String id) {
		super(id);
	}
}
