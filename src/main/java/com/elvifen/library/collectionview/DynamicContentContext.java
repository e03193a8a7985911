/*
 * Wraps one dynamic content item with its source element and its shared resources, indexed by
 * entity id, and decides once whether web view caching is on.
 */
package com.elvifen.library.collectionview;

import android.os.Build;

import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.CollectionElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicContentContext {

	private final DynamicContent _dynamicContent; // wrapped dynamic content
	private final Map<String, SharedResource> _sharedResources;
	private final CollectionElement _collectionElement;
	private final boolean _enableWebViewCaching;
	
	public DynamicContentContext(CollectionElement sourceElement, DynamicContent dynamicContent, List<SharedResource> sharedResources) {
		_collectionElement = sourceElement;
		_dynamicContent = dynamicContent;
		Map<String, SharedResource> sharedResourcesMap = new HashMap<String, SharedResource>();
		// A null list throws NullPointerException here; with duplicate entity ids, the later
		// resource replaces the earlier one.
		for (SharedResource res : sharedResources) {
			sharedResourcesMap.put(res.getEntityId(), res);
		}
		_sharedResources = sharedResourcesMap;
		// True when there are no shared resources, or on API level 21 (Lollipop) and above; the
		// map is never null at this point.
		_enableWebViewCaching = _sharedResources == null || _sharedResources.isEmpty() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	public CollectionElement getCollectionElement() {
		return _collectionElement;
	}
	
	public DynamicContent getDynamicContent() {
		return _dynamicContent;
	}
	
	public Map<String, SharedResource> getSharedResources() {
		return _sharedResources;
	}
	
	public boolean isWebViewCachingEnabled() {
		return _enableWebViewCaching;
	}
}
