/*
 * Drives a web overlay's loading from lifecycle events. Entering view or coming near loads it when
 * auto-start is on with zero delay; with a non-zero delay, loading happens only in onAutoStart.
 * Leaving the window unloads the overlay and exiting far releases its web view. Every load, unload
 * and release goes through postExclusively, so pending load and unload work is cancelled before
 * anything new is queued.
 */
package com.elvifen.library.content.delegates;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.overlays.OverlayLifecycleDelegate;
import com.elvifen.library.content.overlays.web.WebOverlayView;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

/**
 * The {@link IContentLifecycle} delegate for {@link WebOverlayView}
 * 
 * 
 */
public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate  implements IHtmlLifecycle{

	private final WebOverlayView _webOverlayView;
	private final boolean _shouldAutoStart;
	private final int _autoStartDelay;
	
	private final ThreadUtils _threadUtils;
	
	private final Object _loadContentLock = new Object();
	
	/**
	 * Each action is one reused Runnable, so removeUiThreadRunnable can find and cancel a pending
	 * post of it by identity.
	 */
	private Runnable _loadRunnable = new Runnable() {
      
      @Override
      public void run() {
         _webOverlayView.loadContent();
      }
   };
   
   private Runnable _unloadRunnable = new Runnable() {
      
      @Override
      public void run() {
         _webOverlayView.unloadContent();
      }
   };
   
   /**
    * Unloads the page before releasing the web view. removeSupercededCallbacks never cancels this
    * runnable, so once it is posted it still runs even if a load is posted after it.
    */
   private Runnable _releaseRunnable = new Runnable() {
      
      @Override
      public void run() {
         _webOverlayView.unloadContent();
         _webOverlayView.releaseWebView();
      }
   };
   
	/**
	 * Constructor
	 * 
	 * @param webOverlayView
	 *            The overlay this delegates to
	 * @param shouldAutoStart
	 *            Should this automatically load when it comes in to view
	 * @param autoStartDelay
	 *            The auto start delay; content is loaded right away only when this is 0
	 * @param collectionContext
	 *            The collection context
	 * @param autoStartExecutor
	 *            The executor to manage the delayed auto start tasks
	 */
	WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart, int autoStartDelay,
								   CollectionContext collectionContext, Executor autoStartExecutor, SignalFactory signalFactory, ThreadUtils threadUtils) {
		super(webOverlayView, shouldAutoStart, autoStartDelay, collectionContext, autoStartExecutor, signalFactory);
		_webOverlayView = webOverlayView;
		_autoStartDelay = autoStartDelay;
		_shouldAutoStart = shouldAutoStart;
		_threadUtils = threadUtils;
	}

	@Override
	public void onAutoStart() {
		super.onAutoStart();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart() %s@%s", getClass().getSimpleName(), hashCode());
		if (_shouldAutoStart) {
		   loadContent();
		}
	}

	@Override
	protected boolean canAutoStart() {
		// && binds tighter than ||, so the blocker test passes with no blockers or with the
		// overlay as the only blocker; {overlay} allows auto-start, {overlay, other} does not.
		return (_state == LifecycleState.IN_VIEW) &&
					  _isFocused &&
           (_visibilityBlockers.isEmpty() || _visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView));
	}

	@Override
	public void onInView() {
		super.onInView();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(), hashCode());
		// Immediate auto-start loads now, or re-announces appearance if the page is already
		// loaded. Otherwise nothing loads here, so readiness becomes FULL at once and handlers are
		// not left waiting.
		if (_shouldAutoStart
				&& _autoStartDelay == 0) {
			
		   if (!_webOverlayView.hasLoadCompleted()) {   
		      loadContent();
		   } else{
		         _webOverlayView.dispatchOnAppear();
		   }
		} else {
		   setReadyState(ReadyState.FULL);
		}
	}

	@Override
	public void onExitInView() {
		super.onExitInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(), hashCode());

		if (_webOverlayView.hasLoadCompleted()) {
			_webOverlayView.dispatchOnDisappear();
		}
	}

	@Override
	public void onNear(int subPriority, WindowLocation location) {
	   
	   // Captured before super.onNear overwrites _state. Only IN_VIEW has an ordinal above NEAR,
	   // so the keyboard block runs only when coming from IN_VIEW.
	   LifecycleState origState = _state;
		super.onNear(subPriority, location);
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(), hashCode());
		// Leaving the view: hide the keyboard and drop focus
		if (origState.ordinal() > LifecycleState.NEAR.ordinal()){
				InputMethodManager imm = (InputMethodManager)_webOverlayView.getView().getContext().getSystemService(
				      Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_webOverlayView.getView().getWindowToken(), 0);
				_webOverlayView.getView().clearFocus();
		}
		
		if (_shouldAutoStart
				&& _autoStartDelay == 0
				&& !_webOverlayView.hasLoadCompleted()) {
		   loadContent();
		}
	}

	@Override
	public void onOutside() {
    // Captured before super.onOutside sets OUTSIDE. Coming from FAR, NEAR or IN_VIEW posts an
    // unload; a repeated OUTSIDE or a move from EXIT_FAR posts nothing.
    LifecycleState origState = _state;
		super.onOutside();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(), hashCode());
		if (origState.ordinal() > LifecycleState.OUTSIDE.ordinal()){
			unloadContent();
		}
		
		resetAutoStart();
	}

	@Override
	public void onExitFar() {
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(), hashCode());
		resetAutoStart();
		releaseContent();
	}

	@Override
	public void onUnfocus() {
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(), hashCode());
		if(_state == LifecycleState.IN_VIEW) {
		   if(_webOverlayView.hasLoadCompleted()){
		      _webOverlayView.dispatchOnDisappear();
		   } 
		}
		
		// Inside the window with immediate auto-start, the page stays loaded and is only marked to
		// reload next time. Any other case, including delayed auto-start, unloads it.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()
				&& _shouldAutoStart
				&& _autoStartDelay == 0) {
		   _webOverlayView.forceNextReload();
		} else {
			unloadContent();
		}
	}
	
	@Override
	public void onPageFinished() {
	   // onInView only dispatches appear for a page that has already loaded, so this covers a load
	   // finishing while in view; a page that finishes in NEAR stays silent until onInView.
	   if (_state == LifecycleState.IN_VIEW) {
         _webOverlayView.dispatchOnAppear();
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
	   // The lock makes cancel-then-post one step across threads. Removal comes first because the
	   // runnables are shared instances: removing after posting could cancel the request just
	   // queued.
	   synchronized(_loadContentLock) {
	      removeSupercededCallbacks();
         // Load, unload and release run on the UI thread, one pending at a time
         _threadUtils.postOnUiThread(exclusiveRunnable, 0, true);
      }
	}

   private void removeSupercededCallbacks() {
      // Drop any pending load and unload so that only the newest request runs
      _threadUtils.removeUiThreadRunnable(_unloadRunnable);
      _threadUtils.removeUiThreadRunnable(_loadRunnable);
      
   }
}
