/*
 * Something that runs an OverlayAction for a given event type and reports the outcome through the
 * supplied ExecutionDelegate, by calling done or cancel.
 */
package com.elvifen.library.content.overlays.binding;

import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.articlemodel.OverlayAction;

public interface IOverlayActionTarget {
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType);

    public static interface ExecutionDelegate {
        public void done();
        public void cancel();
    }
}
