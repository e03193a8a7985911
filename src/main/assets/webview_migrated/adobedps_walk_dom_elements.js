// Injected by DpsSystemWebViewClient.onPageFinished into a migrated HTML article, after the event
// bridge. A touchmove is walked up from its target through the DOM elements: when one of them
// scrolls its own content (overflow auto or scroll) and can still scroll in the finger's
// direction, the move is marked consumed for the event bridge, so the viewer leaves it to the page.
(function () {
    if (window._adobedpsWalkDomElements) {
        return;
    }
    window._adobedpsWalkDomElements = true;

    function canScroll(element, deltaX, deltaY) {
        var style = window.getComputedStyle(element);
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            return /(auto|scroll)/.test(style.overflowX) && (deltaX > 0
                ? element.scrollLeft > 0 : element.scrollLeft + element.clientWidth < element.scrollWidth);
        }
        return /(auto|scroll)/.test(style.overflowY) && (deltaY > 0
            ? element.scrollTop > 0 : element.scrollTop + element.clientHeight < element.scrollHeight);
    }

    var lastX = 0, lastY = 0;
    function track(event) {
        var touch = event.changedTouches[0];
        if (event.type === 'touchmove') {
            for (var element = event.target; element && element !== document.documentElement; element = element.parentElement) {
                if (element.nodeType === 1 && canScroll(element, touch.screenX - lastX, touch.screenY - lastY)) {
                    event._adobedpsConsumed = true;
                    break;
                }
            }
        }
        lastX = touch.screenX;
        lastY = touch.screenY;
    }
    // capture phase: marked before the event bridge reports the event
    document.addEventListener('touchstart', track, true);
    document.addEventListener('touchmove', track, true);
})();
