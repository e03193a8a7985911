package com.elvifen.library.model.vo;

import java.util.List;

/**
 * Both fields stay null until filled, so check them before use.
 */
public class ElementsDescriptor extends EntityDescriptor {
	/* Number of elements */
	public Integer totalNumberOfItems = null;
	/* List of elements */
	public List<ContentDescriptor> elements = null;
}
