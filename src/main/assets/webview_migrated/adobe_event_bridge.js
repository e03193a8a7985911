// Injected by DpsSystemWebViewClient.onPageFinished into a migrated HTML article (the early bridge
// gave it the adobeDPS namespace at page start). Reports the page's touch events to the viewer
// (_adobedps_native_overlay.jsEvent: type, scroll position, the finger's move since the last
// event, whether the page took it), which decides from them whether the page or the viewer's
// paging owns the gesture. A migrated page cannot turn the viewer's navigation off.
(function () {
    var viewer = window._adobedps_native_overlay;
    if (!viewer || window._adobedpsEventBridge) {
        return;
    }
    window._adobedpsEventBridge = true;

    var lastX = 0, lastY = 0;
    function report(event) {
        var touch = event.changedTouches[0];
        var moved = event.type === 'touchmove';
        var deltaX = moved ? Math.round(touch.screenX - lastX) : 0;
        var deltaY = moved ? Math.round(touch.screenY - lastY) : 0;
        lastX = touch.screenX;
        lastY = touch.screenY;
        viewer.jsEvent(event.type, Math.round(window.scrollX), Math.round(window.scrollY), deltaX, deltaY,
            event.defaultPrevented || event._adobedpsConsumed === true);
    }
    ['touchstart', 'touchmove', 'touchend', 'touchcancel'].forEach(function (type) {
        document.addEventListener(type, report, false);
    });
})();
