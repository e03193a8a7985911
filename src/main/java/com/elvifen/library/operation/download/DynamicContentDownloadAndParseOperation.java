/*
 * Downloads every resource of a piece of dynamic content and parses its article and overlays XML
 * into a descriptor, which is applied to the model once the downloads finish. startDownloads
 * starts the overlays and article XML downloads first, then the remaining manifest resources in
 * priority-queue order. When an XML task succeeds, onDownloadTaskSuccess calls
 * parseArticleAndOverlaysXmlIfNecessary, which submits one parse to the background executor once
 * every started XML task has succeeded. The parse runnable leaves a descriptor or an exception in
 * volatile fields and counts down a latch. doWork waits on that latch after the superclass's work,
 * then either fails the operation or updates the content.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.articlemodel.AudioOverlay;
import com.elvifen.library.articlemodel.ButtonOverlay;
import com.elvifen.library.articlemodel.HyperlinkOverlay;
import com.elvifen.library.articlemodel.ImageOverlay;
import com.elvifen.library.articlemodel.ImagePanOverlay;
import com.elvifen.library.articlemodel.ImageSequenceOverlay;
import com.elvifen.library.articlemodel.MultiStateOverlay;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.ScrollableFrameOverlay;
import com.elvifen.library.articlemodel.VideoOverlay;
import com.elvifen.library.articlemodel.parser.ArticleReaderException;
import com.elvifen.library.articlemodel.parser.ArticleXmlReader;
import com.elvifen.library.articlemodel.parser.FolioXmlReader;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.downloadmanager.DpsDownloadTask;
import com.elvifen.library.downloadmanager.DpsDownloadTaskStatus;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.Tile;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.DynamicContentManifestDescriptor;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.UriUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class DynamicContentDownloadAndParseOperation extends AbstractDynamicContentDownloadOperation {

	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	/**
	 * Reader for the current XML format; legacy Folio.xml content goes through _folioXmlReader
	 * instead.
	 */
	private final ArticleXmlReader _articleXmlReader;
	private final FolioXmlReader _folioXmlReader;

	/**
	 * These four are filled by the Dagger adapter after construction, not by the constructor, so
	 * they are null until injectMembers has run.
	 */
	@Inject BackgroundExecutor _executor;
	@Inject LoggingService _loggingService;
	@Inject ChromeCustomization _chromeCustomization;
	@Inject FontUtils _fontUtils;

	/**
	 * Computed once in the constructor; when true, startDownloads starts no separate XML
	 * downloads, so both XML task fields stay null.
	 */
	private final boolean _isJupiterHtmlArticle;
	/**
	 * Working copy of the manifest resources used by parseJupiterArticleFormat; entries referenced
	 * by the parsed descriptor are removed, and what remains becomes manifest.sharedResources.
	 */
	private final HashMap<String, Resource> _resources = new HashMap<String, Resource>();
	/**
	 * Null when no article XML download was started in this run;
	 * parseArticleAndOverlaysXmlIfNecessary treats a null task as nothing to wait for.
	 */
	private DpsDownloadTask _articleXmlDownloadTask = null;
	private DpsDownloadTask _overlaysXmlDownloadTask = null;
	/**
	 * Created once, under the lock on this, when the parse is submitted; a non-null latch means a
	 * parse is queued, running or done, and doWork waits on it.
	 */
	private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
	/**
	 * Written by the parse runnable before it counts down the latch, so doWork can read it once
	 * await returns.
	 */
	private volatile Exception _articleAndOverlaysXmlParseException = null;
	/**
	 * Result of a successful parse; it stays null when the content was already parsed or has an
	 * HTML index manifest.
	 */
	private volatile ArticleDescriptor _parsedDescriptor = null;

	public DynamicContentDownloadAndParseOperation(
			DynamicContent dynamicContent,
			Collection parentCollection,
			FileListDownloadOperation.DownloadTaskProgressListener progressListener,
			DpsDownloadManager downloadManager,
			ThreadUtils threadUtils,
			SettingsService settingsService,
			FileUtils fileUtils,
			StreamFactory streamFactory,
			ArticleXmlReader articleXmlReader,
			FolioXmlReader folioXmlReader,
			ArticleViewUtils articleViewUtils) throws IOException {

		super(dynamicContent, parentCollection, progressListener, downloadManager, threadUtils, null, settingsService, true);
		this._fileUtils = fileUtils;
		this._streamFactory = streamFactory;
		this._articleXmlReader = articleXmlReader;
		this._folioXmlReader = folioXmlReader;
		this._isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_dynamicContent);
	}

	@Override
	protected void startDownloads() throws IOException {

		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Initializing full download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);

		// If pre-downloaded assets have already been downloaded, parse any XML files
		// if necessary and return. Otherwise, begin downloading DynamicContent resources by priority and
		// parse the Article and Overlay XML files as soon as they've been downloaded.
		if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS)) {
			// The assets are already on disk, so no download starts; with both task fields null,
			// the parse is submitted here at once unless the content is already parsed.
			parseArticleAndOverlaysXmlIfNecessary();
		} else {
			if (_loggingService != null && _dynamicContentId != null) {
				// The start report is sent only when a logging service was injected and the
				// content has an id.
				UriUtils uriUtils = new UriUtils();
				uriUtils.finishStartedReport(_dynamicContentClass,
						_dynamicContentId, _loggingService, _dynamicContent);
			}

			// Convert the manifest to a Queue for prioritizing the download of
			// resources such as Article and Overlay xml files
			DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
			java.util.Collection<Resource> resources = manifest.resources.values();

			if (resources == null) return;
			// The queue orders resources by their natural ordering, so Resource elements must be
			// comparable; the XML resources are taken out of it below so they are not downloaded
			// twice.
			PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);

			// If this is a Jupiter Html article, skip downloading and parsing of these files.
			if (!_isJupiterHtmlArticle) {

				// Overlays XML
				Resource overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);
				if (overlaysXmlResource != null) {
					prioritizedResources.remove(overlaysXmlResource);
					// Started before the article XML and before any other resource, so the files
					// the parse needs are requested first.
					_overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true, false);
				}

				// DynamicContent XML
				Resource articleXmlResource = manifest.resources.get(manifest.indexHRef);
				if (articleXmlResource != null) {
					prioritizedResources.remove(articleXmlResource);
					// Both task references must be assigned before the parse check that follows.
					// If one were still null, the check would treat that file as ready and could
					// submit the parse before it had downloaded. A check that finds a task
					// unfinished simply returns, and onDownloadTaskSuccess tries again later.
					_articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true, false);
				}
			}

			// Regardless of whether any XML files are present or successfully downloaded in the prioritizedResources,
			// attempt to parse now if necessary.  This check handles the case in which neither XML file was part of
			// the download list.
			parseArticleAndOverlaysXmlIfNecessary();

			// Pull any remaining resources from the priority queue and initialize downloads
			for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll()) {
				// poll hands back resources in priority order and returns null once the queue is
				// empty, which ends the loop.
				prepareAndStartDownload(resource, true, false);
			}
		}
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
		// The superclass work runs first, and the state it leaves decides whether the parse result
		// is awaited; any other state skips the wait and keeps its state.
		super.doWork();

		// Execute if the Operation state is ACTIVE or if the parent call has transitioned to COMPLETED
        switch (getState()) {
            case ACTIVE:
            case COMPLETED:
                // Wait indefinitely for an asynchronously submitted parse request.
                if (_articleAndOverlaysXmlParseLatch != null) {
                    // Blocks with no timeout until the runnable counts down in its finally block,
                    // which it does whether the parse threw or not.
                    _articleAndOverlaysXmlParseLatch.await();
                    // If we encountered an exception trying to parse, transition to OperationState.FAILED
                    if (_articleAndOverlaysXmlParseException != null) {
                        // A parse exception marks the operation failed, even when the superclass
                        // had already reached COMPLETED.
                        setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
                    } else {
                        if (!_dynamicContent.isParsed())
                            if (_parsedDescriptor != null) {
                                // The descriptor is applied here on the operation's thread; when
                                // there is none, as with an HTML index manifest, an Article is
                                // only flagged as parsed.
                                _dynamicContent.updateWith(_key, this, _parsedDescriptor, false);
                            } else if (_dynamicContent instanceof Article) {
                                ((Article)_dynamicContent).setArticleAndOverlaysXmlParsed(_key, this, true);
                            }
                    }
                }
        }
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
		return super.cancel();
	}

	@Override
	public boolean pause() {
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
		return super.pause();
	}

	@Override
	public boolean resume() {
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
		return super.resume();
	}

    @Override
    protected void onOperationSuccess() throws Throwable {
        // Records both parts and persists only if either part is missing. The success report is
        // sent only when a part was missing.
        if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML)) {
        	// Both parts are set together in one call, then persisted, so the model records the
        	// whole download only after the parse has succeeded.
        	_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
			_dynamicContent.persist();
			if (_loggingService != null && _dynamicContentId != null) {
    		UriUtils uriUtils = new UriUtils();
    		uriUtils.finishSuccessReport(_dynamicContentClass,
    				_dynamicContentId, _loggingService, _dynamicContent);
    	}
        }
    	DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
    }

    @Override
    protected void onOperationFailure() {
    	String errorMessage =
    			"Failed download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);
        // The error event is chosen by content class; content that is neither an Article nor a
        // DynamicBanner is only written to the local error log.
        if (_dynamicContent instanceof Article) {
        	this._loggingService.createLogBuilder()
				.setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
				.setMessage(errorMessage).send();
        } else if (_dynamicContent instanceof DynamicBanner) {
        	this._loggingService.createLogBuilder()
				.setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
				.setMessage(errorMessage).send();
        } else {
        	DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s",
        			_dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
        }
    }

    @Override
    public String getThreadDescription() {
        // The content id is used as the label for this operation's thread.
        return _dynamicContentId;
    }

    /**
     * Submits the parse at most once per operation, and only when every XML download started in
     * this run has succeeded; both startDownloads and onDownloadTaskSuccess call it, and whichever
     * call first finds the files ready submits the parse.
     */
    private void parseArticleAndOverlaysXmlIfNecessary() {
        // Don't parse if the article is already parsed
        if (!_dynamicContent.isParsed()) {
            // Holding the lock on this makes the latch check and creation atomic, so two download
            // callbacks cannot both submit a parse.
            synchronized (this) {
                if (_articleAndOverlaysXmlParseLatch != null) {
                    // no-op.
                    // Parse has already been queued and is either in progress or completed.
                } else {
                    // A null task means that file was not downloaded in this run, which counts as
                    // ready.
                    if (_articleXmlDownloadTask != null
                    	&& _articleXmlDownloadTask.getStatus() != DpsDownloadTaskStatus.SUCCEEDED) {
                        // Article XML download has not succeeded, return
                        return;
                    }
                    if (_overlaysXmlDownloadTask != null
                    	&& _overlaysXmlDownloadTask.getStatus() != DpsDownloadTaskStatus.SUCCEEDED) {
                        // Overlay XML download has not succeeded, return
                        return;
                    }
                    // The latch is created before execute, so the runnable's countDown and
                    // doWork's await both find it.
                    _articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
                    _executor.execute(_articleAndOverlaysXmlParseRunnable);
                }
            }
        }
    }

    /**
     * Runs on the background executor and throws nothing: any exception is stored in
     * _articleAndOverlaysXmlParseException, and the finally block counts down, so doWork is
     * released whether the parse succeeds or fails.
     */
    private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable() {
        @Override
        public void run() {
            try {
            	DynamicContentDownloadAndParseOperation.this.parseArticleAndOverlaysXml();
            } catch (final Exception e) {
            	DynamicContentDownloadAndParseOperation.this._articleAndOverlaysXmlParseException = e;
            } finally {
            	DynamicContentDownloadAndParseOperation.this._articleAndOverlaysXmlParseLatch.countDown();
            }
        }
    };

    /**
     * Picks the parser: nothing if already parsed, Folio.xml for legacy-format articles, nothing
     * for an HTML index manifest, and the index and overlays XML otherwise.
     */
    private void parseArticleAndOverlaysXml() throws Exception {
    	DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

    	// First, parse the Article and Overlay xml files
        if (_dynamicContent.isParsed()) {
        	; // no-op
        } else if (_dynamicContent instanceof Article && ((Article)_dynamicContent).isLegacyFolioFormat()) {
        	parseLegacyFolioFormat();
        } else if (manifest != null && manifest.isHtmlIndexType()) {
        	// HTML index content has no XML to parse, so _parsedDescriptor stays null and doWork
        	// only flags an Article as parsed.
        	; // no-op
        } else {
        	try {
        		parseJupiterArticleFormat();
        	} catch (Exception e) {
        		 if (_dynamicContent instanceof Article) {
                     this._loggingService.createLogBuilder()
						.setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.ArticleParseError)
						.setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
						.setMessage("Error parsing Article or Overlay xml file").send();
                 } else if (_dynamicContent instanceof DynamicBanner) {
                     this._loggingService.createLogBuilder()
						.setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.DynamicBannerParseError)
						.setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
						.setMessage("Error parsing DynamicBanner or Overlay xml file").send();
                 } else {
                    DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s",
                            _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
                 }
        		// Rethrown after logging, so the runnable records the exception and doWork fails
        		// the operation.
        		throw e;
        	}
        }
    }

    @Override
    protected void onDownloadTaskSuccess(DpsDownloadTask task) {
    	// Tasks are compared by identity with the stored references; completions of any other
    	// resource do not trigger a parse check.
    	if (task == _articleXmlDownloadTask
    		|| task == _overlaysXmlDownloadTask) {
    		parseArticleAndOverlaysXmlIfNecessary();
    	}
    }

    private void parseJupiterArticleFormat() throws Exception {
    	File root = _dynamicContent.getRoot();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning jupiter format article parse for article %s at path %s",_dynamicContentId, root);
        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
        // Paths are the content root plus the manifest hrefs; for example, a root of /data/a and
        // an indexHRef of index.xml give /data/a/index.xml.
        File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
        File overlaysXmlFile = (manifest.overlaysHRef == null ? null :
			_fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef));
        // The overlays stream is null when the manifest has no overlays href, and the reader
        // receives null in that case.
        InputStream isOverlayXml = (overlaysXmlFile != null ? _streamFactory.createFileInputStream(overlaysXmlFile) : null);
        ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml((Article) _dynamicContent, isArticleXml, isOverlayXml, root, false);

        // Keep only the manifest resources that are not referenced by the parsed descriptor as shared resources
        _resources.putAll(manifest.resources);
        // Must run after putAll, since it removes every source the descriptor references; a
        // manifest of index.xml, img1.png and font.otf where only img1.png is used by an overlay
        // leaves index.xml and font.otf as shared resources.
        removeManifestAssetsFromResourceSet(articleDescriptor);
        // The array is sized from the map after the removals, so it holds exactly the leftover
        // resources.
        manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);

        // Descriptor has been parsed - it is applied to the model in doWork()
        articleDescriptor.isParsed = true;
        // Published through the volatile field; doWork reads it after the latch is counted down.
        _parsedDescriptor = articleDescriptor;
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed jupiter format article parse for article %s at path %s",_dynamicContentId, root);
	}

    private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException {
    	File root = _dynamicContent.getRoot();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning legacy format article parse for article %s at path %s",_dynamicContentId, root);
        // The legacy format reads only a fixed Folio.xml at the content root, with no separate
        // overlays file, and computes no shared resources.
        String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
        File articleXmlFile = _fileUtils.createFile(articleFilePath);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
        ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);
        // Descriptor has been parsed - it is applied to the model in doWork()
        parsedArticleDesc.isParsed = true;
        _parsedDescriptor = parsedArticleDesc;
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed legacy format article parse for article %s at path %s",_dynamicContentId, root);
    }

    /**
     * Walks the tiles and the top-level overlays; nested overlays are reached by the recursion in
     * removeOverlaySourcesFromResourceSet.
     */
    private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc) {
        if (parsedArticleDesc.tiles != null) {
            for (Tile tile : parsedArticleDesc.tiles) {
                removeAssetFromResourceSet(tile.browseThumbnail);
                removeAssetFromResourceSet(tile.content);
            }
        }
        if (parsedArticleDesc.overlays != null) {
            for (Overlay overlay : parsedArticleDesc.overlays) {
                removeOverlaySourcesFromResourceSet(overlay);
            }
        }
    }

    /**
     * Each overlay takes the first branch its type matches, so subclasses of ImageOverlay or
     * HyperlinkOverlay are handled only by those branches. Multi-state and scrollable-frame
     * overlays recurse into their children, and types not listed remove nothing.
     */
    private void removeOverlaySourcesFromResourceSet(Overlay overlay) {
        // ImageOverlay and derivatives
        if (overlay instanceof ImageOverlay) {
            removeAssetFromResourceSet(((ImageOverlay)overlay).thumbnail);
            removeAssetFromResourceSet(((ImageOverlay)overlay).asset);
        }
        // HyperlinkOverlay and derivatives
        else if (overlay instanceof HyperlinkOverlay) {
            removeSourceFromResourceSet(((HyperlinkOverlay)overlay).downStateAssetSource);
            removeSourceFromResourceSet(((HyperlinkOverlay)overlay).upStateAssetSource);
        }
        // MultiStateOverlay
        else if (overlay instanceof MultiStateOverlay) {
            // The children of every state are visited, not just one state.
            for (MultiStateOverlay.State state : ((MultiStateOverlay)overlay).states.values()) {
                for (Overlay msoChild : state.children) {
                    removeOverlaySourcesFromResourceSet(msoChild);
                }
            }
        }
        // ButtonOverlay
        else if (overlay instanceof ButtonOverlay) {
            removeAssetFromResourceSet(((ButtonOverlay)overlay).downAsset);
            removeAssetFromResourceSet(((ButtonOverlay)overlay).normalAsset);
            removeAssetFromResourceSet(((ButtonOverlay)overlay).selectedAsset);
        }
        // ScrollableFrameOverlay
        else if (overlay instanceof ScrollableFrameOverlay) {
            for (Overlay scrollChild : ((ScrollableFrameOverlay)overlay).children) {
                removeOverlaySourcesFromResourceSet(scrollChild);
            }
        }
        // VideoOverlay
        else if (overlay instanceof VideoOverlay) {
            removeSourceFromResourceSet(((VideoOverlay)overlay).source);
        }
        // ImageSequenceOverlay - assetList
        else if (overlay instanceof ImageSequenceOverlay) {
            removeAssetListFromResourceSet(((ImageSequenceOverlay)overlay).assets);
        }
        // ImagePanOverlay - 1 asset
        else if (overlay instanceof ImagePanOverlay) {
            removeAssetFromResourceSet(((ImagePanOverlay)overlay).asset);
        }
        // AudioOverlay
        else if (overlay instanceof AudioOverlay) {
            removeSourceFromResourceSet(((AudioOverlay)overlay).source);
            removeAssetListFromResourceSet(((AudioOverlay)overlay).pauseAssets);
            removeAssetListFromResourceSet(((AudioOverlay)overlay).playAssets);
        }
    }

    /**
     * Removes the source of each asset in the list; a null list removes nothing.
     */
    private void removeAssetListFromResourceSet(List<Asset> assets) {
        if (assets != null) {
            for (Asset asset : assets) {
                removeSourceFromResourceSet(asset.source);
            }
        }
    }

    private void removeAssetFromResourceSet(Asset asset) {
        if (asset != null) {
            removeSourceFromResourceSet(asset.source);
        }
    }

    /**
     * A source matches only when it equals a key taken from manifest.resources exactly; removing a
     * key that is absent leaves the map unchanged.
     */
    private void removeSourceFromResourceSet(String source) {
        if (source != null) {
            _resources.remove(source);
        }
    }
}
