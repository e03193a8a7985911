/*
 * Creates InAppBrowserClient instances from dynamic content and a shared-resource map. The
 * injector provides it as a singleton built through its empty injectable constructor.
 */
package com.elvifen.library.webview;

import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory {

    @Inject
    public WebViewClientFactory() {
    }

    public InAppBrowserClient createInAppBrowserClient(DynamicContent dynamicContent, Map<String, SharedResource> sharedResourceMap) {
        return new InAppBrowserClient(dynamicContent, sharedResourceMap);
    }
}
