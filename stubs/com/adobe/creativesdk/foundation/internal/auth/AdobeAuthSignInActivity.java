/* Stand-in for the maker's sign-in SDK (Creative SDK foundation), which no registry serves. Its sign-in screen signs an account in at the sign-in route of the server the app's settings name (res/raw/application_settings.xml, Endpoints/ConfigurationService: the "entitlement" endpoint's SignInWithCredentials), with the token that server issues. */
package com.adobe.creativesdk.foundation.internal.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

/**
 * The SDK's sign-in screen (AdobeUXAuthManager.login starts it for a result): email address and
 * password; a refused sign-in shows why and stays, a signed-in account finishes with RESULT_OK.
 */
public class AdobeAuthSignInActivity extends Activity
{
	private EditText _email;
	private EditText _password;
	private TextView _message;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		_email = new EditText(this);
		_email.setHint("Email address");
		_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		_password = new EditText(this);
		_password.setHint("Password");
		_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button signIn = new Button(this);
		signIn.setText("Sign in");
		signIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				signIn(_email.getText().toString(), _password.getText().toString());
			}
		});
		_message = new TextView(this);
		layout.addView(_email);
		layout.addView(_password);
		layout.addView(signIn);
		layout.addView(_message);
		setContentView(layout);
	}

	private void signIn(final String email, final String password)
	{
		_message.setText("Signing in…");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AdobeAuthManager.sharedAuthManager().signIn(email, password);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							setResult(RESULT_OK);
							finish();
						}
					});
				}
				catch (final AdobeAuthException e)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							_message.setText(e.getMessage());
						}
					});
				}
			}
		}).start();
	}
}
