/*
 * Lays out one state of a multi-state overlay as a ViewGroup whose child overlay views are created
 * lazily and placed by scaling their stored bounds. An anonymous lifecycle delegate forwards
 * visibility and focus events to every child, creating the children first on the in-view, near,
 * far and outside events so they exist before being notified. Child creation runs once, then
 * either marks the state fully ready when it has no children or hides them behind a shared blocker
 * until two ContentReadyHandlers report readiness. Measure and layout multiply stored sizes and
 * margins by the current scaling factor, and scale changes are pushed to scalable children.
 */
package com.elvifen.library.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvifen.library.articlemodel.MultiStateOverlay;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.ContentReadyHandler;
import com.elvifen.library.content.IContent;
import com.elvifen.library.content.IPlayableContent;
import com.elvifen.library.content.IScalableContent;
import com.elvifen.library.content.LoadPriority;
import com.elvifen.library.content.delegates.ContentLifecycleDelegate;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.content.overlays.binding.OverlayBindingActionService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single state of a MultiStateOverlay. Within this state, any contained overlays will have their
 * content views added.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent
{
    /**
     * Passed to onStateTransitionBegin to say how this state's focus and playback should change.
     */
    enum ActiveStateChange
    {
        BECOME_ACTIVE, BECOME_INACTIVE, NONE
    }

    /**
     * Scale used when child content is created and when children are added; starts at 1.0 until
     * the constructor or setScalingFactor replaces it.
     */
    private float                           _anchorScalingFactor  = 1.0f;
    private float                           _scalingFactor        = 1.0f;
    /**
     * Null until setScalingFactor or setViewportWhenScaled supplies one, so children added earlier
     * receive a null viewport.
     */
    private Rect                            _childViewport        = null;
    /**
     * Guards initializeChildOverlays so children are created only once, whichever lifecycle event
     * comes first.
     */
    private boolean                         _isLoaded             = false;
    private final CollectionContext         _collectionContext;
    private final DynamicContentContext     _contentContext;
    private final MultiStateOverlay.State   _overlay;
    private final List<IContent>            _children;
    private final ContentLifecycleDelegate  _lifecycleDelegate;
    /**
     * Both handlers stay null when the state has no children or before initializeChildOverlays has
     * run.
     */
    private ContentReadyHandler             _partialReadyHandler  = null;
    private ContentReadyHandler             _fullReadyHandler     = null;
    final OverlayFactory                    _overlayFactory;
    final ArticleViewUtils                  _articleViewUtils;
    final ThreadUtils                       _threadUtils;

    StateView(CollectionContext collectionContext,              // IN
        DynamicContentContext contentContext,                   // IN
        MultiStateOverlay.State overlay,                        // IN
        float anchorScale,                                      // IN
        final IOverlayDataStore store,                          // IN
        OverlayFactory overlayFactory,                          // IN
        ArticleViewUtils folioViewUtils,                        // IN
        ThreadUtils threadUtils,                                // IN
        SignalFactory signalFactory)                            // IN
    {
        // The view is built on the collection's activity as its context.
        super(collectionContext.getActivity());

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = overlay;
        _anchorScalingFactor = anchorScale;
        _overlayFactory = overlayFactory;
        _articleViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _children = new ArrayList<IContent>();

        // The delegate subclass propagates this state's lifecycle to its children, keeping each
        // overlay on the state in step with the state itself.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory)
        {
            /***************************************************************************************************
             * The lifecycle methods below define how the state handles its visibility within the folio.
             ***************************************************************************************************/

            @Override
            public void onInView()
            {
                // The base delegate handles this state first; children are created and notified
                // afterwards.
                super.onInView();

                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);

                // Make sure the overlays for this state are created.
                initializeChildOverlays(store);

                // Pass the onInView() event down to each overlay that is superimposed
                // on top of the state.
                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation nearingEdge)
            {
                super.onNear(subPriority, nearingEdge);

                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", subPriority, _contentContext.getDynamicContent().getId(), _overlay.id);

                // Make sure the overlays for this state are created.
                initializeChildOverlays(store);

                // Pass the onNear() event down to each overlay that is superimposed on top of the state.
                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onNear(subPriority, nearingEdge);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation nearingEdge)
            {
                super.onFar(subPriority, nearingEdge);

                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", subPriority, _contentContext.getDynamicContent().getId(), _overlay.id);

                // Make sure the overlays for this state are created.
                initializeChildOverlays(store);

                // Pass the onFar() event down to each overlay that is superimposed on top of the state.
                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onFar(subPriority, nearingEdge);
                }
            }

            @Override
            public void onOutside()
            {
                super.onOutside();

                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);

                // Make sure the overlays for this state are created.
                initializeChildOverlays(store);

                // Pass the onOutside() event down to each overlay that is superimposed on top of the state.
                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();

                // Unlike the in-view, near, far and outside events, this does not create children,
                // so before the first of those it forwards to an empty list.
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);

                // Pass the onExitFar() event down to each overlay that is superimposed on top of the state.
                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onExitFar();
                }
            }

            /***************************************************************************************************
             * The lifecycle methods below define how the state handles its focus within the folio.
             ***************************************************************************************************/

            @Override
            public void onFocus()
            {
                super.onFocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);

                // Pass the onFocus() event down to each overlay that is superimposed on top of the state.
                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);

                // Pass the onUnfocus() event down to each overlay that is superimposed on top of the state.
                for (IContent kid : _children)
                {
                    kid.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(Object blocker, int visibility)
            {
                // Children are blocked and unblocked with this StateView as the key, separate from
                // the _children key used for readiness, so both must be lifted before a child
                // shows.
                switch (visibility)
                {
                    case View.VISIBLE:
                        for (IContent child : _children)
                        {
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;
                    case View.INVISIBLE:
                        for (IContent child : _children)
                        {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;
                    default:
                        // Only VISIBLE and INVISIBLE are handled; GONE or any other value throws
                        // before the base class is reached.
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }

                super.setContentVisibility(blocker, visibility);
            }
        };
    }

    public String getName()
    {
        return _overlay.id;
    }

    /**
     * Synchronized, as the delegate callbacks may reach it from more than one caller; the store is
     * captured from the constructor.
     */
    private synchronized void initializeChildOverlays(final IOverlayDataStore store)
    {
        if (!_isLoaded)
        {
            // Set before the loop, so even if creation yields no children the method does not run
            // again.
            _isLoaded = true;

            if (_overlay.children != null)
            {
                // Create content objects at the appropriate scale.
                for (final Overlay child : _overlay.children)
                {
                    // The factory may return null for an overlay, which is then skipped and never
                    // added to _children.
                    final IOverlayView childContent = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, child, _anchorScalingFactor, store);

                    if (childContent != null)
                    {
                        _children.add(childContent);
                        final View contentView = childContent.getView();

                        // Prepare the child view to be added.
                        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(child.bounds.width(), child.bounds.height());
                        // Stored unscaled: onMeasure and onLayout multiply width, height and
                        // margins by _scalingFactor.
                        params.leftMargin = child.bounds.left;
                        params.topMargin = child.bounds.top;

                        // The two-argument addView goes through the overridden three-argument
                        // addView, which pushes the current scale to scalable children before they
                        // are attached.
                        addView(contentView, params);
                    }
                }

            }

            // Now that we've loaded our children, we set our ready state based on
            // if whether we have any to hide.
            if (_children.isEmpty())
            {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
            else
            {
                for (final IContent child : _children)
                {
                    // The _children list itself is the blocker key, so all children stay hidden
                    // together until the full-ready handler lifts it.
                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // Maps the children reaching PARTIAL readiness to this state being FULL, and
                // losing it back to NONE.
                _partialReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener()
                {
                    @Override
                    public void onShowContent(Object key)
                    {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }

                    @Override
                    public void onHideContent(Object key)
                    {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                    }
                }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);
                // When every child reaches FULL readiness the shared blocker is removed from all
                // of them, and added back if that is lost, so children appear together.
                _fullReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener()
                {
                    @Override
                    public void onShowContent(Object key)
                    {
                        for (final IContent child : _children)
                        {
                            child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                        }
                    }

                    @Override
                    public void onHideContent(Object key)
                    {
                        for (final IContent child : _children)
                        {
                            child.getLifecycleDelegate().addVisibilityBlocker(_children);
                        }
                    }
                }, IContentLifecycle.ReadyState.FULL, _threadUtils);
            }
        }
    }

    void registerChildrenForBinding(OverlayBindingActionService bindingService)
    {
        for (IContent child : _children)
        {
            // Every entry in _children came from contentForOverlay as an IOverlayView, so this
            // cast holds.
            IOverlayView overlayView = (IOverlayView)child;

            // The dynamic content of each child's context is cast to the model Article type for
            // registration.
            bindingService.registerOverlay((com.elvifen.library.model.Article)overlayView.getContentContext().getDynamicContent(), overlayView.getData(), overlayView.getView());
        }
    }

    void unregisterChildrenForBinding(OverlayBindingActionService bindingService)
    {
        for (IContent child : _children)
        {
            IOverlayView overlayView = (IOverlayView)child;

            // Mirrors registerChildrenForBinding, keyed by the same article and overlay data.
            bindingService.unregisterOverlay((com.elvifen.library.model.Article)overlayView.getContentContext().getDynamicContent(), overlayView.getData());
        }
    }

    // Updates the focus and playback of the children when the state's active status changes.
    void onStateTransitionBegin(final ActiveStateChange activeState)
    {
        // Becoming active gives the state focus; becoming inactive only pauses playable children
        // without unfocusing; NONE removes focus.
        switch (activeState)
        {
            case BECOME_ACTIVE:
                _lifecycleDelegate.onFocus();
                break;
            case BECOME_INACTIVE:

                // Pause any playable child content.
                for (IContent child : _children)
                {
                    // Children that cannot play are left untouched.
                    if (child instanceof IPlayableContent)
                    {
                        ((IPlayableContent)child).getPlayDelegate().pause();
                    }
                }
                break;
            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
            default:
                break;
        }
    }

    /*******************************************************************************************************************
     * IContent public methods.
     ******************************************************************************************************************/

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public View getView()
    {
        return this;
    }

    /**
     * The state can handle the layer type; if ANY of its overlay views can.
     *
     * @return true if ANY of the overlays could set the layer type.
     */
    @Override
    public boolean setLayerType(int layerType)
    {
        // Every child is asked, without stopping at the first that accepts, so all capable
        // children switch layer type.
        boolean responds = false;

        for (IContent child : _children)
        {
            if (((IOverlayView)child).setLayerType(layerType))
            {
                responds = true;
            }
        }

        return responds;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState)
    {
        // Sum of the children's estimates for the given state, for example 2 children of 100 and
        // 250 give 350; 0 before children are created.
        int memory = 0;

        for (final IContent child : _children)
        {
            memory += child.getMemoryEstimate(lifecycleState);
        }

        return memory;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd)
    {
        // A repeated call with the same current factor is skipped unless it marks the end of a
        // scale gesture, when values are always refreshed and forwarded.
        if (onScaleEnd || currentScalingFactor != _scalingFactor)
        {
            _anchorScalingFactor = anchorScalingFactor;
            _childViewport = viewport;
            _scalingFactor = currentScalingFactor;

            int count = getChildCount();

            // Iterates the attached views rather than _children, so only children already added
            // receive the new scale.
            for (int i = 0; i < count; i++)
            {
                View child = getChildAt(i);

                if (child instanceof IScalableContent)
                {
                    ((IScalableContent)child).setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);
                }
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isMoving)
    {
        // Stored so children added later through addView receive the same viewport.
        _childViewport = viewport;

        int count = getChildCount();

        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);

            if (child instanceof IScalableContent)
            {
                ((IScalableContent)child).setViewportWhenScaled(_childViewport, isMoving);
            }
        }
    }

    /*******************************************************************************************************************
     * StateView overrides.
     ******************************************************************************************************************/

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // New scalable children are synced to the current scale with onScaleEnd true, which
        // bypasses their own unchanged-factor check if they keep one like this class.
        if (child instanceof IScalableContent)
        {
            ((IScalableContent)child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }

        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // We dont call super.onMeasure() since we manage our subviews scaling internally.

        for (IContent child : _children)
        {
            final View childView = child.getView();
            final LayoutParams childParams = childView.getLayoutParams();
            // For example, a stored width of 200 at a scaling factor of 1.5 is measured as exactly
            // 300.
            final int scaledWidth = Math.round(_scalingFactor * childParams.width);
            final int scaledHeight = Math.round(_scalingFactor * childParams.height);

            childView.measure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
        }

        // The state's own size comes from the parent overlay's bounds scaled the same way, not
        // from the children.
        int scaledWidth = Math.round(_overlay.parent.bounds.width() * _scalingFactor);
        int scaledHeight = Math.round(_overlay.parent.bounds.height() * _scalingFactor);

        setMeasuredDimension(scaledWidth, scaledHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // We don't call super.onLayout() since we manage our subviews scaling internally.

        for (IContent child : _children)
        {
            final View childView = child.getView();

            // GONE children are skipped and keep their previous layout.
            if (childView.getVisibility() != GONE)
            {
                LayoutParams params = childView.getLayoutParams();

                // Only children with RelativeLayout.LayoutParams are positioned.
                if (params instanceof RelativeLayout.LayoutParams)
                {
                    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)params;
                    // Margin and size are added before scaling, so at factor 1.5 a child at left
                    // margin 10 and width 200 spans 15 to 315.
                    left = Math.round(relativeParams.leftMargin * _scalingFactor);
                    top = Math.round(relativeParams.topMargin * _scalingFactor);
                    right = Math.round((relativeParams.leftMargin + relativeParams.width) * _scalingFactor);
                    bottom = Math.round((relativeParams.topMargin + relativeParams.height) * _scalingFactor);

                    childView.layout(left, top, right, bottom);
                }
            }
        }
    }

    /**
     * Restores full alpha, which a crossfade animation can leave at zero.
     */
    void resetToInitialState()
    {
        // Make sure that the state is visible after reset
        setAlpha(1.f);
    }
}
