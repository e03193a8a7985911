package com.elvifen.library.auth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.common.base.Strings;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.chrome.ChromeAlertDialog;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeTextView;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.web.WebViewUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class WebViewAuthenticationFragment extends DialogFragment {

    @Inject EntitlementService _entitlementService;
    @Inject DeviceUtils _deviceUtils;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject WebViewUtils _webViewUtils;
    @Inject BackgroundExecutor _executor;
    @Inject HttpUtils _httpUtils;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    /**
     * These views are created in onCreateView and stay null until then, so finishAuthentication
     * relies on onCreateView having run first.
     */
    protected WebView _webViewAuth = null;
    private ChromeTextView _closeButton = null;
    private LinearLayout _view = null;
    /**
     * The navigation-bar style is read once, at construction, and is reused both for the layout
     * background and for the error dialog.
     */
    private ChromeStyleDescriptor _ccsd = null;

    public WebViewAuthenticationFragment() {
        super();
        // Injection has to come first because the lines below read _chromeCustomization; the
        // application graph must already exist when the fragment is constructed.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        setStyle(STYLE_NO_TITLE, R.style.WebAuthenticationDialog);
        _ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
    }

    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // With a null container the inflated layout root is returned, but with a non-null one the
        // layout is attached and container itself is returned, so whichever view comes back must
        // be a LinearLayout.
        _view = (LinearLayout) inflater.inflate(R.layout.view_authentication_web_view, container);
        setStyle(STYLE_NO_TITLE, R.style.WebAuthenticationDialog);

        // Color and opacity are each applied only when set, so a descriptor with only one of them
        // leaves the other at the layout default.
        if (_ccsd != null) {
            if (_ccsd.backgroundColor != null) {
                _view.setBackgroundColor(_ccsd.backgroundColor);
            }
            if (_ccsd.backgroundOpacity != null) {
                _view.setAlpha(_ccsd.backgroundOpacity);
            }
        }

        _webViewAuth = (WebView) _view.findViewById(R.id.authentication_view);
        _webViewUtils.applyViewerConfig(_webViewAuth);
        _webViewAuth.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled;
                // Any URL containing the callback text ends the flow. Every other URL is loaded in
                // this same WebView, and returning true stops the WebView's own handling.
                if (url.contains("aemm://auth")) {
                    finishAuthentication(url);
                    handled = true;
                } else {
                    view.loadUrl(url);
                    handled = true;
                }

                return handled;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
        // The start page comes from buildAuthenticationUrl, which reads several injected services.
        _webViewAuth.loadUrl(buildAuthenticationUrl());

        _closeButton = (ChromeTextView) _view.findViewById(R.id.auth_close);

        _closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss lets the close button work even after the activity has
                // saved its state.
                dismissAllowingStateLoss();
            }
        });

        _chromeCustomization.registerViews(ChromeViewType.NAVIGATION_BAR_STYLE, _closeButton);
        ChromeStyleDescriptor nav_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        // Only the background color of this descriptor reaches the close button; a missing
        // descriptor or color leaves the button's default.
        if (nav_ccsd != null) {
            if (nav_ccsd.backgroundColor != null) {
                _closeButton.setBackgroundColor(nav_ccsd.backgroundColor);
            }
        }

        // setStatusBarColor exists only from API 21, hence the check; the call relies on getDialog
        // returning the dialog at this point.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            ChromeStyleDescriptor status_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
            if (status_ccsd != null) {
                if (status_ccsd.backgroundColor != null) {
                    getDialog().getWindow().setStatusBarColor(status_ccsd.backgroundColor);
                }
            }
        }

        return _view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Activity activity = getActivity();
        // The HUD is reset only when the host is a CollectionActivity; any other host, or a null
        // activity, is left untouched.
        if(activity instanceof  CollectionActivity) {
            ((CollectionActivity)activity).getHudViewController().resetState();
        }
    }

    // Handles the aemm://auth callback URL: reads the result from its query parameters,
    // closes the dialog and refreshes entitlements in the background.
    private void finishAuthentication(String url) {
        // The WebView is hidden at once so the callback page is not shown while the dialog closes.
        _webViewAuth.setVisibility(View.INVISIBLE);

        Uri credentialsCookie = Uri.parse(url);
        String errorCode = credentialsCookie.getQueryParameter("errorCode");
        String requestId = credentialsCookie.getQueryParameter("requestId");

        if (!Strings.isNullOrEmpty(errorCode)) {
            String errorMessage = credentialsCookie.getQueryParameter("errorMessage");

            // A user cancel is logged at info level and shows no alert. Any other non-empty code
            // shows the generic alert, and only "error" is logged as a known error.
            if ("user_cancelled".equals(errorCode)) {
                DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth cancelled by user. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
            } else {
                new ChromeAlertDialog(MainApplication.getCurrentActivity(), _ccsd, _fontUtils)
                        .setMessage(R.string.authenticationWebError)
                        .setPositiveButton(R.string.alert_ok, null)
                        .show();

                if ("error".equals(errorCode)) {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
                } else {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Unknown web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
                }
            }
        } else {
            // An absent or empty errorCode counts as success.
            DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth success. RequestId: %s)", requestId);
        }

        // The dialog is dismissed on every path, success or failure, before the refresh is queued.
        WebViewAuthenticationFragment.this.dismissAllowingStateLoss();

        // Entitlements are refreshed after every outcome, including a cancel; an IOException from
        // refreshProjectInfo is logged, not rethrown.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                _entitlementService.clearNonEntitlements();
                try {
                    _entitlementService.refreshProjectInfo();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
                }
            }
        });
    }

    protected String buildAuthenticationUrl() {
        Map<String, String> vars = new HashMap<>();
        vars.put("uuid", _analyticsTracker.getDeviceId());
        vars.put("bundleVersion", _deviceUtils.getMarketingVersion());
        vars.put("bundleId", _entitlementService.getBundleId());
        // The redirect is a URI template naming the three query parameters that
        // finishAuthentication later reads, and it is passed as one more template variable.
        vars.put("redirectUrl", "aemm://auth{?errorCode,errorMessage,requestId}");

        // The base URL from the entitlement service is expanded against vars by expandTemplates.
        String URL = _entitlementService.getWebAuthenticationBaseURL();
        return _httpUtils.expandTemplates(URL, vars);
    }

    public static void showAuthenticationDialog(Activity activity) {
        FragmentManager fragmentManager;

        // A null activity, or one without a fragment manager, means no dialog is shown.
        if (activity == null) {
            fragmentManager = null;
        } else {
            fragmentManager = activity.getFragmentManager();
        }

        if (fragmentManager != null) {
            // The fixed tag stops a second dialog from being added while one exists.
            // executePendingTransactions commits the add at once, so a quick repeat call finds it
            // by tag.
            Fragment existingFragment = fragmentManager.findFragmentByTag("WebViewAuthenticationFragment");

            if (existingFragment == null) {
                DialogFragment newFragment = new WebViewAuthenticationFragment();
                newFragment.show(fragmentManager, "WebViewAuthenticationFragment");
                fragmentManager.executePendingTransactions();
            }
        }
    }
}
