/*
 * Builds a sign-in dialog in code, with an email field, a password field and a hidden error line,
 * and hands each press of its sign-in button to an AuthenticationHandler made for it in
 * onCreateDialog. The handler calls back into the public methods here to read and validate the
 * fields, show or clear errors, and show or dismiss an AuthProgressDialog found by its tag. Field
 * errors are paired with ErrorClearingTextWatchers, at most one per field, which replaceWatcher
 * swaps in. onDestroyView detaches the handler and drops any spinner before the views go.
 */
package com.elvifen.library.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;

import javax.inject.Inject;

/**
 * The credentials dialog of direct (non-web) sign-in. Its AuthenticationHandler runs the sign-in
 * and calls back here: progress, transient errors (cleared by ErrorClearingTextWatcher once a
 * field is edited) and dismissal on success.
 */
public class NativeAuthenticationFragment extends DialogFragment
{
	/**
	 * Tag under which showAuthenticationDialog adds the fragment and looks for one already shown.
	 */
	private static final String TAG = "NativeAuthenticationFragment";

	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;

	private AuthenticationHandler _authenticationHandler = null;
	private AuthProgressDialog _progressDialog = null;

	private EditText _authIdView = null;
	private EditText _passwordView = null;
	private TextView _errorView = null;
	private ErrorClearingTextWatcher _authIdWatcher = null;
	private ErrorClearingTextWatcher _passwordWatcher = null;

	public NativeAuthenticationFragment()
	{
		super();
		// Injecting in the no-argument constructor means a fragment the system recreates from
		// saved state also gets both factories before onCreateDialog runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Activity activity = getActivity();
		// A new handler for each dialog creation, given this fragment so it can call back into it.
		_authenticationHandler = _authenticationHandlerFactory.createAuthenticationHandler(this);
		// A spinner restored from saved state has no sign-in behind it any more.
		dismissProgressDialog();

		// 16 dp in pixels: at density 2.0 this is 32 px. Bottom padding is 0 because the dialog
		// buttons follow.
		final int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, 0);

		_authIdView = new EditText(activity);
		// Generated ids let clearTransientError tell the two fields apart by the id each watcher
		// carries.
		_authIdView.setId(View.generateViewId());
		_authIdView.setHint(R.string.auth_email_hint);
		_authIdView.setSingleLine(true);
		_authIdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(_authIdView);

		_passwordView = new EditText(activity);
		_passwordView.setId(View.generateViewId());
		_passwordView.setHint(R.string.auth_password_hint);
		_passwordView.setSingleLine(true);
		_passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(_passwordView);

		_errorView = new TextView(activity);
		_errorView.setVisibility(View.GONE);
		layout.addView(_errorView);

		// With null listeners, Cancel keeps the default close, while the sign-in button gets its
		// own listener on show.
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.menu_sign_in)
				.setView(layout)
				.setPositiveButton(R.string.menu_sign_in, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();

		// Set on show, so that a press does not close the dialog: it stays until signed in.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						_authenticationHandler.handleAuthentication();
					}
				});
			}
		});
		return dialog;
	}

	@Override
	public void onDestroyView()
	{
		// Null if onCreateDialog never ran.
		if (_authenticationHandler != null)
		{
			_authenticationHandler.detach();
		}
		dismissProgressDialog();
		super.onDestroyView();
	}

	public String getAuthId()
	{
		// Trimmed, so an email of only spaces counts as empty in isReadyToStartAuthentication. The
		// password is not trimmed.
		return _authIdView.getText().toString().trim();
	}

	public String getPassword()
	{
		return _passwordView.getText().toString();
	}

	/** Marks each empty field; ready when both are filled in. */
	public boolean isReadyToStartAuthentication()
	{
		// Both fields are checked before returning. With an empty email and a filled password,
		// only the email is marked and the result is false.
		String required = getString(R.string.auth_field_required);
		boolean ready = true;
		if (getAuthId().isEmpty())
		{
			_authIdView.setError(required);
			_authIdWatcher = replaceWatcher(_authIdView, _authIdWatcher, required);
			ready = false;
		}
		if (getPassword().isEmpty())
		{
			_passwordView.setError(required);
			_passwordWatcher = replaceWatcher(_passwordView, _passwordWatcher, required);
			ready = false;
		}
		return ready;
	}

	public void clearError()
	{
		_errorView.setText(null);
		_errorView.setVisibility(View.GONE);
		_authIdView.setError(null);
		_passwordView.setError(null);
	}

	/** Shows the message until either field is edited. */
	public void showTransientError(String message)
	{
		_errorView.setText(message);
		_errorView.setVisibility(View.VISIBLE);
		// Both fields get a watcher carrying the message, so editing either one clears the shared
		// error line through clearTransientError.
		_authIdWatcher = replaceWatcher(_authIdView, _authIdWatcher, message);
		_passwordWatcher = replaceWatcher(_passwordView, _passwordWatcher, message);
	}

	/**
	 * Called by the watcher of the edited field: clears its error if it still shows and drops the
	 * watcher.
	 */
	public void clearTransientError(int viewId, final ErrorClearingTextWatcher watcher, String errorText)
	{
		// An id matching neither field leaves everything unchanged.
		final EditText view = viewId == _authIdView.getId() ? _authIdView : viewId == _passwordView.getId() ? _passwordView : null;
		if (view == null)
		{
			return;
		}
		// The text is compared so that a newer, different error on the field is kept.
		if (view.getError() != null && view.getError().toString().equals(errorText))
		{
			view.setError(null);
		}
		// A null errorText never clears the error line.
		if (errorText != null && errorText.contentEquals(_errorView.getText()))
		{
			_errorView.setText(null);
			_errorView.setVisibility(View.GONE);
		}
		// The field is still telling its watchers about this edit, so the watcher goes after it.
		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				view.removeTextChangedListener(watcher);
			}
		});
		// Only a reference that still points at this watcher is cleared; a watcher already
		// replaced leaves the fields alone.
		if (watcher == _authIdWatcher)
		{
			_authIdWatcher = null;
		}
		else if (watcher == _passwordWatcher)
		{
			_passwordWatcher = null;
		}
	}

	public void showProgressDialog()
	{
		// Dismissing first keeps at most one spinner under the tag.
		dismissProgressDialog();
		_progressDialog = _authProgressDialogFactory.createAuthProgressDialog();
		_progressDialog.show(getFragmentManager(), "AuthProgressDialog");
	}

	public void dismissProgressDialog()
	{
		// When the reference is null, for example after recreation, the spinner is looked up by
		// tag. This is skipped when getFragmentManager returns null.
		if (_progressDialog == null && getFragmentManager() != null)
		{
			_progressDialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
		}
		if (_progressDialog != null)
		{
			// Allowing state loss lets this run even after state is saved, as it can from
			// onDestroyView.
			_progressDialog.dismissAllowingStateLoss();
			_progressDialog = null;
		}
	}

	private ErrorClearingTextWatcher replaceWatcher(EditText view, ErrorClearingTextWatcher old, String message)
	{
		if (old != null)
		{
			// Removing the old watcher keeps one watcher per field, so an edit triggers a single
			// clear.
			view.removeTextChangedListener(old);
		}
		ErrorClearingTextWatcher watcher = new ErrorClearingTextWatcher(this, view.getId(), message);
		view.addTextChangedListener(watcher);
		return watcher;
	}

	/**
	 * Shows the dialog in the activity unless it is already there. Does nothing for a null
	 * activity.
	 */
	public static void showAuthenticationDialog(Activity activity)
	{
		FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();
		if (fragmentManager != null)
		{
			Fragment existingFragment = fragmentManager.findFragmentByTag(TAG);
			if (existingFragment == null)
			{
				new NativeAuthenticationFragment().show(fragmentManager, TAG);
				// Running the transaction at once makes the fragment findable by tag straight
				// away, so a second call right after it adds no second dialog.
				fragmentManager.executePendingTransactions();
			}
		}
	}
}
