/*
 * Base for operations that fetch the files of one dynamic content. The constructor hands the
 * superclass the content's temp and final roots, turns the manifest href into a delivery URL once,
 * and keeps the manifest's resource map. Subclasses start each file through
 * prepareAndStartDownload, given either a Resource or a file name with its md5; both forms reach
 * the superclass overload with that URL, the content and its parent collection. shouldDownload
 * filters sources against the resource map. getOperationProgress adds up the manifest lengths of
 * pending tasks to size the progress.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.downloadmanager.DpsDownloadTask;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.model.vo.DynamicContentManifestDescriptor;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.FileListDownloadProgress;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract operation to download a dynamic content.
 */
public abstract class AbstractDynamicContentDownloadOperation extends FileListDownloadOperation
{
	protected final DynamicContent _dynamicContent;
	protected final String _dynamicContentId;
	protected final String _dynamicContentClass;
	protected final Collection _parentCollection;
	/**
	 * Manifest resources keyed by href; null when the content has no manifest, which turns off
	 * both the source filter and the progress lengths.
	 */
	protected final Map<String, Resource> _validResources;

	private final String _manifestDownloadUrl;
	private final boolean _isLegacyArticle;

	public AbstractDynamicContentDownloadOperation(DynamicContent dynamicContent, Collection parentColleCTION, DownloadTaskProgressListener downloadListener, DpsDownloadManager downloadQueue, ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService, boolean handleExternalLinks) throws IOException
	{
		super(handleExternalLinks, dynamicContent.getTempRoot(), dynamicContent.getRoot(), downloadListener, downloadQueue, threadUtils, executor, settingsService);

		_dynamicContent = dynamicContent;
		_dynamicContentId = dynamicContent.getId();
		// Simple runtime class name, e.g. "Article" for an Article instance, not the declared
		// type.
		_dynamicContentClass = dynamicContent.getClass().getSimpleName();
		_parentCollection = parentColleCTION;
		final DynamicContentManifestDescriptor manifest = (_dynamicContent).getManifest();

		_validResources = manifest == null ? null : manifest.resources;
		// Uses the settings service field set by the superclass, so it can only run after the
		// super call.
		_manifestDownloadUrl = _settingsService.createDeliveryUrl((_dynamicContent).getManifestHref());
		// True only for an Article whose format is the legacy folio one; progress sizing is
		// skipped for such articles.
		_isLegacyArticle = dynamicContent instanceof Article && ((Article) _dynamicContent).isLegacyFolioFormat();
	}

	@Override
	protected Purgeable getPurgeable()
	{
		return _dynamicContent;
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<java.io.File, DpsDownloadTask> pendingTasks)
	{
		// Stays null for legacy articles, so they get no progress object at all.
		FileListDownloadProgress progress = null;
		if (!_isLegacyArticle)
		{
			// Example: two pending tasks whose hrefs map to resources of 1000 and 500 bytes give
			// 1500. A task whose href is not in the map logs a warning and adds nothing. A task
			// with no recorded href, or any task when there is no manifest, adds nothing without a
			// warning.
			int totalLength = 0;
			for (final DpsDownloadTask task : pendingTasks.values())
			{
				final String href = _taskToSourceMap.get(task);
				if (href != null && _validResources != null)
				{
					final Resource resource = _validResources.get(href);
					if (resource != null)
					{
						totalLength += resource.length;
					}
					else
					{
						DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", href);
					}
				}
			}
			progress = new FileListDownloadProgress(totalLength);
		}

		return progress;
	}

	protected final DpsDownloadTask prepareAndStartDownload(final Resource artifact, final boolean withHighPriority, final boolean attemptThumbnailProxy) throws IOException
	{
		// A null artifact starts nothing and returns null.
		return (artifact == null) ? null : prepareAndStartDownload(artifact.href, artifact.md5, withHighPriority, attemptThumbnailProxy);
	}

	protected final DpsDownloadTask prepareAndStartDownload(final String filename, final String md5, final boolean withHighPriority, final boolean attemptThumbnailProxy) throws IOException
	{
		// A null filename also returns null; otherwise the file is fetched relative to the
		// manifest's delivery URL.
		return (filename == null) ? null : prepareAndStartDownload(_manifestDownloadUrl, filename, md5, withHighPriority, _dynamicContent, _parentCollection, attemptThumbnailProxy);
	}

	@Override
	protected boolean shouldDownload(String source)
	{
		// With no manifest every source is accepted; otherwise only hrefs listed in the manifest
		// are.
		return _validResources == null || _validResources.containsKey(source);
	}

	@Override
	public String getThreadDescription()
	{
		return _dynamicContent.getId();
	}
}
