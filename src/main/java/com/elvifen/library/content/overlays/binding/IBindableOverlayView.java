/*
 * Defines what an overlay view must offer to take part in bindings: signals that publish its
 * events and property changes, a hook to react to match bindings, and methods that register and
 * unregister its children with an OverlayBindingActionService. PropertyChange and Event are plain
 * mutable payloads carried on those signals, and each records the view it came from.
 */
package com.elvifen.library.content.overlays.binding;

import com.elvifen.library.articlemodel.MatchOverlayBinding;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.content.overlays.IOverlayView;
import com.elvifen.library.signal.Signal;

public interface IBindableOverlayView extends IOverlayView {
    public Signal<Event> getEventSignal();
    public Signal<PropertyChange> getPropertyChangeSignal();
    public void handleMatch(MatchOverlayBinding overlayBinding, boolean isBound);

    /**
     * Takes the service its children register with; the paired unregister method takes the same
     * service type.
     */
    public void registerChildrenForBinding(OverlayBindingActionService bindingService);
    public void unregisterChildrenForBinding(OverlayBindingActionService overlayBindingActionService);

    /**
     * Carries a property name and its new string value, tagged with the source view.
     */
    public final class PropertyChange {
        public IBindableOverlayView view;
        public String name;
        public String value;
    }

    public final class Event {
        public IBindableOverlayView view;
        public OnEventOverlayBinding.Type type;
    }
}
