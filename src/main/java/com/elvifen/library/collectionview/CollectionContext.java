/*
 * Holds the collection being shown, its drawer element, its publication reference, the hosting
 * activity and fragment, and the controllers built for this collection, so other classes can reach
 * them all through one object. The constructor creates the scroll position manager first because
 * the collection download manager and the metering dwell manager both take it. It then registers
 * the collection download manager with the shared application download manager, and onDestroy
 * undoes that registration. The context also caches overlay view models by overlay, and guards
 * that cache by synchronizing on the map.
 */
package com.elvifen.library.collectionview;

import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.VideoOverlay;
import com.elvifen.library.collectionview.controller.BackStackManager;
import com.elvifen.library.collectionview.controller.CollectionScrollPositionManager;
import com.elvifen.library.collectionview.controller.HudViewController;
import com.elvifen.library.collectionview.controller.NavigationController;
import com.elvifen.library.collectionview.controller.ViewControllerFactory;
import com.elvifen.library.collectionview.model.AbstractContentViewModel;
import com.elvifen.library.collectionview.model.VideoOverlayViewModel;
import com.elvifen.library.collectionview.paywall.MeteringDwellManager;
import com.elvifen.library.content.overlays.binding.OverlayBindingActionService;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.download.ApplicationDownloadManager;
import com.elvifen.library.operation.download.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The collection context bundles a set of contextual information about the currently-visible
 * collection that is necessary for many classes that have responsibility for things throughout the
 * collection element.
 */
public class CollectionContext {
	
	private final CollectionActivity				_activity;
	private final CollectionFragment 				_fragment;
	private final OverlayBindingActionService 		_bindingService;
	private final NavigationController 				_navController;
	private final ApplicationDownloadManager		_applicationDownloadManager;
	private final CollectionDownloadManager			_collectionDownloadManager;
	private final CollectionScrollPositionManager	_scrollPositionManager;
	private final MeteringDwellManager				_meteringDwellManager;
	private final CollectionElement 				_collectionElement;
	private final Collection 						_displayedCollection;
	private final UnversionedReference<Publication> _publication;
	/**
	 * Compared by reference with _collectionElement in isTopLevelElement, so a context built with
	 * the same object for both counts as the drawer.
	 */
	private final CollectionElement 				_drawerCollectionElement;
	private final HudViewController 				_hudViewController;
	private final BackStackManager 					_backStackManager;
	
	// All-dimentional info about the "target", or main visible window element.
	// This is not cleared, changing the value requires setting it again.
	private Dimension								_targetDimension = null;
	/**
	 * Keyed by Overlay, so lookups depend on Overlay's equals and hashCode. Entries are only
	 * added, in getOverlay, and nothing in this class removes them.
	 */
	private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<Overlay, AbstractContentViewModel<?>>();
	
	/**
	 * A cast fails with ClassCastException unless collectionElement's content element is a
	 * Collection.
	 */
	public CollectionContext(
			CollectionActivity activity,
			HudViewController hudViewController,
			CollectionElement collectionElement,
	 		UnversionedReference<Publication> publication, 
	 		CollectionElement drawerCollectionElement, 
	 		CollectionFragment fragment, 
	 		ApplicationDownloadManager applicationDownloadManager,
	 		ViewControllerFactory controllerFactory,
	 		boolean isDirectOpenTo) 
	{
		_activity = activity;
		_hudViewController = hudViewController;
		_collectionElement = collectionElement;
		// Captured once here, unlike getCollection, which reads the element's content again on
		// each call.
		_displayedCollection = (Collection) collectionElement.getContentElement();
		_publication = publication;
		_drawerCollectionElement = drawerCollectionElement;
		_fragment = fragment;
		_bindingService = controllerFactory.createOverlayBindingActionService(fragment);
		
		// Built before the download and metering managers because both receive it; isDirectOpenTo
		// is passed through unchanged.
		_scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(_collectionElement, (Collection) _collectionElement.getContentElement(), CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT, isDirectOpenTo /*isDirectOpenToElement*/);
		
		_collectionDownloadManager = controllerFactory.createCollectionDownloadManager((Collection) collectionElement.getContentElement(), _scrollPositionManager);
		_applicationDownloadManager = applicationDownloadManager;
		// Ties this collection's downloads into the application-wide manager until onDestroy
		// removes them.
		_applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);
		
		_backStackManager = new BackStackManager();
		// The back stack manager is created here and owned by this context's navigation controller
		// alone.
		_navController = new NavigationController(_backStackManager);	
		// Both postConstruct calls receive this context before _meteringDwellManager is assigned,
		// so nothing they read from it may rely on the metering dwell manager yet.
		_bindingService.postConstruct(this);
		_navController.postConstruct(this);
		_meteringDwellManager = controllerFactory.createMeteringDwellManager(this,_scrollPositionManager);			
	}
	
	public CollectionActivity getActivity() {
		return _activity;
	}
	
	public CollectionFragment getFragment() {
		return _fragment;
	}
	
	public OverlayBindingActionService getOverlayBindingActionService() {
		return _bindingService;
	}
	
	public CollectionDownloadManager getCollectionDownloadManager() {
		return _collectionDownloadManager;
	}
	
	public NavigationController getNavigationController() {
		return _navController;
	}
	
	public MeteringDwellManager getMeteringDwellManager() {
		return _meteringDwellManager;
	}
	
	public CollectionScrollPositionManager getScrollPositionManager(){
		return _scrollPositionManager;
	}
	
	public CollectionElement getCollectionElement() {
		return _collectionElement;
	}
	
	/**
	 * Re-reads and casts the element's content on each call, so it can differ from
	 * getDisplayedCollection if the element's content changes after construction.
	 */
	public Collection getCollection() {
		return (Collection) _collectionElement.getContentElement();
	}
	
	public Collection getDisplayedCollection() {
		return _displayedCollection;
	}
	
	public UnversionedReference<Publication> getPublication() {
		return _publication;
	}	
	
	public CollectionElement getDrawerCollectionElement() {
		return _drawerCollectionElement;
	}
	
	public Collection getDrawerCollection() {
		return (Collection) _drawerCollectionElement.getContentElement();
	}
	
	public HudViewController getHudViewController() {
		return _hudViewController;
	}
	
	/**
	 * Derived from the scroll position at call time rather than stored, so it follows scrolling.
	 */
	public CollectionElement getCollectionElementInFocus() {
		return _scrollPositionManager.getScrollPosition().getFocusElement();
	}
	
	public void setTargetDimension(Dimension dim) {
		_targetDimension = dim;
	}
	
	/**
	 * Returns the cached view model for the overlay if there is one. On a miss, only a
	 * VideoOverlay gets a new VideoOverlayViewModel, built from contentContext's dynamic content
	 * and the element of the passed collectionContext rather than this one, and that model is
	 * cached. Any other overlay type returns null and is not cached. Because the key is the
	 * overlay alone, a later call with different contexts gets the first model back.
	 */
	public AbstractContentViewModel<?> getOverlay(CollectionContext collectionContext, DynamicContentContext contentContext, Overlay overlay) {
		synchronized (_currentOverlays) {
			AbstractContentViewModel<?> viewModel = _currentOverlays.get(overlay);
			if (null == viewModel) {
				if (overlay instanceof VideoOverlay) {
					viewModel = new VideoOverlayViewModel((VideoOverlay)overlay,contentContext.getDynamicContent(), collectionContext.getCollectionElement());
					_currentOverlays.put(overlay, viewModel);
				} else {
					return null;
				}
			}
			return viewModel;
		}
	}
	
	/**
	 * Purges the collection download manager before unregistering it, then shuts down the scroll
	 * position manager; call once, when the collection view goes away.
	 */
	public void onDestroy() {
		_collectionDownloadManager.purgeAndDestroy();
		_applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
		_scrollPositionManager.onDestroy();
	}
	
	/**
	 * Check if this collection context is the drawer.
	 * @return	True only if the collection element from this context is also the drawer element.
	 */
	public boolean isTopLevelElement() {
		return _drawerCollectionElement == _collectionElement;
	}
}
