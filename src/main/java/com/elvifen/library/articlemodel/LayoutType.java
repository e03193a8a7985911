/*
 * Layout directions with lowercase text names; fromString matches them ignoring case and throws on
 * null or unknown text.
 */
package com.elvifen.library.articlemodel;

public enum LayoutType {

	VERTICAL("vertical"), HORIZONTAL("horizontal");
	
	private String _name;
	
	private LayoutType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
	
	public static LayoutType fromString(String value) {
		LayoutType type = null;
		
		if (value != null) {
			LayoutType[] values = LayoutType.values();
			
			for (LayoutType item : values) {
				// equalsIgnoreCase lets "Vertical" or "VERTICAL" both give VERTICAL.
				if (value.equalsIgnoreCase(item.toString())) {
					type = item;
				}
			}
		}
		
		if (type == null) {
			throw new IllegalArgumentException("Unknown layout");
		}
			
		return type;
	}

}
