/*
 * Creates an AuthenticationHandler for a given fragment and fills its injected fields from the
 * application graph before returning it.
 */
package com.elvifen.library.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates instances of {@link com.elvifen.library.auth.AuthenticationHandler}.
 */
@Singleton
public class AuthenticationHandlerFactory {
    @Inject ObjectGraph _applicationGraph;

    @Inject
    public AuthenticationHandlerFactory(){}

    public AuthenticationHandler createAuthenticationHandler(NativeAuthenticationFragment authFragment){
        AuthenticationHandler handler = new AuthenticationHandler(authFragment);

        // Until this runs, the handler's ThreadUtils and model fields are null.
        _applicationGraph.inject(handler);
        return handler;
    }
}
