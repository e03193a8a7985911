/*
 * Decides, from touch events that page script reports, whether a gesture in a DpsSystemWebView
 * belongs to the page or to the injected central DpsGestureDetector. A touchmove marks the WebView
 * as target when the page consumed it or canScroll allows scrolling. Otherwise, if no target is
 * set yet, saved MotionEvents are replayed to the central detector on the main thread and the
 * WebView receives a cancel. End events either cancel the central detector's gesture or replay the
 * saved down and up to it.
 */
package com.elvifen.library.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.gesture.DpsGestureDetector;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler{

    /**
     * Supplies the gesture target, the saved down and up events and the latest touch point, and
     * receives the synthetic cancel.
     */
    private final DpsSystemWebView _webView;

    @Inject
    DpsGestureDetector _centralGestureDetector;

    public JavascriptEventToViewerGesture(final DpsSystemWebView webView){
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this._webView = webView;
    }

    @Override
    public void onJSEvent(final String eventType, final int scrollX, final int scrollY, final int deltaX, final int deltaY, final boolean consumed) {
        // Nothing happens at all while viewer navigation is disabled.
        if(this._webView.isViewerNavigationEnabled()) {
            // touchstart is only logged; the target is chosen from touchmove.
            if ("touchstart".equals(eventType)) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            }

            if ("touchmove".equals(eventType)) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
                // Example: consumed false, deltaX 2 and deltaY 30 on a Y-offset page with scrollY
                // 100. Then canScroll returns true and the target becomes WEBVIEW.
                if (consumed || this.canScroll(scrollX, scrollY, deltaX, deltaY)) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                    _webView.setGestureTarget(GestureTarget.WEBVIEW);
                }
                // Runs only when the page did not consume the move and no target was picked,
                // including a WEBVIEW target set just above. The handoff is posted to the main
                // looper because bridge calls arrive off the UI thread.
                if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            final MotionEvent down = _webView.retrieveLatestDownEventForConsumption();
                            // The central detector may have stopped handling the pointer by the
                            // time this runs. In that case nothing is sent and only a log line is
                            // written.
                            if (_centralGestureDetector.isDpsHandlingPointer()) {

                                //Sending Down event to central.
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                                // Claiming the gesture first makes later touchmoves skip this
                                // block, because the target is no longer UNKNOWN.
                                _webView.setGestureTarget(GestureTarget.CENTRAL);
                                if (down != null) {
                                    // The down is moved to raw screen coordinates before the
                                    // central detector sees it, and it is recycled after use.
                                    down.setLocation(down.getRawX(), down.getRawY());
                                    DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", down.hashCode(), down.getAction(), down.getX(), down.getY(), down.getRawX(), down.getRawY());
                                    _centralGestureDetector.onTouchEvent(down);
                                    down.recycle();
                                }

                                //Sending a move to central.
                                MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", move.hashCode(), move.getAction(), move.getX(), move.getY(), move.getRawX(), move.getRawY());
                                // The synthetic move has down and event times of 0, sits at the
                                // WebView's latest touch point and continues the gesture in the
                                // central detector.
                                _centralGestureDetector.onTouchEvent(move);

                                //Sending cancel to the webview.
                                MotionEvent cancel = MotionEvent.obtain(move);
                                // The cancel copies the move's coordinates and tells the WebView
                                // to drop its own gesture. Both events are recycled afterwards.
                                cancel.setAction(MotionEvent.ACTION_CANCEL);
                                _webView.consumeTouchEvent(cancel);
                                cancel.recycle();
                                move.recycle();
                            } else {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                            }
                        }
                    });
                }
            } else if ("touchend".equals(eventType) || "touchcancel".equals(eventType) || "touchleave".equals(eventType)) {
                // touchend, touchcancel and touchleave all end the gesture the same way.
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // consumed is captured when the event arrives, but the target is read when
                        // the Runnable runs. If the page kept the gesture, the saved up is sent as
                        // ACTION_CANCEL so the central detector ends its gesture without a
                        // release.
                        if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                            MotionEvent up = _webView.retrieveLatestUpEventForConsumption();
                            if (up != null) {
                                up.setAction(MotionEvent.ACTION_CANCEL);
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", up.hashCode(), up.getAction(), up.getX(), up.getY(), up.getRawX(), up.getRawY());
                                _centralGestureDetector.onTouchEvent(up);
                            }
                        } else {
                            // Otherwise, as with a tap the page ignored, the saved down and up are
                            // replayed at raw coordinates. The second post queues this replay
                            // behind messages already waiting on the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    MotionEvent down = _webView.retrieveLatestDownEventForConsumption();
                                    if (down != null) {
                                        down.setLocation(down.getRawX(), down.getRawY());
                                        _centralGestureDetector.onTouchEvent(down);
                                        down.recycle();
                                    }
                                    MotionEvent up = _webView.retrieveLatestUpEventForConsumption();
                                    if (up != null) {
                                        up.setLocation(up.getRawX(), up.getRawY());
                                        _centralGestureDetector.onTouchEvent(up);
                                        up.recycle();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true when a drag should scroll inside the page rather than go to the viewer.
     */
    @Override
    public boolean canScroll(int scrollX, int scrollY, int deltaX, int deltaY) {
        int slope;
        // Integer division: deltaX 4 with deltaY 3 gives slope 0 (horizontal), and deltaX 3 with
        // deltaY 4 gives 1 (vertical). A deltaX of 0 counts as vertical through Integer.MAX_VALUE.
        if(deltaX != 0) {
            slope = Math.abs(deltaY / deltaX);
        }else{
            slope = Integer.MAX_VALUE;
        }
        final boolean result;
        // && binds tighter than ||, so this reads as one of two cases. Either the drag is mostly
        // horizontal with an X offset, scrollX above 0 and deltaX above 0, or it is mostly
        // vertical with a Y offset, scrollY above 0 and deltaY above 0.
        if((slope < 1 && _webView.isOffsetX() && scrollX > 0 && deltaX > 0) || slope >=1 && _webView.isOffsetY() &&  scrollY > 0 && deltaY > 0)
            result = true;
        else if(_webView.getWebViewType()== IDpsWebViewSetting.WebViewType.ARTICLE) {
            // "Foreword" and any description other than the two named ones need a
            // vertical-dominant drag, while "Smooth Scrooling" needs a horizontal-dominant one.
            // Equal magnitudes give false in every branch.
            if (_webView.getContentDescription().equals("Foreword")) {
                if (Math.abs(deltaY) > Math.abs(deltaX)) {
                    result = true;
                } else {
                    result = false;
                }
            } else if (_webView.getContentDescription().equals("Smooth Scrooling")) {
                if (Math.abs(deltaY) < Math.abs(deltaX)) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                if (Math.abs(deltaY) > Math.abs(deltaX)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }else{
            result = false;
        }
        return result;
    }

}
