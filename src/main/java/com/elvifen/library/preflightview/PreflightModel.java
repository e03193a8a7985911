/*
 * Holds the user's preflight master accounts in memory and on disk, refreshes them from a
 * permissions endpoint on a background executor, and announces each finished refresh through a
 * signal. The constructor injects dependencies and loads cached accounts from the entity factory.
 * refreshAccounts fetches, sorts and filters the result; setAccounts then carries logo data over
 * from the previous list, clears the MasterAccount table and persists the new list. _accounts is
 * volatile and only ever swapped for a new list, so readers such as getAccounts and
 * isPublicationViewPermitted need no lock, while setAccounts and persistAccounts synchronize with
 * each other. The class also manages one access-removed dialog, which clears the stored preflight
 * selection and routes to login or the drawer.
 */
package com.elvifen.library.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.preflight.MasterAccount;
import com.elvifen.library.model.preflight.PreflightPublication;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.AmasParser;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class PreflightModel {

    // region Members
    @Inject
    BackgroundExecutor _executor;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    AmasParser _amasParser;
    @Inject
    SettingsService _settingsService;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    PreferencesService _preferencesService;
    /**
     * Filled by static injection, not per instance. The constructor calls createSignal on it, so
     * static injection must have run before the first PreflightModel is built.
     */
    @Inject
    static SignalFactory _signalFactory;

    /**
     * Null means no accounts are known: nothing was cached, the server answered 404, or
     * clearAccounts ran. The reference is only reassigned, at construction and in setAccounts, and
     * never mutated through this field.
     */
    private volatile List<MasterAccount> _accounts = null;
    /**
     * Keeps at most one permissions request in flight. It is set when a refresh starts and cleared
     * at the end of the background task.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);

    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;

    /**
     * The dialog currently shown by showRevokeAccessPrompt and the activity it was built for. Both
     * go back to null when the user confirms.
     */
    private AlertDialog _alertDialog = null;
    private Activity _activity = null;
    // endregion

    // region Public Methods
    public PreflightModel() {
        // Injection must come first, because the next two lines use the injected _signalFactory
        // and _entityFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _accountsListRefreshed = _signalFactory.createSignal();
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }

    /**
     * Returns the live reference, which may be null; callers must not assume a list.
     */
    public List<MasterAccount> getAccounts() {
        return _accounts;
    }

    public void refreshAccounts() {
        // If a refresh is already running, this call does nothing. Callers still get that
        // refresh's outcome through the signal.
        if (_hasCalledForAmasPermission.compareAndSet(false, true)) {
            AdobeAuthIdentityManagementService adobeAuthIdentityManagementService =
                    AdobeAuthIdentityManagementService.getSharedInstance();
            // The access token is read on the calling thread and captured as a final local for the
            // background task.
            final String token = adobeAuthIdentityManagementService.getAccessToken();

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Builds a request to the configured auth endpoint plus "/permissions",
                        // sending the token as a Bearer authorization header.
                        Request request = _httpUtils.createRequestBuilder()
                                .url(_settingsService.getAuthEndpoint() + "/permissions")
                                .addHeader("Authorization", "Bearer " + token)
                                .addHeader("x-dps-api-key", "dps-int-Android-previewer")
                                .build();

                        // A blocking call, acceptable here because it runs on the executor.
                        // Network failures surface as IOException and are caught below.
                        Response response = _httpUtils.getHttpClient().newCall(request).execute();
                        ResponseBody body = response.body();

                        try {
                            if (response.isSuccessful()) {
                                List<MasterAccount> accounts =
                                        _amasParser.parsePermissionResponse(body.byteStream());

                                // Preprocessing: order the projects, and in the case that the user doesn't have
                                // master_admin permission, filter out the non-content-related projects
                                if (accounts != null) {
                                    for (MasterAccount account : accounts) {
                                        List<PreflightPublication> projects = account.getPublications();
                                        // Sorts each account's publications in place using their
                                        // natural ordering.
                                        Collections.sort(projects);
                                        // Only accounts without master_admin are filtered. A
                                        // publication whose permissions include, say,
                                        // "producer_preview" is kept; one that shares no
                                        // permission with the list below, including one with no
                                        // permissions at all, is removed.
                                        if (!account.getPermissions().contains("master_admin")) {
                                            List<String> listoContentPermissions = Arrays.asList(
                                                    "producer_content_add",
                                                    "producer_content_delete",
                                                    "producer_content_view",
                                                    "producer_content_publish",
                                                    "producer_preview",
                                                    "producer_layout_add",
                                                    "producer_layout_delete",
                                                    "producer_layout_view",
                                                    "producer_layout_publish"
                                            );
                                            for (Iterator<PreflightPublication> iterator = projects.iterator(); iterator.hasNext(); ) {
                                                PreflightPublication publication = iterator.next();
                                                if (Collections.disjoint(publication.getPermissions(), listoContentPermissions)) {
                                                    iterator.remove();
                                                }
                                            }
                                        }
                                    }
                                }

                                // If the parser returned null, this clears the stored accounts
                                // just as a 404 does.
                                setAccounts(accounts);
                            } else {
                                // Only 404 clears the accounts. Any other failing status keeps the
                                // previous list and is only logged, and a 404 is logged too.
                                switch (response.code()) {
                                    case 404: // not found, no projects for this account
                                        setAccounts(null);
                                        break;
                                }
                                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS",
                                        response.code());
                            }
                        } finally {
                            // Closes the body even when parsing or filtering throws.
                            if (body != null) {
                                body.close();
                            }
                        }
                    } catch (IOException e) {
                        // Neither handler rethrows, so the dispatch below runs after every failure
                        // as well as after success.
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    } catch (RuntimeException e) {
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to process AMAS response");
                    }

                    // Listeners get whatever _accounts now holds, which is the previous list when
                    // the request failed. The flag is cleared only after dispatch, so a
                    // refreshAccounts call made from inside a listener is ignored.
                    _accountsListRefreshed.dispatch(_accounts);
                    _hasCalledForAmasPermission.set(false);
                }
            });
        }
    }

    public boolean isPublicationViewPermitted(String publicationID) {
        // Reads the volatile field once, so the null check and the loop see the same list. The
        // lookup is a linear scan over every publication of every account.
        List<MasterAccount> accounts = _accounts;
        if (publicationID == null || accounts == null || accounts.isEmpty()) {
            return false;
        }
        for (MasterAccount account : accounts) {
            for (PreflightPublication publication : account.getPublications()) {
                if (publication.getId().equals(publicationID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void showRevokeAccessPrompt(final Activity activity) {

        // The existing dialog is reused only for the same activity (Objects.equals also matches
        // two nulls), and it is re-shown if it was hidden.
        if (_alertDialog != null && Objects.equals(_activity, activity)) {
            if (!_alertDialog.isShowing()) {
                _alertDialog.show();
            }
        } else {
            // For a different activity, a new dialog is built and becomes the tracked one.
            _activity = activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setTitle(activity.getResources().getString(R.string.preflight_access_removed_title));
            builder.setMessage(activity.getResources().getString(R.string.preflight_access_removed_body));
            builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the stored publication and orientation under the same key names that
                    // PreflightNavigator uses for its collection intent extras. It then sends the
                    // user to login if unauthenticated, otherwise to the drawer.
                    _preferencesService.setString("PreflightOrientation", null);
                    _preferencesService.setString("PreflightPublication", null);
                    if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
                        PreflightNavigator.goToLoginActivity(_activity);
                    } else {
                        PreflightNavigator.goToDrawerActivity(_activity);
                    }
                    _alertDialog = null;
                    _activity = null;
                }
            });
            // The dialog cannot be cancelled, so the OK button is the only way out and its handler
            // always runs the reset.
            builder.setCancelable(false);
            _alertDialog = builder.show();
        }
    }

    public void clearAccounts() {
        setAccounts(null);
    }

    /**
     * Synchronized with persistAccounts, so a clear-and-persist sequence cannot interleave with
     * another one.
     */
    private synchronized void setAccounts(List<MasterAccount> accounts) {
        List<MasterAccount> newValue = null;
        if (accounts != null) {
            // Copies the list but not the MasterAccount objects, which stay shared with the
            // caller.
            newValue = new ArrayList<>(accounts);
        }

        // Copy the logos from the existing accounts to the new accounts
        if (newValue != null && _accounts != null) {
            // Maps publication id to (logo URL, edge auth token), taking only publications where
            // both values are present. If ids repeat, the last one wins. For example, if the old
            // "p1" had a logo and token, the new "p1" receives them through setLogo.
            Map<String, Pair<String, String>> logos = new HashMap<>();
            for (MasterAccount account : _accounts) {
                for (PreflightPublication pub : account.getPublications()) {
                    String logo = pub.getLogoUrl();
                    String edgeAuthToken = pub.getLogoEdgeAuthToken();
                    if (logo != null && edgeAuthToken != null) {
                        logos.put(pub.getId(), new Pair<>(logo, edgeAuthToken));
                    }
                }
            }
            for (MasterAccount account : newValue) {
                for (PreflightPublication pub : account.getPublications()) {
                    Pair<String, String> pair = logos.get(pub.getId());
                    if (pair != null) {
                        pub.setLogo(pair.first, pair.second);
                    }
                }
            }
        }

        // Clear the cached accounts on disk
        try {
            // The whole table is wiped before the new list is persisted, and only when the table
            // exists. An SQLException is logged, and the method still goes on to assign and
            // persist.
            if (MasterAccount.getDao().isTableExists()) {
                _persistenceManager.clearTable(MasterAccount.class);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }

        // Assigned before persistAccounts, because that method reads the field. With null nothing
        // is written, which leaves the table empty.
        _accounts = newValue;
        persistAccounts();
    }

    public synchronized void persistAccounts() {
        if (_accounts != null) {
            for (MasterAccount account : _accounts) {
                // Each account schedules its own background write.
                account.backgroundPersist();
            }
        }
    }
    // endregion
}
