package com.elvifen.library.collectionview.controller;

import android.os.Bundle;
import android.view.View;

import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractArticleContentViewController {
	protected final CollectionContext       _collectionContext;
	private final Set<Signal.Handler<Boolean>> _readyToDisplayHandlers = new HashSet<Signal.Handler<Boolean>>();
	private final AtomicBoolean             _isReadyToDisplay       = new AtomicBoolean(false);
	private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
	/**
	 * Stays -1 until setMaxDimensions is first called.
	 */
	private int _viewableElementIndex = -1;
	
	protected boolean _visibleToUser = false;
    /**
     * Counts as added until setFragmentAdded says otherwise.
     */
    protected boolean _isFragmentAdded = true;
	
	public AbstractArticleContentViewController(CollectionContext collectionContext, SignalFactory signalFactory) {
		_collectionContext = collectionContext;
		_readyToDisplaySignal = signalFactory.createSignal();
	}
	
	/**
	 * Set the max possible dimensions for the content to use 
	 * @param maxDimensions
	 * @param viewableElementIndex
	 */
	public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex)
	{
		_viewableElementIndex = viewableElementIndex;
	}
	
	public void setFragmentAdded(boolean isFragmentAdded){
	    _isFragmentAdded = isFragmentAdded;
	}
	
	/**
	 * Add a handler to be notified when this model becomes ready to display.
	 * A given handler is only registered once.
	 * 
	 * @param handler
	 */
	public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler)
	{
		// The set guards the signal, so a handler added twice is registered and notified once.
		// Removal only touches the signal for handlers the set holds.
		if (_readyToDisplayHandlers.add(handler)) {
			_readyToDisplaySignal.add(handler);
		}
	}
	
	public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler)
	{
		if (_readyToDisplayHandlers.remove(handler)) {
			_readyToDisplaySignal.remove(handler);
		}
	}
	
	/**
	 * Is this controller currently in the ready-to-display state?
	 */
	public boolean isReadyToDisplay()
	{
		return _isReadyToDisplay.get();
	}
	
	protected void setReadyToDisplay(boolean readyToDisplay)
	{
		// Dispatches only on a real change, so setting the current value again does nothing. Under
		// concurrent calls, only the call that flips the flag dispatches.
		if (_isReadyToDisplay.compareAndSet(!readyToDisplay, readyToDisplay)) {
			_readyToDisplaySignal.dispatch(readyToDisplay);
		}
	}
	
	/**
	 * These abstract methods are package-private, so subclasses must live in this package.
	 */
	abstract View getView();
	
	/**
	 * Unloads any underlying presentation controller that is not visible to the user.
	 */
	abstract void unloadController();
	
	abstract boolean addMemoryEstimate(WindowLocation windowLocation);
	
	abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState);
	
	/**
	 * Updates the window size of the loaded content.
	 * @param size
	 */
	abstract void updateWindowSize(WindowSize size);
	
	abstract void onLifecycleUpdateStarting();
	
	/**
	 * 
	 * @param distanceFromFocus - signed num. negative means trail side, and positive means lead side.
	 * @param notifyLoadError - whether a load error notification should be performed.
	 */
	abstract void setDistanceFromFocusArticle(int distanceFromFocus, boolean notifyLoadError);
	
	/**
	 * This sets the views into an immediate transition from hidden to visible, or viceversa.
	 */
	abstract void setImmediateVisibility(boolean visible);
	
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
    
    /**
     * By default no state is saved; subclasses that need state override both methods.
     */
    public Bundle onSaveInstanceState() { return null; }

    /**
	 * Resets the content scale level to its default.
	 */
	public abstract void setContentScaleToDefault();


}
