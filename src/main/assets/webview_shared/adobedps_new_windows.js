// Injected by DpsSystemWebViewClient.onPageFinished into every HTML page the viewer shows. What the
// page opens in a new window (a link with a target other than _self/_parent/_top, or
// window.open) goes to the viewer instead (_adobedps_native_overlay.openInNewWindow), which opens
// navto/goto links in the app, file and http(s) links through its navigation and other schemes
// in the app that takes them.
(function () {
    var viewer = window._adobedps_native_overlay;
    if (!viewer || window._adobedpsNewWindows) {
        return;
    }
    window._adobedpsNewWindows = true;

    window.open = function (url) {
        if (url) {
            var link = document.createElement('a');
            link.href = url;
            viewer.openInNewWindow(link.href);
        }
        return null;
    };

    document.addEventListener('click', function (event) {
        for (var element = event.target; element; element = element.parentElement) {
            if (element.tagName === 'A' && element.href) {
                var target = (element.getAttribute('target') || '').toLowerCase();
                if (target && target !== '_self' && target !== '_parent' && target !== '_top') {
                    event.preventDefault();
                    viewer.openInNewWindow(element.href);
                }
                return;
            }
        }
    }, false);
})();
