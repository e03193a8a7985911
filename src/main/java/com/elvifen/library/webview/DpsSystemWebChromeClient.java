package com.elvifen.library.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import org.apache.cordova.engine.SystemWebChromeClient;

/**
 * DPS implementation of the Cordova system web chrome client.
 */
public class DpsSystemWebChromeClient extends SystemWebChromeClient {

    /**
     * Set to false in the constructor and not changed here, so onJsAlert always confirms.
     */
    private boolean _jsAlertsEnabled;

    public DpsSystemWebChromeClient(DpsSystemWebViewEngine parentEngine) {
        super(parentEngine);
        _jsAlertsEnabled = false;
    }

    /**
     * DPS specific implementation regarding dynamic content.
     * @param consoleMessage object that contains message level as well as the message and file name with line number.
     * @return true as its status.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String errorMessage = "%s\n    at %s:%s";
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, errorMessage, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, errorMessage, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, errorMessage, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else {
            // TIP, DEBUG and any other level are logged at debug.
            DpsLog.d(DpsLogCategory.WEBVIEW, errorMessage, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        // Returning true marks the message as handled, so the WebView does not log it again.
        return true;
    }

    /**
     * Logs the JavaScript alert message and confirms it unless JS alerts are enabled.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        boolean handled = false;

        if (!_jsAlertsEnabled) {
            // Confirming releases the JS alert() call that is waiting. Returning true tells the
            // WebView no dialog is needed.
            result.confirm();
            handled = true;
        }

        // False lets the WebView apply its default alert handling.
        return handled;
    }
}
