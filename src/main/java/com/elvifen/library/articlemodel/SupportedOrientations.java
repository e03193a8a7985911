/*
 * Orientation support values whose text names differ from the constant names, such as NONE as
 * "never" and BOTH as "always".
 */
package com.elvifen.library.articlemodel;

public enum SupportedOrientations {
	
	NONE("never"), BOTH("always"), LANDSCAPE_ONLY("landscape"), PORTRAIT_ONLY("portrait");
	
	private String _name;
	
	private SupportedOrientations(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
	
	public static SupportedOrientations fromString(String value) {
		SupportedOrientations type = null;
		
		if (value != null) {
			SupportedOrientations[] values = SupportedOrientations.values();
			
			for (SupportedOrientations item : values) {
				// Matching is case-insensitive on the text names, so "Landscape" gives
				// LANDSCAPE_ONLY while "LANDSCAPE_ONLY" throws.
				if (value.equalsIgnoreCase(item.toString())) {
					type = item;
				}
			}
		}
		
		if (type == null) {
			throw new IllegalArgumentException("Unknown orientation");
		}
			
		return type;
	}
	
}
