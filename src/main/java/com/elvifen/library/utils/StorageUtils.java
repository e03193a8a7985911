/*
 * Keeps a list of the storage locations the app can use and stores the chosen volume id and
 * capacity in the private "StoragePrefs" preferences. The constructor subscribes to activity
 * resume and pause signals. On resume, a media broadcast receiver is registered and the list is
 * rebuilt, and on pause the receiver is removed. refreshLocations fills the list from the app's
 * external files directory and from directories built out of the SECONDARY_STORAGE and
 * EXTERNAL_STORAGE2 environment values. If the selected volume is not among them, it adds a
 * placeholder and then fires the storage-changed signal. That signal also fires whenever the
 * stored selected id changes.
 */
package com.elvifen.library.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	FileUtils _fileUtils;
	@Inject
	StorageLocationFactory _storageLocationFactory;
	
	/**
	 * Null until the first getLocations or refresh. After that the same list object is cleared and
	 * refilled, so a list returned earlier by getLocations changes in place.
	 */
	private List<StorageLocation> _locations = null;
	/**
	 * Cached copy of the stored preference, where null means it has not been read yet. The
	 * capacity field below follows the same rule.
	 */
	private String _selectedId = null;
	private Long _selectedCapacity = null;
	private SharedPreferences _sharedPreferences = null;
	
	/**
	 * Every matching media broadcast rebuilds the whole list and fires the storage-changed signal.
	 */
	private BroadcastReceiver _storageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
			refreshLocations();
		}
	};
	
	@Inject
	public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory,
			BackgroundExecutor backgroundExecutor,
			SignalFactory signalFactory,
			ActivityLifecycleService activityLifecycleService) {
		// The handler fields are declared further down, but instance field initializers run before
		// the constructor body, so they are not null here.
		activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
		activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		_sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
		_sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		// Assigned in the constructor because the field is final, before any resume can trigger
		// refreshLocations, which dispatches on it.
		_storageChangedSignal = signalFactory.createSignal();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only changes to the selected id fire the signal, and capacity changes do not.
		if (key.equals(STORAGE_SELECTED_ID_KEY)) {
			_storageChangedSignal.dispatch(null);
		}
	}
	
	public Signal<Void> getStorageChangedSignal() {
		return _storageChangedSignal;
	}
	
	public void setSelectedLocationVolumeId(String value) {
		// A write happens only when the value differs from the cache. For example, setting "sd1"
		// twice stores it once, while a null cache always leads to a write, even of null, which
		// removes the key. The write then reaches onSharedPreferenceChanged.
		if (_selectedId == null || !_selectedId.equals(value)) {
			_selectedId = value;
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			if (value != null) {
				editor.putString(STORAGE_SELECTED_ID_KEY, value);
			} else {
				editor.remove(STORAGE_SELECTED_ID_KEY);
			}
			editor.apply();
		}
	}

	public String getSelectedLocationVolumeId() {
		if (_selectedId == null) {
			// With nothing stored this falls back to "internal", which is then cached.
			_selectedId = _sharedPreferences.getString(STORAGE_SELECTED_ID_KEY, "internal");
		}
		return _selectedId;
	}
	
	public void setSelectedLocationCapacity(Long newValue) {
		if (_selectedCapacity == null || !_selectedCapacity.equals(newValue)) {
			_selectedCapacity = newValue;
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			if (newValue != null) {
				editor.putLong(STORAGE_SELECTED_CAPACITY_KEY, newValue);
			} else {
				editor.remove(STORAGE_SELECTED_CAPACITY_KEY);
			}
			editor.apply();
		}
	}
	
	public long getSelectedLocationCapacity() {
		if (_selectedCapacity == null) {
			// Defaults to 0 when nothing is stored. The cached Long is unboxed on return.
			_selectedCapacity = _sharedPreferences.getLong(STORAGE_SELECTED_CAPACITY_KEY, 0);
		}
		return _selectedCapacity;
	}
	
	public synchronized List<StorageLocation> getLocations() {
		if (_locations == null) {
			refreshLocations();
		}
		return _locations;
	}
	
	/**
	 * Objects.equal lets a null volumeId match a location whose id is null. The lock is reentrant,
	 * so the nested synchronized getLocations call does not block.
	 */
	public synchronized StorageLocation getLocation(String volumeId) {
		for (StorageLocation location : getLocations()) {
			if (Objects.equal(location.getVolumeId(), volumeId)) {
				return location;
			}
		}
		return null;
	}
	
	/**
	 * Returns one entry per environment path, in order, with null where a path is not usable. For
	 * example, SECONDARY_STORAGE "/a:/b" and EXTERNAL_STORAGE2 "/c" give three entries for
	 * <path>/Android/data/<appId>/<folder>.
	 */
	public List<File> getExternalStorageDirs(String folderName) {
		String filesFolderName;
		if (folderName != null) {
			filesFolderName = folderName;
		} else {
			filesFolderName = "files";
		}
		
		List<String> storageStrs = new ArrayList<String>();
		List<File> dirs = new ArrayList<File>();
		
		String secondaryStoragesStr = _deviceUtils.getEnv("SECONDARY_STORAGE"); 
		if (!Strings.isNullOrEmpty(secondaryStoragesStr)) {
			storageStrs.addAll(Arrays.asList(secondaryStoragesStr.split(File.pathSeparator)));
		}
		
		String externalStorage2Str = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
		if (!Strings.isNullOrEmpty(externalStorage2Str)) {
			storageStrs.add(externalStorage2Str);
		}
		
		for (String storageStr : storageStrs) {
			File dir = _fileUtils.buildPath(_fileUtils.createFile(storageStr), "Android", "data", _deviceUtils.getApplicationId(), filesFolderName);
			dir = _fileUtils.ensureDirExists(dir, FileUtils.DirectoryLocation.DATA);
			// The null entry keeps positions aligned with the paths, and callers must skip it.
			if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(dir)) {
				dirs.add(dir);
			} else {
				dirs.add(null);
			}
		}
		
		return dirs;
	}
	
	/**
	 * Gathers candidate "uil-images" directories from the app cache, the external cache, each
	 * external "cache" directory and a fixed /data/data path. The first two are added whenever
	 * they are non-null, but the later ones only if they exist as directories, so duplicates are
	 * possible.
	 */
	public List<File> getAndroidUniversalImageLoaderCacheDirectories() {
		List<File> dirs = new ArrayList<File>();
		
		File appCacheDir = MainApplication.getAppContext().getCacheDir();
		if( appCacheDir != null ) {
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal cache directory: %s", appCacheDir.toString());
			dirs.add(new File(appCacheDir, "uil-images"));
		}
		
		appCacheDir = MainApplication.getAppContext().getExternalCacheDir();
		if( appCacheDir != null ) {
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal storage cache directory: %s", appCacheDir.toString());
			dirs.add(new File(appCacheDir, "uil-images"));
		}
		

		List<File> externalCacheDirectories = getExternalStorageDirs("cache");
		for (File extCacheDir : externalCacheDirectories) {
			if (extCacheDir != null && extCacheDir.exists() && extCacheDir.isDirectory()) {
				DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] external cache directory: %s", extCacheDir.toString());
				dirs.add(new File(extCacheDir, "uil-images"));
			}
		}
		
		File worstCaseCacheDir = new File("/data/data/" + _deviceUtils.getApplicationId() + "/cache/");
		if( worstCaseCacheDir != null && worstCaseCacheDir.exists() && worstCaseCacheDir.isDirectory() ) {
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] worse-case-scenario directory: %s", worstCaseCacheDir.toString());
			dirs.add(new File(worstCaseCacheDir, "uil-images"));
		}
		
		return dirs;
	}
	
	/**
	 * Media broadcasts carry a file URI, so the filter needs the "file" scheme to match them.
	 */
	private void monitorStorage(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addDataScheme("file");
		context.registerReceiver(_storageReceiver, filter);
		
		// Rebuilds right away, because media changes while paused were not received.
		refreshLocations();
	}
	
	private void stopMonitoringStorage(Context context) {
		// unregisterReceiver throws if the receiver is not registered
		try {
			// Also reached on a pause with no earlier resume.
			context.unregisterReceiver(_storageReceiver);
		} catch (java.lang.IllegalArgumentException ex) {
		}
	}
	
	// Must be synchronized!
	private synchronized void refreshLocations() {
		// The list is created once and then reused, which keeps references handed out by
		// getLocations valid.
		if (_locations == null) {
			_locations = new ArrayList<StorageLocation>();
		}
		_locations.clear();

		// Android returns null here when shared storage is unavailable, and the entry is then
		// skipped.
		File internalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);
		if (internalStorageDir != null) {
			StorageLocation internalLocation = _storageLocationFactory.createStorageLocation(internalStorageDir);
			if (internalLocation != null) {
				_locations.add(internalLocation);
			}
		}
		
		List<File> externalStorageDirs = getExternalStorageDirs(null);
		for (File dir : externalStorageDirs) {
			if (dir != null) {
				StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
				if (location != null) {
					_locations.add(location);
				}
			}
		}
		
		// If the selected volume is not in the list, add a placeholder location for it.
		String id = getSelectedLocationVolumeId();
		// The nested getLocations sees a non-null list, so it does not recurse into
		// refreshLocations. The placeholder uses the stored capacity, which is 0 if none was
		// stored.
		if (getLocation(id) == null) {
			_locations.add(_storageLocationFactory.createStorageLocation(id, getSelectedLocationCapacity()));
		}
		
		// Dispatched while still holding this object's lock.
		_storageChangedSignal.dispatch((Void)null);
	}
	
	private final SignalFactory.SignalImpl<Void> _storageChangedSignal;
	
	/**
	 * The resumed Activity serves as the Context for registering the receiver, and the paused one
	 * for unregistering it.
	 */
	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity data) {
			monitorStorage(data);
		}
	};

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity data) {
			stopMonitoringStorage(data);
		}
	};
	
	/**
	 * Preference keys in "StoragePrefs". The id key is also compared in onSharedPreferenceChanged.
	 */
	private final static String STORAGE_SELECTED_ID_KEY = "selectedStorageId";
	private final static String STORAGE_SELECTED_CAPACITY_KEY = "selectedStorageCapacity";
}
