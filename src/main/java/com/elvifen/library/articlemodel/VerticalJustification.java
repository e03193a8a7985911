/*
 * Vertical alignment values with lowercase names; fromString accepts any CharSequence and returns
 * the constant whose name matches exactly.
 */
package com.elvifen.library.articlemodel;

public enum VerticalJustification {

	TOP("top"), BOTTOM("bottom"), CENTER("center");
	
	private String _name;
	
	private VerticalJustification(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
	
	public static VerticalJustification fromString(CharSequence value) {
		VerticalJustification vj = null;
		
		if (value != null) {
			VerticalJustification[] values = VerticalJustification.values();
			
			for (VerticalJustification item : values) {
				if (item.toString().contentEquals(value)) {
					vj = item;
				}
			}
		}
		
		// Null or unmatched input, such as "Top", throws rather than returning null.
		if (vj == null) {
			throw new IllegalArgumentException("Unknown justification value");
		}
			
		return vj;
	}

}
