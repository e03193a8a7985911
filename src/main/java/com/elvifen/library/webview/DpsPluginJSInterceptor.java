/*
 * On first lookup, builds a shared list of plugin script names: the two Cordova defaults plus each
 * path found in the bundled www/cordova_plugins.js. It then answers whether a request URL ends
 * with one of those names. getPluginJSAssetPath calls initialize first, which fills the static
 * list once per process; later calls only scan the list in insertion order.
 */
package com.elvifen.library.webview;

import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Maps requests for the Cordova js plugin files to their paths in the asset manager.
 */
@Singleton
public class DpsPluginJSInterceptor {

    /**
     * Static, so all instances share the one list that initialize fills.
     */
    private static List<String> _pluginJSList = new ArrayList<>();
    private static final Pattern _pattern = Pattern.compile("\"file\": ");
    /**
     * One matcher is reused, reset to each line that initialize reads.
     */
    private static final Matcher _matcher = _pattern.matcher("");
    private static final AtomicBoolean _initialized = new AtomicBoolean(false);

    @Inject
    public DpsPluginJSInterceptor() {}

    /**
     * Return Asset subdirectory path with allowed file, or null if none.
     * @param url request url.
     * @return the asset path of the plugin js file, or null.
     */
    public String getPluginJSAssetPath(String url) {
        initialize();
        for (String pluginJS : _pluginJSList) {
            // Suffix match, first hit in list order wins: a url ending in "/cordova.js" yields
            // "www/cordova.js".
            if (url.endsWith(pluginJS)) {
                return "www/" + pluginJS;
            }
        }

        // Null when nothing matches, which is also the result for plugin scripts if the asset
        // could not be read.
        return null;
    }

    private synchronized void initialize() {
        //Initialize only once!!
        if (!_initialized.getAndSet(true)) {
            InputStream ins = null;
            try {
                //Default allowed Cordova Files - DON'T MODIFY!!!
                _pluginJSList.add("cordova.js");
                _pluginJSList.add("cordova_plugins.js");

                ins = MainApplication.getAppContext().getAssets().open("www/cordova_plugins.js");
                if (ins != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(ins, StandardCharsets.UTF_8));
                    for (String line; (line = br.readLine()) != null;) {
                        _matcher.reset(line);
                        if (_matcher.find()) {
                            // Assumes each entry line looks like "file": "plugins/x/y.js", so
                            // end()+1 skips the opening quote and length-2 drops the closing quote
                            // and trailing comma, leaving plugins/x/y.js.
                            String jsFile = line.substring(_matcher.end() + 1, line.length() - 2);
                            _pluginJSList.add(jsFile);
                        }
                    }
                }
            } catch (IOException e) {
                // Entries added before the failure, including the two defaults, stay in the list.
                DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
            } finally {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN, e, "InputStream for cordova_pluins.js could not be closed");
                    }
                }
            }
        }
    }
}
