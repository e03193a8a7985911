package com.elvifen.library.browseview;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.analytics.BannerEvents;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.browseview.view.BrowseView;
import com.elvifen.library.browseview.view.CardView;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeView;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.collectionview.controller.BrowseViewController;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.Card;
import com.elvifen.library.model.CardMatrix;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lays the cards of a BrowseView out on its grid and scrolls them vertically.
 *
 * Adapter position i is card i of the CardAdapter's CardMatrix. A card is placed at its matrix
 * location: column c starts at lateralMargin + c * (cellWidth + gutter), row r at
 * topMargin + r * (cellHeight + gutter), and it spans its template's width (-1: every column) and
 * height in cells, gutters between included. The last adapter position, the loading card, is laid
 * under the last row across the full width while the collection has a next page of elements; when
 * it comes into view that page is requested.
 *
 * While the browse view has focus, every card that comes into view is tracked once as an
 * impression (article, collection or banner). Focus lost starts the count again.
 */
public class BrowseViewLayoutManager extends RecyclerView.LayoutManager
{
    private static final String SCROLL_OFFSET_KEY = "scrollOffset";

    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final BrowseViewController _browseViewController;
    private final ChromeCustomization _chromeCustomization;

    private BrowseView _browseView = null;

    /** Pixels the content is scrolled up by. */
    private int _scrollOffset = 0;

    /** A restored offset, applied on the next layout. -1 when there is none. */
    private int _pendingScrollOffset = -1;

    /** Height of the loading card when it was last measured. */
    private int _loadingCardHeight = 0;

    private boolean _isLoadingCardLaidOut = false;

    private boolean _isFocused = false;

    /** Cards whose impression has been tracked during the current focus. UI thread only. */
    private final Set<Card> _trackedImpressions = new HashSet<>();

    private final AtomicBoolean _isLoadingMore = new AtomicBoolean(false);

    /** Tracks the impressions of the cards in view; posted when focus is gained. */
    private final Runnable _trackImpressionsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            trackImpressions();
        }
    };

    /** Lays out again when the network comes back, so a waiting loading card asks again. */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
    {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data)
        {
            if (_networkUtils.isOnline())
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        requestLayout();
                    }
                });
            }
        }
    };

    public BrowseViewLayoutManager(ThreadUtils threadUtils,
                                   BackgroundExecutor executor,
                                   NetworkUtils networkUtils,
                                   CollectionEvents collectionEvents,
                                   ArticleEvents articleEvents,
                                   BannerEvents bannerEvents,
                                   BrowseViewController browseViewController,
                                   ChromeCustomization chromeCustomization)
    {
        _threadUtils = threadUtils;
        _executor = executor;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _browseViewController = browseViewController;
        _chromeCustomization = chromeCustomization;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams()
    {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        _browseView = (BrowseView) view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        removeAndRecycleAllViews(recycler);
    }

    @Override
    public boolean canScrollVertically()
    {
        return getContentHeight() > getHeight();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        if (_pendingScrollOffset >= 0 && !state.isPreLayout())
        {
            _scrollOffset = _pendingScrollOffset;
            _pendingScrollOffset = -1;
        }
        fill(recycler, state);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state)
    {
        super.onLayoutCompleted(state);
        // Only a layout that could place the cards counts: before the cell size is known there are
        // no card views to wait for.
        if (!state.isPreLayout() && getMatrix() != null && _browseView.getCellWidth() > 0)
        {
            _browseViewController.onLayoutManagerLayoutChildrenFinished();
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        int maxOffset = Math.max(0, getContentHeight() - getHeight());
        int newOffset = Math.max(0, Math.min(maxOffset, _scrollOffset + dy));
        int scrolled = newOffset - _scrollOffset;
        if (scrolled != 0)
        {
            _scrollOffset = newOffset;
            fill(recycler, state);
        }
        return scrolled;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state)
    {
        return _scrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state)
    {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state)
    {
        return Math.max(getContentHeight(), getHeight());
    }

    /**
     * Focus gained: impressions are tracked from now on, starting with the cards in view, and the
     * network is watched so the loading card can ask again once it is back.
     */
    public void onFocus()
    {
        if (!_isFocused)
        {
            _isFocused = true;
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
            _threadUtils.runOnUiThread(_trackImpressionsRunnable);
        }
    }

    /** Focus lost: no more impressions, and the cards in view count again on the next focus. */
    public void onUnfocus()
    {
        if (_isFocused)
        {
            _isFocused = false;
            _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _trackedImpressions.clear();
                }
            });
        }
    }

    public Parcelable saveInstanceState()
    {
        return onSaveInstanceState();
    }

    public void restoreInstanceState(Parcelable state)
    {
        onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        bundle.putInt(SCROLL_OFFSET_KEY, _pendingScrollOffset >= 0 ? _pendingScrollOffset : _scrollOffset);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            _pendingScrollOffset = ((Bundle) state).getInt(SCROLL_OFFSET_KEY, 0);
            requestLayout();
        }
    }

    private CardMatrix getMatrix()
    {
        if (_browseView == null || !(_browseView.getAdapter() instanceof CardAdapter))
        {
            return null;
        }
        return ((CardAdapter) _browseView.getAdapter()).getCardMatrix();
    }

    /** Top of the row under the last row of cards, where the loading card goes. */
    private int getCardsHeight(CardMatrix matrix)
    {
        return Math.max(0, _browseView.getTopMarginPx())
                + matrix.getHeight() * (_browseView.getCellHeight() + Math.max(0, _browseView.getGutterPx()));
    }

    private int getContentHeight()
    {
        CardMatrix matrix = getMatrix();
        if (matrix == null || _browseView.getCellWidth() <= 0)
        {
            return 0;
        }
        return getCardsHeight(matrix) + (hasMoreElements() ? _loadingCardHeight : 0);
    }

    /** True while the collection's leading chunk has a next page to load. */
    private boolean hasMoreElements()
    {
        Collection collection = _browseView.getCollection();
        ISignalingPagedChunk chunk = collection != null ? collection.getLeadingChunk() : null;
        return chunk != null && chunk.getNextPage() != null;
    }

    /**
     * Scraps every child, then lays out again each card that reaches into the visible band
     * [scrollOffset, scrollOffset + height) and, if shown, the loading card.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        detachAndScrapAttachedViews(recycler);
        _isLoadingCardLaidOut = false;

        CardMatrix matrix = getMatrix();
        int itemCount = state.getItemCount();
        int cellWidth = _browseView != null ? _browseView.getCellWidth() : 0;
        if (matrix == null || itemCount == 0 || cellWidth <= 0)
        {
            return;
        }

        int cellHeight = _browseView.getCellHeight();
        int gutter = Math.max(0, _browseView.getGutterPx());
        int lateralMargin = Math.max(0, _browseView.getLateralMarginPx());
        int topMargin = Math.max(0, _browseView.getTopMarginPx());
        int matrixWidth = matrix.getWidth();
        int contentWidth = matrixWidth * cellWidth + (matrixWidth - 1) * gutter;

        int maxOffset = Math.max(0, getContentHeight() - getHeight());
        _scrollOffset = Math.max(0, Math.min(_scrollOffset, maxOffset));
        int visibleTop = _scrollOffset;
        int visibleBottom = _scrollOffset + getHeight();

        // The last adapter position is the loading card; the ones before it are the cards the
        // adapter knows about.
        int cardCount = Math.min(itemCount - 1, matrix.getCount());
        for (int position = 0; position < cardCount; position++)
        {
            Card card = matrix.get(position);
            CardMatrix.MatrixIndex location = card.getLocation();
            CardTemplate template = card.getTemplate();
            if (location == null || template == null)
            {
                continue;
            }

            int widthInCells = template.getWidth() == -1 ? matrixWidth : template.getWidth();
            int heightInCells = template.getHeight();
            int top = topMargin + location.row * (cellHeight + gutter);
            int height = heightInCells * cellHeight + (heightInCells - 1) * gutter;
            if (top >= visibleBottom || top + height <= visibleTop)
            {
                continue;
            }

            int left = lateralMargin + location.column * (cellWidth + gutter);
            int width = widthInCells * cellWidth + (widthInCells - 1) * gutter;
            layoutChild(recycler.getViewForPosition(position), left, top - _scrollOffset, width, height);
        }

        int loadingCardPosition = itemCount - 1;
        int loadingCardTop = getCardsHeight(matrix);
        // Not yet measured, the loading card adds nothing to the content, whose furthest scroll then
        // ends at its top: it is laid out (and the next page asked for) there too.
        if (loadingCardPosition <= matrix.getCount() && hasMoreElements() && loadingCardTop <= visibleBottom)
        {
            View loadingCard = recycler.getViewForPosition(loadingCardPosition);
            addView(loadingCard);
            loadingCard.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            _loadingCardHeight = loadingCard.getMeasuredHeight();
            layoutDecorated(loadingCard, lateralMargin, loadingCardTop - _scrollOffset,
                    lateralMargin + contentWidth, loadingCardTop - _scrollOffset + _loadingCardHeight);
            if (loadingCard instanceof ChromeView)
            {
                _chromeCustomization.registerViews(ChromeViewType.LOADING_STYLE, (ChromeView) loadingCard);
            }
            _isLoadingCardLaidOut = true;
        }

        // Views scrolled out of the band are still scrap; a scroll pass does not recycle them on its
        // own.
        if (!state.isPreLayout())
        {
            for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList()))
            {
                recycler.recycleView(holder.itemView);
            }
        }

        if (_isFocused)
        {
            trackImpressions();
        }
        if (_isLoadingCardLaidOut)
        {
            loadMoreElements();
        }
    }

    /**
     * Adds the child and lays it out in the given cell rectangle. The card's own margins (from its
     * distilled template) are kept inside the rectangle.
     */
    private void layoutChild(View child, int left, int top, int width, int height)
    {
        addView(child);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        int childWidth = Math.max(0, width - lp.leftMargin - lp.rightMargin);
        int childHeight = Math.max(0, height - lp.topMargin - lp.bottomMargin);
        child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(childHeight, View.MeasureSpec.EXACTLY));
        layoutDecoratedWithMargins(child, left, top,
                left + child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin,
                top + child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
    }

    /**
     * Asks for the next page of elements, once at a time and only while online. The new elements
     * reach the matrix through the collection, and the adapter then inserts their cards.
     */
    private void loadMoreElements()
    {
        final Collection collection = _browseView.getCollection();
        if (collection == null || !_networkUtils.isOnline() || !_isLoadingMore.compareAndSet(false, true))
        {
            return;
        }

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ISignalingPagedChunk chunk = collection.getLeadingChunk();
                    if (chunk != null && chunk.getNextPage() != null)
                    {
                        Operation<?> operation = collection.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
                        if (operation != null)
                        {
                            operation.waitForCompletion();
                        }
                    }
                }
                catch (Exception e)
                {
                    DpsLog.w(DpsLogCategory.BROWSE_VIEW, e, "Failed to load more elements for %s", collection.getName());
                }
                finally
                {
                    _isLoadingMore.set(false);
                }
            }
        });
    }

    /**
     * Tracks, in the background, the impression of each card in view not yet tracked during this
     * focus. Runs on the UI thread.
     */
    private void trackImpressions()
    {
        if (!_isFocused)
        {
            return;
        }

        final List<Card> newCards = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child instanceof CardView)
            {
                Card card = ((CardView) child).getCard();
                if (card != null && _trackedImpressions.add(card))
                {
                    newCards.add(card);
                }
            }
        }

        if (newCards.isEmpty())
        {
            return;
        }

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                for (Card card : newCards)
                {
                    CollectionElement element = card.getCollectionElement();
                    ContentElement<?> content = card.getContentElement();
                    if (content instanceof Article)
                    {
                        _articleEvents.trackImpression(element);
                    }
                    else if (content instanceof Collection)
                    {
                        _collectionEvents.trackImpression(element);
                    }
                    else if (content instanceof Banner || content instanceof DynamicBanner)
                    {
                        _bannerEvents.trackImpression(element);
                    }
                }
            }
        });
    }
}
