/*
 * Helpers for the shared resources that dynamic content refers to. They rewrite file URIs from a
 * content's link folder to the shared resource's folder, find MIME types and link folders, decide
 * whether a manifest or its resources need refreshing, gather shared resource references across a
 * collection and its children, and resolve installed versions while holding purge blockers. The
 * only state is the injected SettingsService, which is used only to build delivery URLs.
 */
package com.elvifen.library.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.elvifen.library.MainApplication;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.ArticleSharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedResourceUtils {

    private final SettingsService _settingsService;

    @Inject
    public SharedResourceUtils(SettingsService settingsService) {
        _settingsService = settingsService;
    }

    /**
     * Returns the uri unchanged unless it is a file URI under the link folder of one of the
     * content's shared resources. In that case the folder part is swapped for the resource's link
     * target. Entries whose entity id has no match in resources are logged and skipped.
     */
    public Uri convertSharedResourceUri(DynamicContent dynamicContent, Map<String, SharedResource> resources, Uri uri) {
        if(UriUtils.isFileUri(uri)) {
            List<DynamicContentSharedResource> sharedResources = dynamicContent.getSharedResources();
            if (sharedResources != null && !sharedResources.isEmpty() && resources != null && !resources.isEmpty()) {
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "convertSharedResourceUri uri=%s", uri);

                String uriString = uri.toString();
                for (DynamicContentSharedResource contentResource : sharedResources) {
                    Uri linkFrom = Uri.fromFile(contentResource.getSymbolicLinkFrom());
                    String entityId = contentResource.getSharedResource().getEntityId();
                    SharedResource sharedResource = resources.get(entityId);
                    if (sharedResource == null) {
                        DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Failed to find a shared resource matching entity id \"%s\" for dynamicContent \"%s\"", entityId, dynamicContent.getEntityId());
                        continue;
                    }

                    Uri linkTo = Uri.fromFile(sharedResource.getSymbolicLinkTo());
                    if (uriString.startsWith(linkFrom.toString() + "/")) {
                        //Parse using Uri and replace the file paths
                        uri = Uri.parse(uriString.replace(linkFrom.toString(), linkTo.toString()));
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Converted shared resource uri to %s", uri);
                        // The first matching entry wins, so any later entries with overlapping
                        // folders are never tried.
                        break;
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Get the mime type from the url
     *
     * @param url
     * @return The mime type or null if type couldn't be determined
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Names the folder after the last path segment of the resource's delivery URL. An href whose
     * URL ends in /abc gives a folder named abc under the app's external files dir. Returns null
     * if building the delivery URL throws IOException.
     */
    public File createSymbolicLinkFrom(Resource resource) {
        File file = null;
        try {
            Uri uri = Uri.parse(_settingsService.createDeliveryUrl(resource.href));
            String symbolicFolderName = uri.getLastPathSegment();

            File baseFolder = MainApplication.getAppContext().getExternalFilesDir(null);
            if (baseFolder == null) {
                // Same fallback as SharedResource's symbolic link folder.
                baseFolder = MainApplication.getAppContext().getFilesDir();
            }
            file = new File(baseFolder, symbolicFolderName);
        } catch (IOException ex) {
        }
        return file;
    }

    /**
     * Returns true when the shared resource objects are not downloaded yet or there is no manifest
     * descriptor. Otherwise it asks shouldTrySharedResourceUpdate. The log line is written only in
     * the first case.
     */
    public boolean shouldUpdateManifestJson(DynamicContent dynamicContent) {
        boolean sharedResourceObjectsDownloaded = dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
        ManifestJsonDescriptor manifestJson = dynamicContent.getManifestJson();
        if (sharedResourceObjectsDownloaded && manifestJson != null) {
            return shouldTrySharedResourceUpdate(dynamicContent);
        } else {
            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource manifest needs updating. downloaded=%b, descriptorNull=%b, %s", sharedResourceObjectsDownloaded, manifestJson == null, dynamicContent.getName());
        }
        return true;
    }

    /**
     * The manifest descriptor must be non-null, because it is dereferenced without a check.
     * Returns true as soon as one referenced resource wants an auto-update, and false for an empty
     * map.
     */
    public boolean shouldTrySharedResourceUpdate(DynamicContent dynamicContent) {
        for (DynamicContentSharedResource scr : dynamicContent.getManifestJson().sharedResourcesMap.values()) {
            if (scr.getSharedResource().shouldTryAutoUpdate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The public entry point treats the given collection as the top level, so its dynamic content
     * and its direct child collections are both scanned.
     */
    public Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection) {
        return getSharedResourcesInCollection(collection, true);
    }

    /**
     * The flag is true only for the top-level call. At the top level every DynamicContent element
     * contributes its shared resources. In a child collection (flag false) only DynamicBanner
     * elements contribute. The HashSet merges references that are equal under their equals.
     */
    private Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection, boolean includeDynamicBannerSharedResourcesInChildCollections) {
        Set<UnversionedReference<SharedResource>> sharedResources = new HashSet<>();
        List<ISignalingPagedChunk> chunkList = collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunkList) {
            List<CollectionElement> collectionItems = chunk.getElementsClone();
            for (CollectionElement collectionItem : collectionItems) {
                ContentElement element = collectionItem.getContentElement();
                //Banners shared resources are only included if they are exposed directly in the collection
                //Otherwise the banners should use the shared resources from their own collection object
                if ((!includeDynamicBannerSharedResourcesInChildCollections && element instanceof DynamicBanner) ||
                        (includeDynamicBannerSharedResourcesInChildCollections && element instanceof DynamicContent)) {
                    DynamicContent dynamicContent = (DynamicContent) element;
                    List<DynamicContentSharedResource> contentSharedResources = dynamicContent.getSharedResources();
                    if (contentSharedResources != null) {
                        for (DynamicContentSharedResource csr : contentSharedResources) {
                            sharedResources.add(csr.getSharedResource());
                        }
                    }
                }

                //Child collections should include their shared resources in their parents
                //However children collections should not include shared resources on dynamic banners. The banners should use their own collection object.
                if (includeDynamicBannerSharedResourcesInChildCollections && element instanceof Collection) {
                    Collection childCollection = (Collection) element;
                    // Children are scanned with the flag false, and the child-collection branch
                    // needs it true. So collections nested two levels down are never visited.
                    Set<UnversionedReference<SharedResource>> childSharedResources = getSharedResourcesInCollection(childCollection, false);
                    for (UnversionedReference<SharedResource> childSharedResource : childSharedResources) {
                        sharedResources.add(childSharedResource);
                    }
                }
            }
        }
        return sharedResources;
    }

    /**
     * Resolves one installed SharedResource per manifest entry and registers a purge blocker for
     * each one under purgeRef. It returns null when the descriptor is null, when an entry is not
     * installed, or, while playing, when an entry wants an auto-update. On every null return, each
     * blocker registered so far has been removed again.
     */
    public List<SharedResource> getInstalledSharedResources(ManifestJsonDescriptor descriptor, Object purgeRef, boolean isPlaying, PurgeManager purgeManager) {
        boolean installed = true;

        List<SharedResource> sharedResources = new ArrayList<>();
        if (descriptor != null) {
            for (DynamicContentSharedResource dcsr : descriptor.sharedResourcesMap.values()) {
                UnversionedReference<SharedResource> sharedResourceRef = dcsr.getSharedResource();

                SharedResource sharedResource;
                // A resource flagged for update is neither added nor registered, so the cleanup
                // loop never has to release it.
                if (isPlaying && sharedResourceRef.shouldTryAutoUpdate()) {
                    sharedResource = null;
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource should try updating. Returning null list of shared resources.");
                    installed = false;
                } else {
                    sharedResource = sharedResourceRef.getLatest();
                    // Only when not playing does it fall back to the current version, if the
                    // latest is not installed but the current one is. While playing, the latest
                    // version is used as is.
                    if (!isPlaying && !sharedResource.isInstalled() && sharedResourceRef.getCurrent().isInstalled()) {
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Latest shared resource version is not installed. Using current version instead");
                        sharedResource = sharedResourceRef.getCurrent();
                    }
                    // The blocker is registered before the install check, so every entry added to
                    // the list holds a blocker that the cleanup loop can release.
                    purgeManager.registerPurgeBlocker(sharedResource, purgeRef, false);
                    sharedResources.add(sharedResource);

                    if (!sharedResource.isInstalled()) {
                        installed = false;
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is not installed. Returning null list of shared resources.");
                    }
                }
                // The scan stops at the first failure. With entries A, B, C where B is not
                // installed, A and B are registered and then released, C is never touched, and
                // null is returned.
                if (!installed) {
                    break;
                }
            }
        } else {
            sharedResources = null;
            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Manifest json is null. Returning null list of shared resources.");
            installed = false;
        }

        if (!installed && sharedResources != null) {
            //Unregister blockers as soon as we determine the shared resources aren't installed.
            for (SharedResource sharedResource : sharedResources) {
                purgeManager.unregisterPurgeBlocker(sharedResource, purgeRef,false, false);
            }
            sharedResources = null;
        }

        return sharedResources;
    }

    /**
     * The two DynamicContent objects are compared by reference, not equals. The lists are then
     * compared by size and by membership. Current [A, B] against latest [A, C] fails because C is
     * missing. The lists must be non-null when the contents are identical.
     */
    public boolean isUpToDate(DynamicContent latestDynamicContent, List<SharedResource> latestSharedResources, DynamicContent currentDynamicContent, List<SharedResource> currentSharedResources) {
        if (currentDynamicContent != latestDynamicContent) {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because current and latest version do not match.");
            return false;
        } else {
            if (currentSharedResources.size() == latestSharedResources.size()) {
                for (SharedResource latestSr : latestSharedResources) {
                    if (!currentSharedResources.contains(latestSr)) {
                        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because the current shared resource list does not contain the latest version of \"%s\"", latestSr.getEntityId());
                        return false;
                    }
                }
                return true;
            } else {
                DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because the current shared resource size is %d and the latest size is %d.", currentSharedResources.size(), latestSharedResources.size());
            }
        }
        return false;
    }
}
