/*
 * Builds the settings screen from the preferences XML, then trims it to match the configuration:
 * the privacy item is kept only when a privacy URL is set, and the analytics and push toggles are
 * kept only outside preview mode (push also needs push enabled). The analytics and push toggles
 * pass their changes to the tracker and the push service, and the version and build rows get their
 * summaries from DeviceUtils. The dependency graph fills the injected fields in the constructor,
 * so onCreate can use them. onStart colors the list dividers once per instance, and refreshUi
 * rewrites the storage summary after the activity is created or when the storage handler fires.
 */
package com.elvifen.library.library.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.google.common.base.Strings;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.chrome.prefs.ChromeCheckBoxPreference;
import com.elvifen.library.chrome.prefs.ChromeListPreference;
import com.elvifen.library.chrome.prefs.ChromePreference;
import com.elvifen.library.chrome.prefs.ChromePreferenceCategory;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.push.PushService;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.AlertUtils;
import com.elvifen.library.utils.BackdoorUtils;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.StorageLocation;
import com.elvifen.library.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Preference fields start null and are set in onCreate by looking up keys held in string
 * resources, so they are only usable after onCreate has run.
 */
public class SettingsFragment extends PreferenceFragment {

    //<editor-fold desc="Members">

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    PushService _pushService;

    @Inject
    ChromeCustomization _chromeCustomization;

    @Inject
    SettingsService _settingsService;

    @Inject
    AlertUtils _alertUtils;

    /**
     * Used only by refreshUi, which maps the selected volume id to a StorageLocation and lists the
     * external directories.
     */
    @Inject
    StorageUtils _storageUtils;

    /**
     * Used only by refreshUi, to turn the location's total bytes into a readable size and unit for
     * the summary.
     */
    @Inject
    FileUtils _fileUtils;

    @Inject
    FontUtils _fontUtils;

    @Inject
    BackdoorUtils _backdoorUtils;

    // Preference control variables
    private PreferenceScreen _mainPreferenceScreen = null;

    /**
     * onCreate removes several items from this category, and drops the category from the screen
     * once it is empty.
     */
    private ChromePreferenceCategory _generalPreferenceGroup = null;

    private ChromeCheckBoxPreference _analyticsEnabledPreference = null;

    private ChromeCheckBoxPreference _pushEnabledPreference = null;

    private ChromeCheckBoxPreference _meteredDownloadPreference = null;

    /**
     * Found without a cast, unlike the other items, and left out of the chrome registration;
     * refreshUi sets its summary and enabled state.
     */
    private Preference _storageLocationPreference = null;

    private ChromePreference _privacyPolicyPreference = null;

    private ChromePreferenceCategory _aboutPreferenceGroup = null;

    private ChromePreference _versionPreference = null;

    private ChromePreference _buildPreference = null;

    /**
     * Given to ListView.setDividerHeight in onStart, which takes pixels.
     */
    private int DIVIDER_HEIGHT = 2;

    private ChromePreference _acknowledgementPreference = null;

    /**
     * Looked up and removed from the general category in onCreate, but still passed to the chrome
     * registration.
     */
    private ChromeListPreference _configServiceListPreference = null;

    private ChromeListPreference _publicationIdListPreference = null;

    private AlertDialog _clearDataDialog = null;

    // Signal handler

    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        // Any dispatch simply reruns refreshUi, which does nothing if the fragment is not
        // attached.
        @Override
        public void onDispatch(final Void aVoid) {
            refreshUi();
        }
    };

    // Chrome
    private boolean _alreadyCustomized = false;

    //</editor-fold>

    //<editor-fold desc="Life cycle">

    public SettingsFragment() {

        // Inject content
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * addPreferencesFromResource must run before any findPreference call, because the lookups
     * search the hierarchy that the XML inflates; a key with no match gives null.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Load backdoor
        _backdoorUtils.loadBackdoorFile();

        // Each cast expects the XML to declare that exact type; a different type throws
        // ClassCastException here.
        _mainPreferenceScreen = (PreferenceScreen) findPreference(getResources().
                getString(R.string.pref_screen_main));

        _generalPreferenceGroup = (ChromePreferenceCategory) findPreference(getResources().
                getString(R.string.pref_category_general));

        _meteredDownloadPreference = (ChromeCheckBoxPreference) findPreference(getResources().
                getString(R.string.pref_metered_download));

        _analyticsEnabledPreference = (ChromeCheckBoxPreference) findPreference(getResources().
                getString(R.string.pref_track_usage));

        _pushEnabledPreference = (ChromeCheckBoxPreference) findPreference(getResources().
                getString(R.string.pref_push_notification));

        _storageLocationPreference = findPreference(getResources().
                getString(R.string.pref_storage_location));

        _privacyPolicyPreference = (ChromePreference) findPreference(getResources().
                getString(R.string.pref_privacy_policy));

        _acknowledgementPreference = (ChromePreference) findPreference(getResources().
                getString(R.string.pref_acknowledgement));

        _aboutPreferenceGroup = (ChromePreferenceCategory) findPreference(getResources().
                getString(R.string.pref_category_about));

        _versionPreference = (ChromePreference) findPreference(getResources().
                getString(R.string.pref_version));

        _buildPreference = (ChromePreference) findPreference(getResources().
                getString(R.string.pref_build));

        // Hide Privacy option only if we didn't get one from config service
        if(Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) {
            _generalPreferenceGroup.removePreference(_privacyPolicyPreference);
        } else {
            // The URL is read again on every click, not captured here, so the click uses whatever
            // the settings service returns at that moment.
            _privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    Uri privacyPolicyUri = Uri.parse(_settingsService.
                            getString("PrivacyPolicyUrl"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, privacyPolicyUri);
                    _analyticsTracker.trackURLClick(privacyPolicyUri.toString(),
                            AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
                    startActivity(intent);

                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }

        _acknowledgementPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                Intent intent = new Intent(getActivity(), AcknowledgementActivity.class);
                startActivity(intent);

                return true;
            }
        });

        // Analytics
        if (_settingsService.isPreview()) {
            // In preview mode the toggle is removed and never gets a listener, so the opt-in state
            // is left as it is.
            _generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
        } else {
            // Initialize Analytics preference state.
            _analyticsEnabledPreference.setChecked(_analyticsTracker.isOptedIn());

            _analyticsEnabledPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(
                                Preference preference, Object newValue) {
                            // A value that is not a Boolean leaves the tracker unchanged, but the
                            // change is still accepted below.
                            if (newValue instanceof Boolean) {
                                _analyticsTracker.setPrivacyStatus((Boolean) newValue);
                            }

                            // Returning true lets the checkbox store and show the new value.
                            return true;
                        }
                    }
            );
        }

        // Push
        if (_settingsService.isPreview() || !_settingsService.isPushEnabled()) {
            // The toggle stays only if preview is off and push is enabled; for example,
            // preview=false with push disabled still removes it.
            _generalPreferenceGroup.removePreference(_pushEnabledPreference);
        } else {
            _pushEnabledPreference.setChecked(_pushService.isUserOptedIn());
            _pushEnabledPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(
                                Preference preference, Object newValue) {

                            if (newValue instanceof Boolean) {
                                _pushService.setUserPushOptIn((Boolean) newValue);
                            }

                            return true;
                        }
                    }
            );
        }

        // Removed on every run, whatever the configuration.
        _generalPreferenceGroup.removePreference(_storageLocationPreference);

        // Metered Download
        _generalPreferenceGroup.removePreference(_meteredDownloadPreference);

        // Version & Build
        String version = _deviceUtils.getMarketingVersion();
        // The marketing version becomes the Version summary and the client version becomes the
        // Build summary.
        String build = _deviceUtils.getClientVersion();

        _versionPreference.setSummary(version);
        _buildPreference.setSummary(build);

        // The endpoint and publication lists are looked up here so the registration call below can
        // include them, even though they are removed next.
        _configServiceListPreference = (ChromeListPreference)
                findPreference(getResources().getString(R.string.pref_service_endpoint));

        _publicationIdListPreference = (ChromeListPreference)
                findPreference(getResources().getString(R.string.pref_publication_id));

        // Both are removed whatever the configuration.
        _generalPreferenceGroup.removePreference(_configServiceListPreference);
        _generalPreferenceGroup.removePreference(_publicationIdListPreference);

        // Drop the general group if nothing is left in it
        if(_generalPreferenceGroup.getPreferenceCount() == 0) {
            // The count is read after every removal above, so the header goes away only when none
            // of the category's items survived them.
            _mainPreferenceScreen.removePreference(_generalPreferenceGroup);
        }

        // Chrome Registration
        _chromeCustomization.registerViews(
                ChromeViewType.SETTINGS,
                _privacyPolicyPreference,
                _acknowledgementPreference,
                _versionPreference,
                _buildPreference,
                _meteredDownloadPreference,
                _analyticsEnabledPreference,
                _pushEnabledPreference,
                _configServiceListPreference,
                _publicationIdListPreference,
                _generalPreferenceGroup,
                _aboutPreferenceGroup);
    }

    /**
     * onStart runs on every start, so the flag limits the view registration and divider styling to
     * the first start of this instance.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Chrome Customization - manually color the preferences
        if (!_alreadyCustomized) {

            // getView is non-null by now, because the view is created before onStart.
            _chromeCustomization.registerGenericView(ChromeViewType.SETTINGS, getView());

            final ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);

            // With no descriptor or no primary color, the default dividers stay, and the flag
            // below is still set, so styling is not tried again.
            if(ccsd != null && ccsd.primaryColor != null) {

                // android.R.id.list is the id of the ListView that PreferenceFragment shows its
                // items in.
                ListView preferenceList = (ListView) getView().findViewById(android.R.id.list);
                preferenceList.setDivider(new ColorDrawable(ccsd.primaryColor));
                preferenceList.setDividerHeight(DIVIDER_HEIGHT);
                // Also draws a divider above any footer views, so the colored dividers carry on to
                // the bottom.
                preferenceList.setFooterDividersEnabled(true);
            }

            // Set outside the color check, so a missing style does not make every later onStart
            // retry.
            _alreadyCustomized = true;
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the activity exists, when isAdded is true and resources can be read for the
        // summary text.
        refreshUi();
    }

    /**
     * Shows the storage selector when the storage location preference is tapped.
     */
    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
            final Preference preference) {

        // The tag lookup stops a second selector from opening when an existing one has not been
        // dismissed, for example after a quick double tap.
        if (preference == _storageLocationPreference &&
                getFragmentManager()
                        .findFragmentByTag("storageSelectorFragmentTag") == null) {

            StorageSelectorFragment fragment = new StorageSelectorFragment();
            // show only queues the transaction; running the pending transactions at once makes the
            // fragment findable by tag right away, so the next tap sees it.
            fragment.show(getFragmentManager(), "storageSelectorFragmentTag");
            // Force synchronous execution
            getFragmentManager().executePendingTransactions();
        }

        // Returning false leaves the default handling of the click to the superclass.
        return false;
    }

    //</editor-fold>

    //<editor-fold desc="Helpers">

    private void refreshUi() {
        // getResources and the preference updates need an attached activity, so a call while
        // detached returns at once.
        if (!this.isAdded()) {
            return;
        }

        // If the selected volume id maps to no location, the result is null and both the summary
        // and the enabled state stay as they were.
        StorageLocation selectedLocation = _storageUtils.getLocation(
                _storageUtils.getSelectedLocationVolumeId());

        if (selectedLocation != null) {
            if (selectedLocation.isInternal()) {
                _storageLocationPreference.setSummary(R.string.storage_location_description_internal);
            } else {
                if (selectedLocation.canWrite()) {
                    // The formatted text takes the first and second parts of the readable-size
                    // pair as its two arguments.
                    _storageLocationPreference.setSummary(
                            String.format(
                                    this.getResources().
                                            getString(R.string.storage_location_external),
                                    _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).first,
                                    _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).second));
                } else {
                    // An external location that cannot be written to gets the removed description.
                    _storageLocationPreference.setSummary(R.string.storage_location_description_removed);
                }
            }

            List<File> viableDirs = _storageUtils.getExternalStorageDirs(null);
            // Drop null entries from the directory list
            viableDirs.removeAll(Collections.singleton(null));
            // Enabled if any external directory remains or the selection is not internal; for
            // example, internal selected with a list of [null] becomes empty after the null is
            // removed, so the item is disabled.
            _storageLocationPreference.setEnabled(
                    viableDirs.size() > 0 || !selectedLocation.isInternal());

            //disable the storage preference if the device is in internal storage only
        }
    }

    //</editor-fold>
}
