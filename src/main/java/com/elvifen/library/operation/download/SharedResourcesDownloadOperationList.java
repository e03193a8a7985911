/*
 * Runs the shared-resource phase for one dynamic content item as four steps, returned in this
 * order: download the manifest JSON, parse it, download the listed shared resources that are not
 * installed, and record the shared resources on the content. Each step decides in
 * needsToPerformOperation whether it should run. Sideloaded content skips all four steps, and a
 * prefetch skips the last two. The download step fills two lists while holding the
 * _sharedResources lock and registers each chosen resource as a purge blocker for this list.
 * triggerCompletion releases those blockers whether or not completion throws.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationList extends OperationList
{
  private final CollectionElement _collectionElement;
  private final DynamicContent _dynamicContent;
  /**
   * Every resource chosen for this content, installed or not; each one is a registered purge
   * blocker until triggerCompletion.
   */
  private final List<SharedResource> _sharedResources = new ArrayList<SharedResource>();
  /**
   * The subset of _sharedResources that is not installed; this is what the download bucket
   * receives.
   */
  private final List<SharedResource> _sharedResourcesToDownload = new ArrayList<SharedResource>();
  private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

  /**
   * When true, the resource-download and set-resources steps are skipped.
   */
  private final boolean _isPrefetch;

  /**
   * The injected fields are package-visible so the inject adapter can assign them, and they are
   * null until injection runs, so getItems and triggerCompletion need injection first.
   */
  @Inject
  OperationFactory _operationFactory;
  @Inject
  PurgeManager _purgeManager;
  @Inject
  SharedResourceUtils _sharedResourceUtils;
  @Inject
  NetworkUtils _networkUtils;

  public SharedResourcesDownloadOperationList(final DynamicContent dynamicContent,
      final CollectionElement collectionElement,
      final FileListDownloadOperation.DownloadTaskProgressListener progressListener, final boolean isPrefetch)
  {
    _collectionElement = collectionElement;
    _dynamicContent = dynamicContent;
    _progressListener = progressListener;
    _isPrefetch = isPrefetch;
  }

  @Override
  protected OperationListItem[] getItems()
  {

    // Downloads the manifest only for content that is not sideloaded and whose shared resource
    // objects are not yet marked downloaded.
    OperationListItem manifestJsonDownload = new OperationListItem()
    {
      @Override
      public boolean needsToPerformOperation()
      {

        return !_dynamicContent.isSideloaded()
            && !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
      }

      @SuppressWarnings(
      { "rawtypes" })
      @Override
      public Operation<OperationProgress> submitOperation() throws Exception
      {
        Operation op = _operationFactory.createManifestJsonDownloadOperation(_dynamicContent,
            _collectionElement.getCollection());
        op.start();
        return op;
      }
    };

    OperationListItem manifestJsonParse = new OperationListItem()
    {
      @Override
      public boolean needsToPerformOperation()
      {
        if (!_dynamicContent.isSideloaded())
        {
          // Unnecessary operation for SideLoaded Content
          // If the dynamic content does not have manifest JSON or if the
          // count of shared resources in
          // manifest JSON does not match
          // number of shared resources in dynamic content, we want to try to
          // parse manifest JSON
          if (_dynamicContent.getManifestJson() == null
              || _dynamicContent.getManifestJson().sharedResourcesMap.size() != _dynamicContent.getSharedResources()
                  .size())
          {
            return true;
          }
          else
          {
            // The manifest count matches the content's resources, so a parse happens only if
            // SharedResourceUtils says an update should be tried.
            return _sharedResourceUtils.shouldTrySharedResourceUpdate(_dynamicContent);
          }
        }

        return false;
      }

      @SuppressWarnings(
      { "rawtypes" })
      @Override
      public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException
      {
        // Unlike the other steps, this operation comes from the dynamic content itself and is
        // resumed rather than started.
        Operation op = _dynamicContent.getOrCreateManifestJsonParseOperation(_collectionElement);
        op.resume();
        return op;
      }
    };

    OperationListItem sharedResourceDownloads = new OperationListItem()
    {
      @Override
      public boolean needsToPerformOperation()
      {

        if (_dynamicContent.isSideloaded() || _isPrefetch)
        {
          return false;
        }

        // Online status is read once, so every resource in the loop is judged against the same
        // answer.
        boolean isOnline = _networkUtils.isOnline();
        synchronized (_sharedResources)
        {
          // The lock keeps triggerCompletion from walking _sharedResources while it is being
          // filled. This step expects the manifest JSON to be present by the time it is asked.
          for (DynamicContentSharedResource contentSharedResource : _dynamicContent.getManifestJson().sharedResourcesMap
              .values())
          {
            UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();

            SharedResource current = reference.getCurrent();
            SharedResource resourceToDownload = reference.getLatest();

            // Offline fallback: if the latest version is missing but the current one is installed,
            // keep the current one. For example, offline with the latest missing and the current
            // installed, the current one is kept and nothing is queued; online, the latest is
            // always chosen.
            if (!isOnline && !resourceToDownload.isInstalled() && current.isInstalled())
            {
              resourceToDownload = current;
            }

            // Every chosen resource is protected from purging, including ones already installed,
            // until triggerCompletion unregisters it.
            _purgeManager.registerPurgeBlocker(resourceToDownload, SharedResourcesDownloadOperationList.this, false);
            if (!resourceToDownload.isInstalled())
            {
              _sharedResourcesToDownload.add(resourceToDownload);
            }

            _sharedResources.add(resourceToDownload);
          }
          // True only if at least one chosen resource is missing; for example, three resources
          // that are all installed give false, and no bucket is created.
          return !_sharedResourcesToDownload.isEmpty();
        }
      }

      @SuppressWarnings(
      { "rawtypes", "unchecked" })
      @Override
      public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException

      {
        Operation op = _operationFactory.createSharedResourcesDownloadOperationBucket(
            _collectionElement.getCollection(), _dynamicContent, _sharedResourcesToDownload, _progressListener);
        op.start();
        return op;
      }
    };
    
    OperationListItem setSharedResources = new OperationListItem()
    {
      @Override
      public boolean needsToPerformOperation()
      {
        // Same condition as the manifest download, with prefetch also excluded.
        return !_dynamicContent.isSideloaded() && !_isPrefetch
            && !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
      }

      @Override
      public Operation<OperationProgress> submitOperation() throws Exception
      {
        Operation op = _operationFactory.createSetSharedResourcesOperation(_dynamicContent);
        op.start();
        return op;
      }
    };

    return new OperationListItem[]
    { manifestJsonDownload, manifestJsonParse, sharedResourceDownloads, setSharedResources };
  }

  /**
   * Returns the live list itself; the lock is released on return, so a caller's iteration is not
   * covered by it.
   */
  public List<SharedResource> getSharedResources()
  {
    synchronized (_sharedResources)
    {
      return _sharedResources;
    }
  }

  @Override
  protected void triggerCompletion() throws OperationException
  {
    try
    {
      // List completion runs first, and the finally block releases the purge blockers even if it
      // throws an OperationException.
      super.triggerCompletion();
    }
    finally
    {
      synchronized (_sharedResources)
      {
        for (SharedResource sharedResource : _sharedResources)
        {
          _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, false);
        }
      }
    }
  }

  @Override
  public String getThreadDescription()
  {
    // The thread is described by the content's id.
    return _dynamicContent.getId();
  }
}
