package com.elvifen.library.auth;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.ViewerException;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.SignInOperation;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Drives the sign-in process for a {@link com.elvifen.library.auth.NativeAuthenticationFragment}.
 */
public class AuthenticationHandler {
    /**
     * Constructor.
     * @param authFragment  the {@link com.elvifen.library.auth.NativeAuthenticationFragment}
     */
    protected AuthenticationHandler(NativeAuthenticationFragment authFragment){
        // The null check fails here rather than at the first sign-in attempt.
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        if(authFragment == null) {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }
        _authFragment = authFragment;
    }

    @Inject
    ThreadUtils _threadUtils;

    @Inject AuthenticationModel _authenticationModel;

    @SuppressWarnings("unchecked")
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            // A dispatch may carry several changes; only "currentStateChangingOperation" is acted
            // on.
            for (PropertyChange<AuthenticationModel> change : data) {
                // Check if the operation changed
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation<?> currentOp = _authenticationModel.getCurrentStateChangingOperation();
                    if (currentOp instanceof SignInOperation) {
                        SignInOperation signInOperation = (SignInOperation)currentOp;
                        // This also catches sign-in operations that were not started through
                        // handleAuthentication.
                        signInOperation.getWorkDoneSignal().addOnce(_signInDoneHandler);
                    }
                }
            }
        }
    };

    // Wait for the sign-in operation to end and get the possible Throwable
    // so that we can check if the authentication failed or it has succeeded.
    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // The throwable is read on the dispatching thread, and only the response is posted.
            final Throwable throwable = operation.getThrowable();
            // Fragment and dialog calls must run on the UI thread, and the done signal may fire
            // from the background executor.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    respondToAuthentication(throwable);
                }
            });
        }
    };

    private final NativeAuthenticationFragment _authFragment;

    public void handleAuthentication() {
        // Clearing first keeps errors from an earlier attempt from showing after this one.
        _authFragment.clearError();

        // Errors have been cleared, so now we need to check if we are ready
        // to start the authentication process.
        if (_authFragment.isReadyToStartAuthentication()) {
            _authFragment.showProgressDialog();

            // Observe the model so the sign-in result is picked up.
            attach();
            // attach() runs before signIn so the operation change dispatched when the operation
            // starts is observed.
            SignInOperation op = _authenticationModel.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
            // Null means no sign-in started, because another state-changing operation was running
            // or the start failed.
            if(op != null) {
                op.getWorkDoneSignal().add(_signInDoneHandler);
            }
        }
    }

    /**
     * Attach the Signal handlers that observe the main model.
     */
    public void attach(){
        _authenticationModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    /**
     * Detach the Signal handlers that observe the main model.
     */
    public void detach(){
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        // The change handler is removed first so no further done handler is added while detaching.
        _authenticationModel.getChangedSignal().remove(_changeHandler);

        // Stop listening to a sign-in operation that may still be running.
        Operation<?> oldOp = _authenticationModel.getCurrentStateChangingOperation();
        // The instanceof test also covers a null current operation.
        if (oldOp instanceof SignInOperation) {
            ((SignInOperation)oldOp).getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    /**
     * This is a callback from {@link #_signInDoneHandler}.
     * If signed in, the fragment is dismissed. Otherwise, if {@link com.elvifen.library.ViewerException#temporary}
     * is {@code true} a generic temporary error is shown, otherwise a generic
     * permanent authentication failed message is shown.
     * @param throwable a throwable signaling there was an authentication error
     */
    public void respondToAuthentication(Throwable throwable){
        // The progress dialog is dismissed on every outcome.
        _authFragment.dismissProgressDialog();

        if(_authenticationModel.isSignedIn()){
            // The state-loss variant is used because the callback is posted and may run after the
            // fragment's state was saved.
            _authFragment.dismissAllowingStateLoss();
        } else if (throwable instanceof ViewerException && ((ViewerException)throwable).temporary){
            _authFragment.showTransientError(MainApplication.getResourceString(R.string.authenticationFailedTemporary));
        } else {
            _authFragment.showTransientError(MainApplication.getResourceString(R.string.authenticationFailedNotTemporary));
        }

        // Detaching last means success and failure both stop observing the model.
        detach();
    }
}
