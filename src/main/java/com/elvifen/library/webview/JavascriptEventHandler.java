/*
 * Receives touch events reported by page script and answers whether a drag should scroll inside
 * the page.
 */
package com.elvifen.library.webview;

public interface JavascriptEventHandler {
    void onJSEvent(String eventType, int scrollX, int scrollY, int deltaX, int deltaY, boolean consumed);
    boolean canScroll(int scrollX, int scrollY, int deltaX, int deltaY);
}
