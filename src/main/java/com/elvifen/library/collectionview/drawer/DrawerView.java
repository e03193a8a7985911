/*
 * A vertical drawer list that takes its services from the application graph at construction and
 * hands them to a DrawerAdapter once init() has found the list view. Before init() there is no
 * list, layout manager or adapter. The collection-context and scroll methods check for the adapter
 * first, while the drawer-state methods use the layout manager directly and need init() to have
 * run. Layout passes can be switched off through a flag that onLayout() consults.
 */
package com.elvifen.library.collectionview.drawer;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class DrawerView extends LinearLayout
{
	private boolean _suppressLayout = false;
	/**
	 * These fields are package-private rather than private so the injection adapter in this
	 * package can assign them, which it does during the constructor.
	 */
	@Inject SettingsService _settingsService;
	@Inject ChromeCustomization _chromeCustomization;
	@Inject AuthenticationModel _authModel;
	@Inject EntitlementHelper _entitlementHelper;
	@Inject BackgroundExecutor _executor;
	@Inject SignalFactory _signalFactory;
	@Inject ThreadUtils _threadUtils;
	RecyclerView _list;
	LinearLayoutManager _layoutManager;
	private Context _context;

	public DrawerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_context = context;
		
		// Injection (this guy can't be constructor-injected since it's defined in XML)
		MainApplication.getApplication().getApplicationGraph().inject(this);	
	}

	public void init()
	{
		DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x init", hashCode());
		// Needs the drawer_list child to exist already. If it does not, findViewById gives null
		// and the call on _list below throws.
		_list = (RecyclerView)findViewById(R.id.drawer_list);
		_layoutManager = new LinearLayoutManager(getContext());
		_layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		_list.setLayoutManager(_layoutManager);

		DrawerAdapter adapter = new DrawerAdapter(_context, _threadUtils, _signalFactory, _authModel, _settingsService, _executor, _chromeCustomization, _entitlementHelper);
		_list.setAdapter(adapter);
	}
	
	public void setCollectionContext(CollectionContext collectionContext)
	{
		if (getDrawerAdapter()!=null)
			getDrawerAdapter().setCollectionContext(collectionContext);
		else
			DpsLog.wtf(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before drawerView was initialized.");
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Layout is skipped while suppressed.
		if (!_suppressLayout)
			super.onLayout(changed, left, top, right, bottom);
	}
	
	public void scrollToSelectedItem()
	{
		if (getDrawerAdapter() == null) return;
		
		int selectedIndex = getDrawerAdapter().getSelectedIndex();
		if (selectedIndex!=-1) {
			DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x >>> scrollToSelectedIndex %d", hashCode(), selectedIndex);
			
			// Both indices count only fully visible rows, and RecyclerView returns NO_POSITION
			// (-1) when there is none.
			int firstVisibleIndex = _layoutManager.findFirstCompletelyVisibleItemPosition();
			int lastVisibleIndex = _layoutManager.findLastCompletelyVisibleItemPosition();
			
			// Scrolls so the selected row ends up about half a visible span in from the edge
			// rather than flush with it. Example: with rows 10..16 visible and row 3 selected,
			// half the span is (16-10)/2 = 3, so the target is max(3-3, 0) = 0. With row 25
			// selected, the target is 25+3 = 28, limited to getItemCount() - 1. A selection
			// already within the visible range causes no scroll.
			if (selectedIndex < firstVisibleIndex) {
				int scrollToPosition = Math.max(selectedIndex - (lastVisibleIndex - firstVisibleIndex)/2, 0);
				_layoutManager.scrollToPosition(scrollToPosition);
			} else if (selectedIndex > lastVisibleIndex) {
				int scrollToPosition = selectedIndex + (lastVisibleIndex - firstVisibleIndex)/2;
				scrollToPosition = Math.min(scrollToPosition, getDrawerAdapter().getItemCount() - 1);
				_layoutManager.scrollToPosition(scrollToPosition);
			}
		}
	}
	
	public DrawerAdapter getDrawerAdapter()
	{
		// Before init() there is no list and therefore no adapter.
		return _list != null ? (DrawerAdapter) _list.getAdapter() : null;
	}
	
	/** Turns skipping of layout passes on or off. */
	public void setSuppressLayout(boolean suppressLayout) 
	{
		DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x suppressLayout=%s", hashCode(), suppressLayout);
		_suppressLayout = suppressLayout;
	}

	/** Returns the saved state of the list's layout manager. */
	public Parcelable getDrawerState()
	{
		// Requires init() to have run, because _layoutManager is created there.
		return _layoutManager.onSaveInstanceState();
	}
	
	public void setDrawerState(Parcelable drawerState)
	{
		DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x setDrawerState", hashCode());
		// The state is applied to the layout manager only. Like getDrawerState(), this needs
		// init() to have run first.
		_layoutManager.onRestoreInstanceState(drawerState);
	}
}
