package com.elvifen.library.browseview.view;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Card;
import com.elvifen.library.model.DistilledCardTemplate;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationManager;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.OperationTaskType;
import com.elvifen.library.operation.download.DynamicBannerDownloadOperationCreator;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.operation.update.SharedResourceUpdateCheckOperationCreator;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.ViewUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * A component to display html cards.
 * Html cards represent {@link DynamicBanner}
 * in {@link Card}s which have {@link DistilledCardTemplate}s.
 */
public class HtmlCardView extends CardView implements HasOnGestureListener
{
	@Inject
	OperationManager _operationManager;
	@Inject
	OperationFactory _operationFactory;
	@Inject
	ArticleViewUtils _articleViewUtils;
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	PurgeManager _purgeManager;
	@Inject
	SharedResourceUtils _sharedResourceUtils;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	ViewUtils _viewUtils;

	/**
	 * The gesture listener of this view.
	 */
	private OnGestureListener _gestureListener;

	/**
	 * If true, the user can see this view.
	 */
	private boolean _isOnFocus = false;

	/**
	 * The {@link BrowseView} to which this component belongs.
	 */
	private BrowseView _browseView = null;

	/**
	 * The last {@link com.elvifen.library.model.DynamicBanner}
	 * added to this view.
	 */
	private DynamicBanner _dynamicBanner = null;

	/**
	 * The last {@link CollectionElement} added to this view.
	 */
	private CollectionElement _collectionElement = null;

	/**
	 * The WebView cached for the associated card.
	 */
	private HtmlCardWebView _webView;

	/**
	 * The most recent DynamicBanner download operation.
	 * Used to avoid unnecessarily re-downloads and check
	 * if download was completed.
	 */
	private DynamicBannerDownloadOperationCreator _dynamicBannerOperationCreator = null;

	/**
	 * List of installed {@link SharedResource}s used by this banner.
	 */
	private List<SharedResource> _sharedResources = null;

	/**
	 * List of references to {@link SharedResource}s.
	 * Parallel collection to {@link #_sharedResources}.
	 */
	private List<UnversionedReference<SharedResource>> _unversionedSharedResources = null;

	/**
	 * Constructs a card view for the given {@code BrowseView}.
	 *
	 * @param browseView - The {@code BrowseView} to which this card view belongs.
	 */
	public HtmlCardView(BrowseView browseView)
	{
		super(browseView.getContext());

		_browseView = browseView;
		MainApplication.getApplication().getApplicationGraph().inject(this);
		setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_gestureListener = new OnGestureListener.SimpleOnGestureListener();
	}

	/**
	 * Layout the Html card. The WebView is positioned
	 * using the layout rectangle of the metadata group
	 * of the distilled template for this card.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The WebView fills only the metadata group rectangle of the template. Before distillation
		// nothing is laid out.
		if (_distilledTemplate.initialized)
		{
			if (_webView != null) _webView.getView().layout(_distilledTemplate.metadataGroup.left, _distilledTemplate.metadataGroup.top, _distilledTemplate.metadataGroup.right, _distilledTemplate.metadataGroup.bottom);
		}
	}

	/**
	 * Measures the card. If the card template used for sizing this card
	 * is not 'distilled' yet, add a listener for when it is.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (_distilledTemplate.initialized)
		{
			updateTemplateProperties();
			// The size comes only from the template; the parent's measure specs are ignored once
			// distilled.
			super.onMeasure(MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));
		}
		else
		{
			// The signal only dispatches once!
			_distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
			// Before distillation the handler is re-added on each measure pass and triggers a new
			// layout once the template is ready.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * cardRefresherHandler requests a layout refresh
	 * when the {@link #_distilledTemplate} has been refreshed.
	 */
	private final Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void value)
		{
			// Post the layout request to the main thread.
			HtmlCardView.this.post(new Runnable()
			{
				@Override
				public void run()
				{
					HtmlCardView.this.requestLayout();
				}
			});
		}
	};

	/**
	 * Sets the distilled template and, if it changed, updates the
	 * template properties of this view.
	 */
	@Override
	public void setDistilledTemplate(DistilledCardTemplate distilledTemplate)
	{
		// Identity comparison: passing the same template instance again skips the update.
		if (distilledTemplate != _distilledTemplate)
		{
			_distilledTemplate = distilledTemplate;
			updateTemplateProperties();
		}
	}

	/**
	 * Updates UI properties based on the template.
	 */
	private void updateTemplateProperties()
	{

		if (_distilledTemplate.initialized)
		{
			// The cast relies on the RecyclerView.LayoutParams set in the constructor; other
			// params types would throw ClassCastException.
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();

			lp.setMargins(_distilledTemplate.marginLeft,
			              _distilledTemplate.marginTop,
			              _distilledTemplate.marginRight,
			              _distilledTemplate.marginBottom);
			// Reassigned so the margin change triggers a new layout.
			setLayoutParams(lp);
			setBackgroundColor(_distilledTemplate.backgroundColor);
		}
	}

	@Override
	public void setCard(Card card)
	{
		// Captured before super.setCard so the old banner can be compared with the new one. Only a
		// different banner cancels its download and drops its purge blocker; setting the same
		// banner again keeps an in-flight download running.
		final DynamicBanner previousDynamicBanner = _dynamicBanner;
		super.setCard(card);

		if (card != null)
		{
			_dynamicBanner = (DynamicBanner) card.getContentElement();
			_collectionElement = card.getCollectionElement();
			// Blocks purging of the banner while this view shows it; released in setCard when a
			// different banner replaces it.
			_purgeManager.registerPurgeBlocker(_dynamicBanner, this, false);
		}
		else
		{
			_dynamicBanner = null;
			_collectionElement = null;
		}

		// The WebView of the previous card is detached on every setCard. It stays in the browse
		// view cache and is found again on the next attach.
		if (_webView != null)
		{
			removeAllViews();
			_webView = null;
		}

		if (previousDynamicBanner != null && previousDynamicBanner != _dynamicBanner)
		{
			// Locked because the download completion handler reads and clears
			// _dynamicBannerOperationCreator under the same monitor, possibly from another thread.
			synchronized (this)
			{
				if (_dynamicBannerOperationCreator != null)
				{
					_operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
					_dynamicBannerOperationCreator.unregisterRemovedHandler();
					_dynamicBannerOperationCreator = null;
				}
			}

			_purgeManager.unregisterPurgeBlocker(previousDynamicBanner, this, false, true);
			clearSharedResources();
		}
	}

	private void clearSharedResources()
	{
		if (_sharedResources != null)
		{
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Clearing cached version of shared resources.", hashCode());

			// _unversionedSharedResources is always filled in the same step as _sharedResources,
			// so it is non-null here. The handlers must be removed before the list is dropped, or
			// stale references would keep calling back into this view.
			for (UnversionedReference<SharedResource> unversionedReference : _unversionedSharedResources)
			{
				unversionedReference.getChangedSignal().remove(_referenceChangeHandler);
			}

			_unversionedSharedResources = null;

			for (SharedResource sharedResource : _sharedResources)
			{
				_purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
			}
			_sharedResources = null;
		}
	}

	/**
	 * If {@code true}, the user can see this view.
	 */
	public void setOnFocus(boolean isOnFocus)
	{
		// Lifecycle callbacks fire only on a real transition; repeating the same value does
		// nothing. The flag is stored even without a WebView so that addWebView can call onInView
		// later.
		if (_isOnFocus != isOnFocus)
		{
			if (_webView != null)
			{
				if (isOnFocus)
				{
					_webView.getLifecycleDelegate().onInView();
					// Results of these checks arrive through _referenceChangeHandler as
					// tryAutoUpdate or currentVersion changes.
					checkForUpdatesOnSharedResources();
				}
				else
				{
					_webView.getLifecycleDelegate().onExitInView();
				}
			}
		}

		_isOnFocus = isOnFocus;
	}

	private void checkForUpdatesOnSharedResources()
	{
		if (_dynamicBanner != null && _collectionElement != null)
		{
			List<DynamicContentSharedResource> contentSharedResources = _dynamicBanner.getSharedResources();
			for (DynamicContentSharedResource contentSharedResource : contentSharedResources)
			{
				UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Requesting shared resource update check for %s", hashCode(), reference.getEntityId());
				_operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
				    reference,
				    new SharedResourceUpdateCheckOperationCreator(reference, _collectionElement.getCollection(), _operationFactory),
				    false);
			}
		}
		else
		{
			DpsLog.e(DpsLogCategory.CARD_VIEW,
			    "Unable to check for shared resource updates. Banner or CollectionElement is null. banner=%s, collectionElement=%s",
			    _dynamicBanner,
			    _collectionElement);
		}
	}

	/**
	 * Add the Html card WebView to this view.
	 * A WebView cached for the card is reused if there is one.
	 */
	private void addWebView()
	{
		Uri uri = _articleViewUtils.getDynamicContentHtmlUri(_dynamicBanner);

		// Returns null when the browse view has no WebView cached for this card and these shared
		// resources.
		_webView = _browseView.getCachedWebview(_card, _sharedResources);
		if (_webView == null)
		{
			DynamicContentContext contentContext = new DynamicContentContext(_collectionElement, _dynamicBanner, _sharedResources);
			_webView = new HtmlCardWebView(_collectionContext, contentContext, uri);
			_browseView.addCachedWebview(_card, _webView);
		}
		else
		{
			// Remove parent (if we have one) so we can re-use this webview!
			ViewParent parent = _webView.getView().getParent();
			// A cached WebView may still be the child of another HtmlCardView. A View can have
			// only one parent, so adding it without detaching it first would throw
			// IllegalStateException.
			if (parent instanceof HtmlCardView)
			{
				((HtmlCardView) parent).removeAllViews();
			}
		}

		View view = _webView.getView();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		_viewUtils.addView(this, view);
		_webView.loadContent();

		// Mirrors setOnFocus, which skips onInView when no WebView existed at focus time.
		if (_isOnFocus)
		{
			_webView.getLifecycleDelegate().onInView();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onAttachedToWindow()", hashCode());
		// Only this entry point allows network updates of shared resources. Re-entries after a
		// download or a version change pass false.
		downloadAndDisplayDynamicBanner(true);
	}

	/**
	 * Whenever this view is added to the {@link #_browseView}, download (if needed) and display
	 * the {@code #_dynamicBanner} if it has not been added. Download the Dynamic banner
	 * if it is not installed, then add it.
	 * If we already have a WebView, check if it is up-to-date.  If it is up to date don't re-add it.
	 *
	 * @param allowSharedResourceUpdates to permit shared resource updates from network.
	 */
	private void downloadAndDisplayDynamicBanner(boolean allowSharedResourceUpdates)
	{
		if (_webView != null)
		{
			if (_browseView.isUpToDate(_webView, _card, _sharedResources))
			{
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not null. No need to add the WebView.", hashCode());
				return;
			}
			else
			{
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not out of date. Need to update the WebView.", hashCode());
			}
		}

		if (_card == null)
		{
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Card is null. Not showing DynamicBanner.", hashCode());
			return;
		}

		// A download can finish after the view has left the window. Nothing is added to a detached
		// view; the next onAttachedToWindow retries.
		if (!_viewUtils.isAttachedToWindow(this)) // this card is not currently in the view
		{
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView is not attached. Returning.", hashCode());
			return;
		}

		// _dynamicBanner is non-null whenever _card is, since setCard assigns both together.
		boolean isInstalled = _dynamicBanner.isInstalled();
		boolean isParsed = _dynamicBanner.isParsed();

		if (!isInstalled || !isParsed)
		{
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Download needed. installed=%b, parsed=%b.", hashCode(), isInstalled, isParsed);
			downloadAndParseBanner(); // mark as loading, download it, then add it when complete
		}
		else
		{
			final ManifestJsonDescriptor manifestJson = _dynamicBanner.getManifestJson();
			if (manifestJson == null)
			{
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Must parse manifest json before getting list of shared resources.", hashCode());
				downloadAndParseBanner();
			}
			else
			{
				if (_sharedResources == null)
				{
					_sharedResources = _sharedResourceUtils.getInstalledSharedResources(manifestJson,
						this,
						allowSharedResourceUpdates && _networkUtils.isOnline(),
						_purgeManager);

					// null means the shared resources are not ready and the banner must be fetched
					// again. An empty list is valid and proceeds. Returning here leaves
					// _unversionedSharedResources null, which matches the guard in
					// clearSharedResources.
					if (_sharedResources == null)
					{
						DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Shared resources were null. Shared resources must be non-null (including empty) before showing webview.", hashCode());
						downloadAndParseBanner();
						return;
					}

					Collection<DynamicContentSharedResource> contentSharedResources = manifestJson.sharedResourcesMap.values();
					// Parallel to _sharedResources. Each reference gets the change handler, which
					// clearSharedResources removes again.
					_unversionedSharedResources = new ArrayList<>();
					for (DynamicContentSharedResource contentSharedResource : contentSharedResources)
					{
						UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
						_unversionedSharedResources.add(reference);
						reference.getChangedSignal().add(_referenceChangeHandler);
					}
				}

				if (_webView == null)
				{
					DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Showing dynamic banner: %s", hashCode(), _dynamicBanner.getName());
					addWebView(); // mark loading as complete and show it
					setDownloadComplete(true);
				}
			}
		}
	}

	/**
	 * Downloads this view's {@link #_dynamicBanner}.
	 * Prevents multiple DynamicBanner download operation creators from being added to manager.
	 * If already in operations queue, does nothing.
	 */
	private synchronized void downloadAndParseBanner()
	{
		// At most one banner download is outstanding per view. Repeated requests, from parse
		// checks or from the reference change handler, are dropped while one is pending.
		if (_dynamicBannerOperationCreator != null)
		{
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] DynamicBanner download operation creator was not null. Not re-downloading.", hashCode());
		}
		else
		{
			_dynamicBannerOperationCreator = new DynamicBannerDownloadOperationCreator(_collectionElement.getCollection(),
			    _collectionElement,
			    _dynamicBanner,
			    new Signal.Handler<Operation>()
			    {
				    @Override
				    public void onDispatch(Operation value)
				    {
					    DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Finished DynamicBanner download operation.", HtmlCardView.this.hashCode());
					    synchronized (HtmlCardView.this)
					    {
						    // A completion may belong to a creator that was already cancelled or
						    // replaced, in setCard or onDetachedFromWindow. Only the handler
						    // registered on the current creator may proceed; stale ones are
						    // ignored.
						    if (_dynamicBannerOperationCreator == null || _dynamicBannerOperationCreator.getRemovedHandler() != this)
						    {
							    DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] DynamicBanner download operation dispatched for the wrong download (%s)", HtmlCardView.this.hashCode(), _dynamicBannerOperationCreator);
							    return;
						    }
						    else
						    {
							    _dynamicBannerOperationCreator.unregisterRemovedHandler();
							    // Cleared under the lock so a later downloadAndParseBanner can
							    // start a fresh download.
							    _dynamicBannerOperationCreator = null;
						    }
					    }

					    // Marked complete for any final state, but the banner is only redisplayed
					    // when the operation COMPLETED. The redisplay is posted to the UI thread
					    // because it touches views.
					    setDownloadComplete(true);
					    if (value.getState() == OperationState.COMPLETED)
					    {
						    _threadUtils.runOnUiThread(new Runnable()
						    {
							    @Override
							    public void run()
							    {
								    // false, so a finished download does not request another round
								    // of shared resource updates.
								    downloadAndDisplayDynamicBanner(false);
							    }
						    });
					    }
				    }
			    },
			    _operationFactory);
			_operationManager.requestOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator, _dynamicBannerOperationCreator, false);
		}
	}

	/**
	 * Cancel the DynamicBanner download operation (if one was being monitored)
	 * when this view is detached from the window.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onDetachedFromWindow()", hashCode());

		// Cancel the operation for the banner we requested if we have one
		synchronized (this)
		{
			if (_dynamicBannerOperationCreator != null)
			{
				_operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
				_dynamicBannerOperationCreator.unregisterRemovedHandler();
				_dynamicBannerOperationCreator = null;
			}
		}
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	/**
	 * Reacts to changes of the references to the {@link SharedResource}s of the
	 * {@link DynamicBanner}: downloads available updates and redisplays the banner
	 * once a new version is installed.
	 */
	private final Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> _referenceChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> changes)
		{
			for (PropertyChange<UnversionedReference<SharedResource>> change : changes)
			{
				// For tryAutoUpdate the new value must be a non-null Boolean, because it is
				// unboxed here.
				if ("tryAutoUpdate".equals(change.getPropertyName())
				    && (Boolean) change.getNewValue())
				{
					DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Detected that a shared resource update is available for our banner. Downloading new version.", HtmlCardView.this.hashCode());
					downloadAndParseBanner();
				}
				else if ("currentVersion".equals(change.getPropertyName()))
				{
					DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Detected that a shared resource update was downloaded for our banner. Unloading view to display new version.", HtmlCardView.this.hashCode());

					// Remove the banner from the view if we're actively showing it.
					// Set it to null so it can be redownloaded.
					if (!((SharedResource) change.getNewValue()).isInstalled())
					{
						DpsLog.e(DpsLogCategory.CARD_VIEW, "[%x] New version of the banner's shared resource is not installed. This should not happen.", HtmlCardView.this.hashCode());
						// break skips any remaining changes in this dispatch.
						break;
					}
					else
					{
						// Posted to the UI thread because the view hierarchy is modified.
						_threadUtils.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (_webView != null)
								{
									DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] We're displaying an old version of the banner. Removing view so that we can show the new version.", HtmlCardView.this.hashCode());
									removeAllViews();
									_webView = null;
								}

								// Cleared after the WebView is dropped so the next call reloads
								// the resources at their new version and passes the _webView ==
								// null check.
								clearSharedResources();
								downloadAndDisplayDynamicBanner(false);
							}
						});
					}
				}
			}
		}
	};
}
