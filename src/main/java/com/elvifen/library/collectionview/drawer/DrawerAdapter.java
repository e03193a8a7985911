/*
 * Builds the rows of the navigation drawer from the shared collection context: an optional
 * branding logo, the viewable articles and collections of the drawer collection's leading chunk,
 * then a divider, an optional sign-in row and a settings row. The constructor and
 * setCollectionContext subscribe handlers to the authentication model, the top-level collection
 * element, its reference, the drawer collection, its chunk list and the leading chunk, and
 * onDestroy removes them. Most handlers post _updateDrawer to the UI thread, which rebuilds
 * _drawerItems and then refreshes the shared selection. Paging and logo loading run on the
 * executor, and results come back to the UI thread through ThreadUtils. The logo URL is resolved
 * on the executor and loaded into the branding view with Glide.
 */
package com.elvifen.library.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elvifen.library.R;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeDrawerDivider;
import com.elvifen.library.chrome.ChromeView;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.chrome.DrawerMenuItemView;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EdgeAuthToken;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ChunkElementsAddedData;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.IChunkList;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.collection.CollectionLoadMoreElementsOperation;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.operation.update.EntityUpdateCheckOperation;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder> {

    /**
     * Must be an activity: it is cast to CollectionActivity when holders are built and to Activity
     * before each logo load.
     */
    private final Context _context;
    
    private final ThreadUtils _threadUtils;

    /**
     * Row model read by onBindViewHolder, getItemCount, getItemViewType and getSelectedIndex, and
     * rebuilt from scratch by each updateList call.
     */
    private final List<DrawerMenuItem> _drawerItems;

    /**
     * One selector is passed to every holder, so setting the selection here changes which rows
     * highlight on their next bind.
     */
    private final Selector<CollectionElement> _selector;

    /**
     * Guarded by this adapter's monitor because the auth handler and updateCollectionVisibility
     * read it from the signal's dispatch thread.
     */
    private CollectionElement _topLevelCollectionElement;

    private CollectionContext _collectionContext;
    
    private final AuthenticationModel _authModel;
    
    private final SettingsService _settingsService;
    
    private final EntitlementHelper _entitlementHelper;
    
    private final Executor _executor;
    
    private final ChromeCustomization _chromeCustomization;
    
    /**
     * Cleared when Glide fails to load the logo, so updateList drops the branding rows, and set
     * again when the publication's logo changes.
     */
    private boolean _showBrandImage = true;
    
    /**
     * The most recently inflated branding view; refreshBrandImage always loads into this instance.
     */
    private ImageView _brandImage;

    /**
     * Ensures at most one load-more request is in flight: the caller that flips it from false to
     * true owns the request, and the worker resets it when done.
     */
    private final AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);

    /**
     * Indicates which chunk in the underlying {@link #_collectionContext}, if any, is the "leading chunk",
     * so that its elements-added signal can be observed
     */
    private ISignalingPagedChunk _leadingChunk = null;

    /**
     * Only a scrollPosition change of the top-level element is handled, and it refreshes the
     * selection without rebuilding the row list.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            for (PropertyChange<CollectionElement> change : data) {
                if (change.getPropertyName().equals("scrollPosition")) {
                    updateSelection();
                }
            }
        }
    };

    /**
     * A new currentVersion of the drawer reference can change its content, so the whole drawer is
     * rebuilt on the UI thread.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> data) {
            for (PropertyChange<UnversionedReference<ContentElement>> change : data) {
                if (change.getPropertyName().equals("currentVersion")) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
            }
        }
    };

    /*
     * Runnable that modifies UI state
     * Copying the existing set of items and
     * calling notifyDataSetChanged() needs to happen on
     * the UIThread
     */
    private final Runnable _updateDrawer = new Runnable() {
        @Override
        public void run() {
            // Rebuild first and re-select second; both end in notifyDataSetChanged. The
            // constructor and setCollectionContext run this directly on their caller's thread
            // instead of posting it.
            updateList();
            updateSelection();
        }
    };

    /**
     * A change to the collection's chunks can change which elements the leading chunk holds, so
     * the list is rebuilt.
     */
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangeHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> data) {
            for (PropertyChange<Collection> change : data) {
                if (change.getPropertyName().equals("chunks")) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                // hasAuthentication decides whether the sign-in row exists at all, while
                // isSignedIn below only changes that row's label.
                if ("hasAuthentication".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
                else if ("isSignedIn".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(_updateDrawer);

                    CollectionElement collectionElement;
                    // Snapshot under the lock so the null check and the use below see the same
                    // element.
                    synchronized (DrawerAdapter.this) {
                        collectionElement = _topLevelCollectionElement;
                    }
                    // No collection context has been set yet
                    if (collectionElement != null
                            && collectionElement.getUnversionedReference().shouldTryAutoVisibilityUpdate()) {
                        // Runs synchronously on the dispatching thread and blocks it until the
                        // visibility check completes or fails.
                        updateCollectionVisibility();
                    }
                }
            }
        }
    };

    /**
     * Any element added to the tracked leading chunk triggers a full rebuild on the UI thread.
     */
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            _threadUtils.runOnUiThread(_updateDrawer);
        }
    };
    
    /**
     * When chunks merge, the elements-added subscription moves from the tracked chunk to the
     * merged chunk, so later additions still reach the drawer. Merges that do not involve the
     * tracked chunk are ignored.
     */
    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {

        @Override
        public void onDispatch(PropertyChange<IChunkList> change) {
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) (change.getOldValue());
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) (change.getNewValue());

            synchronized(DrawerAdapter.this) {
                // Reference comparison: only the exact chunk currently tracked is swapped.
                if (_leadingChunk == oldChunk) {
                    _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                    _leadingChunk = newChunk;
                    _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                }
            }
        }

    };
    
    /**
     * Registered in onCreateViewHolder when a branding row is created, and removed from the
     * current publication in onDestroy.
     */
    private Signal.Handler<List<PropertyChange<Publication>>> _publicationChangeHandler = new Signal.Handler<List<PropertyChange<Publication>>>() {

        @Override
        public void onDispatch(List<PropertyChange<Publication>> data) {
            for (PropertyChange<Publication> change : data) {
                if (change.getPropertyName().equals("logo")) {
                    // Re-enabled so that a new logo gets another attempt even after an earlier
                    // load failed and hid the branding rows.
                    _showBrandImage = true;
                    _threadUtils.runOnUiThread(_updateDrawer);
                    refreshBrandImage();
                }
            }
            
        }
    };

    /**
     * The auth handler is registered immediately, and the first rebuild runs with no collection
     * context, so the drawer starts with only a divider, the optional sign-in row and settings.
     */
    public DrawerAdapter(Context context, ThreadUtils threadUtils, SignalFactory signalFactory,
            AuthenticationModel authModel, SettingsService settingsService, Executor executor,
            ChromeCustomization chromeCustomization, EntitlementHelper entitlementHelper) {
        _context = context;
        _topLevelCollectionElement = null;
        _threadUtils = threadUtils;
        _selector = new Selector<CollectionElement>(signalFactory);
        _drawerItems = new ArrayList<DrawerMenuItem>();
        _collectionContext = null;
        _authModel = authModel;
        _authModel.getChangedSignal().add(_authChangeHandler);
        _settingsService = settingsService;
        _executor = executor;
        _chromeCustomization = chromeCustomization;
        _entitlementHelper = entitlementHelper;
        _updateDrawer.run();
    }

    /**
     * Requires a non-null context whose drawer element and leading chunk are present: both are
     * dereferenced without checks while the handlers are attached.
     */
    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
        synchronized (DrawerAdapter.this) {
            // Assigned under the lock because the auth handler may read it concurrently from
            // another thread.
            _topLevelCollectionElement = collectionContext.getDrawerCollectionElement();
            _topLevelCollectionElement.getChangedSignal().add(_collectionElementChangeHandler);
            _topLevelCollectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
        }
        _collectionContext.getDrawerCollection().getChangedSignal().add(_collectionChangeHandler);

        // Track the leading chunk; It needs a notification registered to be able to
        // update the interface, since it reports when an element is added. Also register
        // for the collection's chunk merged signal so the tracked chunk can be swapped
        _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
        _leadingChunk = _collectionContext.getDrawerCollection().getLeadingChunk();
        _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);

        // Builds the collection rows right away instead of waiting for the first signal, then
        // starts fetching the next page if the chunk is incomplete.
        _updateDrawer.run();
        loadMoreElementsIfNecessary();

    }

    /**
     * Call when the holding navigation view has been destroyed
     */
    public void onDestroy() {
        // Every handler attached by the constructor, setCollectionContext and onCreateViewHolder
        // is removed here; the collection-side ones only when a context was set.
        _authModel.getChangedSignal().remove(_authChangeHandler);
        if (_collectionContext != null) {
            synchronized (DrawerAdapter.this) {
                if (_topLevelCollectionElement != null) {
                    _topLevelCollectionElement.getChangedSignal().remove(_collectionElementChangeHandler);
                    _topLevelCollectionElement.getUnversionedReference().getChangedSignal().remove(_referenceChangedHandler);
                }
            }
            _collectionContext.getDrawerCollection().getChangedSignal().remove(_collectionChangeHandler);
            _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);
            _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
            
            CollectionContext collectionContext = _collectionContext;
            
            // Removes the logo handler from whichever publication is current now.
            Publication oldPublicaiton = collectionContext.getPublication().getCurrent();
            oldPublicaiton.getChangedSignal().remove(_publicationChangeHandler);
        }
    }

    /**
     * Update the list of {@link DrawerMenuItem} that represent the contents of the Drawer
     */
    private synchronized void updateList() {
        // The method is synchronized on the adapter, so the handlers' locked reads of
        // _topLevelCollectionElement wait while the list is rebuilt.
        _drawerItems.clear();
        if (_collectionContext != null) {
            Collection drawerCollection = _collectionContext.getDrawerCollection();

            // Allow the current collection to be cleared out in case the
            // model has been reloaded
            if (drawerCollection.isShell()) {
                notifyDataSetChanged();
                return;
            }

            ISignalingPagedChunk chunk = drawerCollection.getLeadingChunk();

            Publication publication = _collectionContext.getPublication().getCurrent();
            // Branding is shown only while enabled and when the logo href is neither null nor
            // empty; it is always followed by its own divider.
            if (_showBrandImage && publication.getLogoHref() != null && !publication.getLogoHref().isEmpty()) {
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.BRANDING_IMAGE, publication.getLogoHref()));
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
            }

            if (chunk != null) {
                // The loop walks a copy of the viewable elements, not the chunk's live list.
                ArrayList<CollectionElement> elements = new ArrayList<>(chunk.getViewableElements());

                for (CollectionElement element : elements) {
                    ContentElement<?> contentElement = element.getContentElement();

                    // Articles flagged hideFromBrowsePage are skipped, collections are always
                    // listed, and any other content type is skipped.
                    if (contentElement instanceof Article) {
                        if (!((Article) contentElement).hideFromBrowsePage()) {
                            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, element));
                        }
                    } else if (contentElement instanceof Collection) {
                        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, element));
                    }
                }
            }
        }

        // Example: a logo, two articles with one hidden, one collection and a visible sign-in row
        // give seven rows: branding, divider, article, collection, divider, sign-in, settings.
        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));

        // The sign-in row carries the auth model itself, so the holder reads isSignedIn when it
        // binds the row.
        if (_authModel.hasAuthentication() && !_chromeCustomization.shouldHideAuthenticationFromDrawer()) {
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SIGN_IN, _authModel));
        }

        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));

        notifyDataSetChanged();
    }

    /**
     * Blocks the calling thread until the reference's visibility check finishes. Any exception,
     * including an interrupted wait, is logged under the network category and swallowed.
     */
    private void updateCollectionVisibility() {
        EntityUpdateCheckOperation checkOperation;
        try {
            CollectionElement collectionElement;
            synchronized (DrawerAdapter.this) {
                collectionElement = _topLevelCollectionElement;
            }

            checkOperation = collectionElement.getUnversionedReference().checkForVisibility();
            checkOperation.waitForCompletion();

        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for visibility");
        }
    }

    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The drawer's root chrome view is looked up from the parent's root and registered for
        // menu styling each time a holder is created.
        ChromeView cv = (ChromeView) parent.getRootView().findViewById(R.id.drawer);
        _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, cv);

        DrawerItemHolder holder = null;
        // View types come from getItemViewType: 0 for text rows, 1 for dividers and 2 for the
        // branding image.
        if (viewType == 0) {
            DrawerMenuItemView v = (DrawerMenuItemView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_menu_item, parent, false);
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, v);
            holder = new DrawerItemHolder(v, _selector, (CollectionActivity) _context);
        } else if (viewType == 1) {
            ChromeDrawerDivider divider = (ChromeDrawerDivider) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_divider, parent, false);
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, divider);
            
            holder = new DrawerItemHolder(divider, _selector, (CollectionActivity) _context);
        } else if (viewType == 2) {
            // Kept in the field so that later logo refreshes target this view. Each new branding
            // holder also subscribes to publication changes.
            _brandImage = (ImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_image, parent, false);
            refreshBrandImage();
            
            _collectionContext.getPublication().getCurrent().getChangedSignal().add(_publicationChangeHandler);
            
            holder = new DrawerItemHolder(_brandImage, _selector, (CollectionActivity) _context);
        }

        // Null only for a type outside 0 to 2, which getItemViewType never returns.
        return holder;

    }

    private void refreshBrandImage() {

        // The delivery URL and edge-auth token are built off the UI thread. Only the Glide call is
        // posted back, because it touches the view.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                Publication publication = _collectionContext.getPublication().getCurrent();
                final String url = _settingsService.createDeliveryUrlOnUiThread(publication.getLogoHref());
                
                EdgeAuthToken authToken = _entitlementHelper.fetchGlideThumbnailEdgeAuthToken(publication);
                LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
                // The edge-auth header is added only when a token was fetched; otherwise the logo
                // request carries no extra headers.
                if (authToken != null) {
                    headersBuilder.addHeader("x-dps-edgeauth-token", authToken.token);
                }
                
                final Headers headers = headersBuilder.build();

                _threadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Activity activity = (Activity) _context;
                        // Glide.with fails on a destroyed activity, so the load is skipped once
                        // the activity is gone.
                        if (!activity.isDestroyed()) {
                            // SOURCE caching keeps the original downloaded bytes on disk.
                            Glide.with(activity).load(new GlideUrl(url, headers)).crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener<GlideUrl, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, GlideUrl glideUrl, Target<GlideDrawable> target, boolean isFirstResource) {
                                    // On failure the branding rows are hidden and the list is
                                    // rebuilt. Returning false lets Glide run its normal failure
                                    // handling.
                                    _showBrandImage = false;
                                    updateList();
                                    notifyDataSetChanged();
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable glideDrawable, GlideUrl glideUrl, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // Returning false lets Glide put the drawable into the target
                                    // itself.
                                    return false;
                                }
                            }).into(_brandImage);
                        }
                    }
                });
            }
        });
    }
    
    @Override
    public void onBindViewHolder(DrawerItemHolder holder, int pos) {
        DrawerMenuItem content = _drawerItems.get(pos);
        // Everything specific to the row is left to the holder, including its text, click action
        // and selection highlight.
        holder.bindMenuItem(content);
    }

    @Override
    public int getItemCount() {
        return _drawerItems.size();
    }

    /**
     * Update the current drawer selection to match the active element
     */
    private void updateSelection() {
        if (_collectionContext != null && !_collectionContext.getDrawerCollection().isShell()) {
            CollectionElement selection = _collectionContext.getCollectionElementInFocus();
            _selector.setSelection(selection);
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DrawerAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns the selected element's position counting every row type, or -1 when nothing is
     * selected or the element is not listed. Example: branding, divider, A, B with B selected
     * gives 3.
     */
    public int getSelectedIndex() {
        CollectionElement statusElement = _selector.getSelection();
        if (statusElement != null) {
            int ndx = 0;
            for (DrawerMenuItem item : _drawerItems) {
                // Only collection-element rows are compared, but the counter advances for every
                // row so that the result is a list position.
                if (item.type.equals(DrawerMenuItem.ItemType.COLLECTION_ELEMENT)) {
                    CollectionElement collectionElement = (CollectionElement) item.extra;
                    if (collectionElement.equals(statusElement)) {
                        return ndx;
                    }
                }
                ndx++;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        DrawerMenuItem item = _drawerItems.get(position);
        int viewType = 0;
        switch (item.type) {
            case DIVIDER:
                viewType = 1;
                break;
            case BRANDING_IMAGE:
                viewType = 2;
                break;
            default:
                viewType = 0;
                break;
        }
        return viewType;
    }

    /**
     * Public entry point for fetching the next page, for example when the drawer is shown again.
     */
    public void updateIfNeeded() {
        loadMoreElementsIfNecessary();
    }

    /**
     * Helper to load the next set of data as required
     */
    private void loadMoreElementsIfNecessary() {
        if (_collectionContext != null) {
            final Collection drawerCollection = _collectionContext.getDrawerCollection();
            final ISignalingPagedChunk elements = drawerCollection.getLeadingChunk();
            // Pages only when a leading chunk exists, it is incomplete and no other request holds
            // the flag.
            if (elements != null && !elements.isComplete() && _isLoadMoreRequested.compareAndSet(false, true)) {
                _executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        CollectionLoadMoreElementsOperation operation;
                        // A null operation means no load was started, so the flag is released in
                        // the else branch.
                        operation = drawerCollection.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
                        if (operation != null) {
                            try {
                                operation.waitForCompletion();
                            } catch (OperationException e) {
                                DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation exception.");
                            } catch (InterruptedException e) {
                                DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation interrupted.");
                            } finally {
                                // The flag is released before the recursive call so that call can
                                // claim it again. The loop continues page by page while each load
                                // completes, so a chunk needing three more pages triggers three
                                // sequential loads and then stops at isComplete.
                                _isLoadMoreRequested.set(false);
                                if (operation.getState() == OperationState.COMPLETED) {
                                    loadMoreElementsIfNecessary();
                                }
                            }
                        } else {
                            _isLoadMoreRequested.set(false);
                        }
                    }

                });
            }
        }
    }
}
