/*
 * Base class for the CQM Cordova plugins. When Cordova initializes a plugin, it takes the
 * DpsWebViewContext from the hosting web view so that subclasses can reach the collection,
 * activity and publication data.
 */
package com.elvifen.library.extensibility;

import android.view.View;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.webview.DpsSystemWebView;
import com.elvifen.library.webview.DpsWebViewContext;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class CQMCordovaPlugin extends CordovaPlugin
{
  /**
   * Stays null when the web view is not a DpsSystemWebView, so subclasses must check it before
   * use.
   */
  protected DpsWebViewContext _dpsWebViewContext = null;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView)
  {
    View view = webView.getView();
    if (view instanceof DpsSystemWebView)
    {
      _dpsWebViewContext = ((DpsSystemWebView)view).getDpsWebViewContext();
    }
    else
    {
      DpsLog.e(DpsLogCategory.PLUGIN, "Expected CordovaWebView.getView() to return a DpsSystemWebView. Instead it returned %s", view);
    }
  }
}
