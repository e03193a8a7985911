/*
 * Shows the signed-in user's display name and a sign-out control. onCreate wires the toolbar and
 * views from the layout, hides the role, company and address fields, and creates a logout
 * observer. onStart registers that observer and onStop unregisters it, so logout events are
 * handled only while the activity is started. Sign out opens a confirmation dialog whose positive
 * button logs out and unpins all collections; when the auth manager reports success, the observer
 * finishes the activity.
 */
package com.elvifen.library.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DpsActivity;

import javax.inject.Inject;

public class PreflightProfileActivity extends DpsActivity {
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    PinManager _pinManager;

    private TextView _titleTextView;
    private Toolbar _toolbar;
    private TextView _profileNameTextView;
    private TextView _roleNameTextView;
    private TextView _companyNameTextView;
    private TextView _addressTextView;
    private View _signOutTextView;

    private ImageView _profileAccountImageView;
    private AlertDialog _logoutDialog;

    IAdobeAuthLogoutObserver _logoutClient = null;

    /**
     * Injection happens in the constructor, so _pinManager and _deviceUtils are set before any
     * lifecycle callback runs.
     */
    public PreflightProfileActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    // region Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass onCreate runs before the layout is set and the views are looked up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preflight_profile);

        _toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        _titleTextView = (TextView) findViewById(R.id.profile_title);
        _titleTextView.setText(R.string.preflight_my_account);

        // The back arrow delegates to onBackPressed. Its accessibility description uses the
        // my-projects string rather than a generic back label.
        _toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
        _toolbar.setNavigationContentDescription(R.string.preflight_drawer_my_projects);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreflightProfileActivity.this.onBackPressed();
            }
        });

        _profileAccountImageView = (ImageView) findViewById(R.id.drawer_profile_picture);
        _profileNameTextView = (TextView) findViewById(R.id.profile_name_text_view);
        _roleNameTextView = (TextView) findViewById(R.id.role_name_text_view);
        _companyNameTextView = (TextView) findViewById(R.id.company_name_text_view);
        _addressTextView = (TextView) findViewById(R.id.address_text_view);
        _signOutTextView = findViewById(R.id.sign_out);
        _signOutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logOut();
            }
        });
        // The display name comes straight from the auth manager's current profile, with no null
        // check before use.
        AdobeAuthUserProfile userProfile = AdobeAuthManager.sharedAuthManager().getUserProfile();
        _profileNameTextView.setText(userProfile.getDisplayName());
        // Role, company and address are always hidden, so the name is the only profile detail
        // shown.
        _roleNameTextView.setVisibility(View.GONE);
        _companyNameTextView.setVisibility(View.GONE);
        _addressTextView.setVisibility(View.GONE);
        updateProfilePicture();

        // Created here and registered in onStart. Because onStart always follows onCreate, the
        // observer is non-null when it is registered.
        _logoutClient = new IAdobeAuthLogoutObserver() {
            @Override
            public void onSuccess() {
                // Logout success closes this screen. The logout itself is started from the
                // dialog's positive button.
                finish();
            }

            @Override
            public void onError(AdobeAuthException authError) {
                // A failed logout is only logged, and the screen stays open.
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", authError);
            }
        };
    }

    private void updateProfilePicture() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the observer is never left registered once the
        // activity stops.
        AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a visible sign-out dialog so it does not outlive the activity's window.
        if (_logoutDialog != null && _logoutDialog.isShowing()) {
            _logoutDialog.dismiss();
        }
        super.onDestroy();
    }

    private void logOut() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");
        // The dialog is built once per activity instance and reused on later taps.
        if (_logoutDialog == null) {
            _logoutDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.preflight_sign_out_confirmation_title)
                    .setMessage(R.string.preflight_sign_out_confirmation)
                    .setNegativeButton(R.string.preflight_sign_out_decline, null)
                    .setPositiveButton(R.string.preflight_sign_out, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout is requested first, then all collections are unpinned. The
                            // activity finishes later, when the observer receives onSuccess.
                            AdobeUXAuthManager.getSharedAuthManager().logout();
                            _pinManager.unpinAllCollections();
                        }
                    })
                    .create();
            // Dialog buttons exist only once the dialog is shown, so their view ids are assigned
            // in the show listener.
            _logoutDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button positiveButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setId(R.id.preflight_signout_dialog_positive);
                    Button negativeButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setId(R.id.preflight_signout_dialog_negative);
                }
            });
        }
        // Prevents a second show while the dialog is already visible.
        if (!_logoutDialog.isShowing()) {
            _logoutDialog.show();
        }
    }
    // endregion

}
