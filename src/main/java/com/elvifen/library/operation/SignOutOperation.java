package com.elvifen.library.operation;

import com.elvifen.library.auth.AuthenticationProvider;

import javax.inject.Inject;

/**
 * <p>
 *     Sign out operation, delegates to authentication provider
 * </p>
 */
public class SignOutOperation extends Operation<Void>{

	@Inject
	AuthenticationProvider _authenticationProvider;

	/**
	 * The inject adapter's get() can call this protected constructor because it is in the same
	 * package.
	 */
	protected SignOutOperation() {
		super(true);
	}

	@Override
	protected void doWork() throws Throwable{
		_authenticationProvider.logout();
	}
}
