package com.elvifen.library.articlemodel;

/**
 * Implemented by OnEventOverlayBinding and OverlayActionGroup, the types that hold actions.
 */
public interface IOverlayActionContainer {
	// Marker interface
}
