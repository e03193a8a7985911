/*
 * Drives the collection screen's toolbar, app bar and status bar. setCollectionDrawerLayout
 * supplies the view tree in which the toolbar and app bar are looked up by id, and
 * setActionBarMenu supplies the menu; setFocusContent and setActionBarMenu both end in updateMenu,
 * which fits title-independent items to the focused content and current publication. hide, show,
 * toggle, lockShown and resetState all funnel into setVisible, which records the flag even before
 * a layout exists and otherwise moves the app bar and sets the window's system UI flags.
 * _lockCount blocks hide until each lockShown has its unlock.
 */
package com.elvifen.library.collectionview.controller;

import android.app.SearchManager;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.SearchEvents;
import com.elvifen.library.analytics.metrics.ReferralMetrics;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.pinning.PinView;
import com.elvifen.library.collectionview.view.CollectionDrawerLayout;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.search.DpsSearchView;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

/**
 * The HUD of the collection screen: the toolbar (title, share, refresh, search and pin actions)
 * and the system status bar. It follows the content in focus, shows and hides as the chrome
 * customization's HudVisibility allows, and stays shown while locked (e.g. while the drawer is
 * open). Main thread only.
 */
public class HudViewController {

    /**
     * Ids of the items added in code; setActionBarMenu looks them up with findItem so that calling
     * it again on a menu that already holds them adds nothing twice.
     */
    private static final int MENU_SEARCH_ID = 0x5ea4c;
    private static final int MENU_PIN_ID = 0x919;
    /**
     * Milliseconds, as passed to the app bar's ViewPropertyAnimator.
     */
    private static final long ANIMATION_DURATION = 200L;

    private final CollectionActivity _activity;
    private final ThreadUtils _threadUtils;
    private final ReferralMetrics _referralMetrics;
    private final ViewFactory _viewFactory;
    private final DeviceUtils _deviceUtils;
    private final SearchEvents _searchEvents;
    private final FontUtils _fontUtils;
    private final ChromeCustomization _chromeCustomization;

    /**
     * Null until setCollectionDrawerLayout and again after onDestroy; every reader checks for
     * null.
     */
    private CollectionDrawerLayout _drawerLayout = null;
    /**
     * Null until setActionBarMenu and again after onDestroy, in which case updateMenu and
     * openSearchView find no items.
     */
    private Menu _menu = null;
    private DpsSearchView _searchView = null;
    private PinView _pinView = null;

    private CollectionElement _focusElement = null;
    private ContentElement _focusContent = null;

    /**
     * Starts true, but resetState overwrites it from the chrome customization as soon as a layout
     * is set.
     */
    private boolean _isVisible = true;
    /**
     * Number of lockShown calls not yet matched by unlock; hide does nothing while it is above
     * zero.
     */
    private int _lockCount = 0;

    public HudViewController(CollectionActivity activity,
                             ThreadUtils threadUtils,
                             ReferralMetrics referralMetrics,
                             BackgroundExecutor executor,
                             NetworkUtils networkUtils,
                             EntitlementService entitlementService,
                             AuthenticationModel authenticationModel,
                             ViewFactory viewFactory,
                             PreferencesService preferencesService,
                             DeviceUtils deviceUtils,
                             SearchEvents searchEvents,
                             FontUtils fontUtils,
                             ChromeCustomization chromeCustomization) {
        _activity = activity;
        _threadUtils = threadUtils;
        _referralMetrics = referralMetrics;
        _viewFactory = viewFactory;
        _deviceUtils = deviceUtils;
        _searchEvents = searchEvents;
        _fontUtils = fontUtils;
        _chromeCustomization = chromeCustomization;
    }

    /** Takes the toolbar from the layout and styles it with the navigation bar style. */
    public void setCollectionDrawerLayout(CollectionDrawerLayout drawerLayout) {
        _drawerLayout = drawerLayout;
        // Looked up inside the layout just stored, so the assignment above must come first.
        Toolbar toolbar = getToolbar();
        ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        // Each style attribute is applied only when present, leaving the toolbar's own value
        // otherwise.
        if (toolbar != null && ccsd != null) {
            if (ccsd.backgroundColor != null) toolbar.setBackgroundColor(ccsd.backgroundColor);
            if (ccsd.backgroundOpacity != null) toolbar.setAlpha(ccsd.backgroundOpacity);
            if (ccsd.fontColor != null) toolbar.setTitleTextColor(ccsd.fontColor);
        }
        // Now that the app bar can be found, the starting visibility is applied without animation.
        resetState();
    }

    /** Adds the search and pin actions to the activity's menu and fits it to the focus. */
    public void setActionBarMenu(Menu menu) {
        _menu = menu;

        // When the menu already has the search item, the existing _searchView is kept as it is.
        if (menu.findItem(MENU_SEARCH_ID) == null) {
            _searchView = new DpsSearchView(_activity);
            _searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            SearchManager searchManager = (SearchManager) _activity.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Without a SearchManager the view is left without searchable info but still
                // reports queries to the activity.
                _searchView.setSearchableInfo(searchManager.getSearchableInfo(_activity.getComponentName()));
            }
            _searchView.setOnQueryTextListener(_activity);
            MenuItem searchItem = menu.add(Menu.NONE, MENU_SEARCH_ID, Menu.NONE, android.R.string.search_go);
            searchItem.setIcon(android.R.drawable.ic_menu_search);
            searchItem.setActionView(_searchView);
            // COLLAPSE_ACTION_VIEW lets openSearchView open the field with expandActionView.
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        if (menu.findItem(MENU_PIN_ID) == null) {
            // A pin view from an earlier menu is destroyed before being replaced, so only one
            // stays live.
            if (_pinView != null) {
                _pinView.onDestroy();
            }
            // If no layout has been set yet, the pin view receives a null toolbar.
            _pinView = _viewFactory.createPinView(_activity, getToolbar());
            MenuItem pinItem = menu.add(Menu.NONE, MENU_PIN_ID, Menu.NONE, "");
            pinItem.setActionView(_pinView);
            pinItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Applies the current focus to the new items, so a focus set before the menu existed is
        // not lost.
        updateMenu();
    }

    /** The title and actions follow the element now in focus. */
    public void setFocusContent(CollectionElement collectionElement, ContentElement contentElement) {
        _focusElement = collectionElement;
        _focusContent = contentElement;

        ActionBar actionBar = _activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitle(contentElement));
        }
        updateMenu();
    }

    /**
     * A null or empty title falls back to a string resource: the article one for an Article, the
     * collection one for anything else, including null content; for example a Collection titled ""
     * shows the collection fallback.
     */
    private String getTitle(ContentElement contentElement) {
        String title = contentElement == null ? null : contentElement.getTitle();
        if (title == null || title.isEmpty()) {
            title = _activity.getString(contentElement instanceof Article
                    ? R.string.menu_article_fallback : R.string.menu_collection_fallback);
        }
        return title;
    }

    /**
     * Visibility is recomputed from scratch on each call, so items follow focus changes both ways.
     */
    private void updateMenu() {
        if (_menu == null) {
            return;
        }
        Publication publication = getPublication();

        MenuItem share = _menu.findItem(R.id.social_share_button);
        if (share != null) {
            // Share needs all three: an Article in focus, a known publication and sharing enabled
            // on it; any other focus hides it.
            share.setVisible(_focusContent instanceof Article && publication != null && publication.isSocialSharingEnabled());
        }
        MenuItem refresh = _menu.findItem(R.id.refresh_button);
        if (refresh != null) {
            refresh.setVisible(_focusContent instanceof Collection);
        }
        MenuItem search = _menu.findItem(MENU_SEARCH_ID);
        if (search != null) {
            // Search depends only on the publication, not on what is in focus.
            search.setVisible(publication != null && publication.isSearchEnabled());
        }
        MenuItem pin = _menu.findItem(MENU_PIN_ID);
        if (pin != null && _pinView != null) {
            // Only a pinnable FilteredCollection shows the pin; otherwise the pin view is handed
            // nulls so it keeps no earlier collection.
            boolean pinnable = _focusContent instanceof FilteredCollection && ((FilteredCollection) _focusContent).isPinnable();
            pin.setVisible(pinnable);
            _pinView.setCollection(pinnable ? _focusElement : null, pinnable ? (FilteredCollection) _focusContent : null);
        }
    }

    private Publication getPublication() {
        // A missing application-wide reference yields null, which hides share and search.
        UnversionedReference<Publication> reference = MainApplication.getPublication();
        return reference == null ? null : reference.getCurrent();
    }

    /** Shows the HUD and opens the search field, if search is on. */
    public void openSearchView() {
        show();
        // The field opens only if updateMenu left search visible; otherwise this just shows the
        // HUD.
        MenuItem search = _menu == null ? null : _menu.findItem(MENU_SEARCH_ID);
        if (search != null && search.isVisible()) {
            // The referral is recorded against the focused element before the field opens.
            _referralMetrics.setMetrics(_focusElement, ReferralMetrics.GestureType.SEARCH);
            search.expandActionView();
            _searchView.requestFocus();
        }
    }

    public boolean isVisible() {
        return _isVisible;
    }

    public void toggle() {
        // When hide is blocked by a lock or ALWAYS_ON, toggling from shown leaves the HUD shown.
        if (_isVisible) {
            hide();
        } else {
            show();
        }
    }

    /** Does nothing while locked or when the chrome customization keeps the HUD on. */
    public void hide() {
        if (_lockCount == 0 && _chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.ALWAYS_ON) {
            setVisible(false, true);
        }
    }

    /** Does nothing when the chrome customization keeps the HUD off. */
    public void show() {
        // In ALWAYS_OFF and STATUS_BAR_ONLY modes show is a no-op, though lockShown still calls
        // setVisible directly.
        ChromeCustomization.HudVisibility visibility = _chromeCustomization.getHudVisibility();
        if (visibility != ChromeCustomization.HudVisibility.ALWAYS_OFF
                && visibility != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
            setVisible(true, true);
        }
    }

    /** Shows the HUD and keeps it shown until the matching unlock. */
    public void lockShown() {
        // Counted even when already shown, so each call needs its own unlock.
        _lockCount++;
        if (!_isVisible) {
            setVisible(true, true);
        }
    }

    public void unlock() {
        // Extra unlock calls stop at zero instead of going negative.
        if (_lockCount > 0) {
            _lockCount--;
        }
    }

    /** Puts the HUD back to the state the chrome customization starts with. */
    public void resetState() {
        // DEFAULT and ALWAYS_ON start shown; ALWAYS_OFF and STATUS_BAR_ONLY start hidden.
        ChromeCustomization.HudVisibility visibility = _chromeCustomization.getHudVisibility();
        setVisible(visibility == ChromeCustomization.HudVisibility.DEFAULT
                || visibility == ChromeCustomization.HudVisibility.ALWAYS_ON, false);
    }

    public void onDestroy() {
        // After this, _menu and _drawerLayout are null, so menu updates do nothing and setVisible
        // only records the flag.
        if (_pinView != null) {
            _pinView.onDestroy();
        }
        _menu = null;
        _drawerLayout = null;
    }

    private void setVisible(boolean visible, boolean animate) {
        // Recorded before the layout check so isVisible and toggle stay right while no layout is
        // attached.
        _isVisible = visible;
        if (_drawerLayout == null) {
            return;
        }
        View appBar = _drawerLayout.findViewById(R.id.app_bar_layout);
        if (appBar != null) {
            // Hidden means sliding up by the app bar's height plus the status bar's, so it clears
            // both; for example 168 and 72 pixels give -240.
            float translation = visible ? 0f : -(appBar.getHeight() + _deviceUtils.getStatusBarHeight());
            if (animate) {
                appBar.animate().translationY(translation).setDuration(ANIMATION_DURATION);
            } else {
                appBar.setTranslationY(translation);
            }
        }

        // the status bar stays for STATUS_BAR_ONLY and goes with the action bar otherwise
        boolean statusBarShown = visible
                || _chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.STATUS_BAR_ONLY;
        // The layout flags are always set so content is laid out behind the status bar and does
        // not shift when it hides.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!statusBarShown) {
            // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar; it is added only when neither the
            // HUD nor STATUS_BAR_ONLY keeps it.
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // Replaces all system UI flags of the decor view, not just the ones named here.
        _activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private Toolbar getToolbar() {
        // Null when no layout is attached; callers test for that.
        return _drawerLayout == null ? null : (Toolbar) _drawerLayout.findViewById(R.id.toolbar);
    }
}
