package com.elvifen.library.content.delegates;

import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.LoadPriority;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.webview.DpsAbstractWebView;

/**
 * 
 * Class to enact lifecycle behaviours on an HTML asset, which is of type
 * {@link DpsAbstractWebView}.
 * 
 * 
 */
public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate implements IHtmlLifecycle {

	private final DpsAbstractWebView _dpsAbstractWebView;
	private final ThreadUtils _threadUtils;
	
	private final Object _loadContentLock = new Object();
	
	/**
	 * The runnables are kept as fields so the same instances can be found and removed from the UI
	 * queue.
	 */
	private Runnable _loadRunnable = new Runnable() {
      
      @Override
      public void run() {
         _dpsAbstractWebView.loadContent();
      }
   };
   
   private Runnable _unloadRunnable = new Runnable() {
      
      @Override
      public void run() {
         _dpsAbstractWebView.unloadContent();
      }
   };
   
   private Runnable _releaseRunnable = new Runnable() {
      
      @Override
      public void run() {
         // Release unloads first, then frees the web view.
         _dpsAbstractWebView.unloadContent();
         _dpsAbstractWebView.releaseWebView();
      }
   };

	/**
	 * Constructor
	 * 
	 * @param dpsAbstractWebView
	 *            The web view for this content delegate to control
	 * @param contentType
	 *            The type of content
	 */
	HtmlAssetLifecycleDelegate(DpsAbstractWebView dpsAbstractWebView, LoadPriority.ContentType contentType, SignalFactory signalFactory, ThreadUtils threadUtils) {
		// The web view is also the content, so the base class's visibility changes act on it.
		super(dpsAbstractWebView, contentType, signalFactory);
		_dpsAbstractWebView = dpsAbstractWebView;
		_threadUtils = threadUtils;
	}
	
	// Content view content monitoring
	// ---------------------------------------------------------------- //

	@Override
	public void onInView() {
		// The base call comes first so _state is already IN_VIEW when onPageFinished checks it.
		super.onInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(), hashCode());

		// An unfinished page gets its appear event from onPageFinished. An already loaded page
		// gets it now.
		if (!_dpsAbstractWebView.hasLoadCompleted()) {
			loadContent();
		} else {
			_dpsAbstractWebView.dispatchOnAppear();
		}
	}

	@Override
	public void onExitInView() {
		super.onExitInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(), hashCode());
		// Disappear is sent only for a loaded page, which keeps it paired with appear.
		if (_dpsAbstractWebView.hasLoadCompleted()) {
			_dpsAbstractWebView.dispatchOnDisappear();
		}
	}

	@Override
	public void onNear(int subPriority, WindowLocation location) {
		super.onNear(subPriority, location);

		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(), hashCode());
		// Content is not unloaded here; that happens once it leaves the window
		if (!_dpsAbstractWebView.hasLoadCompleted()) {
			loadContent();
		}
	}

	@Override
	public void onOutside() {
		super.onOutside();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(), hashCode());
		// This unloads even if already outside, replacing any pending load.
		unloadContent();
	}

	@Override
	public void onExitFar() {
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(), hashCode());
		// When leaving IN_VIEW, the base call has already dispatched disappear before the release
		// is posted.
		releaseContent();
	}

	@Override
	public void onUnfocus() {
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(), hashCode());
		// Still within the window, so only force the webview to reload next time instead of unloading now
		if (_state.ordinal() > IContentLifecycle.LifecycleState.OUTSIDE.ordinal()) {
			// This branch covers only FAR, NEAR and IN_VIEW, because it relies on the enum order
			// EXIT_FAR < OUTSIDE < FAR < NEAR < IN_VIEW.
			_dpsAbstractWebView.forceNextReload();
		} else {
			unloadContent();
		}
	}
	
	@Override
	public void onPageFinished() {
	   // A page that finishes while only near sends no appear. onInView sends it later because the
	   // load has completed.
	   if (_state == LifecycleState.IN_VIEW) {
      	DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished() %s@%s", getClass().getSimpleName(), hashCode());
         _dpsAbstractWebView.dispatchOnAppear();
      }
	}
	
	private void loadContent() {
      postExclusively(_loadRunnable);
	}
	
	private void unloadContent() {
	   postExclusively(_unloadRunnable);
   }
	
	private void releaseContent() {
	   postExclusively(_releaseRunnable);
	}

	private void postExclusively(Runnable exclusiveRunnable){
	   // The lock makes remove-then-post one step, so two threads cannot leave both a load and an
	   // unload queued.
	   synchronized(_loadContentLock) {
	      removeSupercededCallbacks();
         // Load, unload and release run on the UI thread, one pending at a time
	      _threadUtils.postOnUiThread(exclusiveRunnable, 0, true);
      }
	   
	}

   private void removeSupercededCallbacks() {
      // Drop any pending load and unload so that only the newest request runs
	   _threadUtils.removeUiThreadRunnable(_unloadRunnable);
	   // Only load and unload are dropped; a pending release stays queued.
	   _threadUtils.removeUiThreadRunnable(_loadRunnable);
      
   }
}
