/*
 * Crossfade view used as an overlay: all display work is left to CrossfadeView, and the class only
 * holds the overlay model and its dynamic content context so overlay code can read them through
 * IOverlayView.
 */
package com.elvifen.library.content.overlays;

import android.app.Activity;

import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.content.CrossfadeView;
import com.elvifen.library.content.IContent;
import com.elvifen.library.content.LoadPriority;
import com.elvifen.library.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final Overlay _overlay;
    private final DynamicContentContext _contentContext;

    public CrossfadeOverlayView(
            Activity activity,
            LoadPriority.ContentType contentType,
            IContent materializedAdBgView,
            IContent materializedAdFgView,
            IContent viewPortView,
            SignalFactory signalFactory,
            DynamicContentContext contentContext,
            Overlay overlay,
            final int materializedAdFadeMillis) {
        // Every argument except contentContext and overlay goes to CrossfadeView unchanged; those
        // two are kept only for the getters below.
        super(activity, contentType, materializedAdBgView, materializedAdFgView, viewPortView, signalFactory, materializedAdFadeMillis);
        _contentContext = contentContext;
        _overlay = overlay;
    }

    // -------------------------------------------------------------------
    // IOverlayView interface methods
    //

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }
}
