/*
 * Downloads a single manifest.json file for one dynamic content item. doWork builds the file's URL
 * from the settings service's delivery URL for the content href, then continues with the base
 * download work. startDownloads sends a started report and begins the download from the temp root
 * to the content root. The success and failure hooks log the outcome and send reports through the
 * logging service. _manifestJsonUrl is shared state: doWork must set it before startDownloads
 * reads it.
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
import java.util.HashMap;

import javax.inject.Inject;

public class ManifestJsonDownloadOperation extends AbstractDynamicContentDownloadOperation
{
  @Inject
  LoggingService _loggingService;

  @Inject
  ChromeCustomization _chromeCustomization;

  // set in doWork and used by startDownloads
  private String _manifestJsonUrl = null;

  public ManifestJsonDownloadOperation(DynamicContent dynamicContent, Collection collection, DpsDownloadManager downloadManager,
                                       ThreadUtils uiThreadUtils, SettingsService settingsService)
    throws IOException
  {
    super(dynamicContent, collection, null, downloadManager, uiThreadUtils, null, settingsService, false);
  }

  @Override
  protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
  {
    // No progress object is built for the pending downloads; callers receive null.
    return null;
  }

  @Override
  public void doWork() throws Throwable
  {
    // Checking first lets a cancelled operation stop before any URL is built.
    checkForInterruption();

    _manifestJsonUrl = _settingsService.createDeliveryUrl(_dynamicContent.getContentHref());

    // The null check must come before the append. Otherwise a missing URL would become the string
    // "null/manifest.json" and be downloaded.
    if(_manifestJsonUrl == null)
    {
      throw new IllegalStateException("Missing manifest json url. Was a content refresh operation performed?");
    }

    // For example, a delivery URL ending in "/abc" becomes ".../abc/manifest.json".
    _manifestJsonUrl = _manifestJsonUrl + "/manifest.json";

    super.doWork();

  }


  @Override
  protected void startDownloads() throws Exception
  {
    DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json download for %s", _dynamicContentId);

    // The report is skipped when field injection has not supplied a logging service or when the
    // content has no id.
    if (_loggingService != null && _dynamicContentId != null)
    {
      (new UriUtils()).finishStartedReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
    }

    // The file is fetched under the content's temp root, with the content root and the name
    // "manifest.json" as its target, and is tied to the parent collection.
    prepareAndStartDownload(_manifestJsonUrl, _dynamicContent.getTempRoot(), _dynamicContent.getRoot(), "manifest.json", null, true, _dynamicContent, _parentCollection, false);
  }

  @Override
  protected void onOperationSuccess()
  {
      DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful manifest json download for %s", _dynamicContentId);

      if (_loggingService != null && _dynamicContentId != null)
      {
        (new UriUtils()).finishSuccessReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
      }
  }

  @Override
  protected void onOperationFailure()
  {
      String errorMessage = "Failed manifest json download for " + _dynamicContentId;

      DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);

      // The reported client event depends on the content type: articles and dynamic banners each
      // get their own download-error event. Any other type is only written to the local error log.
      if (_dynamicContent instanceof Article)
      {
        _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();
      }
      else if (_dynamicContent instanceof DynamicBanner)
      {
        _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
                .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
                .setMessage(errorMessage)
                .send();
      }
      else
      {
        DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Unexpected DynamicContent type: %s for: %s",
                 _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
      }
  }
}
