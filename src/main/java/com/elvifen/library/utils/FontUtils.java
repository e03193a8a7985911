/*
 * Resolves font names to Typeface objects loaded from app assets. getFontFace builds a lowercased
 * name-to-path map from a JSON manifest on its first non-null call. It then loads the typeface
 * through a static cache that all instances share. A null or unmapped name yields the sans-serif
 * default.
 */
package com.elvifen.library.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FontUtils {

    /**
     * Returned for null names and for names missing from the manifest map.
     */
    private static Typeface DEFAULT_TYPEFACE = Typeface.SANS_SERIF;

    /**
     * Relative to the assets root; the manifest holds a top-level "fonts" object whose fields each
     * carry a "fileName".
     */
    private static String FONT_MANIFEST_PATH = "fonts/font-manifest.json";
    private static String FONT_FOLDER = "fonts/";
    private static String FILE_NAME_KEY = "fileName";
    private static String FONTS_KEY = "fonts";

    /**
     * Keyed by asset path, such as "fonts/a.ttf", and static, so loaded typefaces persist across
     * FontUtils instances.
     */
    private static Hashtable<String, Typeface> _fontCache = new Hashtable<>();
    private boolean _initialized = false;
    private Map<String, String> _fontMapping;

    public static Typeface getTypefaceFromCache(String fontname, Context context) {
        Typeface tf = _fontCache.get(fontname);
        if (tf == null) {
            try {
                // On failure the method returns null without caching, so a later call retries the
                // load.
                tf = Typeface.createFromAsset(context.getAssets(), fontname);
            } catch (Exception e) {
                return null;
            }
            _fontCache.put(fontname, tf);
        }
        return tf;
    }

    @Inject
    public FontUtils() {
        _initialized = false;
        _fontMapping = new HashMap<String, String>();
    }

    public Typeface getFontFace(String value) {
        if (value == null)
            return DEFAULT_TYPEFACE;

        if (!_initialized) {
            // The flag is set even when buildFontMap hits an IOException, so the manifest is read
            // at most once per instance.
            buildFontMap();
            _initialized = true;
        }
        // Keys were lowercased when stored, so "Serif" and "serif" both match a manifest key
        // "SERIF".
        String file = _fontMapping.get(value.toLowerCase());
        if (file == null) {
            return DEFAULT_TYPEFACE;
        }
        return getTypefaceFromCache(file, MainApplication.getAppContext());
    }

    private void buildFontMap() {

        InputStream input = null;

        try {
            final AssetManager assetMng = MainApplication.getAppContext().getAssets();
            input = assetMng.open(FONT_MANIFEST_PATH);

            // create jsonNode object
            final ObjectMapper objectMapper = new ObjectMapper();
            final JsonNode root = objectMapper.readTree(input).get(FONTS_KEY);
            final Iterator<Map.Entry<String, JsonNode>> it = root.fields();

            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                String fontKey = entry.getKey();
                JsonNode fontNode = entry.getValue();
                // A fileName of "a.ttf" becomes "fonts/a.ttf", the asset path later passed to
                // getTypefaceFromCache.
                String fontFile = FONT_FOLDER + fontNode.path(FILE_NAME_KEY).textValue();

                _fontMapping.put(fontKey.toLowerCase(), fontFile);
            }

        } catch (IOException e) {
            // Entries added before the failure stay in the map, and unmapped names fall back to
            // the default typeface.
            DpsLog.i(DpsLogCategory.SETTINGS, "Something went wrong when reading the fontManifest file: %s", e.getStackTrace());
        }
    }

}
