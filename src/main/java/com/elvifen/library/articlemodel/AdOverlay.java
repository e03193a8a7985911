/*
 * Settings for an ad overlay: provider and slot name, keyword and blocking-keyword sets, and
 * key-value pairs, all starting empty rather than null.
 */
package com.elvifen.library.articlemodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {

	public String provider = "";
	public String slotName = "";
	/**
	 * Linked sets keep insertion order and drop a repeated keyword.
	 */
	public Set<String> keywords = new LinkedHashSet<String>();
	public Set<String> blockingKeywords = new LinkedHashSet<String>();
	public Map<String,String> keyValues = new LinkedHashMap<String,String>();
	
	public AdOverlay(String id) {
		super(id);
	}
	
}
