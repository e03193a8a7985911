/*
 * Sends the username and password captured at construction to the injected authentication provider
 * when the operation runs. The operation is marked cancelable.
 */
package com.elvifen.library.operation;

import com.elvifen.library.auth.AuthenticationProvider;

import javax.inject.Inject;

/**
 * <p>
 *     Sign in operation, delegates the result to authentication provider
 * </p>
 */
public class SignInOperation extends Operation<Void>{

	@Inject
	AuthenticationProvider _authenticationProvider;

	private final String _username;
	private final String _password;

	protected SignInOperation(String username, String password) {
		super(true);
		_username = username;
		_password = password;
		// Set after the super call, so it overrides whatever value the Operation constructor left.
		_isCancelable = true;
	}

	@Override
	protected void doWork() throws Throwable{
		// The third argument is passed as null.
		_authenticationProvider.authenticate(_username, _password, null);
	}
}
