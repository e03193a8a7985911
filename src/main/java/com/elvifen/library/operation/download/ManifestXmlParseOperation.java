/*
 * Parses the manifest.xml found under a dynamic content's root folder into a descriptor and
 * attaches it to that content, doing nothing if a manifest is already attached. For content that
 * is not yet installed, it first looks up other versions of the same content in the database. It
 * reads each version's manifest, from the cached descriptor or by parsing that version's own
 * manifest.xml. It then asks FileUtils to copy resources whose md5 matches into the new version,
 * so existing files can be reused. Each older version is registered as a purge blocker only while
 * it is being read. For HTML-index manifests, the shared resources are set to the manifest's own
 * resources before the descriptor is stored.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.articlemodel.parser.DynamicContentManifestXmlReader;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.vo.DynamicContentManifestDescriptor;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlParseOperation extends Operation<OperationProgress>
{
    private final DynamicContent _dynamicContent;
    private final DatabaseUtils _databaseUtils;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final DynamicContentManifestXmlReader _dynamicContentManifestXmlReader;

    /**
     * Filled by the Dagger adapter after construction; doWork uses it only when other versions
     * exist, so injection must happen before the operation runs.
     */
    @Inject PurgeManager _purgeManager;

    public ManifestXmlParseOperation(final DynamicContent dynamicContent,
                                     final FileUtils fileUtils,
                                     final DatabaseUtils databaseUtils,
                                     final StreamFactory streamFactory,
                                     final DynamicContentManifestXmlReader dynamicContentManifestXmlReader)
    {
        super(true);
        // Set after super(true) so the constructor's value is the one the queue sees.
        _isCancelable = true;  // indicate to queuing mechanism that it can be cancelled
        _dynamicContent = dynamicContent;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _streamFactory = streamFactory;
        _dynamicContentManifestXmlReader = dynamicContentManifestXmlReader;
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_dynamicContent));
        // An attached manifest means an earlier run finished, so the method returns without
        // reading the file or copying anything.
        if (_dynamicContent.getManifest() != null)
        {
            return;
        }
        final String basePath = _dynamicContent.getRoot().getAbsolutePath();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest parse for %s %s at path %s", _dynamicContent.getClass()
                                                                                                                   .getSimpleName(), _dynamicContent
                                                                                                                                             .getId(),
                 basePath);
        // For example a root of /data/dc1 gives /data/dc1/manifest.xml; if the file is missing or
        // malformed, the failure from opening or reading it propagates out of doWork and no
        // manifest is attached.
        final File filePath = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
        final InputStream manifestInputStream = _streamFactory.createFileInputStream(filePath);
        final DynamicContentManifestXmlReader manifestReader = _dynamicContentManifestXmlReader;
        final DynamicContentManifestDescriptor manifestJsonDescriptor = manifestReader.readManifestXml(manifestInputStream);

        // Resource reuse from older versions is attempted only for content that is not installed
        // yet; installed content just gets its manifest parsed and attached.
        if (!_dynamicContent.isInstalled())
        {
            // The new manifest's resources are the destination list that every copy below is
            // matched against.
            Collection<Resource> resourcesCollection = manifestJsonDescriptor.resources.values();
            List<DynamicContent> otherVersions = _databaseUtils.getOtherVersionDynamicContent(_dynamicContent);
            if (!otherVersions.isEmpty())
            {
                DpsLog.d(
                        DpsLogCategory.CONTENT_PROCESSING,
                        "Found %d other versions of the dynamicContent to copy files from: %s",
                        otherVersions.size(),
                        _dynamicContent.getId());
                boolean filesCopied = false;
                // The href length minus one is passed to the copy as the destination trim; an href
                // of 16 characters gives 15.
                int destinationRootPathTrim = _dynamicContent.getManifestHref().length() - 1;
                for (DynamicContent otherVersionDynamicContent : otherVersions)
                {
                    // Registered before any of the older version's files are read, so it cannot be
                    // purged during the copy; the finally block below always removes this blocker
                    // again.
                    _purgeManager.registerPurgeBlocker(otherVersionDynamicContent, ManifestXmlParseOperation.this, false); // prevent the old
                    // ppc
                    // from getting purged
                    try
                    {
                        //if resources for the other DC needs to be copied over
                        if (otherVersionDynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML))
                        {
                            DpsLog.v(
                                    DpsLogCategory.CONTENT_PROCESSING,
                                    "Other dynamicContent version %s has something downloaded. Checking for files to copy to new version. %s",
                                    otherVersionDynamicContent
                                            .getLocalStorageId(),
                                    _dynamicContent.getLocalStorageId());
                            // A manifest already attached to the older version is reused; only
                            // when it is null is that version's manifest.xml parsed from its own
                            // root.
                            DynamicContentManifestDescriptor otherDynamicContentManifestDescriptor = otherVersionDynamicContent.getManifest();
                            if (otherDynamicContentManifestDescriptor == null)
                            {
                                //need to parse it
                                String jsonBasePath = otherVersionDynamicContent.getRoot().getAbsolutePath();
                                DpsLog.d(DpsLogCategory.CONTENT_PROCESSING,
                                         "Beginning manifest json parse of old other version dynamicContent \"%s\" at path \"%s\"",
                                         otherVersionDynamicContent.getId(), jsonBasePath);

                                File jsonFile = _fileUtils.createFile(
                                        jsonBasePath + File.separatorChar + "manifest.xml");
                                InputStream jsonFileInputStream = _streamFactory.createFileInputStream(jsonFile);
                                otherDynamicContentManifestDescriptor = _dynamicContentManifestXmlReader
                                        .readManifestXml(jsonFileInputStream);
                            }
                            // Indexes the older version's resources by md5 so the copy can find
                            // files with identical content; if two resources share an md5, the
                            // later one in iteration order replaces the earlier.
                            HashMap<String, Resource> otherVersionPageResources = new HashMap<>();
                            for (Resource otherResource : otherDynamicContentManifestDescriptor.resources.values())
                            {
                                otherVersionPageResources.put(otherResource.md5, otherResource);
                            }
                            // Computed from the older version's own href, since source and
                            // destination paths can have different prefixes.
                            int sourceRootPathTrim = otherVersionDynamicContent.getManifestHref().length() - 1;
                            // OR-accumulates across versions, so filesCopied ends up true if any
                            // single version's copy reported true, even if later ones report
                            // false.
                            filesCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(otherVersionDynamicContent,
                                                                                             otherVersionPageResources, sourceRootPathTrim,
                                                                                             _dynamicContent, resourcesCollection,
                                                                                             destinationRootPathTrim);
                        }
                    }
                    catch (Exception ex)
                    {
                        // A failure for one version is logged and swallowed, so the loop continues
                        // with the remaining versions and the manifest is still attached.
                        DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, ex, "Failed to copy files from dynamicContent \"%s\"",
                                 otherVersionDynamicContent.getId());
                    }
                    finally
                    {
                        // Runs on success and on failure, so a version is never left blocked from
                        // purging after this loop.
                        _purgeManager.unregisterPurgeBlocker(otherVersionDynamicContent, ManifestXmlParseOperation.this, false, false);
                    }
                }
                // The stored size is recomputed once after all versions are processed, and only
                // when at least one copy reported that files were copied.
                if (filesCopied)
                {
                    _purgeManager.updatePurgeableSize(_dynamicContent);
                }
            }
            else
            {
                DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Couldn't find any other versions of the dynamicContent to copy files from: %s",
                         _dynamicContent.getId());
            }
        }
        if (manifestJsonDescriptor.isHtmlIndexType())
        {
            //shared resources are just the resources themselves
            Collection<Resource> resourcesCollection = manifestJsonDescriptor.resources.values();
            // The array is sized from the same collection, so it holds exactly the manifest's
            // resources in the map's iteration order.
            manifestJsonDescriptor.sharedResources = resourcesCollection.toArray(new Resource[resourcesCollection.size()]);
        }

        // Attached only after copying and shared-resource setup are done, so a later run of this
        // operation returns early at the null check above.
        _dynamicContent.setManifest(_key, ManifestXmlParseOperation.this, manifestJsonDescriptor);
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed manifest parse for %s %s at path %s", _dynamicContent.getClass().getSimpleName(),
                 _dynamicContent.getId(), basePath);
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_dynamicContent));
    }

    @Override
    public String getThreadDescription()
    {
        // The content id names the worker thread, letting log lines be traced back to the content
        // being parsed.
        return _dynamicContent.getId();
    }
}
