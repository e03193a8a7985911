package com.elvifen.library;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's search service, which Robolectric's SearchManager leaves out (it knows no searchable):
 * an activity's searchable is what its manifest meta-data android.app.searchable names.
 */
@Implements(SearchManager.class)
public class ShadowSearchService
{
	@Implementation
	protected SearchableInfo getSearchableInfo(ComponentName activity) throws Exception
	{
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		return SearchableInfo.getActivityMetaData(RuntimeEnvironment.getApplication(), pm.getActivityInfo(activity, PackageManager.GET_META_DATA), 0);
	}
}
