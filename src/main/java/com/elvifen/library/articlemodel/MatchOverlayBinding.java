package com.elvifen.library.articlemodel;

/**
 * An overlay binding representing a "match" action on some "target" data.  When the target
 * data matches "valueToMatch", attribute "attributeToSet" will have "valueToSetIfMatch", and
 * "valueToSetIfNoMatch" otherwise.
 *
 */
public class MatchOverlayBinding implements IOverlayBinding {

	/**
	 * The "target" attribute in DPT. Merely the "data" string in the model.
	 */
	public String target;
	/**
	 * The target's property whose value is compared with "valueToMatch": a multi-state overlay's
	 * current "state". No other is named.
	 */
	public String attributeToMatch = "state";
	/**
	 * The "valueToMatch" attribute in DPT.
	 */
	public String valueToMatch;
	/**
	 * The "attributeToSet" attribute.
	 */
	public String attributeToSet;
	/**
	 * The "valueToSetIfMatch" attribute. Value to set when target data matches "valueToMatch".
	 */
	public String valueToSetIfMatch;
	/**
	 * The "valueToSetIfNoMatch" attribute. Value to set when target data does NOT match "valueToMatch".
	 */
	public String valueToSetIfNoMatch;
}
