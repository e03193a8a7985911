// Injected by DpsSystemWebViewClient.onPageFinished after the event bridge. Walks the page's DOM
// elements and finds those that scroll their own content (overflow auto or scroll, with more
// content than room). A touchmove such an element can still scroll in the finger's direction is
// marked consumed for the event bridge, so the viewer leaves that gesture to the page.
(function () {
    if (window._adobedpsWalkDomElements) {
        return;
    }
    window._adobedpsWalkDomElements = true;

    function scrolls(element) {
        var style = window.getComputedStyle(element);
        var x = /(auto|scroll)/.test(style.overflowX) && element.scrollWidth > element.clientWidth;
        var y = /(auto|scroll)/.test(style.overflowY) && element.scrollHeight > element.clientHeight;
        return x || y;
    }

    function canScroll(element, deltaX, deltaY) {
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            return deltaX > 0 ? element.scrollLeft > 0 : element.scrollLeft + element.clientWidth < element.scrollWidth;
        }
        return deltaY > 0 ? element.scrollTop > 0 : element.scrollTop + element.clientHeight < element.scrollHeight;
    }

    var last = null;
    function track(event) {
        var touch = event.touches && event.touches[0];
        if (!touch) {
            return;
        }
        if (event.type === 'touchmove' && last) {
            var deltaX = touch.screenX - last.screenX, deltaY = touch.screenY - last.screenY;
            for (var element = event.target; element && element !== document.documentElement; element = element.parentElement) {
                if (element.nodeType === 1 && element._adobedpsScrolls && canScroll(element, deltaX, deltaY)) {
                    event._adobedpsConsumed = true;
                    break;
                }
            }
        }
        last = {screenX: touch.screenX, screenY: touch.screenY};
    }

    var elements = document.getElementsByTagName('*');
    for (var i = 0; i < elements.length; i++) {
        if (scrolls(elements[i])) {
            elements[i]._adobedpsScrolls = true;
        }
    }
    // capture phase: marked before the event bridge reports the event
    document.addEventListener('touchstart', track, true);
    document.addEventListener('touchmove', track, true);
})();
