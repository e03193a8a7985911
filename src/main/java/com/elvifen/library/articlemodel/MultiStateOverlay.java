package com.elvifen.library.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MultiStateOverlay
 *
 * An overlay made of several states, of which only one is ever active
 * at any given time.
 *
 * This is one of the BindableOverlays which participates in the "binding" (notably
 * "changeState") system.
 *
 */
public class MultiStateOverlay extends BindableOverlay {

	/**
	 * A named state that owns its own child overlays and keeps a reference back to the overlay
	 * containing it.
	 */
	public static class State {
		public final String id;
		public final MultiStateOverlay parent;
		public final List<Overlay> children;

		public State(String name, MultiStateOverlay parent) {
			id = name;
			this.parent = parent;
			children = new ArrayList<Overlay>();
		}

		@Override
		public String toString() {
			return id;
		}
	}

	public enum SwipeBehavior {
		NONE,                // Don't track finger
		VERTICAL,            // Move to next child when swiping up and previous when swiping down.
		VERTICAL_REVERSE,    // Move to next child when swiping down and previous when swiping up.
		HORIZONTAL,          // Move to next child when swiping left and previous when swiping right.
		HORIZONTAL_REVERSE   // Move to next child when swiping right and previous when swiping left.
	}
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public MultiStateOverlay.SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
	/**
	 * This stays null until assigned.
	 */
	public State defaultState;
	public int stateTransitionDuration = 500;
	/**
	 * Iteration follows the order in which states were added. Putting a duplicate id replaces the
	 * earlier state under that key.
	 */
	public final Map<String, State> states = new LinkedHashMap<String, State>();

	public MultiStateOverlay(String id) {
		super(id);
	}
}
