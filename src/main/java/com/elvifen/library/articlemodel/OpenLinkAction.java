/*
 * Action that opens a Uri, with flags for asking confirmation first and for opening inside the
 * app.
 */
package com.elvifen.library.articlemodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction {

    public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }

    /**
     * Field initializers run before the constructor body, so these starting values are always
     * replaced by the constructor arguments.
     */
    public Uri uri = null;
    public boolean requestConfirmation = false;
    public boolean openInApp = false;
}
