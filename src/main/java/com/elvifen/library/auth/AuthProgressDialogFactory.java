package com.elvifen.library.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates instances of {@link com.elvifen.library.auth.AuthProgressDialog}.
 * A new instance is created each time it is called.
 */
@Singleton
public class AuthProgressDialogFactory {
    @Inject
    public AuthProgressDialogFactory(){}

    /**
     * Nothing is cached: each call returns a new dialog, so each caller shows and dismisses its
     * own instance.
     */
    public AuthProgressDialog createAuthProgressDialog(){
        AuthProgressDialog progressDialog = new AuthProgressDialog();

        return progressDialog;
    }
}
