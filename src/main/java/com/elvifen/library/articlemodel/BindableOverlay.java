/*
 * Overlay that carries bindings; the list is final and created empty, so callers add to it instead
 * of replacing it.
 */
package com.elvifen.library.articlemodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay {
	
	public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
	
	public BindableOverlay(String id) {
		super(id);
	}

}
