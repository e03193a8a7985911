/*
 * Downloads a content item's manifest.xml through the shared download machinery of
 * AbstractDynamicContentDownloadOperation and records the outcome on the item's download state.
 * doWork resolves the delivery URL from the item's manifest href, marks the download as initiated,
 * persists that, and hands control to the superclass doWork. startDownloads queues the single file
 * with the item's temp root and root folders. The success and failure hooks set or report the
 * result through DpsLog and the logging service. Progress is not reported: getOperationProgress
 * returns null and updateProgress does nothing.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.downloadmanager.DpsDownloadTask;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.utils.UriUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * Downloads manifest.xml for a DynamicContent.
 */
public class ManifestXmlDownloadOperation extends AbstractDynamicContentDownloadOperation {

	// dependencies
	@Inject
	ChromeCustomization _chromeCustomization;
	
	@Inject
	LoggingService _loggingService;

	/**
	 * Set in doWork before super.doWork and read by startDownloads; it stays null until doWork has
	 * run.
	 */
	private String _manifestXmlUrl = null;

	public ManifestXmlDownloadOperation(DynamicContent dynamicContent, Collection parentCollection, DpsDownloadManager downloadManager,
			ThreadUtils threadUtils, SettingsService settingsService) throws IOException {
		super(dynamicContent, parentCollection, null, downloadManager, threadUtils, null, settingsService, true);
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", DpsLog.getName(_dynamicContent));
		// Interruption is checked before the URL is built or any download state is written.
		checkForInterruption();

		_manifestXmlUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());

		// A null URL stops the operation before the content is marked as initiated.
		if (_manifestXmlUrl == null) {
			throw new IllegalStateException("Missing manifest xml url. Was an article refresh operation performed?");
		}
	
		// mark the download as initiated
		_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
		// The initiated state is saved before the transfer starts, so it stays stored even if the
		// download fails later.
		_dynamicContent.persist();
		
		super.doWork();
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", DpsLog.getName(_dynamicContent));
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		// Returning null here, with an empty updateProgress, means this single-file download
		// reports no progress.
		return null;
	}

	@Override
	protected void updateProgress(OperationProgress progress) {
	}

	@Override
	protected void startDownloads() throws Exception {
    	DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning manifest xml download for %s. name: %s, id: %s, local storage: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent), _dynamicContentId, _dynamicContent.getLocalStorageId());
    	// The started report is only sent when both a logging service and a content id are
    	// present.
    	if(_loggingService != null && _dynamicContentId != null){
    		new UriUtils().finishStartedReport(_dynamicContentClass, _dynamicContentId, _loggingService,_dynamicContent);
    	}
		// The content's temp root and root are passed as the two target folders for manifest.xml.
		prepareAndStartDownload(_manifestXmlUrl, _dynamicContent.getTempRoot(), _dynamicContent.getRoot(), "manifest.xml", null,
				true, _dynamicContent, _parentCollection, false);
	}

	@Override
	protected void onOperationSuccess() {
		// The MANIFEST_XML part is set before the persist below, so a failed persist still leaves
		// the flag set in memory.
		_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.MANIFEST_XML);
		try {
			if(_loggingService != null && _dynamicContentId != null) {
				new UriUtils().finishSuccessReport(_dynamicContentClass, _dynamicContentId, _loggingService,_dynamicContent);
			}
			_dynamicContent.persist();
		} catch (SQLException e) {
			// A SQLException is logged and reported with the manifest error event for the content
			// type; it is not rethrown, so the method returns normally.
			String errorMessage = "Failed to persist " + _dynamicContent.getClass().getSimpleName() + " changes";

			DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, e, errorMessage);

			if (_dynamicContent instanceof Article) {
				_loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
						.setMessage(errorMessage).send();
			}
			else if (_dynamicContent instanceof DynamicBanner) {
				_loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.DynamicBannerManifestError)
				.setMessage(errorMessage).send();
			}
			else {
				DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
			}
		}
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful manifest xml download for %s: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
	}
	

	@Override
	protected void onOperationFailure() {
		// Failures are reported with the download error events, which differ from the manifest
		// error events used when persisting fails after a successful download.
		String errorMessage = "Failed manifest xml download for " + _dynamicContent.getClass().getSimpleName() + ": " + _dynamicContentId;

		DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);

		if (_dynamicContent instanceof Article) {
			_loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
					.setMessage(errorMessage).send();
		}
		else if (_dynamicContent instanceof DynamicBanner) {
			_loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
			.setMessage(errorMessage).send();
		}
		else {
			DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
		}
		
	}
}
