/*
 * Downloads the images a collection's browse page needs into the collection root: its background
 * image and one thumbnail per shown element. doWork registers a purge blocker, marks the download
 * as initiated and builds a list of DownloadRequests. Images already in Glide's disk cache are
 * copied straight into the root instead of being queued. The list is then handed to the superclass
 * through super.doWork, and startDownloads starts one download per request. On success the
 * collection is marked as having its browse page downloaded and is saved.
 */
package com.elvifen.library.operation.pinning;

import android.util.SparseArray;

import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.downloadmanager.DpsDownloadTask;
import com.elvifen.library.glide.DpsDiskLruCacheWrapper;
import com.elvifen.library.glide.DpsGlideUrl;
import com.elvifen.library.glide.DpsOriginalKey;
import com.elvifen.library.glide.DpsSafeKeyGenerator;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.CardMatrix;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DistilledCardTemplate;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.Layout;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.LayoutCardTemplate;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionBrowsePageOperation extends FileListDownloadOperation {
	private final FilteredCollection _collection;
	private final String _collectionId;
	/**
	 * Filled by doWork before super.doWork and read by startDownloads.
	 */
	private final ArrayList<DownloadRequest> _downloadRequests = new ArrayList<DownloadRequest>();
	private final DeviceUtils _deviceUtils;
	/**
	 * Static, so directory creation in getImageFromGlide is serialized across every instance, not
	 * only within one operation.
	 */
	private static final Object DIRECTORY_LOCK_FINAL = new Object();

	@Inject DpsSafeKeyGenerator _safeKeyGenerator;
	@Inject PurgeManager _purgeManager;

	public PinCollectionBrowsePageOperation(FilteredCollection collection,
			DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager,
			BackgroundExecutor executor, ThreadUtils threadUtils, SettingsService settingsService,
			DeviceUtils deviceUtils) throws IOException {
		super(true, collection.getTempRoot(), collection.getRoot(), progressListener, downloadManager,
				threadUtils, executor, settingsService);
		_collection = collection;
		_collectionId = collection.getId();
		_deviceUtils = deviceUtils;
	}

	@Override
	protected Purgeable getPurgeable() {
		return _collection;
	}

	@Override
	protected void startDownloads() throws Exception {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Initializing download for " + "browse page: %s",
				_collectionId);

		for (DownloadRequest request : _downloadRequests) {
			DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: initiate " + "download %s",
					request.url);
			// Each request carries its own entity, while the collection is passed for every
			// download.
			prepareAndStartDownload(request.url, request.tempRoot, request.destRoot, request.fileName, null,
					true, request.entity, _collection, true);
		}
	}

	@Override
	protected boolean shouldDownload(String source) {
		// Every source is accepted; the choice of what to fetch is made earlier, when doWork
		// decides which images to queue.
		return true;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s", _collectionId);
		// The collection is registered as a purge blocker for itself before anything is written
		// under its root.
		_purgeManager.registerPurgeBlocker(_collection, _collection, true);
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
		// The initiated mark is persisted before any image is looked up or queued.
		_collection.persist();

		// Queue Collection background image download
		Layout layout = _collection.getLayout();
		// The background image is only fetched when the layout uses one and the collection has an
		// href for it.
		if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
			String href = _settingsService.createDeliveryUrl(_collection.getId(), _collection
					.getBackgroundHref());
			DpsGlideUrl glideUrl = new DpsGlideUrl(_collection, null, href, null);
			// The same original key is used for the cache lookup, and its safe key becomes the
			// file name under the collection root; thumbnails below follow the same pattern.
			DpsOriginalKey originalKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
			String fileName = _safeKeyGenerator.getSafeKey(originalKey);
			if (!getImageFromGlide(originalKey, fileName)) {
				DownloadRequest downloadRequest = new DownloadRequest();
				downloadRequest.entity = _collection;
				downloadRequest.url = href;
				downloadRequest.tempRoot = _collection.getTempRoot();
				downloadRequest.destRoot = _collection.getRoot();
				downloadRequest.fileName = fileName;
				_downloadRequests.add(downloadRequest);
			}
		}

		// Get distilled templates for browse page card templates
		SparseArray<DistilledCardTemplate> browsePageDistilledTemplates = new SparseArray<DistilledCardTemplate>();
		CardMatrix cm = _collection.getMatrix();
		for (LayoutCardTemplate lct : _collection.getLayout().getCardTemplates()) {
			CardTemplate ct = lct.getCardTemplate();
			// Holds one entry per card template index: a distilled template when one exists for
			// the matrix and the usable screen size, otherwise null.
			if (ct.hasDistilled(cm, _deviceUtils.getUsableScreenDimensions())) {
				browsePageDistilledTemplates.put(ct.getIndex(),
						ct.getDistilled(cm, _deviceUtils.getUsableScreenDimensions()));
			} else {
				browsePageDistilledTemplates.put(ct.getIndex(), null);
			}
		}

		// Enumerate all elements, queuing a download for each thumbnail that is not already
		// in Glide's cache
		List<ISignalingPagedChunk> pages = _collection.getChunks().getChunks();
		for (ISignalingPagedChunk page : pages) {
			List<CollectionElement> elements = page.getElementsClone();

			for (CollectionElement element : elements) {
				checkForInterruption();
				ContentElement ce = element.getContentElement();

				// Skip articles hidden from the browse page
				if ((ce instanceof Article) && ((Article) ce).hideFromBrowsePage()) {
					continue;
				}

				String href;
				String fileName;

				DistilledCardTemplate distilledTemplate = browsePageDistilledTemplates
						.get(element.getCardTemplate().getIndex());
				// SparseArray.get also returns null for an index that was never put, so an element
				// whose card template is missing from the layout falls back to the default
				// thumbnail href, just like one with no distilled template. A distilled template
				// instead gives an href built from its image width and height and the device image
				// size percent.
				if (distilledTemplate != null) {
					href = _settingsService.createDeliveryUrl(ce.getId(), ce.getDynamicThumbnailHref()
							.getHrefForSize(distilledTemplate.image.width, distilledTemplate.image.height,
									_deviceUtils.getImageSizePercent()));
				} else {
					href = _settingsService.createDeliveryUrl(ce.getId(), ce.getDynamicThumbnailHref()
							.getDefaultHref());
				}

				DpsGlideUrl glideUrl = new DpsGlideUrl(ce, _collection, href, null);
				DpsOriginalKey originalKey = new DpsOriginalKey(glideUrl.getCacheKey(),
						EmptySignature.obtain());
				fileName = _safeKeyGenerator.getSafeKey(originalKey);

				// Queued only when no cached copy could be placed in the collection root.
				if (!getImageFromGlide(originalKey, fileName)) {
					DownloadRequest downloadRequest = new DownloadRequest();
					downloadRequest.entity = ce;
					downloadRequest.url = href;
					downloadRequest.tempRoot = _collection.getTempRoot();
					downloadRequest.destRoot = _collection.getRoot();
					downloadRequest.fileName = fileName;
					_downloadRequests.add(downloadRequest);
				}
			}
		}

		// Run the queued downloads via super
		super.doWork();
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s",
				_collectionId);
		return super.cancel();
	}

	@Override
	public boolean pause() {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s", _collectionId);
		return super.pause();
	}

	@Override
	public boolean resume() {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s", _collectionId);
		return super.resume();
	}

	@Override
	protected void onOperationSuccess() {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s",
				_collectionId);
		// Success marks the browse page part as downloaded; a persist failure is logged and not
		// rethrown.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);
		try {
			_collection.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.PINNING, e, "Failed to persist Collection changes");
		}
	}

	@Override
	protected void onOperationFailure() {
		DpsLog.w(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s", _collectionId);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		return null;
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

	/**
	 * Returns true only when the image was found in Glide's disk cache and copied to fileName
	 * under the collection root. A missing cache, a cache miss or any exception, including a
	 * failed copy, returns false, so the caller queues a download.
	 */
	private boolean getImageFromGlide(DpsOriginalKey originalKey, String fileName) {
		boolean status = false;
		try {
			// Look up the file in Glide's disk cache
			File f = null;
			// The cache wrapper may be absent, in which case the lookup is skipped and f stays
			// null.
			if (DpsDiskLruCacheWrapper.get() != null) {
				f = DpsDiskLruCacheWrapper.get().get(originalKey);
			}
			// If the file is found in the cache
			if (f != null) {
				// Copy it from Glide's cache into the collection root
				File destFile = new File(_collection.getRoot(), fileName);
				synchronized (DIRECTORY_LOCK_FINAL) {
					destFile.getParentFile().mkdirs();
				}
				// Guava's Files.copy overwrites any existing file at the destination.
				Files.copy(f, destFile);
				status = true;
				DpsLog.v(DpsLogCategory.BROWSE_PAGE_DOWNLOAD,
						"PinCollectionBrowsePageOperation: retrieved from Glide " + "%s", originalKey);
			}
		} catch (Exception e) {
			// No errorlog required. Failed to write image from cache, proceeding with download
		}
		return status;
	}

	/**
	 * Plain holder for one queued download, built in doWork and consumed in startDownloads.
	 */
	private class DownloadRequest {
		public Entity entity;
		public String url;
		public File tempRoot;
		public File destRoot;
		public String fileName;
	}
}
