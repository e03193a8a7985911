package com.elvifen.library.webview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.SharedResource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The in-app browser: a web view that opens the "url" extra of its activity's intent (put there by
 * UriUtils.handleUri). When the link came from an article or dynamic banner ("articleId",
 * "dynamicBannerId") with shared resources ("sharedResourceIds"), InAppBrowserClient maps file
 * links through those resources. The activity retains this fragment, so the web view and its page
 * survive a configuration change.
 */
public class InAppBrowserFragment extends Fragment {
	@Inject WebViewClientFactory _webViewClientFactory;

	private WebView _webView = null;

	public InAppBrowserFragment() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (_webView == null) {
			Intent intent = getActivity().getIntent();
			DynamicContent<?> content = findContent(intent);
			Map<String, SharedResource> sharedResources = findSharedResources(intent.getStringArrayExtra("sharedResourceIds"));

			_webView = new WebView(getActivity());
			_webView.getSettings().setJavaScriptEnabled(true);
			_webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient(content, sharedResources));

			String url = intent.getStringExtra("url");
			DpsLog.d(DpsLogCategory.WEBVIEW, "In-app browser opening %s", url);
			if (url != null) {
				_webView.loadUrl(url);
			}
		} else if (_webView.getParent() != null) {
			// The retained web view still hangs in the destroyed activity's container.
			((ViewGroup) _webView.getParent()).removeView(_webView);
		}
		return _webView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_webView != null) {
			_webView.destroy();
			_webView = null;
		}
	}

	private static DynamicContent<?> findContent(Intent intent) {
		String id = intent.getStringExtra("articleId");
		String type = "Article";
		if (id == null) {
			id = intent.getStringExtra("dynamicBannerId");
			type = "DynamicBanner";
		}
		try {
			return (DynamicContent<?>) Entity.queryForId(id, type);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, e, "Failed to load the %s %s", type, id);
			return null;
		}
	}

	/**
	 * Keyed by entity id, as SharedResourceUtils looks them up.
	 */
	private static Map<String, SharedResource> findSharedResources(String[] ids) {
		Map<String, SharedResource> resources = new HashMap<>();
		if (ids != null) {
			for (String id : ids) {
				try {
					SharedResource resource = (SharedResource) Entity.queryForId(id, "SharedResource");
					if (resource != null) {
						resources.put(resource.getEntityId(), resource);
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.WEBVIEW, e, "Failed to load the shared resource %s", id);
				}
			}
		}
		return resources;
	}
}
