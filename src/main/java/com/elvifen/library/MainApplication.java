/*
 * Starts up the app process and keeps shared state in static fields: the application context and
 * instance, the activity in front, the lazily loaded publication reference, and services taken
 * from the dependency graph. onCreate stores the context and instance, then sets up Firebase and
 * optional performance logging, and calls init. init builds the Dagger ObjectGraph from
 * getModules, injects statics, caches the entity factory and settings service, and starts the
 * remaining libraries. Most static helpers read resources through getAppContext or use the cached
 * services, so they work only after onCreate has reached the matching step.
 */
package com.elvifen.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.newrelic.agent.android.NewRelic;
import com.elvifen.library.analytics.AnalyticsAppEvents;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.persistence.UpgradeHelper;
import com.elvifen.library.utils.PerformanceLogger;
import com.elvifen.library.utils.Version;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.ObjectGraph;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/******************************************************************************
** Main application
******************************************************************************/
public class MainApplication extends Application implements IAdobeAuthClientCredentials {


    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1,7);

    // The application context
    private static Context _context;

    // keep a reference to the current Activity used by creation of alertDialogs
    private static Activity _currentActivity;

    /**
     * Set in onCreate; other classes, such as InAppBrowserActivity, reach the object graph through
     * this reference.
     */
    private static MainApplication _application;

    /**
     * Starts true in each process and changes only through setIsFirstActivityLaunch.
     */
    private static boolean _isFirstActivityLaunch = true;

    /**
     * Filled lazily by getPublication or replaced by setPublication; both are static synchronized,
     * so reads and writes share the class lock.
     */
    private static UnversionedReference<Publication> _publication;

    private static EntityFactory _entityFactory;
    private static SettingsService _settingsService;

    @Override
    public void onCreate() {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "App launched");
        // These two assignments come first because isPerformance, the version and token helpers
        // and getApplication depend on them, and init calls several of those.
        MainApplication._context = getApplicationContext();
        MainApplication._application = this;

        // Initialize Firebase
        try {
            FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id))
                    .setApiKey(getString(R.string.google_api_key))
                    .setDatabaseUrl(getString(R.string.firebase_database_url))
                    .setStorageBucket(getString(R.string.storage_bucket));
            FirebaseApp.initializeApp(MainApplication.this.getApplicationContext(), builder.build());
        } catch(IllegalStateException e)
        {
            // An IllegalStateException from Firebase setup is printed and startup carries on
            // without rethrowing.
            e.printStackTrace();
        }

        if(MainApplication.isPerformance()) {
            PerformanceLogger.init(MainApplication.getAppContext());
            PerformanceLogger.timeStamp("APP_LAUNCH", "App launched");
        }

        this.init();

        super.onCreate();
    }

    /******************************************************************************
     ** Initialize application settings
     ******************************************************************************/
    protected void init() {
        // create an instance of the object graph
        _graph = ObjectGraph
                .create(getModules().toArray());

        // Inject all static dependencies
        _graph.injectStatics();

        // Kept in static fields so that getPublication and getClientSecret can use them; both
        // throw NullPointerException if called before this point.
        _entityFactory = getApplicationGraph().get(EntityFactory.class);
        _settingsService = getApplicationGraph().get(SettingsService.class);
        // Runs getDeliveryEndpoint on the background executor instead of the calling thread and
        // discards the result; an IOException is swallowed, so a failure here does not affect
        // startup.
        getApplicationGraph().get(BackgroundExecutor.class).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    _settingsService.getDeliveryEndpoint();
                } catch(IOException e)
                {
                    // do nothing
                }
            }
        });
        // Run any upgrades stored in the upgrade manager
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();

        // Call the application activityCreated method of the analytics events
        getApplicationGraph().get(AnalyticsAppEvents.class).activityCreated(this);

        // Headphones unplugged: the app's own media manager, which knows the foreground playable, pauses it
        // (the broadcast reaches receivers registered in code, not a new instance from the manifest).
        registerReceiver(getApplicationGraph().get(MediaPlaybackManager.class), new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // Only preflight builds initialize the Creative SDK foundation. In those builds a
        // non-production settings service first points the shared identity service at the staging
        // environment, so the environment is already chosen when initializeCSDKFoundation runs.
        if(MainApplication.isPreflight())
        {
            if(!_settingsService.isProduction()) {
                // Indicate to Creative CSDK, CoreSDK and the rest of our code in adobe files we are on stage
                AdobeCommonApplicationContextHolder contextHolder = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder();
                contextHolder.setApplicationContext(getApplicationContext());
                AdobeAuthIdentityManagementService mngr = AdobeAuthIdentityManagementService.getSharedInstance();
                mngr.setEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
            }
            AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
        }


        // Sets Calligraphy's default configuration so that layouts can name fonts through the
        // fontPath attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        String newRelicToken = getNewRelicToken();
        // A null or empty token resource skips NewRelic entirely. When performance logging is on,
        // the start call is bracketed by a start and an end timestamp that share the key
        // NEW_RELIC.
        if (newRelicToken != null && !newRelicToken.isEmpty()) {
            DpsLog.i(DpsLogCategory.SETTINGS,"Starting NewRelic");

            if(MainApplication.isPerformance()) {PerformanceLogger.startTimeStamp("NEW_RELIC", "NewRelic init");}
            NewRelic.withApplicationToken(newRelicToken)
                    .withApplicationVersion(getViewerVersion())
                    .withInteractionTracing(false)
                    .withLoggingEnabled(false)
                    .start(this);
            if(MainApplication.isPerformance()) {PerformanceLogger.endTimeStamp("NEW_RELIC", "NewRelic init");}
        }
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
        }



    }


    /**
     * Null until init runs, so getApplicationGraph returns null to any caller earlier in onCreate.
     */
    private ObjectGraph _graph;
    /******************************************************************************
     ** Get all the modules associated with the application.  Subclass should
     ** replace.
     ******************************************************************************/
    protected List<Object> getModules() {
        // Arrays.asList gives a fixed-size list, so an overriding subclass must build its own list
        // rather than add to this one; every module in the list is passed to ObjectGraph.create.
        return Arrays.asList(
                new ApplicationModule(this)
        );
    }

    /******************************************************************************
     ** Returns the application context for this application.
     **
     ** @return Context
     ******************************************************************************/
    public static Context getAppContext() {
        return _context;
    }

    /******************************************************************************
     ** Get the current activity
     **
     ** @return Activity
     ******************************************************************************/
    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    /******************************************************************************
     ** Set the current activity
     **
     ** @param currentActivity - The activity to set as active
     ******************************************************************************/
    public static void setCurrentActivity(Activity currentActivity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
        MainApplication._currentActivity = currentActivity;
    }

    /******************************************************************************
     ** Get the publication we are currently viewing
     **
     ** @return Publication
     ******************************************************************************/
    public static synchronized UnversionedReference<Publication> getPublication() {
        // Loads the reference once and then caches it. The key is "urn:" followed by the project
        // id, so a project id of abc gives urn:abc. A SQLException is logged and handled like a
        // missing row. When no row is found, a new publication is built from the project id and
        // publication href, saved in the background and wrapped by the entity factory. Later calls
        // return the cached object. This needs init to have set _settingsService and
        // _entityFactory.
        if(MainApplication._publication == null) {
            String href = "urn:" + _settingsService.getProjectId();
            // The DAO query also takes the shared database lock, which is nested inside the class
            // lock this method already holds.
            synchronized (UnversionedReference.DATABASE_LOCK){
                try{
                    MainApplication._publication = UnversionedReference.getDao().queryForId(href);
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e,
                        "Unable to load unversioned Publication reference from database");
                }
            }
            if(MainApplication._publication == null) {
                Publication thisPublication = _entityFactory.createPublication(
                        _settingsService.getProjectId(),
                        _settingsService.getPublicationHref());
                thisPublication.backgroundPersist();
                MainApplication._publication = _entityFactory.getOrCreateUnversionedReference(
                        thisPublication.getEntityId(), thisPublication);
            }

        }
        return MainApplication._publication;
    }

    /**
     * Turns on auto-update and queues a background save before the reference becomes the cached
     * one; a null argument throws at the first call and leaves the cache unchanged.
     */
    public static synchronized void setPublication(UnversionedReference<Publication> reference) {
        reference.setTryAutoUpdate(true);
        reference.backgroundPersist();
        MainApplication._publication = reference;
    }

    /******************************************************************************
     ** Get the application instance
     **
     ** @return MainApplication
     ******************************************************************************/
    public static MainApplication getApplication() {
        return MainApplication._application;
    }

    /******************************************************************************
     ** Get the resource as a string
     **
     ** @return String
     ******************************************************************************/
    public static String getResourceString(int id) {
        return MainApplication.getAppContext().getResources().getString(id);
    }

    /******************************************************************************
     ** Gets the application object graph bound to this application.
     **
     ** @return ObjectGraph
     ******************************************************************************/
    public ObjectGraph getApplicationGraph()
    {
        return _graph;
    }

    /******************************************************************************
     ** Returns a flag indicating whether the first activity is being launched
     **
     ** @returns boolean returns a flag indicating whether the first launch is in progress
     ******************************************************************************/
    public static boolean getIsFirstActivityLaunch() { return _isFirstActivityLaunch; }

    /******************************************************************************
     ** Sets a flag indicating whether the first activity is being launched
     **
     ******************************************************************************/
    public static void setIsFirstActivityLaunch(boolean newValue) { _isFirstActivityLaunch = newValue; }

    @Override
    public String  getClientID() {
        return "YOUR_CLIENT_ID";
    }

    @Override
    public String  getClientSecret() {
        // The result depends on the settings service's production flag, so this needs init to have
        // run; the same flag decides in init whether the staging identity environment is used.
        if(_settingsService.isProduction())
            return "YOUR_PRODUCTION_CLIENT_SECRET";
        else
            return "YOUR_STAGE_CLIENT_SECRET";
    }

    public static boolean isPreflight()
    {
        // This helper and the resource readers below go through getAppContext, so calling any of
        // them before onCreate stores the context throws NullPointerException.
        return getAppContext().getResources().getBoolean(R.bool.isPreflight);
    }
    public static boolean isPerformance() { return getAppContext().getResources().getBoolean(R.bool.isPerformance); }
    public static String getViewerVersion() {return getAppContext().getResources().getString(R.string.viewerVersion);}
    static String getNewRelicToken() {return getAppContext().getResources().getString(R.string.newRelicToken);};
    public static String getGitHash() {return getAppContext().getResources().getString(R.string.gitHash);};
    public static boolean isTablet()
    {
        return getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

}
