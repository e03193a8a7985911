/*
 * Scaling modes, each with a lowercase text name; fromString accepts any CharSequence and matches
 * case-sensitively.
 */
package com.elvifen.library.articlemodel;

public enum ScalingBehavior {
	
	ISOMORPHIC("isomorphic"), ANISOMORPHIC("anisomorphic"), NONE("none");
	
	private String _name;
	
	private ScalingBehavior(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
	
	public static ScalingBehavior fromString(CharSequence value) {
		ScalingBehavior type = null;
		
		if (value != null) {
			ScalingBehavior[] values = ScalingBehavior.values();
			
			for (ScalingBehavior item : values) {
				if (item.toString().contentEquals(value)) {
					type = item;
				}
			}
		}
		
		// Null or an unmatched name such as "None" ends here with an exception.
		if (type == null) {
			throw new IllegalArgumentException("Unknown scaling behavior");
		}
			
		return type;
	}

}
