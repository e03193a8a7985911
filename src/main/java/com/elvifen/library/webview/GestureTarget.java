/*
 * Which party owns the current gesture: page, central detector, or undecided.
 */
package com.elvifen.library.webview;

public enum GestureTarget {
    WEBVIEW, CENTRAL, UNKNOWN
}
