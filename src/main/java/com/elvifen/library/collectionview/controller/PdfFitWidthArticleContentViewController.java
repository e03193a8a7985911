package com.elvifen.library.collectionview.controller;

import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.signal.SignalFactory;

/**
 * Shows a PDF article that is not fit to screen: its pages are tiles like those of a fixed-layout
 * article, but always scaled to the width of the screen, so a page taller than the screen
 * scrolls, and without snapping from page to page.
 */
public class PdfFitWidthArticleContentViewController extends FixedLayoutArticleContentViewController {

    public PdfFitWidthArticleContentViewController(CollectionContext collectionContext,
                                                   DynamicContentContext contentContext,
                                                   int distanceFromFocusArticle,
                                                   SignalFactory signalFactory,
                                                   CollectionEvents collectionEvents,
                                                   ArticleEvents articleEvents) {
        // visible to the user exactly when it is the article in focus
        super(collectionContext, contentContext, distanceFromFocusArticle, distanceFromFocusArticle == 0,
                signalFactory, collectionEvents, articleEvents);
    }

    @Override
    protected boolean isFitWidth() {
        return true;
    }
}
