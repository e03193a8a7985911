// Injected by DpsSystemWebViewClient.onPageFinished into an HTML article. Reports the page's touch
// events to the viewer (_adobedps_native_overlay.jsEvent: type, scroll position, the finger's
// move since the last event, whether the page consumed it), which decides from them whether the
// page or the viewer's paging owns the gesture. On Android 4.0 (API 15) the WebView sends further
// touchmove events only when the first is cancelled, so there a move the viewer says the page
// cannot scroll (api15CanScroll) is cancelled. Also gives adobeDPS.Gesture.navigationChangedSignal,
// which the viewer dispatches when the page turns its navigation on or off (adobeDPSHTMLNative).
(function () {
    var adobeDPS = window.adobeDPS = window.adobeDPS || {};
    var gesture = adobeDPS.Gesture = adobeDPS.Gesture || {};
    if (!gesture.navigationChangedSignal) {
        var handlers = [];
        gesture.navigationChangedSignal = {
            add: function (handler) { handlers.push(handler); },
            remove: function (handler) {
                var i = handlers.indexOf(handler);
                if (i >= 0) { handlers.splice(i, 1); }
            },
            dispatch: function (value) {
                handlers.slice().forEach(function (handler) { handler(value); });
            }
        };
    }

    var viewer = window._adobedps_native_overlay;
    if (!viewer || window._adobedpsEventBridge) {
        return;
    }
    window._adobedpsEventBridge = true;

    var api15 = /Android 4\.0/.test(navigator.userAgent);
    var lastX = 0, lastY = 0;
    function report(event) {
        var touch = (event.touches && event.touches[0]) || (event.changedTouches && event.changedTouches[0]);
        var deltaX = 0, deltaY = 0;
        if (touch) {
            if (event.type === 'touchmove') {
                deltaX = Math.round(touch.screenX - lastX);
                deltaY = Math.round(touch.screenY - lastY);
            }
            lastX = touch.screenX;
            lastY = touch.screenY;
        }
        var scrollX = Math.round(window.scrollX), scrollY = Math.round(window.scrollY);
        var consumed = event.defaultPrevented || event._adobedpsConsumed === true;
        if (api15 && event.type === 'touchmove' && !consumed && !viewer.api15CanScroll(scrollX, scrollY, deltaX, deltaY)) {
            event.preventDefault();
        }
        viewer.jsEvent(event.type, scrollX, scrollY, deltaX, deltaY, consumed);
    }
    ['touchstart', 'touchmove', 'touchend', 'touchcancel'].forEach(function (type) {
        document.addEventListener(type, report, false);
    });
})();
