/*
 * Names the sections of a customization. Each constant carries a key string that toString returns,
 * for example TOAST_STYLE gives "toast".
 */
package com.elvifen.library.chrome;

public enum ChromeViewType {
    APP_STYLE("app"),
    NAVIGATION_BAR_STYLE("navigationBar"),
    ARTICLE("article"),
    STATUS_BAR_STYLE("statusBar"),
    SEARCH("search"),
    TOAST_STYLE("toast"),
    ACCOUNT("account"),
    SIGN_IN("signin"),
    PAYWALL_STYLE("paywall"),
    APP_MENU_STYLE("appMenu"),
    LOADING_STYLE("loading"),
    UPDATE_PILL_STYLE("updateAvailableButton"),
    SETTINGS("settings");

    /**
     * The key often differs from the constant name, so lookups by key must use toString rather
     * than name().
     */
    private final String text;
    private ChromeViewType(String text) { this.text = text; }

    @Override
    public String toString() { return this.text; }
}
