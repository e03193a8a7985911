/*
 * Downloads a shared resource's manifest.json into its temporary root and then its root, as one
 * file with no checksum and no progress reporting. doWork builds the delivery URL from the
 * manifest href before calling the base doWork, and startDownloads queues the single file from
 * that URL. onOperationSuccess flags the JSON part downloaded and persists it, which is the state
 * SharedResourceDownloadOperationList checks before parsing.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.downloadmanager.DpsDownloadTask;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.SharedResource.DownloadPart;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import static com.elvifen.library.debug.log.DpsLogCategory.SHARED_RESOURCE;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation
{
    /**
     * Null until doWork runs; startDownloads reads it, so it depends on doWork having set it
     * first.
     */
    private String _sharedResourceJsonUrl = null;
    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final SharedResource _sharedResource;
    private final String _sharedResourceId;

    public SharedResourceJsonDownloadOperation(Collection collection,
                                               DynamicContent dynamicContent,
                                               SharedResource sharedResource,
                                               DpsDownloadManager downloadTaskQueue,
                                               ThreadUtils threadUtils,
                                               BackgroundExecutor executor, SettingsService settingsService)
            throws IOException
    {
        // No progress listener is passed, which matches the empty progress hooks below.
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), null, downloadTaskQueue, threadUtils, executor, settingsService);

        _isCancelable = false;
        _isPausable = false;
        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable()
    {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable
    {
        // Computed when the work runs, not in the constructor, so the URL uses the settings as
        // they are at that moment.
        _sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());
        super.doWork();
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        // Returns no progress object; together with the empty updateProgress, this single-file
        // download reports nothing.
        return null;
    }

    @Override
    protected void updateProgress(OperationProgress progress)
    {
        // Do nothing
    }

    @Override
    protected boolean shouldDownload(String source)
    {
        return true;
    }

    @Override
    protected void startDownloads() throws Exception
    {
        DpsLog.d(SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);
        // Saved under the fixed name manifest.json, where the parse operation and the
        // prior-version copy read it from. The null md5 means no checksum is supplied.
        prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(),
                                "manifest.json", null, true, _dynamicContent, null, false);
    }

    @Override
    protected void onOperationSuccess()
    {
        // The flag is set in memory first, so if persist fails, the failure is only logged.
        _sharedResource.setDownloaded(_key, DownloadPart.JSON);
        try
        {
            _sharedResource.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(SHARED_RESOURCE, e, "Failed to persist json download flag for shared resource: %s", _sharedResourceId);
        }
        DpsLog.d(SHARED_RESOURCE, "Successful json download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure()
    {
        DpsLog.w(SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);
    }
}
