/*
 * Names the nine window slots around the item in view. Each slot has a lifecycle state, a signed
 * distance that is positive for right or down and negative for left or up, and a sub-priority that
 * runs right, down, left, up as 0 to 3. Enum constants are single shared instances, so
 * setLifecycleState and setEnabled change a slot for every caller. reset restores only the state.
 */
package com.elvifen.library.collectionview.controller;

import com.elvifen.library.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation
{
    IN_VIEW         (LifecycleState.IN_VIEW,0,0,true),
    NEAR_RIGHT      (LifecycleState.NEAR, 1, 0,true),
    NEAR_DOWN       (LifecycleState.NEAR, 1, 1,true),
    NEAR_LEFT       (LifecycleState.NEAR, -1,2,true),
    NEAR_UP         (LifecycleState.NEAR, -1,3,true),
    FAR_RIGHT       (LifecycleState.FAR, 2, 0,true),
    FAR_DOWN        (LifecycleState.FAR, 2, 1,true),
    FAR_LEFT        (LifecycleState.FAR, -2,2,true),
    FAR_UP          (LifecycleState.FAR, -2,3,true);

    private final LifecycleState _initialState;     // Used to reset item
    /**
     * Mutable state that starts equal to _initialState; for example, NEAR_RIGHT starts as NEAR and
     * keeps that value until setLifecycleState changes it.
     */
    private LifecycleState _state;
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;
    /**
     * Volatile so that a change made on one thread is seen by readers on other threads. reset
     * leaves this flag untouched.
     */
    private volatile boolean _enabled;

    WindowLocation(LifecycleState lifecycleState, int posistion, int priority, boolean enable)
    {
        _initialState               = lifecycleState;
        _state                      = lifecycleState;
        _distanceFromCenter         = posistion;
        _subPriorityWithinWindow    = priority;
        _enabled                    = enable;
    }

    public LifecycleState getLifecycleState()
    {
        return _state;
    }
    
    public void setLifecycleState(LifecycleState lifecycleState)
    {
        _state = lifecycleState;
    }
    
    public int getDistanceFromInView()
    {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow()
    {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    public void reset()
    {
        _state = _initialState;
    }
}
