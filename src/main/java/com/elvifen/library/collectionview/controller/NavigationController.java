/*
 * Turns navto and goto URIs, back presses and direct calls into navigation within a collection
 * view. It can move the focused element, place an article at a tile, percentage or named anchor,
 * or launch another collection view or activity. The constructor injects the thread helper,
 * executor and banner tracker, and postConstruct must then supply the CollectionContext once
 * before the URI handlers run. Forward moves push the current focus element and its own scroll
 * position onto the shared BackStackManager, and handleBackNavigation pops entries to restore
 * them. Collection loads that may need a refresh run on the background executor, and the final
 * launch is posted to the UI thread.
 */
package com.elvifen.library.collectionview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Strings;
import com.elvifen.library.MainApplication;
import com.elvifen.library.analytics.BannerEvents;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.library.settings.SettingsActivity;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ArticleScrollPosition;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.CollectionScrollPosition;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.FilteredPagedChunk;
import com.elvifen.library.model.PagedChunk;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.ScrollPosition;
import com.elvifen.library.model.Tile;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.refresh.EntityRefreshOperation;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.UriUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

public class NavigationController
{
    /**
     * Set once by postConstruct. Every handler reads the scroll position manager, activity and
     * collections from it, so a null value means the controller is not ready.
     */
    private CollectionContext _context;

    /**
     * Shared history of earlier focus elements and their scroll positions. doNavTo and
     * doNavToCollection fill it, handleBackNavigation drains it and goToHome empties it.
     */
    private final BackStackManager _backStackManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    BannerEvents _bannerEvents;

    /**
     * Injection is performed here so that the injected members are ready as soon as the object is constructed.
     * The CollectionContext is supplied afterwards through postConstruct.
     */
    public NavigationController(BackStackManager backStackManager)
    {
        // Fills the three @Inject fields through the application graph at once, so they are usable
        // before postConstruct supplies the context.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _backStackManager = backStackManager;
    }

    public void postConstruct(CollectionContext context)
    {
        // Rejects a null context and any second call, so the context is set exactly once.
        if (context == null || _context != null)
        {
            throw new IllegalStateException();
        }

        _context = context;
    }

    /**
     * Selects an article's first tile (index 0) or its last tile (tile count minus one).
     */
    public static enum ArticleBoundary
    {
        FIRST,
        LAST
    }

    /**
     * Tracks the source of a scroll call in the NavigationController.  When a caller executes a
     * setScrollPosition, it will pass itself (caller) and a 'animate' flag as the ScrollDescriptor.
     */
    public static class ScrollDescriptor
    {
        /**
         * The object that asked for the scroll: in this file the controller, the back stack
         * manager or the background runnable.
         */
        public Object caller;
        public boolean animate;

        public ScrollDescriptor(Object caller, boolean animate)
        {
            this.caller = caller;
            this.animate = animate;
        }

        @Override
        public String toString()
        {
            return getClass().getSimpleName() + ": animate=" + String.valueOf(animate) + ", caller=" + String.valueOf(caller);
        }

        @Override
        public boolean equals(Object other)
        {
            if (this == other)
            {
                return true;
            }

            ScrollDescriptor otherDescriptor = (other instanceof ScrollDescriptor) ? (ScrollDescriptor) other : null;
            if (otherDescriptor == null)
            {
                return false;
            }

            // Caller is compared by reference, not with equals, so descriptors from different
            // objects never match even when their animate flags are the same.
            if (caller != otherDescriptor.caller || animate != otherDescriptor.animate)
            {
                return false;
            }

            return true;
        }
    }

    //region -- Navigation --

    /**
     * Handles the navto subprotocol.
     */
    public void handleNavToUri(Uri uri, View sourceSharedElement)
    {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToUri: %s", uri);

        verifyInitialized();

        // The scheme is matched case-insensitively, and anything other than navto is logged and
        // ignored.
        if (!"navto".equalsIgnoreCase(uri.getScheme()))
        {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a navto: %s", uri);
            return;
        }

        String authority = uri.getAuthority();
        List<String> pathSegments = uri.getPathSegments();
        // Optional openTo parameter choosing how a target collection opens. It stays null when
        // absent, and then the collection's own setting applies.
        String queryParamOpenTo = uri.getQueryParameter("openTo");

        Collection.OpenTo openTo = null;

        if (queryParamOpenTo != null)
        {
            openTo = Collection.OpenTo.parse(queryParamOpenTo);
        }

        String fragment;

        // A missing fragment defaults to "0", which handleFragment parses as tile 0, so an article
        // target opens at its first tile.
        if (uri.getEncodedFragment() != null)
        {
            fragment = uri.getEncodedFragment();
        }
        else
        {
            fragment = "0";
        }

        // A null authority is only logged; no later branch matches it, so nothing else happens.
        if (authority == null)
        {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid NavTo: null authority.");
        }
        else if (!"FolioNavigation".equalsIgnoreCase(authority) && !"relative".equalsIgnoreCase(authority) && !"ApplicationViewState".equalsIgnoreCase(authority) && !"DeviceBrowser".equalsIgnoreCase(authority))
        {
            // Any authority other than the four reserved names means content navigation.
            // FolioNavigation, ApplicationViewState and DeviceBrowser do nothing here; under the
            // goto scheme handleGoToUri acts on them.
            LoadAt.CollectionTarget parentTarget = null;
            LoadAt.Target childTarget = null;

            if (pathSegments == null || pathSegments.isEmpty())
            {
                childTarget = new LoadAt.ArticleTarget(authority, fragment);
            }
            else if (pathSegments != null && pathSegments.size() == 1)
            {
                if (authority.equalsIgnoreCase("collection"))
                {
                    parentTarget = new LoadAt.CollectionTarget(pathSegments.get(0), openTo);
                }
                else if (authority.equalsIgnoreCase("article"))
                {
                    childTarget = new LoadAt.ArticleTarget(pathSegments.get(0), fragment);
                }
                else
                {
                    DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                    return;
                }
            }
            else if (pathSegments != null && pathSegments.size() == 3)
            {
                parentTarget = new LoadAt.CollectionTarget(pathSegments.get(0), null);

                if (pathSegments.get(1).equalsIgnoreCase("collection"))
                {
                    childTarget = new LoadAt.CollectionTarget(pathSegments.get(2), openTo);
                }
                else if (pathSegments.get(1).equalsIgnoreCase("article"))
                {
                    childTarget = new LoadAt.ArticleTarget(pathSegments.get(2), fragment);
                }
                else
                {
                    DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                    return;
                }
            }
            else
            {
                DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                return;
            }

            // parentTarget is declared as a CollectionTarget, so this test is true exactly when a
            // parent was parsed.
            if (parentTarget instanceof LoadAt.CollectionTarget)
            {
                Collection currentCollection = _context.getCollection();

                // The parent name is compared case-insensitively with the current collection. With
                // no child this goes back one step, as goto lastview does.
                if (parentTarget.name.equalsIgnoreCase(currentCollection.getName()))
                {
                    if (childTarget == null)
                    {
                        goToLastSavedPosition();
                    }
                    else
                    {
                        // Only navigate when the child target is not already the focused element.
                        CollectionScrollPosition scrollPosition = _context.getScrollPositionManager().getScrollPosition();
                        int currentElementIndex = scrollPosition.getFocusIndex();
                        // The child's position is looked up by name in the current viewable list.
                        // When the child already has focus nothing is done, so no back stack entry
                        // is pushed.
                        int targetElementIndex = scrollPosition.getViewablePosition(childTarget.name);

                        if (targetElementIndex != currentElementIndex)
                        {
                            CollectionElement targetElement = getCollectionElement(childTarget);

                            if (targetElement != null)
                            {
                                handleNavTo(targetElement, fragment, false);
                            }
                        }
                    }
                }
                else
                {
                    // The current collection case is handled above, so search the current list of
                    // viewable elements for the target collection.
                    CollectionElement targetElement = getCollectionElement(parentTarget);

                    if (targetElement != null && childTarget == null)
                    {
                        Collection targetCollection = (Collection) targetElement.getContentElement();

                        // The URI's openTo overrides the collection's own setting. Browse view
                        // opens when openTo is BROWSE_PAGE, or when openTo is absent and the
                        // collection's setting is BROWSE_PAGE. Anything else opens the content
                        // view.
                        if (openTo == null && targetCollection.getOpenTo() == Collection.OpenTo.BROWSE_PAGE || (openTo != null && openTo == Collection.OpenTo.BROWSE_PAGE))
                        {
                            handleNavToSiblingBrowseView(targetElement);
                        }
                        else
                        {
                            handleNavToCollectionContentView(targetElement, sourceSharedElement);
                        }
                    }
                    else
                    {
                        // When the parent is not among the viewable elements, or a child is also
                        // wanted, a new collection view is launched. It is loaded relative to the
                        // current collection element.
                        handleNavToViaNewCollectionFragment(_context.getCollectionElement(),
                                parentTarget, childTarget, sourceSharedElement);
                    }
                }
            }
            else
            {
                // Without a parent, the child (an article here) is first looked up among the
                // current viewable elements.
                CollectionElement navtoElement = getCollectionElement(childTarget);

                if (navtoElement != null)
                {
                    // The target is among the current viewable elements.
                    handleNavTo(navtoElement, fragment, false);
                }
                else
                {
                    handleNavToViaNewCollectionFragment(_context.getCollectionElement(), parentTarget, childTarget, sourceSharedElement);
                }
            }
        }
        else if ("relative".equalsIgnoreCase(authority))
        {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO ", uri);

            CollectionScrollPosition scrollPosition = _context.getScrollPositionManager().getScrollPosition();
            int currentElementIndex = scrollPosition.getFocusIndex();
            int targetElementIndex = currentElementIndex;  // Initialize, but this will only change for first/next/previous.

            // Relative navto takes exactly one segment: parent, first, next, previous or current.
            // The fragment still applies to the target article.
            if (pathSegments.size() != 1)
            {
                DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO pathSegments not equals 1", uri, pathSegments.size());
                return;
            }
            else
            {
                String qualifier = pathSegments.get(0);
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO qualifier [%s]", uri, qualifier);

                if (qualifier.equalsIgnoreCase("parent"))
                {
                    // Going to the parent is left to the activity and posted to the UI thread.
                    Runnable task = new LaunchNavToParentRunnable(_context);
                    _threadUtils.postOnUiThread(task, 0, true);
                }
                else if (qualifier.equalsIgnoreCase("first"))
                {
                    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);

                    targetElementIndex = 0;
                    handleNavTo(targetElementIndex, fragment, false);
                }
                else if (qualifier.equalsIgnoreCase("next"))
                {
                    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_NEXT [%s]", uri, qualifier);

                    // Next and previous step one from the focus index, e.g. focus 3 gives 4 or 2.
                    // handleNavTo ignores the request when no element is found there or the index
                    // lies outside the viewable list.
                    targetElementIndex = ++currentElementIndex;
                    handleNavTo(targetElementIndex, fragment, false);
                }
                else if (qualifier.equalsIgnoreCase("previous"))
                {
                    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier);

                    targetElementIndex = --currentElementIndex;
                    handleNavTo(targetElementIndex, fragment, false);
                }
                else if (qualifier.equalsIgnoreCase("current"))
                {
                    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);

                    // Example:  navto://relative/current#<cfi>
                    handleNavTo(targetElementIndex, fragment, true);
                }
                else
                {
                    DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO unrecognized qualifier", uri, qualifier);
                }
            }
        }
    }

    /**
     * Handles a navto URI without a source shared element.
     */
    public void handleNavToUri(Uri uri)
    {
        handleNavToUri(uri, null);
    }


    /**
     * Handles the goto subprotocol.
     */
    public void handleGoToUri(Uri uri)
    {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleGoToUri: %s", uri);

        verifyInitialized();

        if (!"goto".equalsIgnoreCase(uri.getScheme()))
        {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a goto: %s", uri);
            return;
        }

        String authority = uri.getAuthority();
        String path = uri.getPath();

        // Unlike navto, goto matches the authority and path case-sensitively and exactly. Unknown
        // authorities or paths are ignored.
        if ("ApplicationViewState".equals(authority))
        {
            if ("/library".compareTo(path) == 0)
            {
                goToHome();
            }
            else if ("/search".compareTo(path) == 0)
            {
                _context.getHudViewController().openSearchView();
            }
            else if ("/settings".compareTo(path) == 0)
            {
                openSettingsActivity();
            }
            else if ("/share".compareTo(path) == 0)
            {
                sendShareIntent();
            }
        }
        else if ("FolioNavigation".equals(authority))
        {
            if ("/lastview".compareTo(path) == 0)
            {
                goToLastSavedPosition();
            }
        }
        else if ("DeviceBrowser".equals(authority))
        {
            // DeviceBrowser carries its target in a query of the form url= followed by an address.
            // Everything after url= is parsed as a Uri and handled with no content context, so no
            // banner click is tracked.
            String query = uri.getQuery();

            if ((query != null) && (query.startsWith("url=")))
            {
                String url = query.substring("url=".length());

                if (!Strings.isNullOrEmpty(url))
                {
                    handleUri(null, Uri.parse(url), false);
                }
            }
        }
    }

    /**
     * Handles URI navigation, tracking a banner click when a content context is given.
     */
    public void handleUri(DynamicContentContext contentContext, Uri uri, boolean openInApp)
    {
        // Without a content context the URI is handled with no dynamic content or shared
        // resources.
        if (contentContext == null)
        {
            UriUtils.handleUri(null, null, uri, openInApp);
        }
        else
        {
            // With a context, a banner click is tracked first, passing the context's collection
            // element as both arguments. The URI is then handled with the context's dynamic
            // content and shared resources.
            _bannerEvents.trackClick(contentContext.getCollectionElement(), contentContext.getCollectionElement());

            UriUtils.handleUri(
                    contentContext.getDynamicContent(),
                    contentContext.getSharedResources(),
                    uri,
                    openInApp);
        }
    }

    /**
     * Sets the scroll position of the article to its first or last tile.
     */
    public void setArticlePosition(CollectionElement articleElement, ArticleBoundary boundary)
    {
        if (articleElement == null)
        {
            throw new IllegalArgumentException("Null articleElement");
        }

        Article article = (Article) articleElement.getContentElement();

        List<Tile> tiles = article.getTiles();
        // E.g. for 8 tiles, FIRST gives 0 and LAST gives 7. For LAST on an article with no tiles
        // this gives -1, the one negative value the private overload accepts.
        int targetTileIndex = boundary == ArticleBoundary.FIRST ? 0 : tiles.size() - 1;

        boolean shouldSetPosition = true;

        // Skip when the article is already exactly at the requested tile.
        if (articleElement != null && articleElement.getScrollPosition() != null)
        {
            ArticleScrollPosition scrollPosition = (ArticleScrollPosition) articleElement.getScrollPosition();

            // The set is skipped only when the focus tile already equals the target and the
            // fraction offset is not positive.
            if (targetTileIndex == scrollPosition.getFocusIndex() && !(scrollPosition.getFractionOffset() > 0.0))
            {
                shouldSetPosition = false;
            }
        }

        if (shouldSetPosition)
        {
            setArticlePosition(articleElement, targetTileIndex, false);
        }
    }

    /**
     * Sets the scroll position of the article by tile index, or by percent when isPercentage is set.
     * A tilePos of -1 is accepted as a special value.
     */
    private void setArticlePosition(CollectionElement articleElement,
                                    double tilePos, boolean isPercentage)
    {
        // Negative positions other than -1 are logged and dropped; -1 passes through unchanged.
        if (tilePos < 0.0 && tilePos != -1.0)
        {
            Article article = (Article) articleElement.getContentElement();
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition %s, invalid tilePos %f",
                    article.getContentHref(), tilePos);
            return;
        }

        ArticleScrollPosition newPosition = new ArticleScrollPosition(tilePos, isPercentage);
        // A signal is forced only when the new position is not equal to the stored one.
        boolean forceSignalDispatch = !newPosition.equals(articleElement.getScrollPosition());

        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition: position=%s, forceSignalDispatch=%b",
                newPosition, forceSignalDispatch);

        // The descriptor names this controller as caller, with no animation.
        articleElement.setScrollPosition(newPosition,
                new NavigationController.ScrollDescriptor(this, false),
                forceSignalDispatch /* forceSignalDispatch */);
    }

    /**
     * Restores the newest back stack entry that points somewhere other than the current focus, or
     * goes home from a top-level collection, and returns true. Otherwise it returns false. The
     * first entry is popped before any check, so at focus index 0 it is consumed and false is
     * returned.
     */
    public boolean handleBackNavigation()
    {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleBackNavigation");

        boolean status = false;

        BackStackManager.BackStackEntry entry = _backStackManager.popFromBackStack();
        CollectionScrollPosition currentPosition = _context.getScrollPositionManager().getScrollPosition();

        int currentElementIndex = currentPosition.getFocusIndex();

        // When focus is away from the first element and the back stack is empty, a collection
        // whose name contains topLevel sends the user home. The casts expect the focus chunk to be
        // a FilteredPagedChunk wrapping a PagedChunk.
        if (currentElementIndex != 0 && entry == null && ((PagedChunk) ((FilteredPagedChunk) currentPosition.getChunk())._unfilteredChunk)._collection.getName().contains("topLevel"))
        {
            goToHome();
            status = true;
        }
        else if (currentElementIndex != 0)
        {
            // Entries that point at the currently focused element are discarded. E.g. with focus 4
            // and stacked entries for 4 then 2, the first is popped and skipped, and the loop
            // stops at 2, which is restored.
            int viewablePosition = 0;

            while (entry != null)
            {
                CollectionElement element = entry.getElement();
                String elementName = element.getContentElement().getName();

                // Unnamed elements fall back to their raw index; named ones are located by name in
                // the viewable list.
                if (elementName == null)
                {
                    viewablePosition = entry.getElement().getIndex();
                }
                else
                {
                    viewablePosition = currentPosition.getViewablePosition(elementName);
                }

                // Skip entries that point at the currently focused element.
                if (viewablePosition != currentElementIndex)
                {
                    break;
                }
                else
                {
                    entry = _backStackManager.popFromBackStack();
                }
            }

            if (entry != null)
            {
                // The saved article position is applied to the element first, with the signal
                // forced. The collection focus then moves to the element, and both steps name the
                // back stack manager as caller.
                CollectionElement articleElement = currentPosition.getElementAtViewableIndex(viewablePosition);

                ScrollPosition articlePosition = entry.getArticlePosition();

                articleElement.setScrollPosition(
                        articlePosition,
                        new ScrollDescriptor(_backStackManager, false),
                        true);

                if (entry.getElement() != null)
                {
                    _context.getScrollPositionManager().setScrollPosition(
                            entry.getElement(),
                            new ScrollDescriptor(_backStackManager, false),
                            true);
                }

                status = true;
            }
        }

        return status;
    }

    public void clearBackStack()
    {
        _backStackManager.clear();
    }

    /**
     * Called by the two URI handlers so they fail fast when postConstruct has not run.
     */
    private void verifyInitialized()
    {
        if (_context == null)
        {
            throw new IllegalStateException("Attempted to use NavigationController before setting the context!");
        }
    }

    /**
     * Public entry for direct navigation. No fragment is applied and relative fragments are off,
     * but the current position is always pushed.
     */
    public void navTo(CollectionElement collectionElement, boolean animate)
    {
        doNavTo(collectionElement, null, false, animate);
    }

    private void handleNavToSiblingBrowseView(CollectionElement collectionElement)
    {
        Collection navToCollection = (Collection) collectionElement.getContentElement();
        CollectionScrollPosition scrollPosition = _context.getScrollPositionManager().getScrollPosition();
        String elementName = navToCollection.getName();
        int viewableIndex;

        if (elementName == null)
        {
            viewableIndex = collectionElement.getIndex();
        }
        else
        {
            viewableIndex = scrollPosition.getViewablePosition(elementName);
        }

        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
                "handleNavToSiblingBrowseView: elementName=\"%s\", viewableIndex=%d, navToCollection=\"%s\"",
                elementName, viewableIndex, navToCollection.getName());

        // A position outside the viewable list is logged and no navigation happens.
        if (viewableIndex >= scrollPosition.getViewableElements().size() || viewableIndex < 0)
        {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, openTo: %d", viewableIndex);
        }
        else
        {
            // Browse view stays in this collection view and only moves focus to the sibling,
            // without animation.
            doNavToCollection(collectionElement, false);
        }
    }

    private void handleNavToCollectionContentView(CollectionElement collectionElement, View sourceSharedElement)
    {
        // Runs in the background since the collection may need to be refreshed first.
        _executor.execute(new NavToCollectionContentViewRunnable(collectionElement, sourceSharedElement));
    }

    /**
     * The load type depends on the current collection's find-element link: a null or empty link
     * uses the local cache, otherwise find-element. If the content element is not a Collection
     * nothing is launched.
     */
    private void handleNavToViaNewCollectionFragment(CollectionElement collectionElement, LoadAt.CollectionTarget parentTarget, LoadAt.Target childTarget, View sourceSharedElement)
    {
        LoadAt loadAt;
        ContentElement<?> contentElement = collectionElement.getContentElement();

        if (contentElement instanceof Collection)
        {
            String findElementLink = ((Collection) contentElement).getFindElementHref();

            if (findElementLink == null || findElementLink.isEmpty())
            {
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_LOCAL_CACHE, collectionElement.getId(), parentTarget, childTarget, _context);
            }
            else
            {
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, collectionElement.getId(), parentTarget, childTarget, _context);
            }

            if (loadAt != null)
            {
                Runnable task = new LaunchNewCollectionFragmentRunnable(_context, loadAt, sourceSharedElement);
                // The launch is posted to the UI thread, where the activity's navigateTo runs.
                _threadUtils.postOnUiThread(task, 0, true);
            }
        }
    }

    /**
     * Index-based form used by relative navto. It resolves the element at that viewable index and
     * defers to the element form.
     */
    private void handleNavTo(int viewableIndex, String fragment, boolean allowRelativeNavTo)
    {
        CollectionElement toElement = getCollectionElementAt(viewableIndex);
        handleNavTo(toElement, fragment, allowRelativeNavTo);
    }

    /**
     * Null or non-viewable targets are only logged. A target that already has focus just gets its
     * fragment applied, with nothing pushed. Any other target must lie within the viewable list
     * and goes through doNavTo, which pushes the current position.
     */
    private void handleNavTo(CollectionElement toElement, String fragment, boolean allowRelativeNavTo)
    {
        if (toElement == null)
        {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request: %s", fragment);
        }
        else if (!toElement.isViewable())
        {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Can't navto a non-viewable element: %s", fragment);
        }
        else
        {
            CollectionScrollPosition scrollPosition = _context.getScrollPositionManager().getScrollPosition();
            int currentElementIndex = scrollPosition.getFocusIndex();
            String elementName = toElement.getContentElement().getName();
            int viewableIndex;

            if (elementName == null)
            {
                viewableIndex = toElement.getIndex();
            }
            else
            {
                viewableIndex = scrollPosition.getViewablePosition(elementName);
            }

            if (viewableIndex == currentElementIndex)
            {
                handleFragment(toElement, fragment, allowRelativeNavTo);
            }
            else
            {
                if (viewableIndex >= scrollPosition.getViewableElements().size() || viewableIndex < 0)
                {
                    DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, fragment: %s", viewableIndex, fragment);
                }
                else
                {
                    // save the current position to back stack.
                    doNavTo(toElement, fragment, allowRelativeNavTo, false/*animate*/);
                }
            }
        }
    }

    /**
     * Checks run in order. A number is a tile index, e.g. 3 is tile 3, and a trailing % makes it a
     * percentage, e.g. 50%. first or last pick the end tiles. next or previous move one tile from
     * the current focus tile, but only when allowRelativeNavTo is set and the result lies within
     * the tiles. Anything else becomes the article's named anchor. Non-article elements and null
     * or empty fragments change nothing.
     */
    void handleFragment(CollectionElement collectionElement, String fragment,
                        boolean allowRelativeNavTo)
    {
        ContentElement<?> contentElement = collectionElement != null ? collectionElement.getContentElement() : null;

        if (contentElement == null || !(contentElement instanceof Article))
        {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
                    "handleFragment: Expected an Article. However, ContentElement was %s", contentElement);
            return;
        }

        if (fragment == null || fragment.isEmpty())
        {
            return;
        }

        try
        {
            String numberFragment = fragment;
            boolean percent = false;
            // Check if percent
            if (numberFragment.endsWith("%"))
            {
                percent = true;
                numberFragment = numberFragment.substring(0, numberFragment.length() - 1);
            }

            // Text that is not a number throws here and is matched as a word below. For example,
            // next without allowRelativeNavTo ends up as a named anchor.
            Double tileNumber = Double.parseDouble(numberFragment);
            setArticlePosition(collectionElement, tileNumber, percent);
        }
        catch (NumberFormatException e)
        {
            Article article = (Article) contentElement;

            ArticleBoundary boundary = parseBoundary(fragment);
            if (boundary != null)
            {
                int targetTileIndex = boundary == ArticleBoundary.FIRST ? 0 : article.getTiles().size() - 1;
                setArticlePosition(collectionElement, targetTileIndex, false);
            }
            else if (allowRelativeNavTo && fragment.equalsIgnoreCase("next"))
            {
                // E.g. at focus tile 3 of 5 this gives 4. At tile 4 the result is 5, which is out
                // of range, so nothing moves. A missing position counts as tile 0.
                int targetTileIndex = getCurrentFocusedPageNumber(collectionElement) + 1;

                if (targetTileIndex >= 0 && targetTileIndex < article.getTiles().size())
                {
                    setArticlePosition(collectionElement, targetTileIndex, false);
                }
            }
            else if (allowRelativeNavTo && fragment.equalsIgnoreCase("previous"))
            {
                int targetTileIndex = getCurrentFocusedPageNumber(collectionElement) - 1;

                if (targetTileIndex >= 0 && targetTileIndex < article.getTiles().size())
                {
                    setArticlePosition(collectionElement, targetTileIndex, false);
                }
            }
            else
            {
                article.setNamedAnchor(fragment);
            }
        }
    }

    /**
     * Unlike doNavTo, this pushes and moves only when the target is a different object from the
     * current focus element.
     */
    private void doNavToCollection(CollectionElement collectionElement, boolean animate)
    {
        CollectionScrollPosition currentCollectionPos =
                _context.getScrollPositionManager().getScrollPosition();
        // Captured before the scroll change so the back stack entry records where the user was.
        ScrollPosition currentElementPos = getElementCurrentPosition();

        CollectionElement currentElement = currentCollectionPos.getFocusElement();

        // Ignore attempts to navigate to the location we're already in.
        if (currentElement != collectionElement)
        {
            _backStackManager.pushToBackStack(currentElement, currentElementPos);

            _context.getScrollPositionManager().setScrollPosition(
                    collectionElement,
                    new ScrollDescriptor(this, animate),
                    true);
        }
    }

    /**
     * Always pushes the current focus and its position, even when the target already has focus.
     * The fragment is applied to the target before the collection focus moves to it, and the move
     * forces a signal.
     */
    private void doNavTo(CollectionElement collectionElement, String fragment, boolean allowRelativeNavTo, boolean animate)
    {
        ContentElement<?> contentElement = collectionElement.getContentElement();
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
                "doNavTo: collectionElement=\"%s\", fragment=\"%s\", allowRelativeNavTo=%b",
                contentElement.getName(), fragment, allowRelativeNavTo);

        CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
        ScrollPosition currentElementPos = getElementCurrentPosition();
        _backStackManager.pushToBackStack(currentCollectionPos.getFocusElement(), currentElementPos);

        handleFragment(collectionElement, fragment, allowRelativeNavTo);

        _context.getScrollPositionManager().setScrollPosition(
                collectionElement,
                new ScrollDescriptor(this, animate),
                true);
    }

    //endregion

    public void goToHome()
    {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome");

        // Does nothing when the drawer collection has no leading chunk. Otherwise home is that
        // chunk's first viewable element. From a top-level context focus moves there directly,
        // animated when horizontal navigation is enabled; from any other context a new
        // CollectionActivity is started.
        Collection topLevelCollection = _context.getDrawerCollection();
        CollectionElement topLevelCollectionElement = _context.getDrawerCollectionElement();

        if (topLevelCollection.getLeadingChunk() != null)
        {
            CollectionElement firstElementInTopLevelCollection =
                    topLevelCollection.getLeadingChunk().getViewableElement(0);

            if (_context.isTopLevelElement())
            {
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome: Context is for a top-level element.");

                Publication publication = _context.getPublication().getCurrent();
                Collection topCollection =
                        (Collection) publication.getTopLevelContent().getContentElement();

                boolean animate = topCollection.isHorizontalNavigationEnabled();
                navTo(firstElementInTopLevelCollection, animate);
            }
            else
            {
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome: Context is NOT for a top-level element.");

                // The home position is stored on the drawer collection element and persisted in
                // the background. A new task then replaces the current one with an activity that
                // loads top-level content.
                topLevelCollectionElement.setScrollPosition(
                        new CollectionScrollPosition(firstElementInTopLevelCollection.getContentElement().getName()),
                        new NavigationController.ScrollDescriptor(this, false),
                        /*forceSignalDispatch*/ false);

                topLevelCollectionElement.backgroundPersist();

                LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
                        _context.getDrawerCollectionElement().getId(),
                        _context);

                Activity activity = _context.getActivity();

                Intent navigationIntent = new Intent(activity, CollectionActivity.class);
                navigationIntent.putExtra("load_at", loadAt);
                navigationIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(navigationIntent);
            }

            // Back history is cleared after either branch, so back navigation cannot return to
            // positions from before going home.
            clearBackStack();
        }
    }

    private void openSettingsActivity()
    {
        CollectionActivity activity = _context.getActivity();

        if (activity != null)
        {
            Intent settingsIntent = new Intent(_context.getActivity(), SettingsActivity.class);
            activity.startActivity(settingsIntent);
        }
    }

    private void sendShareIntent()
    {
        CollectionActivity activity = _context.getActivity();

        if (activity != null)
        {
            activity.actionSocialShare();
        }
    }

    private void goToLastSavedPosition()
    {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToLastSavedPosition");

        // Back navigation is tried first; when it did nothing, the activity's own back handling
        // runs.
        boolean wasPop = handleBackNavigation();

        if (!wasPop)
        {
            // Nothing to go back to here; defer to the activity's back handling.
            Activity activity = _context.getActivity();
            activity.onBackPressed();
        }
    }

    /**
     * Position inside the focus element, such as an article's tile position; this is what each
     * back stack entry stores.
     */
    private ScrollPosition getElementCurrentPosition()
    {
        return _context.getScrollPositionManager().getScrollPosition().getFocusElement().getScrollPosition();
    }

    private CollectionElement getCollectionElementAt(int viewableIndex)
    {
        return _context.getScrollPositionManager().getScrollPosition().getElementAtViewableIndex(viewableIndex);
    }

    private static ArticleBoundary parseBoundary(String string)
    {
        // Case-insensitive match, which Enum.valueOf does not provide.
        ArticleBoundary boundary = null;

        if (string.equalsIgnoreCase("first"))
        {
            boundary = ArticleBoundary.FIRST;
        }
        else if (string.equalsIgnoreCase("last"))
        {
            boundary = ArticleBoundary.LAST;
        }

        return boundary;
    }

    private int getCurrentFocusedPageNumber(CollectionElement articleElement)
    {
        // Defaults to 0 when the element has no position, or has a position that is not an article
        // position, which is logged.
        int pageNumber = 0;
        ScrollPosition currentScrollPosition = articleElement.getScrollPosition();

        if (currentScrollPosition != null)
        {
            if (currentScrollPosition instanceof ArticleScrollPosition)
            {
                pageNumber = ((ArticleScrollPosition) currentScrollPosition).getFocusIndex();
            }
            else
            {
                DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported ScrollPosition type %s", currentScrollPosition);
            }
        }

        return pageNumber;
    }

    /**
     * Returns the first viewable element whose name equals the target name exactly and whose
     * content kind matches the target: Collection for CollectionTarget, Article for ArticleTarget.
     * Returns null when none match. The match here is case-sensitive, while navto compares a
     * parent with the current collection case-insensitively.
     */
    private CollectionElement getCollectionElement(LoadAt.Target target)
    {
        CollectionElement collectionElement = null;

        // Find a viewable element whose name and content type match the target.
        List<CollectionElement> viewableElements = _context.getScrollPositionManager().getScrollPosition().getViewableElements();

        for (CollectionElement element : viewableElements)
        {
            ContentElement contentElement = element.getContentElement();
            String name = contentElement.getName();

            if (name != null && name.equals(target.name) && (target instanceof LoadAt.CollectionTarget
                    && contentElement instanceof Collection
                    || target instanceof LoadAt.ArticleTarget && contentElement instanceof Article))
            {
                collectionElement = element;
                break;
            }
        }

        return collectionElement;
    }

    /**
     * Runs on the background executor. If the collection's leading chunk is missing or empty, it
     * refreshes the collection and blocks until the refresh is done. It then focuses the
     * collection on its first viewable element, persists that, and posts the launch of a new
     * collection view to the UI thread.
     */
    private class NavToCollectionContentViewRunnable implements Runnable
    {
        private final CollectionElement _collectionElement;
        private final View _sourceSharedElement;

        public NavToCollectionContentViewRunnable(CollectionElement collectionElement, View sourceSharedElement)
        {
            _collectionElement = collectionElement;
            _sourceSharedElement = sourceSharedElement;
        }

        @Override
        public void run()
        {
            Collection navToCollection = (Collection) _collectionElement.getContentElement();
            ISignalingPagedChunk chunk = navToCollection.getLeadingChunk();

            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentRunnable.run() %s", navToCollection.getName());

            if (chunk == null || chunk.isEmpty())
            {
                // Refresh the collection and wait for it so that its leading chunk becomes available.
                try
                {
                    Collection collection = (Collection) _collectionElement.getContentElement();
                    // Exceptions from the refresh or the wait are swallowed. After completion the
                    // content element and chunk are read again from the element.
                    EntityRefreshOperation op = collection.refresh();
                    op.waitForCompletion();
                    navToCollection = (Collection) _collectionElement.getContentElement();
                    chunk = navToCollection.getLeadingChunk();
                }
                catch (Exception e)
                {
                    // Best effort; a still-empty chunk is handled below.
                }
            }

            if (chunk == null || chunk.isEmpty())
            {
                // The leading chunk is still empty, so don't navigate.
                DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER,
                        "NavToCollectionContentViewRunnable failed: %s", navToCollection.getName());
            }
            else
            {
                // Open the collection at its first viewable element.
                CollectionElement collectionElementOpenTo = chunk.getViewableElement(0);

                // The descriptor's caller is this runnable, not the controller, and no signal is
                // forced.
                _collectionElement.setScrollPosition(
                        new CollectionScrollPosition(collectionElementOpenTo.getContentElement().getName()),
                        new NavigationController.ScrollDescriptor(this, false),
                        false);

                _collectionElement.backgroundPersist();

                // The new view loads the element directly by id, using the position saved above.
                LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT,
                        _collectionElement.getId(),
                        _context);

                Runnable task = new LaunchNewCollectionFragmentRunnable(_context, loadAt, _sourceSharedElement);
                _threadUtils.postOnUiThread(task, 0, true);
            }
        }
    }

    /**
     * Helper runnable which asks the collection activity to navigate to the collection view described by a {@link LoadAt}.
     */
    private static class LaunchNewCollectionFragmentRunnable implements Runnable
    {
        /**
         * Holds the context rather than the controller, and looks up the activity only when run on
         * the UI thread.
         */
        private final CollectionContext _context;
        private final LoadAt _loadAt;
        private final View _sourceSharedElement;

        LaunchNewCollectionFragmentRunnable(CollectionContext context, LoadAt loadAt, View sourceSharedElement)
        {
            _context = context;
            _loadAt = loadAt;
            _sourceSharedElement = sourceSharedElement;
        }

        @Override
        public void run()
        {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNewCollectionFragmentRunnable.run() %s", _loadAt);

            CollectionActivity activity = _context.getActivity();

            activity.navigateTo(_loadAt, _sourceSharedElement);
        }
    }

    /**
     * Posted to the UI thread by relative navto with the parent qualifier; it asks the activity to
     * navigate to its parent.
     */
    private static class LaunchNavToParentRunnable implements Runnable
    {
        private final CollectionContext _context;

        LaunchNavToParentRunnable(CollectionContext context)
        {
            _context = context;
        }

        @Override
        public void run()
        {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNavToParentRunnable.run()");

            CollectionActivity activity = _context.getActivity();
            activity.navigateToParent();
        }
    }
}
