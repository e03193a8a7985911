package com.elvifen.library.chrome;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.elvifen.library.R;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.FontUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's chrome theme: which named style each part of the chrome (ChromeViewType) takes, how
 * the HUD and drawer show, and where pinch zoom is allowed. The theme is read from the asset
 * chrome/theme.json, e.g.
 * <pre>
 * { "name": "Dark",
 *   "pinchZoom": ["html", "raster"],            (or true / false for every type)
 *   "hudVisibility": { "phone": "default", "tablet": "alwaysOn" },
 *   "menuVisibility": "visible",  "signInVisibility": "hidden",
 *   "views":  { "navigationBar": { "phone": "bar", "tablet": "bar" } },   ("default" for both)
 *   "styles": { "bar": { "backgroundColor": "#202020", "backgroundOpacity": 0.9, "fontSize": 16 } } }
 * </pre>
 * Without the asset there is no customization: every style is null, the HUD and drawer behave as
 * by default and pinch zoom is on.
 */
@Singleton
public class ChromeCustomization {

    /** Where the theme lives in the app's assets. */
    static final String THEME_ASSET_PATH = "chrome/theme.json";

    /** How the HUD (action bar and system bars) is shown. Only DEFAULT lets the user toggle it. */
    public enum HudVisibility {
        DEFAULT("default"),
        ALWAYS_ON("alwaysOn"),
        ALWAYS_OFF("alwaysOff"),
        STATUS_BAR_ONLY("statusBarOnly");

        private final String _key;

        HudVisibility(String key) {
            _key = key;
        }

        /** An unknown or missing value gives DEFAULT. */
        static HudVisibility fromKey(String key) {
            for (HudVisibility visibility : values()) {
                if (visibility._key.equalsIgnoreCase(key)) {
                    return visibility;
                }
            }
            return DEFAULT;
        }
    }

    /** The kinds of article content pinch zoom can be allowed for. */
    public enum PinchZoomArticleType {
        HTML,
        RASTER
    }

    private static final String HIDDEN = "hidden";
    private static final String DEVICE_DEFAULT = "default";

    private final Context _context;
    private final FontUtils _fontUtils;

    private ChromeThemeDescriptor _theme = null;
    private boolean _loaded = false;

    /** Views registered per type, so a reloaded theme restyles them. Weak: the views may go. */
    private final Map<ChromeViewType, WeakHashMap<ChromeView, Boolean>> _registered = new HashMap<>();

    @Inject
    public ChromeCustomization(Context context, FontUtils fontUtils) {
        _context = context;
        _fontUtils = fontUtils;
    }

    /**
     * (Re)reads the theme from the assets and restyles every registered view. A missing or broken
     * theme leaves the chrome uncustomized.
     */
    public synchronized void initStyles() {
        InputStream input = null;
        ChromeThemeDescriptor theme = null;
        try {
            input = _context.getAssets().open(THEME_ASSET_PATH);
            theme = parseTheme(input);
        } catch (IOException e) {
            DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "No chrome theme: %s", e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
        setTheme(theme);
    }

    /** Applies a theme (null for none) and restyles the registered views. */
    synchronized void setTheme(ChromeThemeDescriptor theme) {
        _theme = theme;
        _loaded = true;
        for (Map.Entry<ChromeViewType, WeakHashMap<ChromeView, Boolean>> entry : _registered.entrySet()) {
            ChromeStyleDescriptor descriptor = getStyleDescriptorFor(entry.getKey());
            for (ChromeView view : new ArrayList<>(entry.getValue().keySet())) {
                view.setCustomStyle(descriptor, _fontUtils);
            }
        }
    }

    private synchronized ChromeThemeDescriptor theme() {
        if (!_loaded) {
            initStyles();
        }
        return _theme;
    }

    public FontUtils getFontUtils() {
        return _fontUtils;
    }

    /**
     * The style the theme names for this type on this kind of device (phone or tablet, else
     * "default"), or null when there is none.
     */
    public ChromeStyleDescriptor getStyleDescriptorFor(ChromeViewType type) {
        ChromeThemeDescriptor theme = theme();
        if (theme == null || theme.views == null || theme.styles == null) {
            return null;
        }
        String styleName = forDevice(theme.views.get(type.toString()));
        return styleName == null ? null : theme.styles.get(styleName);
    }

    /**
     * The drawable tinted with the type's background color (useBackgroundColor) or primary color,
     * or null when the type has no style or no such color, so the caller keeps its own look.
     */
    public Drawable getCustomDrawable(ChromeViewType type, int drawableId, boolean useBackgroundColor) {
        ChromeStyleDescriptor descriptor = getStyleDescriptorFor(type);
        if (descriptor == null) {
            return null;
        }
        Integer color = useBackgroundColor ? descriptor.backgroundColor : descriptor.primaryColor;
        if (color == null) {
            return null;
        }
        Drawable drawable = ContextCompat.getDrawable(_context, drawableId);
        if (drawable == null) {
            return null;
        }
        // mutate, so the tint does not reach other users of the same resource
        drawable = drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /** Styles each non-null view with the type's style now and again whenever the theme changes. */
    public synchronized void registerViews(ChromeViewType type, ChromeView... views) {
        ChromeStyleDescriptor descriptor = getStyleDescriptorFor(type);
        WeakHashMap<ChromeView, Boolean> registered = _registered.get(type);
        if (registered == null) {
            registered = new WeakHashMap<>();
            _registered.put(type, registered);
        }
        for (ChromeView view : views) {
            if (view != null) {
                registered.put(view, Boolean.TRUE);
                view.setCustomStyle(descriptor, _fontUtils);
            }
        }
    }

    /** Gives a plain view the type's background color and opacity, where set. */
    public void registerGenericView(ChromeViewType type, View view) {
        ChromeStyleDescriptor descriptor = getStyleDescriptorFor(type);
        if (descriptor != null && view != null) {
            if (descriptor.backgroundColor != null) view.setBackgroundColor(descriptor.backgroundColor);
            if (descriptor.backgroundOpacity != null) view.setAlpha(descriptor.backgroundOpacity);
        }
    }

    public HudVisibility getHudVisibility() {
        ChromeThemeDescriptor theme = theme();
        return HudVisibility.fromKey(theme == null ? null : forDevice(theme.hudVisiblity));
    }

    /** The drawer (app menu) is hidden only when the theme says "hidden". */
    public boolean shouldHideDrawer() {
        ChromeThemeDescriptor theme = theme();
        return theme != null && HIDDEN.equalsIgnoreCase(theme.menuVisibility);
    }

    public boolean shouldHideAuthenticationFromDrawer() {
        ChromeThemeDescriptor theme = theme();
        return theme != null && HIDDEN.equalsIgnoreCase(theme.signInVisibility);
    }

    /**
     * pinchZoom true/false applies to every type; a list names the types it is on for. Without a
     * setting it is on.
     */
    public boolean shouldEnablePinchZoom(PinchZoomArticleType type) {
        ChromeThemeDescriptor theme = theme();
        Object pinchZoom = theme == null ? null : theme.pinchZoom;
        if (pinchZoom instanceof Boolean) {
            return (Boolean) pinchZoom;
        }
        if (pinchZoom instanceof List) {
            for (Object entry : (List<?>) pinchZoom) {
                if (type.name().equalsIgnoreCase(String.valueOf(entry))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private String forDevice(Map<String, String> perDevice) {
        if (perDevice == null) {
            return null;
        }
        String device = _context.getResources().getBoolean(R.bool.isTablet) ? "tablet" : "phone";
        String value = perDevice.get(device);
        return value != null ? value : perDevice.get(DEVICE_DEFAULT);
    }

    /**
     * Reads a theme. Colors are "#RRGGBB" / "#AARRGGBB" strings (or ints); a value of the wrong kind
     * is left null.
     */
    static ChromeThemeDescriptor parseTheme(InputStream input) throws IOException {
        JsonNode root = new ObjectMapper().readTree(input);
        if (root == null || !root.isObject()) {
            throw new IOException("Chrome theme is not a JSON object");
        }
        ChromeThemeDescriptor theme = new ChromeThemeDescriptor();
        theme.name = text(root.get("name"));
        theme.menuVisibility = text(root.get("menuVisibility"));
        theme.signInVisibility = text(root.get("signInVisibility"));
        theme.hudVisiblity = textMap(root.get("hudVisibility"));

        JsonNode pinchZoom = root.get("pinchZoom");
        if (pinchZoom != null && pinchZoom.isBoolean()) {
            theme.pinchZoom = pinchZoom.booleanValue();
        } else if (pinchZoom != null && pinchZoom.isArray()) {
            List<String> types = new ArrayList<>();
            for (JsonNode type : pinchZoom) {
                types.add(type.asText());
            }
            theme.pinchZoom = types;
        }

        theme.views = new HashMap<>();
        JsonNode views = root.get("views");
        if (views != null && views.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = views.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> view = it.next();
                Map<String, String> perDevice = view.getValue().isTextual()
                        ? singleton(DEVICE_DEFAULT, view.getValue().textValue())
                        : textMap(view.getValue());
                if (perDevice != null) {
                    theme.views.put(view.getKey(), perDevice);
                }
            }
        }

        theme.styles = new HashMap<>();
        JsonNode styles = root.get("styles");
        if (styles != null && styles.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = styles.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> style = it.next();
                theme.styles.put(style.getKey(), parseStyle(style.getValue()));
            }
        }
        return theme;
    }

    private static ChromeStyleDescriptor parseStyle(JsonNode node) {
        ChromeStyleDescriptor d = new ChromeStyleDescriptor();
        d.backgroundColor = color(node.get("backgroundColor"));
        d.backgroundOpacity = opacity(node.get("backgroundOpacity"));
        d.primaryColor = color(node.get("primaryColor"));
        d.primaryOpacity = opacity(node.get("primaryOpacity"));
        d.secondaryColor = color(node.get("secondaryColor"));
        d.secondaryOpacity = opacity(node.get("secondaryOpacity"));
        d.fontFace = text(node.get("fontFace"));
        d.fontSize = node.hasNonNull("fontSize") && node.get("fontSize").isNumber() ? node.get("fontSize").intValue() : null;
        d.fontColor = color(node.get("fontColor"));
        d.fontFaceHighlighted = text(node.get("fontFaceHighlighted"));
        d.fontColorHighlighted = color(node.get("fontColorHighlighted"));
        d.fontOpacityHighlighted = opacity(node.get("fontOpacityHighlighted"));
        d.hyperlinkFontFace = text(node.get("hyperlinkFontFace"));
        d.hyperlinkFontColor = color(node.get("hyperlinkFontColor"));
        return d;
    }

    private static Integer color(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isNumber()) {
            return node.intValue();
        }
        try {
            return Color.parseColor(node.asText().trim());
        } catch (IllegalArgumentException e) {
            DpsLog.w(DpsLogCategory.CHROME_CUSTOMIZATION, "Ignoring color %s", node.asText());
            return null;
        }
    }

    /** Opacities outside 0..1 are clamped. */
    private static Float opacity(JsonNode node) {
        if (node == null || !node.isNumber()) {
            return null;
        }
        return Math.max(0f, Math.min(1f, node.floatValue()));
    }

    private static String text(JsonNode node) {
        return node != null && node.isTextual() ? node.textValue() : null;
    }

    private static Map<String, String> textMap(JsonNode node) {
        if (node == null || !node.isObject()) {
            return node != null && node.isTextual() ? singleton(DEVICE_DEFAULT, node.textValue()) : null;
        }
        Map<String, String> map = new HashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            if (entry.getValue().isTextual()) {
                map.put(entry.getKey(), entry.getValue().textValue());
            }
        }
        return map;
    }

    private static Map<String, String> singleton(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
