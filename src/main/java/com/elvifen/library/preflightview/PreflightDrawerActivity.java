/*
 * Hosts the preflight screen: a toolbar, a navigation drawer and a projects fragment. onCreate
 * builds three title/URI pairs from string resources and hands them to PreflightDrawerAdapter. It
 * also wires the toolbar to the drawer through ActionBarDrawerToggle and places a
 * PreflightProjectsFragment in the container. Each onStart may redirect, to a saved publication's
 * collection view and to the login screen when the user is not signed in. The toggle needs
 * onPostCreate and onConfigurationChanged forwarded to stay in step with the drawer.
 */
package com.elvifen.library.preflightview;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Activity that manages the Navigation Drawer.
 */
public class PreflightDrawerActivity extends DpsActivity
{
	private DrawerLayout _drawerLayout;
	private RecyclerView _drawerList;
	private ActionBarDrawerToggle _drawerToggle;
	private Toolbar _toolbar;

	/** Title of the drawer */
	private TextView _title;

	/** Adapter to populate the elements within the recycler view */
	private PreflightDrawerAdapter _drawerAdapter;

	/** List containing the elements of the settings */
	private List<Pair<String, Uri>> _drawerOptions;

	@Inject
	PreferencesService _preferencesService;

	/**
	 * Android creates activities through this no-arg constructor, so the instance asks the
	 * application's graph to inject it here; _preferencesService is needed by onStart.
	 */
	public PreflightDrawerActivity()
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preflight_drawer);

		_drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		_drawerList = (RecyclerView)findViewById(R.id.left_drawer);
		// The order of these additions sets the row order: dataset index i is shown at adapter
		// position i + 1, after the profile row.
		_drawerOptions = new ArrayList<Pair<String, Uri>>();
		//Add drawer options
		_drawerOptions.add(new Pair<String, Uri>(getResources().getString(R.string.preflight_drawer_terms_of_use), UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_url))));
		_drawerOptions.add(new Pair<String, Uri>(getResources().getString(R.string.preflight_drawer_privacy_policy),UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_privacy_policy_url))));
		_drawerOptions.add(new Pair<String, Uri>(getResources().getString(R.string.preflight_drawer_third_party_notices),UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_third_party_notices_url))));

		// The list's own size does not change with its contents, so RecyclerView can skip
		// re-measuring itself when items change.
		_drawerList.setHasFixedSize(true);
		_drawerList.setLayoutManager(new LinearLayoutManager(this));
		_drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
		_drawerList.setAdapter(_drawerAdapter);
		_toolbar = (Toolbar)findViewById(R.id.drawer_toolbar);
		setSupportActionBar(_toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The built-in title is hidden; the drawer_title TextView set below shows the text
		// instead.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		_title = (TextView)findViewById(R.id.drawer_title);
		_title.setText(R.string.preflight_my_projects);

		_drawerToggle = new ActionBarDrawerToggle(
				this,
				_drawerLayout,
				_toolbar,
				R.string.openDrawer,
				R.string.closeDrawer
		);

		// Set the drawer toggle as the DrawerListener
		_drawerToggle.setDrawerIndicatorEnabled(true);
		// As the drawer listener, the toggle updates its indicator as the drawer opens and closes.
		_drawerLayout.setDrawerListener(_drawerToggle);

		// Create the Projects fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		PreflightProjectsFragment fragment = new PreflightProjectsFragment();

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace removes any fragment already in the container, and the tag lets the fragment be
		// found later by "projects_fragment_tag".
		fragmentTransaction.replace(R.id.preflight_fragment_container, fragment, "projects_fragment_tag");
		fragmentTransaction.commit();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// A non-null saved publication sends the user straight to that publication's collection
		// view with its saved orientation; PreflightLoginActivity sets this key to null on logout.
		if (_preferencesService.getString("PreflightPublication") != null)
		{
			PreflightNavigator.goToCollectionActivity(this, _preferencesService.getString("PreflightPublication"), _preferencesService.getString("PreflightOrientation"));
		}

		// While signed out the adapter is detached, so no row is bound and the profile row never
		// asks for a user profile. After sign-in, the next onStart reattaches it.
		if (!AdobeAuthManager.sharedAuthManager().isAuthenticated())
		{
			_drawerList.setAdapter(null);
			PreflightNavigator.goToLoginActivity(this);
		}
		else if (_drawerList.getAdapter() == null)
		{
			_drawerList.setAdapter(_drawerAdapter);
		}

		// Rebinding every row refreshes, for example, the profile name and email after returning
		// from login.
		_drawerAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		_drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		_drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed()
	{
		// Back closes an open drawer first; only with the drawer closed does it leave the
		// activity.
		if (_drawerLayout.isDrawerOpen(_drawerList))
			_drawerLayout.closeDrawer(_drawerList);
		else
			super.onBackPressed();
	}
}
