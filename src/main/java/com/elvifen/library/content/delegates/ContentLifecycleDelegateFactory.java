package com.elvifen.library.content.delegates;

import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.content.LoadPriority;
import com.elvifen.library.content.overlays.web.WebOverlayView;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.webview.DpsAbstractWebView;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class to produce the lifecycle behaviours for the different content objects. 
 * 
 */
@Singleton
public class ContentLifecycleDelegateFactory {

   /**
    * There is no state to inject, and the singleton scope lets one factory serve all content.
    */
   @Inject
   public ContentLifecycleDelegateFactory(){}
   
   /**
    * Create a new {@link HtmlAssetLifecycleDelegate} instance
    * 
    * @return A new instance of an {@link HtmlAssetLifecycleDelegate}
    */
   public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(DpsAbstractWebView content, LoadPriority.ContentType contentType, SignalFactory signalFactory, ThreadUtils threadUtils){
      // The delegate constructors are package-private, so code outside this package must create
      // delegates here. Each call returns a new, independent delegate.
      return new HtmlAssetLifecycleDelegate(content, contentType, signalFactory,threadUtils);
   }
   
   /**
    * Create a new {@link WebOverlayLifecycleDelegate} instance
    * 
    * @return a new instance
    */
   public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView content, boolean shouldAutoStart, int autoStartDelay, 
                                                                          CollectionContext collectionContext, Executor autoStartExecutor, 
                                                                          SignalFactory signalFactory, ThreadUtils threadUtils){
      // The auto-start settings and executor are passed through unchanged. A delay of 0 makes the
      // overlay load as soon as it is in view or near.
      return new WebOverlayLifecycleDelegate(content, shouldAutoStart, autoStartDelay, collectionContext, autoStartExecutor, signalFactory, threadUtils);
   }
}
