package com.elvifen.library.auth;

import android.content.Intent;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.controller.LoadAt;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationOwner;
import com.elvifen.library.operation.OperationOwnerDelegate;
import com.elvifen.library.operation.SignInOperation;
import com.elvifen.library.operation.SignOutOperation;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Observes the {@link com.elvifen.library.auth.AuthenticationProvider} and exposes
 * sign-in state changes and sign-in/sign-out operations.
 */
@Singleton
public class AuthenticationModel implements OperationOwner
{
  /**
   * Every change of the current operation is republished as "currentStateChangingOperation", which
   * AuthenticationHandler listens for.
   */
  private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null)
  {
    @Override
    protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation)
    {
      _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "currentStateChangingOperation", oldOperation, newOperation));
    }
  };

   /**
    * This maps provider names onto model names: "isAuthenticated" becomes "isSignedIn" and
    * "isAuthenticationEnabled" becomes "hasAuthentication". Any other name is ignored.
    */
   private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> change) {
            if(change.getPropertyName().equals("isAuthenticated")) {
                    // Content state updates are skipped in preview mode
                    if(!_settingsService.isPreview()) {
                       // The unboxing requires a non-null Boolean; a null new value throws
                       // NullPointerException.
                       if ((Boolean) change.getNewValue()) {
                           // After sign-in, restricted collections try a visibility update and an
                           // update; after sign-out they are forced to update.
                           markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate();
                       } else {
                           markRestrictedContentToForceAutoUpdate();
                       }
                    }

                    // Inform listeners that it is signed in or not
                    _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
                            "isSignedIn", change.getOldValue(), change.getNewValue()));

                    // On sign-out, unpin non-entitled content and return to the top level content
                    if(!((Boolean)change.getNewValue())) {
                        // Unpinning and navigation happen even in preview mode, unlike the
                        // content-state marking above.
                        _pinManager.unpinNonEntitledCollections();

                        // This requires a current publication with top-level content; otherwise it
                        // throws.
                        CollectionElement topLevelElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
                        LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelElement.getId());
                        // The application context is used because no activity is at hand here,
                        // which is why FLAG_ACTIVITY_NEW_TASK is required.
                        Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
                        intent.putExtra("load_at", loadAt);
                        // Make sure all previous activities are removed
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MainApplication.getAppContext().startActivity(intent);
                    }
                } else if(change.getPropertyName().equals("isAuthenticationEnabled")) {
                    // Inform listeners whether authentication is available or not
                    _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
                            "hasAuthentication", change.getOldValue(), change.getNewValue()));
                }
            }
    };

  private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;
  private final AuthenticationProvider _authenticationProvider;

  @Inject OperationFactory _operationFactory;
  @Inject BackgroundExecutor _executor;
  @Inject PinManager _pinManager;
  @Inject DatabaseUtils _databaseUtils;
  @Inject SettingsService _settingsService;

  @Inject
  public AuthenticationModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider)
  {
      // Field initializers run before the constructor body, so _authenticationChangedHandler
      // already exists when it is added below.
      _changedSignal = signalFactory.createSignal();
      _authenticationProvider = authenticationProvider;
      // The handler is never removed; it lives as long as the provider keeps it.
      _authenticationProvider.getChangedSignal().add(_authenticationChangedHandler);
  }

  @Override
  public Operation<?> getCurrentStateChangingOperation()
  {
    return _operationOwnerDelegate.getCurrentStateChangingOperation();
  }

  @Override
  public void registerOperation(Operation<?> operation)
  {
      _operationOwnerDelegate.registerOperation(operation);
  }

  @Override
  public void operationComplete(Operation<?> operation)
  {
      _operationOwnerDelegate.operationComplete(operation);
  }

  @Override
  public boolean validateKey(ModificationKey key)
  {
      return _operationOwnerDelegate.validateKey(key);
  }

  public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal()
  {
    return _changedSignal;
  }

  /**
   * If there is no current operation, tries to start a SignIn operation using
   * the specified credentials.
   * @param username the user's username
   * @param password  the user's password
   * @return the newly created Operation if it could be started, or null otherwise.
   */
  public SignInOperation signIn(String username, String password) {
      // Only one state-changing operation may run at a time, so a pending sign-out blocks sign-in.
      if(getCurrentStateChangingOperation() == null) {
          SignInOperation signInOperation = _operationFactory.createSignIn(this, username, password);
          try {
              signInOperation.start(_executor);
          } catch (Operation.DoubleStartException e) {
              DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
              return null;
          }
          return signInOperation;
      } else {
          return null;
      }
  }

    /**
     * If there is no current operation, tries to start a SignOut operation.
     * @return the newly created Operation if it could be started, or null otherwise.
     */
    public SignOutOperation signOut() {
        // This is refused while any operation is current, including a sign-in.
        if(getCurrentStateChangingOperation() == null) {
            SignOutOperation signOutOperation = _operationFactory.createSignOut(this);
            try {
                signOutOperation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                return null;
            }

            return signOutOperation;
        } else {
            return null;
        }
    }

  /**
   * Returns true if there is a signed in user.
   * Proxies the authentication state of the {@link #_authenticationProvider}.
   * @return true if there is a signed in user, and false otherwise.
   */
  public boolean isSignedIn(){
        // This reads the provider's live state rather than a cached value.
        return _authenticationProvider.isAuthenticated();
  }

  /**
   * Calls the provider to check if the authentication will be done using WebView.
   */
  public boolean isAuthenticationUsingWebView(){
      return _authenticationProvider.isAuthenticationUsingWebView();
  }

  /**
   * Asks the authentication provider if authentication is enabled.
   * @return whether authentication is enabled or not
   */
  public boolean hasAuthentication(){
      return _authenticationProvider.isAuthenticationEnabled();
  }

    /**
     * Marks all unversioned references of collections with an entitlements hash
     * to be force auto updated.
     */
    public void markRestrictedContentToForceAutoUpdate() {
        List<UnversionedReference> unversionedReferenceList = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();

        // An empty list marks nothing. The raw list is iterated as typed references through an
        // unchecked conversion.
        for(UnversionedReference<FilteredCollection> reference : unversionedReferenceList){
            reference.setForceAutoUpdate(true);
            reference.backgroundPersist();
        }
    }

      /**
       * Marks all unversioned references of collections with an entitlements hash
       * to try an auto visibility update and an auto update.
       */
      public void markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate() {
          List<UnversionedReference> unversionedReferenceList = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();

          for(UnversionedReference<FilteredCollection> reference : unversionedReferenceList){
              // Both flags are set before a single persist per reference.
              reference.setTryAutoVisibilityUpdate(true);
              reference.setTryAutoUpdate(true);
              reference.backgroundPersist();
          }
      }
}
