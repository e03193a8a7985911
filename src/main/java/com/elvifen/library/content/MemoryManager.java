/*
 * Keeps an estimated memory budget for content placed in loading windows and reacts to memory
 * pressure. A caller opens a pass with startMemoryPass, adds or subtracts each item's estimate
 * with addContent and removeContent against a cap of 40% of device memory, and closes the pass
 * with endMemoryPass. endMemoryPass compares actual usage with an 80% threshold and posts the
 * low-memory signal on the UI thread. onOutOfMemory narrows every window except IN_VIEW to OUTSIDE
 * and signals, and onLifecycleWindowsInvalidated undoes that and signals invalidation. The
 * accessibility state turns every window except IN_VIEW off or on.
 */
package com.elvifen.library.content;

import android.graphics.Bitmap;
import android.view.accessibility.AccessibilityManager;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager {
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;
    private final int _maxInUseMemory;

    /**
     * Pairs startMemoryPass with endMemoryPass; each of them throws if the flag is not in the
     * state it expects.
     */
    private boolean _memoryUpdateActive = false;

    /**
     * Set by the first new out-of-memory report and cleared only by onLifecycleWindowsInvalidated.
     */
    private boolean _loadWindowsDecreased = false;

    @Inject DeviceUtils _deviceUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject BitmapUtils _bitmapUtils;
    @Inject PreferencesService _preferencesService;

    /**
     * Running total of estimates in the current pass; startMemoryPass resets it to zero.
     */
    private int _reservedMemory = 0;
    /**
     * Becomes false once an IN_VIEW addition overflows the cap; after that addContent accepts only
     * IN_VIEW requests.
     */
    private boolean _inViewContentCanFit = true;

    /**
     * Holds the bitmaps so they stay reachable until the simulation is switched off.
     */
    private final List<Bitmap> _simulateLowMemoryList = new ArrayList<Bitmap>();

    /**
     * Content already reported out of memory since the last invalidation; it filters out repeat
     * reports.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    /**
     * Each runnable reads its signal field only when it runs, so it may be declared before the
     * constructor assigns that field.
     */
    private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

    private final Runnable _lowMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _lowMemorySignal.dispatch(null);
        }
    };

    private final SignalFactory.SignalImpl<Void> _outOfMemorySignal;

    private final Runnable _outOfMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _outOfMemorySignal.dispatch(null);
        }
    };

    private final SignalFactory.SignalImpl<Void> _lowMemorySignal;

    @Inject
    public MemoryManager(SignalFactory signalFactory) {
        // Fills the @Inject fields here because _deviceUtils is used just below; the adapter's
        // injectMembers runs only after the constructor returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();
        _outOfMemorySignal = signalFactory.createSignal();
        _lowMemorySignal = signalFactory.createSignal();

        // getMaxMemory is scaled by 1024*1024, so 100 becomes 104,857,600 bytes, about 41.9
        // million reserved and about 83.9 million in use.
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        _maxReservedMemory = (int)(_maxDeviceMemory * .4f);
        _maxInUseMemory = (int)(_deviceUtils.getMaxMemory() * 1024 * 1024 * .8f);

        final AccessibilityManager am = _deviceUtils.getAccessibilityManager();
        if (am != null) {
            am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
            // Applies the current state at once so the windows match the accessibility state from
            // the start, not only after the next change.
            _accessibilityStateChangeListener.onAccessibilityStateChanged(am.isEnabled());
        }
    }

    public Signal<Void> getInvalidateReservedMemorySignal() {
        return _invalidateReservedMemorySignal;
    }

    public Signal<Void> getOutOfMemorySignal() { return _outOfMemorySignal; }

    public Signal<Void> getLowMemorySignal() { return _lowMemorySignal; }

    public synchronized void startMemoryPass() {
        if (_memoryUpdateActive) {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }
        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    public boolean addContent(IContent content, WindowLocation location, IContentLifecycle.LifecycleState requestedState) {
        // Once IN_VIEW content has overflowed, a non-IN_VIEW request throws, while further IN_VIEW
        // requests are still counted.
        if(!_inViewContentCanFit && requestedState != IContentLifecycle.LifecycleState.IN_VIEW) {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }
        boolean fits = true;
        int memory = content.getMemoryEstimate(requestedState);
        // The estimate is added even when it does not fit; with a cap of 41,943,040 and 40,000,000
        // reserved, adding 3,000,000 gives 43,000,000 and returns false, and an exact match still
        // fits.
        _reservedMemory += memory;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d",_reservedMemory, _maxReservedMemory, location, requestedState, content.getClass().getSimpleName(), memory);
        if (_reservedMemory > _maxReservedMemory) {
            //content doesn't fit
            fits = false;
            if(requestedState == IContentLifecycle.LifecycleState.IN_VIEW) {
                _inViewContentCanFit = false;
            }
        }

        return fits;
    }

    public void removeContent(IContent content, WindowLocation location, IContentLifecycle.LifecycleState requestedState) {
        // Subtracts the estimate for the given state, so it must be the state used in addContent
        // to restore the same total.
        int memory = content.getMemoryEstimate(requestedState);
        _reservedMemory -= memory;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location, requestedState, content.getClass().getSimpleName(), memory);
    }

    public synchronized void endMemoryPass() {
        if(!_memoryUpdateActive) {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
        _memoryUpdateActive = false;

        // Tests real current usage, not the reserved estimate, and posts the signal with no delay.
        if(isLowMemory()) {
            DpsLog.w(DpsLogCategory.MEMORY, "Low memory signal is dispatched.");
            _threadUtils.postOnUiThread(_lowMemoryRunnable, 0, true);
        }
    }

    public synchronized boolean isMemoryPassActive() {
        return _memoryUpdateActive;
    }

    public boolean isLowMemory() {
        final int inUseMemory = _deviceUtils.getCurrentMemoryUsage();
        // With a max of 100, the threshold is 83,886,080, and usage at or above it counts as low
        // memory.
        return inUseMemory >= _maxInUseMemory;
    }

    public synchronized void onOutOfMemory(Object content, IContentLifecycle.LifecycleState state) {
        // Repeat reports for the same object are dropped until onLifecycleWindowsInvalidated
        // clears the set.
        if(!_outOfMemoryContent.contains(content)) {
            _outOfMemoryContent.add(content);
        } else {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", state, content);
            return;
        }

        // The first new report after an invalidation narrows the windows and signals at once;
        // later new reports matter only for IN_VIEW content and signal again after 3000 ms.
        if(!_loadWindowsDecreased) {
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", state, content);
            _loadWindowsDecreased = true;

            //Shrink every loading window except IN_VIEW to OUTSIDE until the windows are invalidated.
            for (WindowLocation location : WindowLocation.values())
            {
                if(location == WindowLocation.IN_VIEW) {
                    continue;
                }

                location.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
            }

            _threadUtils.postOnUiThread(_outOfMemoryRunnable, 0, true);
        } else if (state == IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", state, content.getClass().getSimpleName(), 3000);

            //Windows are already decreased; signal again after a delay so the content can be retried.
            //Only care about in view content.
            _threadUtils.postOnUiThread(_outOfMemoryRunnable, 3000, true);
        } else {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", state, content);
        }
    }

    public synchronized void onLifecycleWindowsInvalidated() {
        for (WindowLocation location : WindowLocation.values())
        {
            // Restores each window before the flags and set are cleared, so a later out-of-memory
            // report can narrow them again.
            location.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();
        DpsLog.d(DpsLogCategory.MEMORY, "onLifecycleWindowsInvalidated");
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }

    //For testing purpose.
    public void simulateLowMemoryCondition(boolean enable) {
        if(enable) {
            final int width = 500;
            final int height = 500;
            // Allocates 500x500 ARGB_8888 bitmaps until the estimated total covers the gap to the
            // in-use threshold; with an estimate of 1,000,000 bytes, a gap of 10,500,000 takes 11
            // bitmaps, and a gap of zero or less takes none.
            final int memToAllocate = _maxInUseMemory - _deviceUtils.getCurrentMemoryUsage();
            final Bitmap.Config config = Bitmap.Config.ARGB_8888;
            int bytesRemainging = memToAllocate;
            final int estimatedSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config);

            while(bytesRemainging > 0) {
                _simulateLowMemoryList.add(Bitmap.createBitmap(width, height, config));
                bytesRemainging -= estimatedSize;
            }
        } else {
            // Dropping the references lets the bitmaps be reclaimed.
            _simulateLowMemoryList.clear();
        }
    }

    /**
     * Static, so the same listener is shared by every instance; when accessibility is enabled it
     * disables all windows except IN_VIEW, and when disabled it enables them again.
     */
    private static final AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener()
    {
        @Override
        public void onAccessibilityStateChanged(boolean enabled)
        {
            for (WindowLocation location : WindowLocation.values())
            {
                if(location == WindowLocation.IN_VIEW) {
                    continue;
                }

                location.setEnabled(!enabled);
            }
        }
    };
}
