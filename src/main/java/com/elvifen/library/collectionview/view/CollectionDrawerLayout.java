/*
 * Extends DrawerLayout so that ChromeCustomization can switch the drawer off. It also makes the
 * layout take over gestures that begin within SWIPE_OPEN_THRESHOLD pixels of the screen's left
 * edge, and fits the toolbar, app bar and drawer around the status bar and soft navigation bar.
 * The constructor injects its dependencies from the application graph, reads the disabled flag
 * once and posts updateLayout to the UI thread. updateLayout passes _activity to the navigation
 * bar queries, so it uses whatever setActivity has stored when it runs. While the drawer is
 * disabled, openDrawer does nothing and both touch hooks return false.
 */
package com.elvifen.library.collectionview.view;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.drawer.DrawerAdapter;
import com.elvifen.library.collectionview.drawer.DrawerView;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Wrapper around the default Android DrawerLayout. It can disable the drawer,
 * only lets a gesture open the drawer when it starts near the left edge and
 * adjusts its margins for the status and soft navigation bars.
 */
public class CollectionDrawerLayout extends DrawerLayout {

    /**
     * Read once when the class loads from the drawer_swipe_open_threshold dimension, then rounded
     * to whole pixels. onTouchEvent compares the raw x of a down event with it.
     */
    public static final int SWIPE_OPEN_THRESHOLD =
            Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.drawer_swipe_open_threshold));

    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject ChromeCustomization _chromeCustomization;

    /**
     * True from an ACTION_DOWN left of SWIPE_OPEN_THRESHOLD until that gesture's ACTION_UP or
     * ACTION_CANCEL. This lets the whole gesture reach DrawerLayout while the drawer is still
     * closed.
     */
    private boolean _forceConsumeGesture = false;
    /**
     * Set only in the constructor from ChromeCustomization; nothing here changes it later.
     */
    private boolean _isDrawerDisabled = false;

    private Activity _activity = null;

    /**
     * The activity must be a DpsActivity, given the cast. The call subscribes
     * _deviceFlippedHandler so that updateLayout reruns whenever the device flips.
     */
    public void setActivity(Activity activity){
        _activity = activity;
        ((DpsActivity) _activity).getDeviceFlippedSignal().add(_deviceFlippedHandler);
    }

    public CollectionDrawerLayout(final Context context) {
        this(context, null);
    }

    public CollectionDrawerLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollectionDrawerLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Injection has to come first, because the next lines read _chromeCustomization and
        // _threadUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();
        // Deferred to the UI thread queue so that the toolbar and the other children looked up by
        // id can be added before updateLayout runs.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLayout();
            }
        }, 0, true);
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "createCollectionDrawerLayout");
    }

    @Override
    public void openDrawer(final int gravity) {
        if (!_isDrawerDisabled) {
            super.openDrawer(gravity);
            DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x openDrawer", hashCode());
            // The drawer content is looked up on every open. A missing view or adapter is simply
            // skipped.
            final DrawerView drawerView = (DrawerView) findViewById(R.id.drawer_list_container);
            if (drawerView != null) {
                // update list data if needed
                final DrawerAdapter adapter = drawerView.getDrawerAdapter();
                if (adapter != null) {
                    adapter.updateIfNeeded();
                }
                drawerView.scrollToSelectedItem();
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!_isDrawerDisabled) {
            // A gesture that starts near the left edge is consumed until it ends
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() < SWIPE_OPEN_THRESHOLD) {
                _forceConsumeGesture = true;
            }
            // Unflagged gestures reach DrawerLayout only while the left drawer is showing. Every
            // other event returns false, so it is not consumed here.
            if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
                // Recomputed on each consumed event. For example, a down below the threshold sets
                // it, each move keeps it true, and the final up clears it after being passed on.
                _forceConsumeGesture = event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL;
                super.onTouchEvent(event);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (!_isDrawerDisabled) {
            requestFocus();
            // Intercepting is tried only while the left drawer is visible, so a closed drawer
            // never takes touches from the content this way. Opening by edge swipe goes through
            // onTouchEvent instead.
            if (isDrawerVisible(Gravity.LEFT)) {
                result = super.onInterceptTouchEvent(ev);
            }
        }
        return result;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Always measure with exact sizes so the DrawerLayout does not shrink to its minimum size.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY)
        );
    }

    /**
     * The casts require the toolbar to sit in an AppBarLayout, the drawer in this DrawerLayout and
     * the app bar in a FrameLayout. A missing id or a different parent type throws here.
     */
    private void updateLayout() {
        // Keep the toolbar below the status bar.
        final View toolbar = this.findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
        toolbarLayoutParams.topMargin = _deviceUtils.getStatusBarHeight();

        // leave room for a soft navigation bar at the bottom or on either side of the screen
        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.ALWAYS_OFF) {
            final View drawer = this.findViewById(R.id.drawer);
            final DrawerLayout.LayoutParams drawerLayoutParams = (LayoutParams) drawer.getLayoutParams();
            final View appBarLayout = this.findViewById(R.id.app_bar_layout);
            final FrameLayout.LayoutParams appBarLayoutParams = (FrameLayout.LayoutParams)appBarLayout.getLayoutParams();

            drawerLayoutParams.topMargin = _deviceUtils.getStatusBarHeight();

            // Each handled position sets both app bar side margins, the drawer padding and the
            // drawer bottom margin, so moving the bar to another side clears the old values. For
            // example, a 48-pixel bar on the left gives the app bar leftMargin 48 and the drawer
            // left padding 48. Other positions leave the earlier values in place.
            final int softNavigationBarWidth = _deviceUtils.getSoftNavigationBarWidthInActivity(_activity);
            switch (_deviceUtils.getSoftNavigationBarPosition(_activity)) {
                case RIGHT:
                    appBarLayoutParams.leftMargin = 0;
                    appBarLayoutParams.rightMargin = softNavigationBarWidth;
                    drawer.setPadding(0, 0, 0, 0);
                    drawerLayoutParams.bottomMargin = 0;
                    break;
                case LEFT:
                    appBarLayoutParams.leftMargin = softNavigationBarWidth;
                    appBarLayoutParams.rightMargin = 0;
                    drawer.setPadding(softNavigationBarWidth, 0, 0, 0);
                    drawerLayoutParams.bottomMargin = 0;
                    break;
                case BOTTOM:
                    // A bottom bar only shrinks the drawer from below; app bar side margins and
                    // drawer padding are cleared.
                    appBarLayoutParams.leftMargin = 0;
                    appBarLayoutParams.rightMargin = 0;
                    drawer.setPadding(0, 0, 0, 0);
                    drawerLayoutParams.bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(_activity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Held in a final field so that setActivity always registers this same instance.
     */
    private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void aVoid) {
            // recalculate the padding for the CollectionDrawerLayout when rotating
            updateLayout();
        }
    };
}
