/*
 * Horizontal alignment values, each tied to a lowercase text name that toString returns and
 * fromString parses back.
 */
package com.elvifen.library.articlemodel;

public enum HorizontalJustification {

	LEFT("left"), RIGHT("right"), CENTER("center");
	
	private String _name;
	
	private HorizontalJustification(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
	
	public static HorizontalJustification fromString(CharSequence value) {
		HorizontalJustification hj = null;
		
		if (value != null) {
			HorizontalJustification[] values = HorizontalJustification.values();
			
			for (HorizontalJustification item : values) {
				// contentEquals is case-sensitive, so "Left" finds no match.
				if (item.toString().contentEquals(value)) {
					hj = item;
				}
			}
		}
		
		// Null or unmatched input reaches here and throws instead of returning null.
		if (hj == null) {
			throw new IllegalArgumentException("Unknown justification value");
		}
			
		return hj;
	}

}
