/*
 * Shows the preflight sign-in screen and reacts to changes in sign-in state. The sign-in button
 * opens the drawer at once when already authenticated and otherwise starts a login; the learn-more
 * button opens a URL through ExternalIntentHandler. When MainApplication.isPreflight() is true,
 * onCreate creates an AdobeAuthSessionHelper with _statusCallback, and every lifecycle method and
 * onActivityResult is forwarded to it. On login the callback unpins all collections when the
 * account differs from the saved one, then opens the drawer. On logout it clears the accounts and
 * the saved publication.
 */
package com.elvifen.library.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.ExternalIntentHandler;
import com.elvifen.library.utils.PreferencesService;

import javax.inject.Inject;

public class PreflightLoginActivity extends DpsActivity
{
	/**
	 * Taken once when the instance is built and used both for the authentication check and for
	 * starting a login.
	 */
	private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

	/**
	 * Stays null unless MainApplication.isPreflight() was true in onCreate; each forwarding method
	 * checks for that.
	 */
	public AdobeAuthSessionHelper _authSessionHelper = null;

	@Inject
	PreferencesService _preferenceService;

	@Inject
	ExternalIntentHandler _externalIntentHandler;

	@Inject
	PreflightModel _preflightModel;

	@Inject
	PinManager _pinManager;

	public PreflightLoginActivity()
	{
		// Android creates activities through this no-arg constructor, so the instance asks the
		// application's graph to fill its @Inject fields here, before any click or callback uses
		// them.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before setContentView, so the layout is drawn with a translucent status bar from the
		// start.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		setContentView(R.layout.activity_preflight_login);

		View learnMoreButton = findViewById(R.id.button_learn_more);
		learnMoreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				_externalIntentHandler.handleUri(Uri.parse(getResources().getString(R.string.preflight_learn_more_url)));
			}
		});

		View signInButton = findViewById(R.id.button_sign_in);
		signInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onPreflightSignInPressed();
			}
		});

		// SUSI Flow handling
		if (MainApplication.isPreflight())
		{
			// _statusCallback is a field initializer, so it is already set here even though it is
			// declared further down.
			_authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
			_authSessionHelper.onCreate(savedInstanceState);
		}
	}

	public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback()
	{
		@Override
		public void call(AdobeAuthSessionHelper.AdobeAuthStatus status, AdobeAuthException error)
		{
			if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn)
			{
				DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");

				final String savedAccountID = _preferenceService.getString("PreflightAccountInfo");
				final String currentAccountID = _uxAuthManager.getUserProfile().getAdobeID();

				// A missing saved id counts as a different account, so a first sign-in unpins
				// everything; signing in again with the same id keeps the pins.
				if (savedAccountID == null || !savedAccountID.equals(currentAccountID))
					_pinManager.unpinAllCollections();

				PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
			}
			else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut)
			{
				DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");
				_preflightModel.clearAccounts();
				// Clearing PreflightPublication stops PreflightDrawerActivity.onStart from jumping
				// back to the last publication.
				_preferenceService.setString("PreflightPublication", null);
			}
			else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed)
			{
				DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
			}
			else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed)
			{
				DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
			}
		}
	};

	public void onPreflightSignInPressed()
	{
		DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");

		// An existing session skips the login UI entirely.
		if (_uxAuthManager.isAuthenticated())
		{
			PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
		}
		else
			_uxAuthManager.login(new AdobeAuthSessionLauncher.Builder()
					.withActivity(this).withRequestCode(2002).build());
	}

	////////////////////////////////////////////////////
	// Activity Lifecycle functions (SUSI-related)
	//

	@Override
	protected void onStart()
	{
		super.onStart();

		if (_authSessionHelper != null)
			_authSessionHelper.onStart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (_authSessionHelper != null)
			_authSessionHelper.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (_authSessionHelper != null)
			_authSessionHelper.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (_authSessionHelper != null)
			_authSessionHelper.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (_authSessionHelper != null)
			_authSessionHelper.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The helper sees the result before super; when the helper is null, the result goes only
		// to super.
		if (_authSessionHelper != null)
			_authSessionHelper.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}
}
