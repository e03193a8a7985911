/*
 * Keeps an ArticleView in step with the article it shows. Each display pass in
 * updateArticleDisplay, which must run on the main thread, does one of four things: refresh the
 * article's manifest, show a paywall, request a download and parse, or build a content controller
 * whose view goes into the ArticleView. Signal handlers for operation completion, content
 * readiness, access-state, sign-in, entitlement and preview-depletion changes mostly react by
 * posting _updateArticleContentRunnable to the UI thread, so the same decision runs again with
 * fresh state. The operation references and _sharedResources are touched from handler threads and
 * guarded by this object's monitor. unloadController detaches every handler added in the
 * constructor and releases the purge blockers taken there and on download completion.
 */
package com.elvifen.library.collectionview.controller;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.LayoutType;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.view.ArticleView;
import com.elvifen.library.collectionview.view.EntityView;
import com.elvifen.library.collectionview.view.SplashScreenView;
import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.enums.AccessState;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationBucket;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.placeholder.peekaboo.PeekabooManager;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PerformanceLogger;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.CalledFromWrongThreadException;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Controller for keeping an ArticleView's state synced with the content the article represents
 *
 */
public class ArticleViewController extends AbstractEntityViewController {

	/**
	 * Gives the splash screen its label per download state. ACTIVE and COMPLETED share the
	 * "downloading" text, and states without an entry, such as FAILED, get no text from this map.
	 */
	private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap = new HashMap<OperationState, String>();
	static {
		// Runs once when the class is first used, so the application context must already be
		// available at that point.
		Resources resources = MainApplication.getAppContext().getResources();
		String downloadingString = resources.getString(R.string.downloading);
		_splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloadingString);
		_splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloadingString);
		_splashScreenDownloadingTextMap.put(OperationState.PAUSED, resources.getString(R.string.download_paused));
	}

	/**
	 * Set by the graph injection in the constructor, which happens after the superclass
	 * constructor returns, so these fields are still null during super(...).
	 */
	@Inject ViewControllerFactory _controllerFactory;
	@Inject MemoryManager _memoryManager;
	@Inject PurgeManager _purgeManager;
	@Inject PeekabooManager _peekabooManager;
	@Inject OperationFactory _operationFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject EntitlementService _entitlementService;
	@Inject CollectionEvents _collectionEvents;
	@Inject SharedResourceUtils _sharedResourceUtils;

	/**
	 * Shared resources this controller has blocked from purging. Null means not yet retrieved, and
	 * sideloaded articles get an empty list. It is read and written under this object's monitor,
	 * and unloadController unblocks each entry.
	 */
	private List<SharedResource> _sharedResources = null;
	/**
	 * Non-null once content has been built. Most delegating methods do nothing while it is null,
	 * and hasFinishedDownloading reports exactly whether it is set.
	 */
	private AbstractArticleContentViewController _contentController = null;

	private int _distanceFromFocusElement = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;

	// Synthetic values (will not be restored after recreation or process death)
	private OperationList _articleUpdateOperation = null;
	/**
	 * Non-null only while a download request is outstanding with _downloadAndParseRemovedHandler
	 * attached. It is cleared when the operation is done or cancelled.
	 */
	private OperationBucket _downloadAndParseOperation = null;

	private final Article _article;
	private final ArticleView _articleView;

	/**
	 * Volatile because signal handlers write it on other threads while updateArticleDisplay reads
	 * it on the main thread.
	 */
	private volatile boolean _needsArticleUpdate = true;

	// Definition for running downloads and parse
	private final Runnable _updateArticleContentRunnable = new Runnable() {
		public void run() {
			// A true result means a content controller was just added, so the memory manager must
			// recompute its lifecycle windows.
			if (updateArticleDisplay()) {
				_memoryManager.onLifecycleWindowsInvalidated();
			}
		}
	};

	// Operation status handler
	private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(final Operation<OperationProgress> operation) {
			// COMPLETED marks the manifest as current and re-runs the display. FAILED shows the
			// error on the splash screen. Any other state skips straight to the cleanup check.
			OperationState state = operation.getState();
			if (state == OperationState.COMPLETED) {
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Article (%s) is updated.",
						_article.getId());
				// Cleared before the re-run is posted. Otherwise, for a non-shell article while
				// online, the next pass would start yet another update operation instead of moving
				// on to the paywall or download logic.
				_needsArticleUpdate = false;
				_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
			} else if (state == OperationState.FAILED) {
				_threadUtils.runOnUiThread(new Runnable() {
				    @Override
					public void run() {
				    	if (getSplashScreenView() != null) {
				    		getSplashScreenView().setThrowable(operation.getThrowable());
				    	}
				    }
				});
			}
			// The handler is detached and the reference dropped only once the operation is done.
			// The null then lets a later updateArticleDisplay start a fresh update if one is
			// needed.
			synchronized (ArticleViewController.this) {
				if (_articleUpdateOperation != null && _articleUpdateOperation.isDone()) {
					_articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
					_articleUpdateOperation = null;
				}
			}
		}
	};

	// Operation status handler
	private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(final Operation<OperationProgress> operation) {
			// The flag is decided while holding the lock, but onFinishedDownloading is called
			// after the lock is released.
			boolean cleanup = false;
			OperationState state = operation.getState();
			if (state == OperationState.COMPLETED) {
				DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s", DpsLog.getName(_article));
				DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Article (%s) is parsed and installed.", _article.getId());

				if (MainApplication.isPerformance()) {
					PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
				}

				// A destroyed controller registers no shared resources, because unloadController
				// would not be around to unblock them, and it schedules no further display pass.
				if (!_isDestroyed) {
					synchronized (ArticleViewController.this) {
						// If resources were already retrieved, for example from installed content,
						// they are kept as they are, so no resource gets a second purge blocker
						// from this controller.
						if (_sharedResources == null) {
							_sharedResources = new ArrayList<SharedResource>();

							// The removed signal must come from a
							// DynamicContentDownloadAndParseOperationBucket; any other operation
							// type makes this cast throw ClassCastException.
							Map<String, SharedResource> sharedResources = ((DynamicContentDownloadAndParseOperationBucket)operation).getSharedResources();
							for (SharedResource sharedResource : sharedResources.values()) {
								_sharedResources.add(sharedResource);
								// Every resource is blocked from purging with this controller as
								// the owner, and unloadController removes each block.
								_purgeManager.registerPurgeBlocker(sharedResource, ArticleViewController.this, false);
							}
						} else {
							DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Shared resources were not null for article \"%s\"", _article.getId());
						}
					}

					// Now that the assets are installed, the next display pass can build the
					// content controller.
					_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
				}
			} else if (state == OperationState.FAILED) {
				DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s", DpsLog.getName(_article));

				if (MainApplication.isPerformance()) {
					PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
				}

				_threadUtils.runOnUiThread(new Runnable() {
				    @Override
					public void run() {
				    	if (getSplashScreenView() != null) {
				    		getSplashScreenView().setThrowable(operation.getThrowable());
				    	}
				    }
				});
			}
			synchronized (ArticleViewController.this) {
				// The same check also runs when downloadAndParseArticle calls this handler
				// directly, so an operation that finished before the handler was attached is still
				// cleaned up.
				if (_downloadAndParseOperation != null && _downloadAndParseOperation.isDone()) {
					_downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
					_downloadAndParseOperation = null;

					cleanup = true;
				}
			}
			if (cleanup) {
				// Runs at most once per operation, because the field is nulled under the lock
				// before cleanup is set.
				onFinishedDownloading();
			}
		}
	};

	private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(final Boolean isReady) {
			// The readiness signal may fire on any thread, while view and splash changes must
			// happen on the UI thread.
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Without a splash screen there is nothing to hide, so even a false readiness
					// marks the element ready and finishes loading.
					if (isReady || getSplashScreenView() == null) {
						getCollectionElement().setReady(true);
						DpsLog.i(DpsLogCategory.PERFORMANCE, "Article Rendered: %s", _article.getTitle());

						if (MainApplication.isPerformance()) {
							PerformanceLogger.timeStamp("ARTICLE_RENDER", "Render of " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
						}

						hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);

						_collectionContext.getMeteringDwellManager().registerDisplayedElement(_collectionElement);
						// The handler is detached after the first ready dispatch, so dwell
						// registration and onFinishedLoading happen once per content controller.
						_contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);

						onFinishedLoading();
					}
				}
			});
		}
	};

	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			for (PropertyChange<Article> change : changes) {
				// Only accessState changes trigger a new display pass. Every other property change
				// is ignored, and each matching change posts the runnable again.
				if ("accessState".equals(change.getPropertyName())) {
					_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
				}
			}
		}
	};

	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
			for (PropertyChange<AuthenticationModel> change : data) {
				// A sign-in change always refreshes metrics. It forces a manifest update only when
				// the user is now signed in and the article is not FREE. A hasAuthentication
				// change re-runs the display without forcing an update.
				if ("isSignedIn".equals(change.getPropertyName())) {
					_collectionEvents.updateMetrics(_collectionContext.getCollection());

					if (_authenticationModel.isSignedIn()
							&& _article.getAccessState() != AccessState.FREE) {
						_needsArticleUpdate = true;
						_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
					}
				} else if ("hasAuthentication".equals(change.getPropertyName())) {
					_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
				}
			}
		}
	};

	private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
		@Override
		public void onDispatch(List<String> data) {
			// The article's list is copied so that adding the collection's product ids does not
			// change it. Example: a changed id "p1" found in either list makes the two sets
			// overlap and forces an update, while ids from neither list leave everything as it is.
			List<String> productIds = new ArrayList<String>(_article.getProductIds());
			productIds.addAll(_collectionElement.getCollection().getProductIds());
			if (!Collections.disjoint(data, productIds)) {
				_needsArticleUpdate = true;

				_collectionEvents.updateMetrics(_collectionContext.getCollection());
				_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
			}
		}
	};

	private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(final Boolean previewsDepleted) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Content is removed only when previews have run out and this article cannot
					// be previewed. The view, dwell registration, ready flag and controller are
					// torn down, and the lifecycle windows are invalidated because that memory is
					// now free.
					if (previewsDepleted && !_article.canPreview()) {
						cancelDownloadAndParse();
						if (_contentController != null) {
							View contentView = _contentController.getView();
							_articleView.removeView(contentView);
							_collectionContext.getMeteringDwellManager().unregisterDisplayedElement(
									_collectionElement);
							if (_collectionElement != null) {
								_collectionElement.setReady(false);
							}
							_contentController.unloadController();
							_contentController = null;
							_memoryManager.onLifecycleWindowsInvalidated();
						}
					}
				}
			});
		}
	};

	ArticleViewController(CollectionContext collectionContext,
			CollectionElement collectionElement,
			Article article,
			int distanceFromFocusElement,
			int maxViewableIndex,
			boolean visibleToUser,
			boolean preventContentLoading,
			ViewFactory viewFactory,
			BackgroundExecutor backgroundExecutor,
			ThreadUtils threadUtils,
			DeviceUtils deviceUtils,
			SignalFactory signalFactory,
			ArticleViewUtils articleViewUtils) {
		super(collectionContext,
				collectionElement,
				article,
				distanceFromFocusElement,
				maxViewableIndex,
				preventContentLoading,
				viewFactory,
				backgroundExecutor,
				threadUtils,
				deviceUtils,
				signalFactory);
		if (collectionElement == null) {
			throw new IllegalArgumentException("Article must not be null");
		}

		// Injection must happen here, before the purge manager, entitlement service and other
		// injected fields below are used.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_article = article;
		_distanceFromFocusElement = distanceFromFocusElement;
		_visibleToUser = visibleToUser;
		// The content view is later inserted at index 0 of this view, beneath anything the base
		// class adds, such as the splash screen or paywall.
		_articleView = _viewFactory.createArticleView(_collectionContext.getActivity());

		// This blocker is paired with the unregister call in unloadController.
		_purgeManager.registerPurgeBlocker(_article, this, false);
		_article.getChangedSignal().add(_articleChangeHandler);

		_authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
		// The starting value comes from the article and its collection rather than the field's
		// default of true.
		_needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article, _collectionElement.getCollection());

		_entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
		_entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

		// The first display pass runs inside the constructor, so the controller must be built on
		// the main thread or this call throws.
		updateArticleDisplay();
	}

	@Override
	public void setMaxDimensions(Dimension maxDimension, int viewableElementIndex) {
		super.setMaxDimensions(maxDimension, viewableElementIndex);
		if (_contentController != null) {
			_contentController.setMaxDimensions(_maxDimension, viewableElementIndex);
		}
	}

	/** Returns true if there was a change in the memory usage */
	boolean updateArticleDisplay() {
		boolean memoryChanged = false;

		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must update display on main thread");
		}

		// Once content exists or the controller is destroyed, a pass does nothing, so extra posts
		// of the runnable cost nothing.
		if (_contentController == null && !_isDestroyed) {
			boolean isOnline = _networkUtils.isOnline();
			// Read as shell OR (needs update AND online). Example: a non-shell article that needs
			// an update while offline gives false, so the pass falls through and shows the cached
			// content if the article is entitled.
			boolean articleIsNotReadyForUser = (_article.isShell() || _needsArticleUpdate && isOnline);
			if (articleIsNotReadyForUser) {
				// Update article manifest and images
				if (_articleUpdateOperation == null) {
					showSplashScreen(true);
					_collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

					_articleUpdateOperation = _operationFactory.createDynamicContentUpdateOperationList(_article, _collectionElement.getCollection());
					if (getSplashScreenView() != null) {
						getSplashScreenView().setOperation(_articleUpdateOperation, null);
					}

					_articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);
					try {
						// The operation runs on the background executor, and its outcome arrives
						// through _articleUpdateRemovedHandler.
						_articleUpdateOperation.start(_backgroundExecutor);
					} catch (Operation.DoubleStartException e) {
						DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, e, "We just created this Operation, it should not be possible to double start it.");
					}
				}
			} else {
				AccessState accessState = _article.getAccessState();
				// The paywall is shown only when neither the collection nor the article is
				// entitled (the offline flag is passed in) and access is PROTECTED, or METERED
				// with no preview left. Example: a METERED article that can still preview skips
				// the paywall. A FREE article never gets the paywall from this check.
				if (!_collectionElement.getCollection().isEntitled(!_networkUtils.isOnline())
						&& !_article.isEntitled(!_networkUtils.isOnline())
						&& (accessState == AccessState.PROTECTED
								|| (accessState == AccessState.METERED && !_article.canPreview()))) {
					showPaywall();
					_collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
				} else {
					hidePaywall();
					ManifestJsonDescriptor manifestJson = _article.getManifestJson();
					// Content is usable only if the article is installed, its shared-resource
					// objects are downloaded, a manifest exists or the article is sideloaded, and
					// it has been parsed.
					boolean sharedResourcesInstalled = _article.isInstalled()
							&& _article.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
					boolean assetsInstalled = sharedResourcesInstalled && (manifestJson != null || _article.isSideloaded()) && _article.isParsed();
					if (assetsInstalled && !_preventContentLoading) {
						// Retrieve the shared resources
						synchronized (this) {
							if (_sharedResources == null) {
								if (_article.isSideloaded()) {
									_sharedResources = new ArrayList<SharedResource>();
								} else {
									// A null result means some resources are not installed.
									// assetsInstalled then turns false, which leads to the
									// download branch, and _sharedResources stays null so the
									// lookup is retried on a later pass.
									_sharedResources = _sharedResourceUtils.getInstalledSharedResources(manifestJson, this, isOnline, _purgeManager);

									sharedResourcesInstalled = _sharedResources != null;
									assetsInstalled = sharedResourcesInstalled;
								}
							}
						}
					}
					// Checked again because the resource lookup above can turn assetsInstalled
					// false.
					if (assetsInstalled && !_preventContentLoading) {
						DynamicContentContext contentContext = new DynamicContentContext(_collectionElement, _article, _sharedResources);
						_contentController = _controllerFactory.createArticleContentViewController(_collectionContext, contentContext, _distanceFromFocusElement, _visibleToUser);

						if (_contentController instanceof HtmlArticleContentViewController) {
							// Only show a splash screen for HTML articles.
							showSplashScreen(false);
						}

						_contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
						// Dispatched immediately with the current readiness, in case the content
						// was already ready before the handler was attached.
						_articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());
						_contentController.setMaxDimensions(_maxDimension, getViewableElementIndex());

						_articleView.addView(_contentController.getView(), 0);
						// Posted so the layout-finished signal fires after this pass has added the
						// content view.
						_threadUtils.postOnUiThread(new Runnable() { public void run() { _finishedLayoutSignal.dispatch(ArticleViewController.this); } }, 0, true);
						memoryChanged = true;
					} else if (!assetsInstalled) {
						// Request display of splash screen while downloading
						if (!sharedResourcesInstalled) {
							// The splash screen is forced here only when shared resources are
							// missing; if only parsing is outstanding, no splash screen is
							// requested in this branch.
							showSplashScreen(true);
						}

						// Request background download and extraction of assets if they are not in memory
						downloadAndParseArticle();
					}
				}
			}
		}

		return memoryChanged;
	}

	private void downloadAndParseArticle() {
		// The prevent flag blocks downloads as well as building content.
		if (!_preventContentLoading) {
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s", DpsLog.getName(_article));
			if (MainApplication.isPerformance()) {
				PerformanceLogger.startTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
			}

			synchronized (this) {
				// Only one download request is kept per controller.
				if (_downloadAndParseOperation == null) {
					// Create the operation by issuing a download request to collection download manager
					_downloadAndParseOperation = (OperationBucket)_collectionContext.getCollectionDownloadManager().requestArticleDownload(_collectionContext.getCollection(),
							_collectionElement, _article, getViewableElementIndex(), false);
					_collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

					if (getSplashScreenView() != null) {
						getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
					}

					// Add handler to finish off loading state
					_downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);
					// If the operation is not yet done, this call leaves the field set and only
					// reaches onFinishedDownloading later, when the removed signal fires.
					_downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation); // If the Operation has already completed, this will finish it.
				}
			}
		}
	}

	private void cancelDownloadAndParse() {
		synchronized (this) {
			if (_downloadAndParseOperation != null) {
				_downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
				// The handler is detached first, so a cancelled download never reaches
				// onFinishedDownloading. The request is cancelled only if it is still running.
				if (!_downloadAndParseOperation.isDone()) {
					_collectionContext.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
				}
				_downloadAndParseOperation = null;
			}
		}
	}

	@Override
	public void unloadController() {
		super.unloadController();
		// Each removal matches a subscription added in the constructor, so no handler fires after
		// unloading.
		_article.getChangedSignal().remove(_articleChangeHandler);
		_authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
		_entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
		_entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
		_collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

		cancelDownloadAndParse();

		if (_contentController != null) {
			_contentController.unloadController();
		}

		// Releases the article's purge blocker taken in the constructor.
		_purgeManager.unregisterPurgeBlocker(_article, this, false, true);

		synchronized (this) {
			if (_sharedResources != null) {
				for (SharedResource resource : _sharedResources) {
					// Releases each shared resource blocked either during a display pass or when
					// the download finished.
					_purgeManager.unregisterPurgeBlocker(resource, this, false, true);
				}
				_sharedResources = null;
			}
		}

	}

	@Override
	void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean visibleToUser) {
		super.setDistanceFromFocusCollectionElement(distanceFromFocusElement, visibleToUser);
		_distanceFromFocusElement = distanceFromFocusElement;
		_visibleToUser = visibleToUser;
		if (_contentController != null) {
			_contentController.setDistanceFromFocusArticle(distanceFromFocusElement, visibleToUser);
		} else {
			// With no content yet, a change in focus distance or visibility may now allow loading,
			// so the display logic runs again.
			_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
		}
	}

	@Override
	public void setFragmentAdded(boolean fragmentAdded) {
		super.setFragmentAdded(fragmentAdded);
		if (_contentController != null) {
			_contentController.setFragmentAdded(fragmentAdded);
		}
	}

	@Override
	void updateFlattenedArticlePosition(int index) {
		// Index 0 means no move. Only horizontal-layout articles are repositioned: a negative
		// index lands on the LAST boundary and a positive one on the FIRST. Example: -1 gives
		// LAST.
		if (index != 0) {
			if (_article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
				NavigationController navController = _collectionContext.getNavigationController();
				NavigationController.ArticleBoundary boundary = index < 0
						? NavigationController.ArticleBoundary.LAST
						: NavigationController.ArticleBoundary.FIRST;
				navController.setArticlePosition(_collectionElement, boundary);
			}
		}
	}

	@Override
	void setImmediateVisibility(boolean nowVisible) {
		super.setImmediateVisibility(nowVisible);
		// Forwarded to the content controller only when the visibility actually changes.
		if (_visibleToUser != nowVisible) {
			_visibleToUser = nowVisible;
			if (_contentController != null) {
				_contentController.setImmediateVisibility(nowVisible);
			}
		}
	}

	@Override
	void onLifecycleUpdateStarting() {
		if (_contentController != null) {
			_contentController.onLifecycleUpdateStarting();
		}
	}

	@Override
	void updateWindowSize(WindowSize windowSize) {
		if (_contentController == null) {
			// fake drawing some memory here
			windowSize.consumeVerticalSlice();
		} else {
			_contentController.updateWindowSize(windowSize);
		}
	}

	@Override
	boolean addMemoryEstimate(WindowLocation wl) {
		if (_contentController == null) {
			// With no content there is nothing to estimate, and the method returns true.
			return true;
		}

		return _contentController.addMemoryEstimate(wl);
	}

	@Override
	void setContentLifecycle(WindowLocation wl, IContentLifecycle.LifecycleState state) {
		if (_contentController != null) {
			_contentController.setContentLifecycle(wl, state);
		}
	}

	@Override
	boolean hasFinishedDownloading() {
		return _contentController != null;
	}

	@Override
	boolean hasFinishedLoading() {
		return _collectionElement != null && _collectionElement.isReady();
	}

	@Override
	void setPreventContentLoading(boolean preventContentLoading) {
		boolean previous = _preventContentLoading;
		super.setPreventContentLoading(preventContentLoading);
		// A new pass is posted only when loading goes from prevented to allowed.
		if (previous && !preventContentLoading) {
			_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
		}
	}

	@Override
	protected String getSplashScreenTitle() {
		return _article.getTitle();
	}

	@Override
	protected String getPaywallTitle() {
		return _article.getTitle();
	}

	@Override
	protected String getAuthor() {
		return _article.getAuthor();
	}

	@Override
	public void setArticleScaleToDefault() {
		if (_contentController != null) {
			_contentController.setContentScaleToDefault();
		}
	}

	@Override
	public EntityView getView() {
		return _articleView;
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		if (_contentController != null) {
			// The superclass may return null, so a bundle is created only when content state needs
			// to be stored.
			if (state == null) {
				state = new Bundle();
			}
			state.putBundle("content_controller_state", _contentController.onSaveInstanceState());
		}
		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "ArticleViewController(%x).onSaveInstanceState(%x)", hashCode(), state != null ? state.hashCode() : 0);
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "ArticleViewController(%x).onRestoreInstanceState(%x)", this.hashCode(), state != null ? state.hashCode() : 0);

		// Nested content state is restored only if the content controller already exists when this
		// runs; otherwise that state is dropped.
		if (_contentController != null && state != null) {
			_contentController.onRestoreInstanceState(state.getBundle("content_controller_state"));
		}
	}
}
