package com.elvifen.library.operation.purge;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * {@link com.elvifen.library.operation.Operation} for purging existing files for a {@link com.elvifen.library.model.FilteredCollection} and resetting its state to
 * {@link com.elvifen.library.model.FilteredCollection.DownloadPart#NOTHING}.
 * 
 */
public class CollectionPurgeOperation
    extends AbstractPurgeOperation
{
    /**
     * The injected field is package-private rather than private so that the members injector in
     * this package can assign it.
     */
    private final FilteredCollection _collection;
    private long _bytesPurged = 0L;

    @Inject FileUtils _fileUtils;

    /**
     * Constructor for {@link CollectionPurgeOperation}.
     * 
     * @param collection
     *            The {@link com.elvifen.library.model.FilteredCollection} to purge.
     */
    public CollectionPurgeOperation(FilteredCollection collection)
    {
        // A purge always changes state: it rewrites the collection's download part and persists
        // it.
        super(true);
        _collection = collection;
    }

    /**
     * Returns the {@link com.elvifen.library.model.Purgeable} that is being purged.
     * 
     * @return The {@link com.elvifen.library.model.FilteredCollection} being purged.
     */
    @Override
    Purgeable getPurgeable()
    {
        return _collection;
    }

    /**
     * Performs the work and updates the purging state of the {@link com.elvifen.library.model.FilteredCollection}.
     */
    @Override
    public void doWork()
        throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());

        // performs intermediate commits to the model, and so the work should be interruptible
        checkForInterruption();

        // Marking and persisting PURGE_IN_PROGRESS before any file is removed means a half-deleted
        // collection is never stored as still downloaded.
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
        _collection.persist();

        // Any Exception here is rethrown after the state drops to DOWNLOAD_INITIATED instead of
        // NOTHING, and the bytes already counted are kept.
        try
        {
            // Delete the temp dir if one exists
            File tempRoot = _collection.getTempRoot();
            if (tempRoot != null && tempRoot.exists())
            {
                // This assigns rather than adds, which is fine because it runs first. For example,
                // temp 1,000 bytes plus root 4,000 bytes gives 5,000.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            // This gives cancellation a chance between the two deletions.
            checkForInterruption();

            // Remove the downloaded artifacts
            File root = _collection.getRoot();
            if (root != null && root.exists())
            {
                _bytesPurged += _fileUtils.recursiveDelete(root, null);
            }

            // Update the download state of the collection
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
        }
        catch (Exception e)
        {
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        }
        finally
        {
            // The state is persisted on success, on an Exception, and also when an Error
            // propagates.
            _collection.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());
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
        return _collection.getId();
    }
}
