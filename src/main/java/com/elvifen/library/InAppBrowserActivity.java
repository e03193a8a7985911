/*
 * Hosts one retained browser fragment in the activity layout and colours the window and status bar
 * from the injected chrome customization. The constructor injects from the application graph, so
 * _chromeCustomization is set before onCreate reads it in customizeChrome. On a fresh start the
 * fragment is added under the key "browser_fragment". On recreation it is looked up by that same
 * key, which onSaveInstanceState writes, and it is added again only if the lookup finds nothing.
 */
package com.elvifen.library;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.webview.InAppBrowserFragment;

import javax.inject.Inject;

public class InAppBrowserActivity extends DpsActivity {

///////////////////////////////
//  Members
///////////////////////////////
    private Fragment _fragment = null;

///////////////////////////////
//  Constructor
///////////////////////////////
	public InAppBrowserActivity()
	{
		// Injecting here needs MainApplication.onCreate to have built the graph first; before that
		// getApplicationGraph returns null and this line throws.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

///////////////////////////////
//  Lifecycle
///////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        // A null bundle means a fresh start, so a new fragment is created; with a bundle the
        // fragment manager restores the fragment itself and only this reference has to be
        // recovered.
        if(savedInstanceState == null)
        {
            addFragment();
        }
        else
        {
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
            if(_fragment == null) addFragment(); // shouldn't be null, but if it is, add a new now
        }
        customizeChrome();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
	}

	/**
	 * Add the browser fragment to the container.
	 */
	private void addFragment()
	{
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        _fragment = new InAppBrowserFragment();
        // Retaining keeps the same fragment instance across configuration changes.
        _fragment.setRetainInstance(true);
        fragmentTransaction.add(R.id.in_app_webview_container, _fragment, "browser_fragment");
        fragmentTransaction.commit();
	}

    /**
     * Set the window background and the color for statusbar. The statusbar color only works with Android 5.0 (Lolipop) or greater.
     *
     */
    private void customizeChrome()
    {
        ChromeStyleDescriptor baseStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
        if(baseStyleDescriptor != null && baseStyleDescriptor.backgroundColor != null) {
            ColorDrawable colorDrawable = new ColorDrawable(baseStyleDescriptor.backgroundColor);
            getWindow().setBackgroundDrawable(colorDrawable);
        }

        ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
        if(statusBarStyleDescriptor != null && statusBarStyleDescriptor.backgroundColor != null)
        {
            Window window = getWindow();

            // The flag is added on every API level once a status-bar colour is configured, but the
            // colour is applied only from Lollipop (API 21), where setStatusBarColor exists.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
            }
        }
    }

//region Overrides
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves under the key that onCreate reads back; skipped when no fragment was ever set.
        if(_fragment != null) getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
    }
//endregion Overrides

    @Inject ChromeCustomization _chromeCustomization;
}
