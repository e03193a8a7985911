/*
 * Watches a text field and, after the user edits it, asks the authentication fragment to clear the
 * transient error tied to that view, passing itself along with the view ID and error text.
 */
package com.elvifen.library.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher {

    private String _errorText = null;
    /**
     * -1 is only the initial value; the constructor always overwrites it.
     */
    private int _myViewId = -1;
    private NativeAuthenticationFragment _authFragment = null;

    public ErrorClearingTextWatcher(NativeAuthenticationFragment authFragment, int myViewId, String myError)
    {
        _authFragment = authFragment;
        _myViewId = myViewId;
        _errorText = myError;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires after every edit, so the error is cleared as soon as the user starts correcting
        // the field.
        _authFragment.clearTransientError(_myViewId, this, _errorText);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do until after Text is changed.
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do.
    }

    public String getErrorText() {
        return _errorText;
    }
}
