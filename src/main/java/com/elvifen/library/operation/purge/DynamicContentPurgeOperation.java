package com.elvifen.library.operation.purge;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * {@link com.elvifen.library.operation.Operation} for purging existing files for a {@link com.elvifen.library.model.DynamicContent} and resetting its state to
 * {@link com.elvifen.library.model.DynamicContent.DownloadPart#NOTHING}.
 */
public class DynamicContentPurgeOperation
    extends AbstractPurgeOperation
{
    /**
     * The injected field is package-private rather than private so that the members injector in
     * this package can assign it.
     */
    private final DynamicContent _dynamicContent;
    private long _bytesPurged = 0L;

    @Inject FileUtils _fileUtils;

    /**
     * Constructor for {@link DynamicContentPurgeOperation}.
     * 
     * @param dynamicContent
     *            The {@link com.elvifen.library.model.DynamicContent} to purge.
     */
    public DynamicContentPurgeOperation(DynamicContent dynamicContent)
    {
        // A purge always changes state: it rewrites the content's download part and persists it.
        super(true);
        _dynamicContent = dynamicContent;
    }

    /**
     * Returns the {@link com.elvifen.library.model.Purgeable} that is being purged.
     * 
     * @return The {@link DynamicContent} being purged.
     */
    @Override
    Purgeable getPurgeable()
    {
        return _dynamicContent;
    }

    /**
     * Performs the purging of files.
     */
    @Override
    public void doWork()
        throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of %s: %s",
            _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());

        // performs intermediate commits to the model, and so the work should be interruptible
        checkForInterruption();

        // Unlike the other purges, this passes the operation itself to setDownloaded.
        // PURGE_IN_PROGRESS is persisted before any file is removed.
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PURGE_IN_PROGRESS);
        _dynamicContent.persist();

        // Any Exception here is rethrown after the state drops to DOWNLOAD_INITIATED instead of
        // NOTHING, and the bytes already counted are kept.
        try
        {
            // Delete the temp dir if one exists
            File tempRoot = _dynamicContent.getTempRoot();
            if (tempRoot != null && tempRoot.exists())
            {
                // This assigns rather than adds, which is fine because it runs first. For example,
                // temp 300 bytes plus root 2,000 bytes gives 2,300.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            // This gives cancellation a chance between the two deletions.
            checkForInterruption();

            // Remove the downloaded artifacts
            File root = _dynamicContent.getRoot();
            if (root != null && root.exists())
            {
                _bytesPurged += _fileUtils.recursiveDelete(root, null);
            }

            // Update the download state of the content
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.NOTHING);
        }
        catch (Exception e)
        {
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        }
        finally
        {
            // The state is persisted on success, on an Exception, and also when an Error
            // propagates.
            _dynamicContent.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of %s: %s",
            _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of %s: %s",
            _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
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
        return _dynamicContent.getId();
    }
}
