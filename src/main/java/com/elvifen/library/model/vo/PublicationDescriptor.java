/*
 * Publication-level descriptor with a title, product ids, top-level collections keyed by string,
 * and search and sharing flags.
 */
package com.elvifen.library.model.vo;

import java.util.HashMap;
import java.util.List;

public class PublicationDescriptor extends EntityDescriptor {
	public String title = null;
	public List<String> productIds = null;
	/**
	 * This map starts empty rather than null.
	 */
	public HashMap<String, CollectionDescriptor> topLevelContent = new HashMap<String, CollectionDescriptor>();
	public Boolean socialSharingEnabled = null;
	public Boolean searchEnabled = null;
	public Boolean searchPreflightEnabled = null;
	public Boolean searchProductionEnabled = null;
}
