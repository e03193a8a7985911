/*
 * Reads a content item's manifest, either the descriptor it already holds or manifest.json from
 * its root folder, and makes sure every shared resource it lists is linked to the item and
 * refreshed from the delivery server where needed. For each resource, doWork first adopts an
 * existing link with the same symbolic link path. It then fetches the resource's symlink JSON, may
 * follow its "latest" link to read headers, and upserts a SharedResource through the entity
 * factory. Under a lock chosen by content type, it reuses or creates the article or banner join
 * row and records it in the descriptor's sharedResourcesMap. Finally a descriptor read from disk
 * is stored on the item and purge blockers are recomputed. The injected fields must be set before
 * doWork runs.
 */
package com.elvifen.library.operation.download;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.articlemodel.parser.ManifestJsonReader;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.ArticleSharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicBannerSharedResource;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.model.vo.SharedResourceDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * Per-item state and file helpers arrive through the constructor, while services shared across
 * operations arrive through field injection.
 */
public class ManifestJsonParseOperation extends Operation<OperationProgress> {

	// dependencies
	@Inject
	SettingsService _settingsService;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	PurgeManager _purgeManager;
	@Inject
	SharedResourceUtils _sharedResourceUtils;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	EntitlementHelper _entitlementHelper;
	

    /**
     * Only read for getCollection(), which is passed with every delivery request made here.
     */
    private final CollectionElement _collectionElement;

	/**
	 * Must be an Article or a DynamicBanner; any other subtype makes doWork throw
	 * IllegalArgumentException once a resource has been fetched successfully.
	 */
	private final DynamicContent _dynamicContent;
	
	private final ManifestJsonReader _manifestJsonReader;
	
    private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;

	/**
	 * The reader, fileUtils and streamFactory are only used when the content has no stored
	 * descriptor and manifest.json has to be parsed from disk.
	 */
	public ManifestJsonParseOperation(CollectionElement collectionElement,
            DynamicContent dynamicContent, FileUtils fileUtils,
            StreamFactory streamFactory, ManifestJsonReader manifestJsonReader) {
        super(false);
        
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
	public void doWork() throws Throwable {
        // manifest.json is expected directly inside this root folder; the path is also logged at
        // start and end.
        String basePath = _dynamicContent.getRoot().getAbsolutePath();
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), basePath);
		ManifestJsonDescriptor jsonDescriptor;
		// A descriptor already attached to the content is reused, so matches recorded in its
		// sharedResourcesMap by earlier runs carry over.
		if (_dynamicContent.getManifestJson() == null) {
			File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
			InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);

			ManifestJsonDescriptor descriptor = _manifestJsonReader.readManifestJson(isManifestJson);
			jsonDescriptor = descriptor;
		} else {
			jsonDescriptor = _dynamicContent.getManifestJson();
		}
        
        // Online state is sampled once, so a change in connectivity during the loop does not
        // affect later resources.
        boolean isOnline = _networkUtils.isOnline();

		List<DynamicContentSharedResource> contentSharedResources = _dynamicContent.getSharedResources();
		// update any shared resources if applicable
		for (Resource resource : jsonDescriptor.sharedResources) {
			// first find if the dynamic content already has the shared resource or one with the same symlink path
			if (!jsonDescriptor.sharedResourcesMap.containsKey(resource)) {
				File symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(resource);
				for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
					if (symbolicLinkFrom.equals(contentSharedResource.getSymbolicLinkFrom())) {
						jsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);
						break;
					}
				}
			}
			// reference stays null for a resource with no existing link, so such a resource is
			// always requested below, even while offline.
			UnversionedReference<SharedResource> reference = null;
			if (jsonDescriptor.sharedResourcesMap.containsKey(resource)) {
				reference = jsonDescriptor.sharedResourcesMap.get(resource).getSharedResource();
			}
			// A linked resource is skipped when it is not flagged for auto update, or when it is
			// flagged but the device is offline and the cached copy stays in use; only a flagged
			// resource while online falls through to the request.
			if (reference != null) {
				// skip resources that don't need an automatic update
				if (!reference.shouldTryAutoUpdate()) {
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource does not need an update: %s", reference.getEntityId());
					continue;
				} else if (!isOnline) {
					// we can't update but we need something. Do nothing and continue
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs to be updated. However, we're not online and will use the cached version. %s", reference.getEntityId());
					continue;
				} else {
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "We're online and the shared resource needs updating. Attempting update. %s", reference.getEntityId());
					// we're online so try to update.
				}
			}
	        // The resource href becomes a full delivery URL, and the request carries the content
	        // item and its collection.
	        String url = _settingsService.createDeliveryUrl(resource.href);
	        EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(url, _dynamicContent, _collectionElement.getCollection());
	        // This body is closed in the outer finally on every path, including when a
	        // DistributionException is thrown for an unsuccessful response.
	        ResponseBody body = tokenResponse.response.body();
	        try {
		        if(tokenResponse.response.isSuccessful()) {
		            SharedResourceDescriptor descriptor = new SharedResourceDescriptor();
		        	// loading the symlink file
		    	    JsonNode node = new ObjectMapper().readTree(body.byteStream());
		    	    String href = node.get("href").asText();
		    	    String latest = node.get("latest") == null ? null : node.get("latest").asText();
		    	    // Without latest, the href serves as both entity id and self href, and
		    	    // lastModified is the literal "unknown", so no second request is made.
		    	    if (latest == null) {
		    	    	DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Symlink file was missing the latest link. This can happen for content that has never been updated. %s", href);
		    	    	descriptor.selfHref = href;
		    	    	descriptor.entityId = href;
		    	    	descriptor.lastModified = "unknown";
		    	    } else {
		    	    	// With latest, the latest href becomes the entity id and the latestVersion
		    	    	// link, and the response headers for it supply lastModified and selfHref.
		    	    	descriptor.entityId = latest;
		    	    	descriptor.links = new HashMap<String,LinkDescriptor>();
		    	    	LinkDescriptor latestDescriptor = new LinkDescriptor();
		    	    	latestDescriptor.href = latest;
		    	    	latestDescriptor.name = "latest";
		    	    	descriptor.links.put("latestVersion", latestDescriptor);
		    	    	// If there is a latest then hit that for the last-modified header etc.
				        EntitlementHelper.TokenResponse latestTokenResponse = _entitlementHelper.performBasicHttpRequest(_settingsService.createDeliveryUrl(latest), _dynamicContent, _collectionElement.getCollection());
		    	        try {
		    		        if(latestTokenResponse.response.isSuccessful()) {
		    		    		descriptor.lastModified = latestTokenResponse.response.header("Last-Modified", null);
		    		        	String link = latestTokenResponse.response.header("Link", null);
		    		        	// selfHref runs from the second character of the Link header up to
		    		        	// its last manifest.json; for example, the header
		    		        	// <content/v2/manifest.json> gives content/v2/.
		    		        	int manifestIndex = link.lastIndexOf("manifest.json");
		    		        	descriptor.selfHref = link.substring(1, manifestIndex);
		    		    		DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource lastModified:%s, href:%s, latest:%s, Link:%s, selfHref:%s", descriptor.lastModified, href, latest, link, descriptor.selfHref);
		    		        } else {
			    		        throw new DistributionException(
			                            ViewerExceptionCode.BAD_RESPONSE, "Invalid response",
			                            null, latestTokenResponse.requestUrl,
			                            latestTokenResponse.response.code());
		    		        }
		    	        } finally {
	    	            	// The second response body is closed here whether the request
	    	            	// succeeded or threw, before the outer body is closed.
	    	            	ResponseBody responseBody = latestTokenResponse.response.body();
	    	            	if (responseBody != null) {
	    	            		responseBody.close();
	    	            	}
		    	        }
		    	    }
		    		// Both branches meet here; the publication id comes from the content item,
		    		// before the factory looks up or creates the SharedResource.
		    		descriptor.publicationId = _dynamicContent.getPublication().getEntityId();
		            SharedResource sharedResource = _entityFactory.getOrCreateSharedResource(descriptor);
		            // lastModified is written when the stored value is null or differs; for
		            // example, a stored "unknown" against a fetched header value counts as dirty.
		            boolean lastModifiedDirty = true;
		            String lastModified = sharedResource.getLastModified();
		            if (lastModified != null) {
		            	lastModifiedDirty = !lastModified.equals(descriptor.lastModified);
		            }
		            if (lastModifiedDirty) {
		            	sharedResource.setLastModified(descriptor.lastModified);
		            }
		            // latestVersionHref is only filled in when none is stored yet, so an existing
		            // value is never replaced; without a latest link it is left as it is.
		            String latestVersionHref = sharedResource.getLatestVersionHref();
		            if (latestVersionHref == null && descriptor.links != null && descriptor.links.containsKey("latestVersion")) {
		            	sharedResource.setLatestVersionHref(descriptor.links.get("latestVersion").href);
		            }
		            // The SharedResource is saved before the reference and join rows that point at
		            // it are updated.
		            sharedResource.persist();
		            // If the reference was updated then set the new latest and set tryAutoUpdate to false
		            if (reference != null) {
		            	// For an already linked resource, the reference moves to the new
		            	// SharedResource and its auto-update flag is cleared, so later parses skip
		            	// it until the flag is set again.
		            	reference.setLatest(sharedResource);
		            	reference.setTryAutoUpdate(false);
    		            reference.persist();
		            }
		            // Articles and banners synchronize on separate locks, so the check-then-create
		            // below is only exclusive among parses of the same content type.
		            Object databaseLock;
		            if (_dynamicContent instanceof Article) {
		            	databaseLock = ArticleSharedResource.DATABASE_LOCK;
		            } else if (_dynamicContent instanceof DynamicBanner) {
		            	databaseLock = DynamicBannerSharedResource.DATABASE_LOCK;
		            } else {
		            	throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
		            }
		            synchronized(databaseLock) {
		            	// lastly, check content for the resource again. Otherwise get the latest and update the reference and link to it.
			            for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
			            	if (sharedResource.getEntityId().equals(contentSharedResource.getSharedResource().getEntityId())) {
			    	            jsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);
			    			}
			    		}
			    		if (!jsonDescriptor.sharedResourcesMap.containsKey(resource)) {
			    			// A resource that was not linked before has no reference yet, so one
			    			// keyed by the SharedResource id is fetched or created and pointed at
			    			// it.
			    			if (reference == null) {
			    				reference = _entityFactory.getOrCreateUnversionedReference(sharedResource.getEntityId(), sharedResource);
			    				reference.setLatest(sharedResource);
			    			}
			    			DynamicContentSharedResource contentSharedResource;
			    			if (_dynamicContent instanceof Article) {
			    				contentSharedResource = _entityFactory.createArticleSharedResource((Article) _dynamicContent, resource, reference);
			    			} else if (_dynamicContent instanceof DynamicBanner) {
			    				contentSharedResource = _entityFactory.createDynamicBannerSharedResource((DynamicBanner) _dynamicContent, resource, reference);
			    			} else {
			    				throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
			    			}
			
				            // The new join row is saved and mapped, so later lookups for this
				            // resource through this descriptor find it.
				            contentSharedResource.persist();
				            jsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);
			    		}
		            }
		        } else {
		            // A failed symlink request stops the whole parse with the request URL and
		            // status code; resources handled earlier in the loop keep their saved changes.
		            throw new DistributionException(
		                    ViewerExceptionCode.BAD_RESPONSE, "Invalid response",
		                    null, tokenResponse.requestUrl,
		                    tokenResponse.response.code());
		        }
	        } finally {
	        	if (body != null) {
	        		body.close();
	        	}
	        }
		}
		// Only a descriptor read from disk is attached; a reused one is not reassigned, but its
		// map was still updated in place.
		if (_dynamicContent.getManifestJson() == null) {
			// Only save the reference if it was null
			_dynamicContent.setManifestJson(jsonDescriptor);
		}
		// lastly, re-save the purge blockers in case new shared resources were added
		_purgeManager.updateSharedResourcePurgeBlockers(_dynamicContent);
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), basePath);
	}

    @Override
    public String getThreadDescription() {
    	// Threads that run this operation are labeled with the content id.
    	return _dynamicContent.getId();
    }
}
