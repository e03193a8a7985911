/*
 * Turns article overlay model objects into overlay views, choosing a view class from the model's
 * runtime type. Each view is handed the Dagger-injected helpers it needs. contentForOverlay is the
 * entry point. Image overlays may be layered into a crossfade of thumbnail, main and PDF viewport
 * views. Hyperlink overlays are rewritten into a synthetic button model and sent down the button
 * path. The factory also builds state views for multi-state overlays and supplies the pieces used
 * for audio notifications. All dependencies are fields filled by injection after construction, so
 * no method works before injection has run.
 */
package com.elvifen.library.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.articlemodel.AudioOverlay;
import com.elvifen.library.articlemodel.ButtonOverlay;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.HyperlinkOverlay;
import com.elvifen.library.articlemodel.ImageOverlay;
import com.elvifen.library.articlemodel.ImagePanOverlay;
import com.elvifen.library.articlemodel.ImageSequenceOverlay;
import com.elvifen.library.articlemodel.MultiStateOverlay;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.articlemodel.OpenLinkAction;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.PdfAsset;
import com.elvifen.library.articlemodel.RasterAsset;
import com.elvifen.library.articlemodel.ScrollableFrameOverlay;
import com.elvifen.library.articlemodel.VideoOverlay;
import com.elvifen.library.articlemodel.WebviewOverlay;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.collectionview.model.VideoOverlayViewModel;
import com.elvifen.library.content.LoadPriority;
import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.content.RendererFactory;
import com.elvifen.library.content.overlays.web.WebOverlayView;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.image.BitmapFactory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.MediaUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Only one instance exists per injection graph, so every overlay view built through it shares the
 * same injected helpers.
 */
@Singleton public class OverlayFactory {
    

    /**
     * Create and return an view for the given Overlay data.
     *
     * Returns null if the overlay type is not supported.
     *
     * @param data
     *         The data for the Overlay whose content to create.
     */
    public IOverlayView contentForOverlay(CollectionContext context, DynamicContentContext contentContext, Overlay data,
                                          float pixelDensity, IOverlayDataStore dataStore) {
        // The instanceof checks run in order and the first match wins, so a model type that
        // extended two listed types would get the earlier branch.
        if (data instanceof ImageOverlay) {
            return contentForImageOverlay(context, contentContext, (ImageOverlay)data, pixelDensity);
        }
        else if (data instanceof HyperlinkOverlay) {
            return contentForHyperlinkOverlay(context, contentContext, (HyperlinkOverlay)data, dataStore);
        }
        else if (data instanceof MultiStateOverlay) {
            // The factory passes itself in, along with a fresh slideshow task factory, so the
            // multi-state view can build its child content through this factory.
            return new MultiStateOverlayView(context, contentContext, (MultiStateOverlay)data, dataStore, this,
                                             new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory,
                                             _threadUtils);
        }
        else if (data instanceof ButtonOverlay) {
            return contentForButtonOverlay(context, contentContext, (ButtonOverlay)data, dataStore);
        }
        else if (data instanceof WebviewOverlay) {
            return new WebOverlayView(context, contentContext, (WebviewOverlay) data, _signalFactory, _threadUtils);
        }
        else if (data instanceof VideoOverlay) {
            // For video, the view gets the view model that the collection context returns for this
            // overlay, cast to VideoOverlayViewModel, rather than the raw model.
            return new VideoOverlayView(context, contentContext,
                                        (VideoOverlayViewModel) context.getOverlay(context, contentContext, data), _signalFactory);
        }
        else if (data instanceof ScrollableFrameOverlay) {
            return new ScrollableFrameOverlayView(context, contentContext, (ScrollableFrameOverlay)data, pixelDensity, _signalFactory);
        }
        else if (data instanceof ImageSequenceOverlay) {
            return new ImageSequenceOverlayView(context, contentContext, (ImageSequenceOverlay)data, _bitmapUtils);
        }
        else if (data instanceof ImagePanOverlay) {
            return new ImagePanOverlayView(context, contentContext, (ImagePanOverlay)data, pixelDensity, _signalFactory);
        }
        else if (data instanceof AudioOverlay) {
            return new AudioOverlayView(context, contentContext, (AudioOverlay)data, _executor, _threadUtils,
                                        _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
        }
        else {
            // Callers must handle null here, because any overlay type not listed above yields no
            // view.
            return null;
        }
    }

    /**
     * Create and return an Overlay view for the given ImageOverlay data.
     */
    private IOverlayView contentForImageOverlay(CollectionContext context, DynamicContentContext contentContext,
                                                ImageOverlay data, float pixelDensity) {
        // Without an asset no foreground can be rendered, so the method logs a warning with the
        // overlay id and returns null.
        if (data.asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", data.id);
            return null;
        }

        // A PdfAsset switches the foreground to the PDF renderer, adds a viewport layer, and
        // passes false as the last view argument; a raster asset passes true.
        final boolean usePdfRenderer = (data.asset instanceof PdfAsset);

        ImageOverlayView background = null;
        // The background layer exists only when a thumbnail is present, and it is always rendered
        // through the plain asset renderer.
        if (data.thumbnail != null) {
            background = new ImageOverlayView(context, contentContext, data, data.thumbnail,
                                              _rendererFactory.rendererForAsset(data.thumbnail),
                                              LoadPriority.ContentType.OVERLAY_BACKGROUND, pixelDensity,
                                              _signalFactory, !usePdfRenderer);
        }
        // For PDFs the foreground renderer is requested with false as its second argument, while
        // the viewport further down uses true on the same asset.
        ImageOverlayView foreground = new ImageOverlayView(context, contentContext, data, data.asset,
                                                           usePdfRenderer ? _rendererFactory.rendererForPdfAsset((PdfAsset)data.asset, false, null)
                                                                          : _rendererFactory.rendererForAsset(data.asset),
                                                           LoadPriority.ContentType.OVERLAY, pixelDensity,
                                                           _signalFactory, !usePdfRenderer);
        ImageOverlayView viewport = null;
        if (usePdfRenderer) {
            viewport = new ImageOverlayView(context, contentContext, data, data.asset,
                                            _rendererFactory.rendererForPdfAsset((PdfAsset)data.asset, true, null),
                                            LoadPriority.ContentType.OVERLAY_VIEWPORT, pixelDensity,
                                            _signalFactory, !usePdfRenderer);
        }

        IOverlayView result;
        // Any extra layer triggers the crossfade wrapper. A raster with a thumbnail gives
        // background plus foreground with a null viewport. A PDF without a thumbnail gives
        // foreground plus viewport with a null background. A raster without a thumbnail returns
        // the bare foreground view.
        if (viewport != null || background != null) {
            result = new CrossfadeOverlayView(context.getActivity(), LoadPriority.ContentType.OVERLAY, background, foreground,
                                              viewport, _signalFactory, contentContext, data,
                                              -1);
        }
        else {
            result = foreground;
        }

        // The description is set on the returned view, so when a crossfade wrapper exists it lands
        // on the wrapper and not on the inner layers.
        if (data.contentDescriptionForAutomation != null) {
            result.getView().setContentDescription(data.contentDescriptionForAutomation);
        }

        return result;
    }

    private ButtonOverlayView contentForHyperlinkOverlay(CollectionContext context, DynamicContentContext contentContext,
                                                 HyperlinkOverlay data, IOverlayDataStore dataStore) {
        // Bounds are required because both state assets below are sized from them, so a hyperlink
        // without bounds produces no view.
        if (data.bounds == null) {
            return null;
        }

        // The synthetic button keeps the hyperlink's id, so any lookup keyed by that id reaches
        // the same overlay.
        ButtonOverlay newData = new ButtonOverlay(data.id);
        newData.bounds = data.bounds;

        // The URI text is used as the description only when no explicit description exists;
        // otherwise the explicit value is copied, which may itself be null.
        if (data.uri != null && data.contentDescriptionForAutomation == null) {
            newData.contentDescriptionForAutomation = data.uri.toString();
        }
        else {
            newData.contentDescriptionForAutomation = data.contentDescriptionForAutomation;
        }

        // A click binding carrying the link's URI, confirmation flag and open-in-app flag gives
        // the button its link behaviour.
        OnEventOverlayBinding openLinkBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        OpenLinkAction openLinkAction = new OpenLinkAction(data.uri, data.requestNavigationConfirmation,
                                                           data.openInApplication);
        openLinkBinding.action = openLinkAction;

        newData.bindings.add(openLinkBinding);

        // Each optional state image becomes a raster asset sized to the bounds. For example,
        // bounds 200 wide by 80 high give a Dimension of 200 by 80.
        if (data.upStateAssetUri != null) {
            Asset asset = new RasterAsset(data.upStateAssetUri, data.upStateAssetSource,
                                                new Dimension(data.bounds.width(), data.bounds.height()));

            newData.normalAsset = asset;
        }

        if (data.downStateAssetUri != null) {
            Asset asset = new RasterAsset(data.downStateAssetUri, data.downStateAssetSource,
                                                new Dimension(data.bounds.width(), data.bounds.height()));
            newData.downAsset = asset;
        }

        // Routing through the button path makes a hyperlink render and behave exactly like a
        // button built from the rewritten model.
        return contentForButtonOverlay(context, contentContext, newData, dataStore);
    }

    private ButtonOverlayView contentForButtonOverlay(CollectionContext context, DynamicContentContext contentContext,
                                                      ButtonOverlay data, IOverlayDataStore dataStore) {
        // Button views receive the renderer factory directly, so they can create renderers for
        // their normal and down assets themselves.
        return new ButtonOverlayView(context, contentContext, data, dataStore, _rendererFactory, _signalFactory,
                                            _threadUtils, _bitmapUtils);
    }

    /**
     * Creates a new StateView with the given data and density.
     */
    StateView createStateView(CollectionContext context, DynamicContentContext contentContext, MultiStateOverlay.State data,
                                     float pixelDensity, IOverlayDataStore dataStore) {
        // The factory passes itself to each state view, along with the article view helpers, so a
        // state's content can be built by this same factory.
        return new StateView(context, contentContext, data, pixelDensity, dataStore, this, _articleViewUtils,
                             _threadUtils, _signalFactory);
    }

    /**
     * The layout is inflated against the application package from the global application context,
     * not from any activity.
     */
    RemoteViews getViewForAudioNotification(){
        return new RemoteViews(MainApplication.getAppContext().getPackageName(),
                               R.layout.view_audio_notification);
    };

    /**
     * A new builder is returned on every call, so nothing is shared between notifications.
     */
    NotificationCompat.Builder getBuilderForAudioNotification(Context context){
        return new NotificationCompat.Builder(context);
    };
    
    /**
     * Creates a new OverlayFactory.
     */
    public OverlayFactory(){}

    // region Dependencies
    @Inject RendererFactory _rendererFactory;
    /**
     * These fields are package-visible so the generated injection adapter in the same package can
     * assign them; each stays null until that adapter's injectMembers runs.
     */
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject MediaUtils _mediaUtils;
    // endregion Dependencies
}
