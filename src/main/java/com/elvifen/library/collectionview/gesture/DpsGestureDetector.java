/*
 * Adds pinch handling and pointer bookkeeping to the platform GestureDetector, with one listener
 * shared by both detectors. Each event goes first to the scale detector. While that detector
 * reports a scale with exactly two pointers, the event counts as handled and the base detector
 * does not see it. A touch sequence starts on ACTION_DOWN and ends on ACTION_UP or ACTION_CANCEL.
 * The scaling flag is cleared 100 ms after ACTION_UP by a main-thread callback, which the next
 * ACTION_DOWN cancels.
 */
package com.elvifen.library.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsGestureDetector extends GestureDetector
{
	private DpsGestureListener _gestureListener;
	/** True while a touch sequence is being handled. */
	private boolean _dpsHandlingPointer = false;
	/** True while scaling; reset shortly after ACTION_UP. */
	private boolean _isScaling = false;
	private DpsScaleGestureDetector _scaleGestureDetector;
	/** A set of views currently in motion. */
	private final Set<View> _viewsInMotion = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
	
	/** Main-thread handler on which the scaling reset is posted and removed. */
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());
	
	/** Resets _isScaling to false. */
	private Runnable _resetIsScaling = new Runnable()
	{
		@Override
		public void run() {
			_isScaling = false;
		}
	};

	@Inject
	public DpsGestureDetector(Context context, DpsGestureListener gestureListener)
	{
		// super() must come first, so the null check can only follow it.
		super(context, gestureListener);

		if (gestureListener==null)
			throw new IllegalArgumentException("Listener must not be null.");
		
		this.setIsLongpressEnabled(false);
		
		this._gestureListener = gestureListener;
		_scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = false;
		_scaleGestureDetector.onTouchEvent(event);

		// With three or more pointers, the event falls through to the base detector even while a
		// scale is in progress.
		if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2)
		{
			_isScaling = true;
			handled = true;
		}
		else 
		{
			handled |= super.onTouchEvent(event);
		}
		
		int action = event.getActionMasked();
		Handler mainHandler = _mainHandler;
		
		if (action == MotionEvent.ACTION_DOWN)
		{
			_dpsHandlingPointer = true;
			_isScaling = false;
			// Removing a pending reset here stops a callback left over from the previous gesture
			// from clearing a scaling flag that this new gesture sets within the 100 ms.
			mainHandler.removeCallbacks(_resetIsScaling);
		}
		else if (action == MotionEvent.ACTION_UP) 
		{
			handled |= _gestureListener.onUp(event);
			_dpsHandlingPointer = false;
			
			// Reset the scaling flag after a short delay.
			mainHandler.postDelayed(_resetIsScaling, 100);
		}
		else if (action == MotionEvent.ACTION_CANCEL)
		{
			// No reset is posted on cancel, so _isScaling keeps its value until the next
			// ACTION_DOWN.
			_dpsHandlingPointer = false;
		}

		return handled;
	}
	
	public boolean isDpsHandlingPointer()
	{
		return _dpsHandlingPointer;
	}

	public void setDpsHandlingPointer(boolean newValue)
	{
		_dpsHandlingPointer = newValue;
	}

	public boolean isScaling()
	{
		return _isScaling;
	}

    public void addViewInMotion(View viewInMotion)
    {
        synchronized(_viewsInMotion)
        {
            _viewsInMotion.add(viewInMotion);
        }
    }

    public void removeViewInMotion(View viewInMotion)
    {
        synchronized(_viewsInMotion)
        {
            _viewsInMotion.remove(viewInMotion);
        }
    }
    
	public void reset()
	{
		_viewsInMotion.clear();
		_gestureListener.reset();
	}
}
