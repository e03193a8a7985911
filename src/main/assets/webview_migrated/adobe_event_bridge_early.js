// Injected by DpsSystemWebViewClient.onPageStarted into a migrated HTML article: the adobeDPS
// namespace and adobeDPS.Gesture.navigationChangedSignal, there before the page's own scripts
// use them. The viewer dispatches the signal (NavigationHandler.createNavigationChangedJavaScript)
// when the page turns its navigation on or off through adobeDPSHTMLNative.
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
})();
