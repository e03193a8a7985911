/*
 * Callbacks for scroll position changes, page load completion and a boolean decision per touch
 * event.
 */
package com.elvifen.library.webview;

import android.view.MotionEvent;

public interface IDpsWebViewCallback {

    void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);

    void onPageFinished();

    boolean rejectOnTouchEvent(MotionEvent ev);
}
