/*
 * Shows a full-screen translucent paywall for one collection, identified by the id that showDialog
 * stores in the fragment arguments under "collectionId". onAttach fills the four injected services
 * from the application graph, and onCreateDialog depends on them being set to look up the
 * collection and build the PaywallView. onCreateDialog subscribes two signal handlers and
 * onDestroyView unsubscribes them, so they only run while the dialog exists. Either handler closes
 * the dialog: one when the user becomes signed in, the other when entitlements change for any
 * product of this collection.
 */
package com.elvifen.library.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.elvifen.library.MainApplication;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.Collection;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class PaywallDialogFragment extends DialogFragment {

    @Inject
    ViewFactory _viewFactory;
    
    @Inject
    AuthenticationModel _authenticationModel;
    
    @Inject
    EntitlementService _entitlementService;
    
    @Inject
    DatabaseUtils _databaseUtils;
    
    private Collection _collection = null;
    private PaywallView _paywallView = null;

    //////////////////////////////////////////////////////////////////
    // Signal Handlers
    //////////////////////////////////////////////////////////////////
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>()
    {
        // Reacts only to an "isSignedIn" change whose new state is signed in; signing out, or
        // changes to other properties, leave the dialog open.
        @Override
        public void onDispatch (List<PropertyChange<AuthenticationModel>> data)
        {
            for (PropertyChange<AuthenticationModel> change : data)
            {
                if (change.getPropertyName().equals("isSignedIn"))
                {
                    // dismiss all dialogs if notified that a user
                    // just finished logging in
                    if (_authenticationModel.isSignedIn())
                    {
                        // dismissAllowingStateLoss is used because the signal can fire after the
                        // activity has saved its state, where a plain dismiss() would throw.
                        dismissAllowingStateLoss();
                    }
                }
            }
        }
    };

    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>()
    {
        @Override
        public void onDispatch (List<String> productIdList)
        {
            // Collections.disjoint is true when no id is shared, so the dialog closes only if some
            // changed id belongs to this collection. For example, a changed list ["a", "b"]
            // against collection products ["b"] closes it, while ["a"] against ["b"] does not. A
            // null _collection skips the check.
            if (_collection != null && (!Collections.disjoint(productIdList, _collection.getProductIds())))
            {
                dismissAllowingStateLoss();
            }
        }
    };

    ////////////////////////////////////////////////////////////////
    // Public Operations
    ////////////////////////////////////////////////////////////////
    /**
     * Shows a subscription paywall fragment to the user.  This dialog will be
     * automatically dismissed if the user logs in successfully or if the user 
     * purchases a subscription for this collection
     */
    public static void showDialog(final Activity activity, final Collection collection)
    {
        // A null activity makes the call a no-op, but collection must be non-null because its id
        // is read.
        final FragmentManager fm = (activity == null) ? null : activity.getFragmentManager();

        if (fm != null)
        {
            // Only add the dialog if it isn't already shown in the activity
            Fragment contentDialog = fm.findFragmentByTag("PaywallDialog");
            
            if (contentDialog == null)
            {
                final PaywallDialogFragment dialogFragment = new PaywallDialogFragment();
                final Bundle bundle = new Bundle();
                bundle.putString("collectionId", collection.getId());
                
                dialogFragment.setArguments(bundle);
                dialogFragment.show(fm, "PaywallDialog");
                // Commits the show transaction at once so an immediate second call finds the tag
                // and does not add a duplicate.
                fm.executePendingTransactions();
            }
        }
    }

    public static void dismissDialog(final Activity activity)
    {
        final FragmentManager fm = (activity == null) ? null : activity.getFragmentManager();
                    
        if (fm != null)
        {
            // Only dismiss the dialog if it is currently shown in the activity
            final DialogFragment contentDialog = (DialogFragment)fm.findFragmentByTag("PaywallDialog");
            
            if (contentDialog != null)
            {
                contentDialog.dismiss();
            }
        }
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        final MainApplication mainApplication =
            (MainApplication) activity.getApplicationContext();
        // Injection must happen here, before onCreateDialog, because every injected field is null
        // until then.
        mainApplication.getApplicationGraph().inject(this);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ////////////////////////////////////////////////////////////////
        // Check arguments
        ////////////////////////////////////////////////////////////////
        final Bundle arguments = getArguments();
        // A missing bundle throws IllegalArgumentException and a bundle without the id throws
        // IllegalStateException, so no dialog is built without a collection.
        if(arguments != null) {
            String id = arguments.getString("collectionId");
            if (id != null)
                _collection = _databaseUtils.getCollection(id);
            else
                throw new IllegalStateException("Bundle should contain a Collection Id");
        } else {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }
        
        ////////////////////////////////////////////////////////////////
        // Create dialog
        ////////////////////////////////////////////////////////////////
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        ////////////////////////////////////////////////////////////////
        // Construct PaywallView with a null parent
        ////////////////////////////////////////////////////////////////
        _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);

        // Subscribing here pairs with the removals in onDestroyView; both handlers capture this
        // fragment, so a missed removal would keep it referenced by the services' signals.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
         
        ////////////////////////////////////////////////////////////////
        // Sync the paywallView with the current authentication state
        ////////////////////////////////////////////////////////////////
        _paywallView.updateAuthenticationState();
        
        ////////////////////////////////////////////////////////////////
        // Use the paywallView as the dialog content
        ////////////////////////////////////////////////////////////////
        dialog.setContentView(_paywallView);

        ////////////////////////////////////////////////////////////////
        // Pan the dialog so that the soft-keyboard is not
        // placed over it when shown
        ////////////////////////////////////////////////////////////////
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // A touch outside the paywall cancels it, closing it the same way a dismiss does.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs each time the dialog's view is torn down, including on recreation, and
        // onCreateDialog subscribes again when the dialog is rebuilt.
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }
}
