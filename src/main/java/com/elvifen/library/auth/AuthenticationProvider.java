/*
 * Defines the back end that the authentication code depends on: state queries, a credential check
 * against a URL, logout, and a change signal.
 */
package com.elvifen.library.auth;

import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;

/**
 * This interface makes the authentication used in Viewer code generic.
 */
public interface AuthenticationProvider {
    public boolean isAuthenticated();
    public boolean isAuthenticationEnabled();
    public boolean isAuthenticationUsingWebView();
    public boolean authenticate(String username, String password, String authenticationUrl) throws Exception;
    public void logout();
    /**
     * AuthenticationModel listens here for isAuthenticated and isAuthenticationEnabled changes,
     * which carry Boolean values.
     */
    public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();
}
