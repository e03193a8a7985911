/*
 * Tests ChromeCustomization against themes written inline. theme() parses a JSON string with
 * parseTheme and installs it with setTheme. A theme's views map sends a view name to a named entry
 * of styles, either directly or per form (phone, tablet, default), and getStyleDescriptorFor gives
 * null when that name or style is absent. Further keys steer HUD visibility, whether the drawer or
 * its sign-in are hidden, and which article kinds allow pinch zoom; the defaults apply when no
 * theme is loaded. Views registered beforehand are restyled when a theme is set.
 */
package com.elvifen.library.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.elvifen.library.chrome.ChromeCustomization.HudVisibility;
import com.elvifen.library.chrome.ChromeCustomization.PinchZoomArticleType;
import com.elvifen.library.utils.FontUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The theme rules the chrome's callers rest on: style lookup by ChromeViewType, HUD, drawer, pinch zoom. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChromeCustomizationTest {

    /**
     * JUnit builds a new test object for each method, so each test gets its own instance with no
     * theme yet.
     */
    private final ChromeCustomization _cc = new ChromeCustomization(RuntimeEnvironment.getApplication(), new FontUtils());

    /**
     * Single quotes become double quotes so the JSON can be written in Java strings without
     * escapes; a quote inside a value would be changed too.
     */
    private void theme(String json) throws IOException {
        _cc.setTheme(ChromeCustomization.parseTheme(new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void stylesAreFoundByViewTypeThroughTheViewsMap() throws IOException {
        // navigationBar gives both phone and tablet styles, and the assertions expect the phone
        // one, bar, rather than big.
        theme("{'views': {'navigationBar': {'phone': 'bar', 'tablet': 'big'}, 'toast': 'pill', 'appMenu': {'default': 'menu'},"
                + " 'search': {'phone': 'missing'}},"
                + " 'styles': {'bar': {'backgroundColor': '#102030', 'backgroundOpacity': 1.5, 'fontSize': 16, 'fontColor': 'red?'},"
                + " 'pill': {'fontColor': '#80FF0000'}, 'menu': {'secondaryColor': 255}, 'big': {}}}");

        ChromeStyleDescriptor bar = _cc.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        // #102030 becomes rgb(0x10, 0x20, 0x30) with full alpha.
        assertEquals(Integer.valueOf(Color.rgb(0x10, 0x20, 0x30)), bar.backgroundColor);
        assertEquals(Float.valueOf(1f), bar.backgroundOpacity);       // clamped to 0..1
        assertEquals(Integer.valueOf(16), bar.fontSize);
        assertNull(bar.fontColor);                                     // not a color: left unset
        // An eight-digit color keeps its alpha byte: #80FF0000 is 0x80FF0000, red at about half
        // opacity.
        assertEquals(Integer.valueOf(0x80FF0000), _cc.getStyleDescriptorFor(ChromeViewType.TOAST_STYLE).fontColor);
        // A bare number is taken as the color int: 255 is 0x000000FF.
        assertEquals(Integer.valueOf(255), _cc.getStyleDescriptorFor(ChromeViewType.APP_MENU_STYLE).secondaryColor);
        assertNull(_cc.getStyleDescriptorFor(ChromeViewType.SEARCH));      // names a style that is not there
        assertNull(_cc.getStyleDescriptorFor(ChromeViewType.SETTINGS));    // not in the theme
    }

    @Test
    public void withoutAThemeNothingIsCustomized() {
        // initStyles loads the theme from the app's assets rather than from a string, unlike
        // theme() above.
        _cc.initStyles();   // the app ships no chrome/theme.json here

        assertNull(_cc.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE));
        assertNull(_cc.getCustomDrawable(ChromeViewType.LOADING_STYLE, android.R.drawable.ic_menu_search, false));
        // With nothing loaded, the HUD is DEFAULT, neither the drawer nor its sign-in is hidden,
        // and pinch zoom is on for HTML and raster alike.
        assertEquals(HudVisibility.DEFAULT, _cc.getHudVisibility());
        assertFalse(_cc.shouldHideDrawer());
        assertFalse(_cc.shouldHideAuthenticationFromDrawer());
        assertTrue(_cc.shouldEnablePinchZoom(PinchZoomArticleType.HTML));
        assertTrue(_cc.shouldEnablePinchZoom(PinchZoomArticleType.RASTER));
    }

    @Test
    public void hudDrawerAndPinchZoomFollowTheTheme() throws IOException {
        // A pinchZoom list enables only the kinds it names: html on, raster off. menuVisibility
        // hidden hides the drawer, and signInVisibility visible keeps its sign-in.
        theme("{'hudVisibility': {'default': 'statusBarOnly'}, 'menuVisibility': 'hidden', 'signInVisibility': 'visible', 'pinchZoom': ['html']}");
        assertEquals(HudVisibility.STATUS_BAR_ONLY, _cc.getHudVisibility());
        assertTrue(_cc.shouldHideDrawer());
        assertFalse(_cc.shouldHideAuthenticationFromDrawer());
        assertTrue(_cc.shouldEnablePinchZoom(PinchZoomArticleType.HTML));
        assertFalse(_cc.shouldEnablePinchZoom(PinchZoomArticleType.RASTER));

        // sideways is not a known HUD value, so the phone entry yields DEFAULT. signInVisibility
        // hidden hides the sign-in, and pinchZoom false turns HTML zoom off.
        theme("{'hudVisibility': {'phone': 'sideways'}, 'signInVisibility': 'hidden', 'pinchZoom': false}");
        assertEquals(HudVisibility.DEFAULT, _cc.getHudVisibility());
        assertTrue(_cc.shouldHideAuthenticationFromDrawer());
        assertFalse(_cc.shouldEnablePinchZoom(PinchZoomArticleType.HTML));
    }

    @Test
    public void registeredViewsAreRestyledWhenTheThemeChanges() throws IOException {
        ChromeTextView title = new ChromeTextView(RuntimeEnvironment.getApplication());
        ChromeDrawerDivider divider = new ChromeDrawerDivider(RuntimeEnvironment.getApplication());
        // Registered under APP_MENU_STYLE before any theme exists; setTheme below must restyle
        // these views.
        _cc.registerViews(ChromeViewType.APP_MENU_STYLE, title, null, divider);

        theme("{'views': {'appMenu': 'menu'}, 'styles': {'menu': {'fontColor': '#00FF00', 'secondaryColor': '#0000FF', 'secondaryOpacity': 0.5}}}");

        assertEquals(Color.GREEN, title.getCurrentTextColor());
        // secondaryOpacity 0.5 becomes the divider's alpha, and secondaryColor becomes its
        // ColorDrawable background.
        assertEquals(0.5f, divider.getAlpha(), 0f);
        assertEquals(Color.BLUE, ((android.graphics.drawable.ColorDrawable) divider.getBackground()).getColor());
    }
}
