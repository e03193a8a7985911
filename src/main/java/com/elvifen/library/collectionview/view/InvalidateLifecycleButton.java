/*
 * An image button that, on each click, first tells the injected MemoryManager that lifecycle
 * windows are invalidated and then forwards the click to every listener added through
 * addOnClickListener. Its own touch handling can be switched off so that an outside gesture source
 * drives it instead. In that mode, getOnGestureListener supplies a listener that claims each down
 * event and turns a single tap into performClick, which runs the same click chain.
 */
package com.elvifen.library.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.content.MemoryManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener  {
    @Inject
    MemoryManager                    _memoryManager;

    private       boolean            _customGesturesEnabled  = true;
    private final List<OnClickListener> _clickListeners       = new ArrayList<>();
    private final OnGestureListener  _gestureListener      = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }
    };

    public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injection happens in the constructor so _memoryManager is set before any click can reach
        // the listener below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // This one platform click listener carries the whole chain; a later setOnClickListener
        // call would replace it and drop the MemoryManager call, so extra listeners go through
        // addOnClickListener instead.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _memoryManager.onLifecycleWindowsInvalidated();

                for(OnClickListener listener : _clickListeners)
                {
                    listener.onClick(v);
                }
            }
        });
    }

    /* public interface */

    public void addOnClickListener(OnClickListener listener)
    {
        _clickListeners.add(listener);
    }

    public void setCustomGesturesEnabled(boolean customGesturesEnabled)
    {
        _customGesturesEnabled = customGesturesEnabled;
    }

    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While custom gestures are enabled (the default), returning false declines every touch,
        // so clicks arrive only through the gesture listener's single-tap path; when disabled,
        // normal ImageView handling applies.
        return _customGesturesEnabled ? false : super.onTouchEvent(ev);
    }
}
