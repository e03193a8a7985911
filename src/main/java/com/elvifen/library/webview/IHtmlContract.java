/*
 * Reports whether viewer navigation is enabled for the HTML content.
 */
package com.elvifen.library.webview;

public interface IHtmlContract {

    boolean isViewerNavigationEnabled();
}
