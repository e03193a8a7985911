/*
 * Base activity that records its lifecycle stage, logs each callback, registers itself as
 * MainApplication's current activity, and routes results of started activities and permission
 * prompts back to the Cordova interface that asked for them. Each Cordova request gets a local
 * code from a wrapping counter, and that code and the caller are stored in a map. onActivityResult
 * and onRequestPermissionsResult look the code up, forward the caller's original code and remove
 * the entry. An orientation listener, enabled between onResume and onPause, dispatches a flip
 * signal when the display turns by 180 degrees. onDestroy cancels purchases and drops the
 * current-activity reference if it still points here.
 */
package com.elvifen.library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.webview.DpsCordovaInterfaceImpl;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity that handles common app lifecycle operations.
 */
public abstract class DpsActivity extends AppCompatActivity
{
   /**
    * Local request codes cycle through 0 to 1023, so a 1025th outstanding request reuses code 0
    * and replaces the older entry.
    */
   private static final int MAX_CORDOVA_REQUESTS = 1024;
   /**
    * Next local code to hand out; createCordovaRequest wraps it into range before using it.
    */
   private int _requestCodeIndex = 0;
   /**
    * Used only behind null checks, so the activity still works if this field was never injected.
    */
   @Inject PurchasingService _purchasingService;
   /**
    * Set by DpsActivity$$StaticInjection; it has to be set before construction because
    * _deviceFlippedSignal is created from it in a field initializer.
    */
   @Inject static SignalFactory _signalFactory;

   private OrientationEventListener _orientationListener;
   /**
    * Written by the lifecycle callbacks and read by isActivityStopped and isActivityResumed.
    */
   private ActivityState _activityState = ActivityState.UNINITIALIZED;

   // list of active cordova requests
   private HashMap<Integer, CordovaRequest> _cordovaRequestMap = new HashMap<Integer, CordovaRequest>();

   /**
    * -1 matches no Surface rotation constant, so the first orientation event only records the
    * rotation and cannot dispatch a flip.
    */
   private int _lastRotation = -1;
   /**
    * Created once per instance; outside code subscribes through getDeviceFlippedSignal.
    */
   private SignalFactory.SignalImpl<Void> _deviceFlippedSignal = _signalFactory.createSignal();

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreate(%x)", getClass().getSimpleName(), this.hashCode(),
            savedInstanceState != null ? savedInstanceState.hashCode() : 0);
      super.onCreate(savedInstanceState);
      _activityState = ActivityState.CREATED;

      // Dispatches the flip signal when the display rotates by 180 degrees.
      _orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
      {
         @Override
         public void onOrientationChanged(int orientation)
         {
            // The sensor angle is ignored; only the display rotation is compared. For example,
            // ROTATION_90 to ROTATION_270 dispatches, while ROTATION_90 to ROTATION_0 only updates
            // _lastRotation.
            int newRotation = getWindowManager().getDefaultDisplay().getRotation();
            if (   (_lastRotation == Surface.ROTATION_0 && newRotation == Surface.ROTATION_180)
                  || (_lastRotation == Surface.ROTATION_180 && newRotation == Surface.ROTATION_0)
                  || (_lastRotation == Surface.ROTATION_90 && newRotation == Surface.ROTATION_270)
                  || (_lastRotation == Surface.ROTATION_270 && newRotation == Surface.ROTATION_90)) {
               _deviceFlippedSignal.dispatch(null);
            }
            // Stored after the check so the next event compares against this rotation.
            _lastRotation = newRotation;
         }
      };
   }

   public Signal<Void> getDeviceFlippedSignal() {
      return _deviceFlippedSignal;
   }

   @Override
   protected void onStart()
   {
      DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStart()", getClass().getSimpleName(), this.hashCode());
      super.onStart();
      _activityState = ActivityState.STARTED;
      // clearReferences undoes this in onDestroy only if MainApplication still holds this
      // activity.
      MainApplication.setCurrentActivity(this);
   }

   @Override
   protected void onResume()
   {
      DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onResume()", getClass().getSimpleName(), this.hashCode());
      super.onResume();
      // Sensor events arrive only while resumed; onPause disables the listener again.
      _orientationListener.enable();
      _activityState = ActivityState.RESUMED;
   }

   @Override
   protected void onPause()
   {
      DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onPause(), isFinishing():%b", getClass().getSimpleName(), this.hashCode(), this.isFinishing());
      super.onPause();
      _orientationListener.disable();
      _activityState = ActivityState.PAUSED;
   }

   @Override
   protected void onStop()
   {
      DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), this.hashCode(), this.isChangingConfigurations());
      super.onStop();
      _activityState = ActivityState.STOPPED;
   }

   @Override
   protected void onRestart()
   {
      DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestart()", getClass().getSimpleName(), this.hashCode());
      super.onRestart();
   }

   @Override
   protected void onDestroy()
   {
      DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onDestroy(), isFinishing():%b, isChangingConfigurations():%b",
            getClass().getSimpleName(), this.hashCode(), this.isFinishing(), this.isChangingConfigurations());
      // Runs before super.onDestroy and removes MainApplication's reference only when it names
      // this activity, so a newer activity's registration is kept.
      clearReferences();

      super.onDestroy();
      // Runs on every destroy, including one caused by a configuration change, since
      // isChangingConfigurations is not checked here.
      if (_purchasingService != null) { _purchasingService.cancelPurchases(); }

      _activityState = ActivityState.DESTROYED;
   }

   @Override
   public void onConfigurationChanged(Configuration configuration)
   {
      DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onConfigurationChanged() to %s",
            getClass().getSimpleName(), this.hashCode(), configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait");
      super.onConfigurationChanged(configuration);
   }

   /**
    * @param requestCode The request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
    * @param resultCode The integer result code returned by the child activity through its setResult().
    * @param intent An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b",
            getClass().getSimpleName(), this.hashCode(), this.isFinishing(), this.isChangingConfigurations());
      super.onActivityResult(requestCode, resultCode, intent);
      // Locks on this, the same monitor createCordovaRequest holds, so lookups and removals don't
      // interleave with new entries.
      synchronized (this)
      {
         // requestCode is the local code. For example, a plugin that asked with 42 and was
         // assigned 7 receives 42 back when the result arrives with 7.
         CordovaRequest cordovaRequest = _cordovaRequestMap.get(requestCode);
         if (cordovaRequest != null) {
            cordovaRequest.dpsCordovaInterface.onActivityResult(cordovaRequest.originalRequestCode, resultCode, intent);
            _cordovaRequestMap.remove(requestCode);
         }
      }

      // Called for every result, whether or not it matched a Cordova request.
      if (_purchasingService != null) { _purchasingService.handleActivityResult(requestCode, resultCode, intent); }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onSaveInstanceState(%x)", getClass().getSimpleName(), this.hashCode(), outState.hashCode());
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestoreInstanceState(%x)", getClass().getSimpleName(), this.hashCode(), savedInstanceState != null ? savedInstanceState.hashCode() : 0);
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void attachBaseContext(Context newBase)
   {
      super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
   }

   public void startActivityForResult(DpsCordovaInterfaceImpl cordovaInterface, Intent intent, int requestCode, Bundle bundle)
   {
      // The caller's requestCode is swapped for the local code so the result can be found in
      // _cordovaRequestMap.
      CordovaRequest create = createCordovaRequest(cordovaInterface, requestCode);
      super.startActivityForResult(intent, create.marshalledRequestCode, bundle);
   }

   @SuppressLint("NewApi")
   public void requestPermissions(DpsCordovaInterfaceImpl cordovaInterface, String[] permissions, int requestCode)
   {
      CordovaRequest create = createCordovaRequest(cordovaInterface, requestCode);
      // Same swap as for activity results; onRequestPermissionsResult maps the code back.
      super.requestPermissions(permissions, create.marshalledRequestCode);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      synchronized (this)
      {
         CordovaRequest cordovaRequest = _cordovaRequestMap.get(requestCode);
         if (cordovaRequest != null) {
            // A JSONException from the interface is logged and swallowed, and the entry is still
            // removed afterwards.
            try
            {
               cordovaRequest.dpsCordovaInterface.onRequestPermissionResult(cordovaRequest.originalRequestCode, permissions, grantResults);
            } catch (JSONException e) {
               DpsLog.e(DpsLogCategory.PLUGIN, "JSONException: Parameters fed into the method are not valid");
               e.printStackTrace();
            }
            _cordovaRequestMap.remove(requestCode);
         }
      }
   }

   /**
    * Create and save a new Cordova Request based off of a request code and an interface.
    * @param cordovaInterface - The interface to connect to this request.
    * @param requestCode - The request code of the request.
    * @return CordovaRequest - The created and saved request.
    */
   private synchronized CordovaRequest createCordovaRequest(DpsCordovaInterfaceImpl cordovaInterface, int requestCode)
   {
      // The modulo keeps the code in 0 to 1023: after code 1023 the counter holds 1024, and this
      // line turns it into 0 on the next call.
      _requestCodeIndex = _requestCodeIndex % MAX_CORDOVA_REQUESTS;
      CordovaRequest create = new CordovaRequest();
      create.dpsCordovaInterface = cordovaInterface;
      create.marshalledRequestCode = _requestCodeIndex;
      create.originalRequestCode = requestCode;
      // put returns the entry that held this code; a non-null value means an earlier request never
      // got its result and can no longer be routed.
      CordovaRequest duplicateRequest = _cordovaRequestMap.put(_requestCodeIndex, create);

      if (duplicateRequest != null)
      {
         DpsLog.w(DpsLogCategory.PLUGIN, "createCordovaRequest overwrites outstanding request");
      }
      // Incremented after use, so the first request gets code 0.
      _requestCodeIndex++;
      return create;
   }

   private void clearReferences() {
      Activity currentActivity = MainApplication.getCurrentActivity();
      if (this.equals(currentActivity))
         MainApplication.setCurrentActivity(null);
   }

   public boolean isActivityStopped()
   {
      // True only in STOPPED; a PAUSED activity makes both this and isActivityResumed return
      // false.
      return _activityState == ActivityState.STOPPED;
   }

   public boolean isActivityResumed()
   {
      return _activityState == ActivityState.RESUMED;
   }

   /**
    * CordovaRequest - struct used to save request info, including the interface called for the request
    */
   private class CordovaRequest
   {
      /**
       * The code the Cordova interface supplied, handed back to it unchanged.
       */
      public int originalRequestCode;
      public DpsCordovaInterfaceImpl dpsCordovaInterface;
      /**
       * The code actually passed to Android, in 0 to 1023, and the key in _cordovaRequestMap.
       */
      public int marshalledRequestCode;
   }

   /**
    * onRestart sets no state, so a restarted activity moves from STOPPED straight to STARTED in
    * onStart.
    */
   enum ActivityState
   {
      UNINITIALIZED,
      CREATED,
      STARTED,
      RESUMED,
      PAUSED,
      STOPPED,
      DESTROYED
   }
}
