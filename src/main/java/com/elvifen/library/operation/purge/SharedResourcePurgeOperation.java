package com.elvifen.library.operation.purge;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * {@link com.elvifen.library.operation.Operation} for purging existing files for a {@link com.elvifen.library.model.SharedResource} and resetting its state to
 * {@link com.elvifen.library.model.SharedResource.DownloadPart#NOTHING}.
 * 
 */
public class SharedResourcePurgeOperation
    extends AbstractPurgeOperation
{
    /**
     * The injected field is package-private rather than private so that the members injector in
     * this package can assign it.
     */
    private final SharedResource _sharedResource;
    private long _bytesPurged = 0L;

    @Inject FileUtils _fileUtils;

    /**
     * Constructor for {@link SharedResourcePurgeOperation}.
     * 
     * @param sharedResource
     *            The {@link SharedResource} to purge.
     */
    public SharedResourcePurgeOperation(SharedResource sharedResource)
    {
        // A purge always changes state: it rewrites the resource's download part and persists it.
        super(true);
        _sharedResource = sharedResource;
    }

    /**
     * Returns the {@link com.elvifen.library.model.Purgeable} that is being purged.
     * 
     * @return The {@link SharedResource} being purged.
     */
    @Override
    Purgeable getPurgeable()
    {
        return _sharedResource;
    }

    /**
     * Performs the purging of files.
     */
    @Override
    public void doWork()
        throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());

        // performs intermediate commits to the model, and so the work should be interruptible
        checkForInterruption();

        // Marking and persisting PURGE_IN_PROGRESS before any file is removed means a half-deleted
        // resource is never stored as still downloaded.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
        _sharedResource.persist();

        // Any Exception here is rethrown after the state drops to DOWNLOAD_INITIATED instead of
        // NOTHING, and the bytes already counted are kept.
        try
        {
            // Delete the temp dir if one exists
            File tempRoot = _sharedResource.getTempRoot();
            if (tempRoot != null && tempRoot.exists())
            {
                // This assigns rather than adds, which is fine because it runs first. If there is
                // no temp dir, the total is the root alone.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            // This gives cancellation a chance between the two deletions.
            checkForInterruption();

            // Remove the downloaded artifacts
            File root = _sharedResource.getRoot();
            if (root != null && root.exists())
            {
                _bytesPurged += _fileUtils.recursiveDelete(root, null);
            }

            // Update the download state of the shared resource
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
        }
        catch (Exception e)
        {
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        }
        finally
        {
            // The state is persisted on success, on an Exception, and also when an Error
            // propagates.
            _sharedResource.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged()
    {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription()
    {
        return _sharedResource.getId();
    }
}
