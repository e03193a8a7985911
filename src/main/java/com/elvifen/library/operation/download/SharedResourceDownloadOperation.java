/*
 * Downloads every resource listed in a shared resource's parsed manifest, first reusing matching
 * files from other stored versions of the same shared resource. startDownloads asks the database
 * for those versions and blocks each from purging while files with a matching md5 are copied
 * across. It then queues one download per manifest resource in priority order and records each
 * trimmed path in _validResources. getOperationProgress reads that map to size the pending work,
 * and onOperationSuccess flags the resources part downloaded and persists it. The manifest must
 * already be parsed when startDownloads runs, because its descriptor is read without a null check.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.articlemodel.parser.ArticleReaderException;
import com.elvifen.library.articlemodel.parser.ManifestJsonReader;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.downloadmanager.DpsDownloadTask;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.SharedResource.DownloadPart;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.FileListDownloadProgress;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.inject.Inject;

import static com.elvifen.library.debug.log.DpsLogCategory.SHARED_RESOURCE;

public class SharedResourceDownloadOperation extends FileListDownloadOperation
{
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final DatabaseUtils _databaseUtils;
    private final ManifestJsonReader _manifestJsonReader;
    private final SharedResource _sharedResource;
    private final String _sharedResourceId;
    /**
     * Keyed by the resource href with the manifest-root prefix trimmed off, which is the same
     * source string passed to prepareAndStartDownload. This lets getOperationProgress map a
     * pending task's source back to its manifest entry and length.
     */
    private final Map<String, Resource> _validResources = new HashMap<String, Resource>();

    /**
     * Set by the members adapter after construction rather than through the constructor, so it is
     * null until injection has run. Only startDownloads uses it.
     */
    @Inject PurgeManager _purgeManager;

    public SharedResourceDownloadOperation(SharedResource sharedResource,
                                           DownloadTaskProgressListener progressListener,
                                           DpsDownloadManager downloadTaskQueue,
                                           BackgroundExecutor executor,
                                           ThreadUtils threadUtils,
                                           SettingsService settingsService,
                                           DatabaseUtils databaseUtils,
                                           FileUtils fileUtils,
                                           StreamFactory streamFactory,
                                           ManifestJsonReader manifestJsonReader)
            throws IOException
    {
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), progressListener, downloadTaskQueue,
              threadUtils, executor, settingsService);

        // Marks this download as neither cancelable nor pausable in the base operation; cancel and
        // pause below still log and defer to the base.
        _isCancelable = false;
        _isPausable = false;
        _databaseUtils = databaseUtils;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);
        super.doWork();
    }

    @Override
    protected Purgeable getPurgeable()
    {
        return _sharedResource;
    }

    @Override
    protected void startDownloads() throws IOException, ArticleReaderException, SQLException
    {
        DpsLog.d(SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);
        // An installed resource has nothing to copy or fetch, so no downloads are queued and the
        // method returns at once.
        if (_sharedResource.isInstalled())
        {
            DpsLog.d(SHARED_RESOURCE, "Shared resource is already installed. Returning immediately: %s",
                     _sharedResourceId);
            return;
        }

        String sharedResourceRoot = _sharedResource.getManifestJsonHref();
        // Number of leading characters stripped from each resource href; e.g. a 10-character
        // manifest href gives 9, so a resource href keeps its characters from index 9 onward.
        final int hrefDestinationFrontTrim = sharedResourceRoot.length() - 1;
        Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();
        // Other stored versions of this shared resource are the copy candidates; a null or empty
        // list skips straight to queuing downloads.
        List<SharedResource> priorSharedResources = _databaseUtils.getOtherVersionSharedResources(_sharedResource);
        if (priorSharedResources != null && !priorSharedResources.isEmpty())
        {
            DpsLog.d(SHARED_RESOURCE, "Found %d prior versions of the shared resource to copy files from: %s",
                     priorSharedResources.size(), _sharedResourceId);

            boolean wasFileCopied = false;
            for (SharedResource priorSharedResource : priorSharedResources)
            {
                // The prior version is blocked from purging before its files are read. The finally
                // block releases it even when parsing or copying throws, so a failure never leaves
                // it pinned.
                _purgeManager.registerPurgeBlocker(priorSharedResource, this, false);
                try
                {
                    // A version whose manifest json was never downloaded has no file list to
                    // compare, so it is skipped.
                    if (priorSharedResource.isDownloaded(DownloadPart.JSON))
                    {
                        DpsLog.v(SHARED_RESOURCE,
                                 "Prior shared resource version %s has something downloaded. " +
                                 "Checking for files to copy to new version. %s",
                                 priorSharedResource.getLocalStorageId(), _sharedResource.getLocalStorageId());

                        ManifestJsonDescriptor priorDescriptor = priorSharedResource.getManifestJson();
                        // When the prior version's descriptor is not held in memory, it is parsed
                        // from manifest.json in that version's root folder.
                        if (priorDescriptor == null)
                        {
                            String basePath = priorSharedResource.getRoot().getAbsolutePath();
                            DpsLog.d(SHARED_RESOURCE,
                                     "Beginning manifest json parse of old version of shared resource \"%s\" at path \"%s\"",
                                     priorSharedResource.getId(), basePath);
                            File manifestJsonFile = _fileUtils.createFile(
                                    basePath + File.separatorChar + "manifest.json");
                            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
                            priorDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
                        }

                        HashMap<String, Resource> priorResourceMap = new HashMap<String, Resource>();
                        // Indexed by md5 so files match on content whatever their path; if two
                        // prior resources share an md5, the later one replaces the earlier.
                        for (Resource priorResource : priorDescriptor.resources.values())
                        {
                            priorResourceMap.put(priorResource.md5, priorResource);
                        }

                        final int hrefSourceFrontTrim = priorSharedResource.getManifestJsonHref().length() - 1;

                        // The OR keeps the flag true once any version reports a copy, so the size
                        // update below runs once after the loop rather than once per version.
                        wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(
                                priorSharedResource,
                                priorResourceMap,
                                hrefSourceFrontTrim,
                                _sharedResource,
                                resources,
                                hrefDestinationFrontTrim);
                    }
                }
                catch (Exception e)
                {
                    // A failure with one prior version is logged and the loop moves on to the
                    // next, so copying is best effort.
                    DpsLog.e(SHARED_RESOURCE, e, "Failed to copy files from shared resource \"%s\"", priorSharedResource.getId());
                }
                finally
                {
                    _purgeManager.unregisterPurgeBlocker(priorSharedResource, this, false, false);
                }
            }

            if (wasFileCopied)
            {
                // Copied files change the space used by the new version, so its recorded size is
                // refreshed.
                _purgeManager.updatePurgeableSize(_sharedResource);
            }
        }
        else
        {
            DpsLog.d(SHARED_RESOURCE, "Couldn't find any prior versions of the shared resource to copy files from: %s", _sharedResourceId);
        }

        // Polling yields resources in their natural Resource ordering, so downloads start in that
        // priority order.
        PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);
        for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll())
        {
            String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
            // Same trim as above; e.g. with a trim of 9, the characters before index 9 are
            // dropped. The result is both the map key and the source handed to the download.
            String source = resource.href.substring(hrefDestinationFrontTrim);
            _validResources.put(source, resource);
            // Every manifest resource is queued with its md5, including any copied from a prior
            // version above.
            prepareAndStartDownload(sharedResourceUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(),
                                    source, resource.md5, true, _sharedResource, null, false);
        }
    }

    @Override
    protected boolean shouldDownload(String source)
    {
        return true;
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(SHARED_RESOURCE, "Cancelling download for shared resource: %s", _sharedResourceId);
        return super.cancel();
    }

    @Override
    public boolean pause()
    {
        DpsLog.d(SHARED_RESOURCE, "Pausing download for shared resource: %s", _sharedResourceId);
        return super.pause();
    }

    @Override
    public boolean resume()
    {
        DpsLog.d(SHARED_RESOURCE, "Resuming download for shared resource: %s", _sharedResourceId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess()
    {
        // The flag is set in memory before persisting, so if persist fails below, the failure is
        // only logged and memory still reports the part downloaded.
        _sharedResource.setDownloaded(_key, DownloadPart.JSON_RESOURCES);
        try
        {
            _sharedResource.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(SHARED_RESOURCE, e, "Failed to persist resources download flag for shared resource: %s", _sharedResourceId);
        }
        DpsLog.d(SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure()
    {
        DpsLog.w(SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        int maxProgress = 0;
        for (DpsDownloadTask task : pendingDownloads.values())
        {
            String source = _taskToSourceMap.get(task);
            if (source != null)
            {
                Resource resource = _validResources.get(source);
                if (resource != null)
                {
                    maxProgress += resource.length;
                }
                else
                {
                    DpsLog.w(SHARED_RESOURCE,
                             "Failed to find a matching resource in the manifest resource list. " +
                             "This resource will not contribute to maximum download progress. %s",
                             source);
                }
            }
        }

        return new FileListDownloadProgress(maxProgress);
    }

    @Override
    public String getThreadDescription()
    {
        return _sharedResourceId;
    }
}
