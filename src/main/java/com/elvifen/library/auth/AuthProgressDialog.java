package com.elvifen.library.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.elvifen.library.R;

/**
 * The spinner NativeAuthenticationFragment shows while a sign-in runs. It cannot be cancelled;
 * the fragment dismisses it when the sign-in ends.
 */
public class AuthProgressDialog extends DialogFragment
{
	public AuthProgressDialog()
	{
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(R.string.auth_signing_in));
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
