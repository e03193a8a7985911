/*
 * Read-only configuration for a web view: display flags, an id and type, and the collection,
 * content context and content element.
 */
package com.elvifen.library.webview;

import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.model.ContentElement;

public interface IDpsWebViewSetting {
    boolean scaleContentToFit();
    boolean useTransparentBackground();
    boolean userInteractionEnabled();
    boolean isMigrated();
    String getWebViewId();
    WebViewType getWebViewType();
    CollectionContext getCollectionContext();
    DynamicContentContext getContentContext();
    ContentElement getContentElement();

    /**
     * canScroll in JavascriptEventToViewerGesture lets only ARTICLE fall back to its direction
     * rules.
     */
    public enum WebViewType{
        ARTICLE,
        OVERLAY,
        CARD,
        DIALOG
    };
}
