package com.elvifen.library.content.delegates;

import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.IContent;
import com.elvifen.library.signal.Signal;

/**
 * Events forwarded from the content's holder. Implementations compare LifecycleState ordinals, so
 * reordering the constants changes their behaviour.
 */
public interface IContentLifecycle {
	
	/**
	 * An Enum associated with the different states a content can be in. These include being 
	 * far, near, in, exit in, or outside of view. 
	 * 
	 * 
	 */
	public enum LifecycleState {
	   /**
	    * Leaving the window entirely, so the content can be released
	    */
	   EXIT_FAR,
	   
	   /**
	    * Outside the window, so the content should be unloaded
	    */
	   OUTSIDE,
	   
	   /**
	    * Far from the viewport
	    */
	   FAR,
	   
	   /**
	    * Just outside the viewport, so loading should start
	    */
	   NEAR,
	   
	   /**
	    * Within the viewport
	    */
	   IN_VIEW;
	}

	/**
	 * An enum representing the state of the readiness of the content to be displayed.
	 * 
	 */
	public enum ReadyState {
	   /**
	    * The content is not ready to be displayed
	    */
	   NONE,
	   
	   /**
	    * The content is partially ready such that it can be reasonably displayed
	    */
	   PARTIAL,

	   /**
	    * The content is fully ready to be displayed
	    */
	   FULL;
	}

	/**
	 * Implementations clear the window location and unload.
	 */
	public void onOutside();
	
	/**
	 * The sub-priority feeds the load priority. The location is stored for getWindowLocation.
	 */
	public void onFar(int subPriority, WindowLocation location);
	
	public void onNear(int subPriority, WindowLocation location);
	
	/**
	 * There is no sub-priority here: in-view content always uses 0.
	 */
	public void onInView();
	
	public void onExitFar();
	
	/**
	 * The base delegate also calls this itself whenever the state leaves IN_VIEW.
	 */
	public void onExitInView();
	
	public void onFocus();
	
	/**
	 * Focus is tracked separately from the lifecycle state, but implementations use both to decide
	 * whether to unload.
	 */
	public void onUnfocus();
	
	/**
	 * @return The LifecycleState associated with the controlled IContent
	 */
	public LifecycleState getLifecycleState();
	
	/**
	 * @return The focused state of the controlled IContent
	 */
	public boolean isFocused();
	/**
	 * Sets the current state of readiness.
	 * Handlers added with addReadyToDisplayHandler receive the event when the state changes
	 * @param readyState
	 */
	public void setReadyState(ReadyState readyState);

	
	/**
	 * Once the ready to display signal is dispatched, use this method to get the actual ready state
	 */
	public ReadyState getReadyState();

	/**
	 * add a listener(handler) to be notified when the signal is dispatched;
	 * @param contentHandler handler of signal
	 */
	public void addReadyToDisplayHandler(Signal.Handler<IContent> contentHandler);
	
	/**
	 * remove a handler added with addReadyToDisplayHandler
	 */
	public void removeReadyToDisplayHandler(Signal.Handler<IContent> contentHandler);
	/**
	 * add a blocker to the set of blockers.
	 * @return true if added, otherwise false
	 */
	public boolean addVisibilityBlocker (Object o);
	
	/**
	 * remove a blocker from the set of blockers
	 * @return true if removed, otherwise false
	 */
	public boolean removeVisibilityBlocker(Object o);
	
	/**
	 * A signal dispatched on change of visibility of the content
	 * @return The visibility signal
	 */
	public Signal<Integer> getChangingVisibilitySignal();
}
