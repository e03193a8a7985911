package com.elvifen.library.articlemodel;

/**
 * IOverlayBinding
 * 
 * A "binding" is a rule with a trigger and an effect. Bindings are used to create interactions
 * by binding things that can be triggered by a user (e.g. a tap) with processes that alter the
 * overlay scene.
 *
 */
public interface IOverlayBinding {
	// Marker interface
}
