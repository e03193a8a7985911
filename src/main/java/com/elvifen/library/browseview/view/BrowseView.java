package com.elvifen.library.browseview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.elvifen.library.MainApplication;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.browseview.BrowseViewLayoutManager;
import com.elvifen.library.browseview.CardAdapter;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.view.DpsRecyclerView;
import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Card;
import com.elvifen.library.model.CardMatrix;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DistilledCardTemplate;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.LayoutCardTemplate;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.UiUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * This class is responsible for re-positioning it's child view and for measuring them to the correct width.
 *
 */
public class BrowseView extends DpsRecyclerView{

    @Inject BackgroundExecutor _executor;
    @Inject CollectionEvents _collectionEvents;
    @Inject DeviceUtils _deviceUtils;
    @Inject MemoryManager _memoryManager;
    @Inject SharedResourceUtils _sharedResourceUtils;

    /** Matrix that defines our grid */
    CardMatrix _matrix = null;

    /** The content item associated with this adapter (collection) */
    private CollectionElement _collectionElement = null;

    /** Computed value of horizontal margin */
    private int _lateralMarginPx = -1;
    private int _lateralErrorPx = 0;

    /** Computed value of vertical margin */
    private int _topMarginPx = -1;

    /** Computed value of gutter between cards */
    private int _gutterPx = -1;

    /** Collection associated with this browse view */
    private Collection _collection = null;

    /** The width of a BrowseView card cell, in pixels (not including margin) */
    private int _cellWidth = 0;

    /** The aspect ratio of each cell in the card view grid */
    private float _cellAspectRatio = -1;

    /** Distilled card templates, keyed by template index */
    private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<>();

    private HashMap<Card, HtmlCardWebView> _cachedDynamicBanners = new HashMap<>();

    /** Synchronization for BrowseView readiness */
    private CountDownLatch _readyLatch = new CountDownLatch(1);

    /** Holds whether the collection is in focus */
    private boolean _isOnFocus = false;

    private DisplayMetrics _displayMetrics;
    private Context _context;
    private BrowseViewLayoutManager _layoutManager;
    private boolean _isDistilled = false;
    /** True while a distill task for the current adapter is queued or running, so only one is submitted for it */
    private boolean _isDistilling = false;

    /**
     * Posted to the UI thread by the background distill task, so the latch is counted down on the
     * UI thread once the distilled templates have been filled in.
     */
    private final Runnable _invalidateAndReady =
    new Runnable() {
        @Override
        public void run() {
            _isDistilling = false;
            _readyLatch.countDown();
        }
    };

    /**
     * Runs on _executor, off the UI thread. It fills in the DistilledCardTemplate objects that
     * setAdapter already put in _distilledTemplates and handed to the adapter, so the adapter sees
     * the results without a new map. Width values come from the measure pass that is current when
     * the task runs.
     */
    private final Runnable _distillTemplatesRunnable =
    new Runnable() {
        @Override
        public void run() {
            for (LayoutCardTemplate template : _collection.getLayout().getCardTemplates()) {
                template.getCardTemplate().distill(_distilledTemplates.get(template.getCardTemplate().getIndex()),
                        getCellWidth(),
                        getCellHeight(),
                        getLateralMarginPx(getMeasuredWidth()),
                        getGutterPx(getMeasuredWidth()),
                        _matrix.getWidth(),
                        _displayMetrics,
                        _matrix,
                        _deviceUtils.getUsableScreenDimensions(_context));
            }
            // Set before readiness is posted, so a later measure with a fresh latch counts it down
            // directly instead of distilling again.
            _isDistilled = true;
            BrowseView.this.post(_invalidateAndReady);
        }
    };

    private final Signal.Handler<Void> _clearCacheRunnable = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            clearCache();
        }
    };

    public BrowseView(Context context, AttributeSet attr) {
        super(context, attr);
        _context = context;
        // Injection must happen before the memory signals below are used.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _displayMetrics = context.getResources().getDisplayMetrics();
        // The same handler is registered for both signals. Only unload() removes it, so the view
        // stays registered until unload() is called.
        _memoryManager.getLowMemorySignal().add(_clearCacheRunnable);
        _memoryManager.getOutOfMemorySignal().add(_clearCacheRunnable);
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x)", hashCode());
    }

    @Override
    protected boolean canScrollVertically() {
        // Requires setLayoutManager to have been given a BrowseViewLayoutManager first.
        return _layoutManager.canScrollVertically();
    }

    @Override
    protected void trackScroll() {
        _collectionEvents.trackScroll(_collectionElement);
    }

    public CountDownLatch getReadyLatch() {
        return _readyLatch;
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        super.setLayoutManager(layoutManager);
        // Any other layout manager type throws here, after super has already stored it.
        _layoutManager = (BrowseViewLayoutManager) layoutManager;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The adapter must be a CardAdapter. The matrix, element and collection are read from it
        // before anything else.
        _matrix = ((CardAdapter)adapter).getCardMatrix();
        _collectionElement = ((CardAdapter)adapter).getCollectionElement();
        _collection = ((CardAdapter)adapter).getCollection();
        // Assumed distilled until some template has no cached distilled version for this matrix
        // and usable screen size. A task still running for an earlier adapter does not stand in
        // for one for this adapter's templates.
        _isDistilled = true;
        _isDistilling = false;
        for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
            CardTemplate template = layoutTemplate.getCardTemplate();
            if (template.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context))) {
                _distilledTemplates.put(template.getIndex(), template.getDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context)));
            }
            else {
                _isDistilled = false;
                // This empty placeholder is filled in place later by _distillTemplatesRunnable.
                _distilledTemplates.put(template.getIndex(), new DistilledCardTemplate());
            }
        }
        ((CardAdapter) adapter).setDistilledTemplates(_distilledTemplates);
        // Clears cached measurements from any previous collection before super.setAdapter can
        // trigger a new layout.
        resetView();
        super.setAdapter(adapter);
    }

    public void setIsOnFocus(boolean isOnFocus) {
        _isOnFocus = isOnFocus;
    }

    public boolean getIsOnFocus() {
        return _isOnFocus;
    }

    public int getLateralMarginPx() {
        return getLateralMarginPx(getMeasuredWidth());
    }

    public int getTopMarginPx() { return getTopMarginPx(getMeasuredHeight());}

    public int getGutterPx() {
        return getGutterPx(getMeasuredWidth());
    }

    /** Gets width of lateral margin for this view */
    private int getLateralMarginPx(int viewWidth) {
        // -1 means not yet computed. The value is computed once from the width passed on the first
        // call and reused until resetView(). While there is no collection, this returns -1.
        if (_collection != null && _lateralMarginPx == -1) {
            _lateralMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getLateralMargin(), 0, viewWidth, _displayMetrics);
        }
        return _lateralMarginPx;
    }

    private int getTopMarginPx(int viewHeight) {
        if (_collection != null && _topMarginPx == -1) {
            _topMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getTopMargin(), 0, viewHeight, _displayMetrics);
        }
        return _topMarginPx;
    }

    private int getGutterPx(int viewWidth) {
        if (_collection != null && _gutterPx == -1) {
            _gutterPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getGutter(), 0, viewWidth, _displayMetrics);
        }
        return _gutterPx;
    }

    /** Gets width of a cell in pixels */
    public int getCellWidth() {
        return _cellWidth;
    }

    /** Gets the aspect ratio of cells in the card view grid as a float
     * @return Aspect ratio of cells in the card view grid
     */
    public float getCellAspectRatio(){
        if (_collection != null && _cellAspectRatio == -1) {
            _cellAspectRatio = _collection.getLayout().getCellAspectRatio();
        }
        return _cellAspectRatio;
    }


    /** Gets height of a cell in pixels */
    public int getCellHeight() {
        // The result truncates toward zero. For example, width 300 and ratio 1.5 give 200.
        return (int)((float)_cellWidth/getCellAspectRatio());
    }


    /**
     * Resets all fields that hold calculated cell/gutter/lateral margin measurements to their
     * uninitialized state so that they can be lazily recalculated later
     */
    private void resetView() {
        // A latch at zero cannot be reset, so a new one is created to signal readiness again. A
        // latch still at 1 is kept, so existing waiters keep waiting on it.
        if (_readyLatch.getCount() == 0)
            _readyLatch = new CountDownLatch(1);

        _lateralMarginPx = -1;
        _topMarginPx = -1;
        _gutterPx = -1;
        _cellWidth = 0;
        _cellAspectRatio = -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Never intercepts, so touch events always reach the child cards.
        return false;
    }

    /**
     * Here were measuring out the view according to the number of columns an card's height.
     * BrowseView's height are deterministic and equals to all it's child cards
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        //If we have a matrix, otherwise we can't measure ourselves
        if (_matrix != null) {
            int wmode = View.MeasureSpec.getMode(widthMeasureSpec);
            int wsize = View.MeasureSpec.getSize(widthMeasureSpec);
            int hmode = View.MeasureSpec.getMode(heightMeasureSpec);
            int hsize = View.MeasureSpec.getSize(heightMeasureSpec);

            // use the parent's width if given, otherwise a default width per column
            switch (wmode) {
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.EXACTLY:
                    width = wsize;
                    break;
                default:
                    // With no width constraint, 100px is used per column, for example 300 for 3
                    // columns.
                    width = 100 * _matrix.getWidth();
                    break;
            }

            // Dead space is two lateral margins plus one gutter between each pair of columns. For
            // example, margin 10, gutter 5 and 4 columns give 20 + 15 = 35.
            int deadSpacePx = calculateDeadSpace(wsize);

            // Gutter and margin used are too large so let's ignore them
            if (deadSpacePx > width - _matrix.getWidth()) {
                // They are set to 0 rather than -1, so the lazy getters do not recompute them from
                // the layout.
                _lateralMarginPx = 0;
                _gutterPx = 0;
                deadSpacePx = calculateDeadSpace(wsize);
                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Layout's gutter and margin are too big. Ignoring them to make viewer usable");
                if (wsize < _matrix.getWidth()) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
                }
            }

            if (_matrix.getWidth() > 0) {
                // Guarded against zero columns. In that case _cellWidth keeps its previous value,
                // which is 0 after resetView().
                _cellWidth = (width - deadSpacePx) / _matrix.getWidth();
            }

            int tempWidth = _cellWidth * _matrix.getWidth() + deadSpacePx;
            // This is the remainder lost to integer division. For example, width 1000, dead space
            // 35 and 4 columns give cell 241, a total of 999 and an error of 1.
            int error = (width - tempWidth);

            if (error != 0) {
                if (getLateralMarginPx() > 0) {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", error);
                    // The remainder is split per side, and integer division drops an odd pixel.
                    // For example, an error of 3 gives 1.
                    _lateralErrorPx = (error/2);
                } else {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", error);
                    // With no margin, the view shrinks so that the cells and gutters fill it
                    // exactly.
                    width -= error;
                }
            }

            // One gutter is counted per row, with no bottom margin. For example, top 10, gutter 5,
            // 3 rows and cell height 200 give 10 + 15 + 600 = 625.
            int nextHeight = getTopMarginPx(wsize) + getGutterPx(wsize) * _matrix.getHeight() + getCellHeight() * _matrix.getHeight();
            switch (hmode) {
                case View.MeasureSpec.EXACTLY:
                    height = hsize; //parent tells us the constraints
                    break;
                case View.MeasureSpec.AT_MOST:
                    height = Math.min(nextHeight, hsize); //show only partial if it's bigger then parent
                    break;
                default:
                    height = nextHeight; //show fully children
                    break;
            }

            //Once the cell size is known, signal readiness or distill the templates first
            if (_readyLatch.getCount() > 0 && _cellWidth > 0) {
                if (_isDistilled) {
                    _readyLatch.countDown();
                }
                else if (!_isDistilling) {
                    _isDistilling = true;
                    _executor.execute(_distillTemplatesRunnable);
                }
            }
        }

        // Without a matrix the view measures 0 x 0.
        setMeasuredDimension(width, height);

    }

    private int calculateDeadSpace(int width) {
        return (getLateralMarginPx(width) * 2 + getGutterPx(width) * (_matrix.getWidth() - 1));
    }

    /**
     * Returns the collection object
     */
    public Collection getCollection(){
        return _collection;
    }

    /**
     * Returns a web view for the dynamic card if it exists in cache
     * @param card card to find HtmlCardWebView version of
     * @return HtmlCardWebView if found, null otherwise
     */
    public HtmlCardWebView getCachedWebview(Card card, List<SharedResource> latestSharedResources) {
        // Looked up by the Card's equals/hashCode.
        HtmlCardWebView cachedWebView = _cachedDynamicBanners.get(card);
        // A stale entry is removed, so the caller gets null and builds a new web view.
        if (cachedWebView != null && !isUpToDate(cachedWebView, card, latestSharedResources)) {
            DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Cached WebView is not up to date. Discarding cached version.");
            cachedWebView = null;
            _cachedDynamicBanners.remove(card);
        }
        return cachedWebView;
    }

    public void addCachedWebview(Card card, HtmlCardWebView webView) {
        // Under low memory the whole cache is dropped and the new web view is not stored.
        if (_memoryManager.isLowMemory()) {
            clearCache();
        } else {
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).addCachedWebView(%x)", hashCode(), webView.hashCode());
            _cachedDynamicBanners.put(card, webView);
        }
    }

    /**
     * Removes listeners from the {@link com.elvifen.library.content.MemoryManager} and class fields,
     * as well as the Adapter associated with the BrowseView. Call this method only when BrowseView is not in use, such as when
     * replaced.
     *
     */
    public void unload() {
        // Stops memory signals from reaching this view before its adapter and cache are torn down.
        _memoryManager.getLowMemorySignal().remove(_clearCacheRunnable);
        _memoryManager.getOutOfMemorySignal().remove(_clearCacheRunnable);

        CardAdapter adapter = (CardAdapter) getAdapter();
        if (adapter != null) {
            adapter.destroyAdapter();
        }
        clearCache();
    }

    private void clearCache() {
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).clearCache", hashCode());
        if (!_cachedDynamicBanners.isEmpty()) {
            _cachedDynamicBanners.clear();
        }
    }

    boolean isUpToDate(HtmlCardWebView cachedWebView, Card card, List<SharedResource> latestSharedResources) {
        DynamicContentContext contentContext = cachedWebView.getContentContext();
        // Copied into a list because the comparison takes lists.
        List<SharedResource> contextSharedResources = new ArrayList<>(contentContext.getSharedResources().values());
        // The card's content element must be a DynamicContent.
        return _sharedResourceUtils.isUpToDate((DynamicContent) card.getContentElement(), latestSharedResources, contentContext.getDynamicContent(), contextSharedResources);
    }
}
