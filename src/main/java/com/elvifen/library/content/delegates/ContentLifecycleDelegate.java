package com.elvifen.library.content.delegates;

import android.view.View;

import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.IContent;
import com.elvifen.library.content.LoadPriority;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * A delegate to aid in implementation of IContentLifecycle. Other classes can be handed an instance of 
 * this to handle all the logic, whilst only having to forward the call from the relevant lifecycle methods.
 * 
 * NOTE: Some methods have no behaviour here. Refer to the children of this for the full implementation
 * 
 */
public class ContentLifecycleDelegate implements IContentLifecycle {

   /**
    * The state starts at OUTSIDE, so the first lifecycle event sees OUTSIDE as the previous state
    * and never runs onExitInView.
    */
   protected LifecycleState _state = LifecycleState.OUTSIDE;
   protected LifecycleState _prevState = LifecycleState.OUTSIDE;
   protected WindowLocation _location = null;
   protected boolean _isFocused = false;
   protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
   protected LoadPriority _loadPriority;
   protected ReadyState _readyState = ReadyState.NONE;

   protected final IContent _content;
   protected final LoadPriority.ContentType _contentType;
   
   private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
   private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
   private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

   /**
    * Constructor
    *
    * @param content     The content this is delegating for
    * @param contentType The type of content
    */
   public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
      _content = content;
      _contentType = contentType;
      _readyToDisplaySignal = signalFactory.createSignal();
      _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
      _changingVisibilitySignal = signalFactory.createSignal();
   }
   
   // A series of methods to control the lifecycle of a content object based on lifecycle events.
   // ------------------------------------------------------------------------------------------------------------- //

   @Override
   public void onOutside() {
      // The previous state must be saved before _state is overwritten, because the IN_VIEW check
      // below reads it.
      _prevState = _state;
      _state = LifecycleState.OUTSIDE;
      _location = null;
      // Only a move out of IN_VIEW runs the onExitInView hook, so a repeated onOutside does
      // nothing more.
      if (_prevState == LifecycleState.IN_VIEW) {
         onExitInView();
      }
   }

   @Override
   public void onFar(int subPriority, WindowLocation location) {
      _prevState = _state;
      _state = LifecycleState.FAR;
      _location = location;
      // This must run after _state is set, because updateLoadPriority compares against the new
      // state.
      updateLoadPriority(subPriority);
      if (_prevState == LifecycleState.IN_VIEW) {
         onExitInView();
      }
   }

   @Override
   public void onNear(int subPriority, WindowLocation location) {
      _prevState = _state;
      _state = LifecycleState.NEAR;
      _location = location;
      updateLoadPriority(subPriority);
      if (_prevState == LifecycleState.IN_VIEW) {
         onExitInView();
      }
   }

   @Override
   public void onInView() {
      _prevState = _state;
      _state = LifecycleState.IN_VIEW;
      // In view always uses location IN_VIEW and sub-priority 0.
      _location = WindowLocation.IN_VIEW;
      updateLoadPriority(0);
   }

   @Override
   public void onExitFar() {
      _prevState = _state;
      _state = LifecycleState.EXIT_FAR;
      _location = null;
      // Leaving the window clears the load priority and every ready-to-display handler, so holders
      // must add them again.
      _loadPriority = null;
      _readyToDisplaySignal.removeAll();
      _readyToDisplayHandlers.clear();
      if (_prevState == LifecycleState.IN_VIEW) {
         onExitInView();
      }
   }

   @Override
   public void onExitInView() {
   }

   @Override
   public void onFocus() {
      _isFocused = true;
   }

   @Override
   public void onUnfocus() {
      _isFocused = false;
   }

   // Accessors

   @Override
   public synchronized LifecycleState getLifecycleState() {
      return _state;
   }

   /**
    * Returns the window location of the {@code IContent}.
    */
   public synchronized WindowLocation getWindowLocation() {
      return _location;
   }

   /**
    * @return True if this content is focused, else false
    */
   public synchronized boolean isFocused() {
      return _isFocused;
   }
   
   @Override
   public void setReadyState(ReadyState readyState){
   	synchronized(this) {
	   	if (_readyState == readyState){
				return;
	   	}
			_readyState = readyState;
   	}
		// The signal fires only on a real change: setting PARTIAL twice dispatches once. It fires
		// outside the lock, as handlers read the states of other content (a crossfade's layers).
		_readyToDisplaySignal.dispatch(_content);
   }

   /**
    * Returns the load priority for the {@code IContent}.
    *
    * @return loadpriority
    */
   public synchronized LoadPriority getLoadPriority() {
      return _loadPriority;
   }

   @Override
   public void addReadyToDisplayHandler(Signal.Handler<IContent> contentHandler) {
      // The set keeps a handler from being added to the signal twice, and removal reaches the
      // signal only for handlers that were added.
      if (_readyToDisplayHandlers.add(contentHandler)) {
         _readyToDisplaySignal.add(contentHandler);
      }
   }

   @Override
   public void removeReadyToDisplayHandler(Signal.Handler<IContent> contentHandler) {
      if (_readyToDisplayHandlers.remove(contentHandler)) {
         _readyToDisplaySignal.remove(contentHandler);
      }
   }
   
   @Override 
   public ReadyState getReadyState() {
   	synchronized (this) {
   		return _readyState;
   	}
   }

   @Override
   public boolean addVisibilityBlocker(Object o) {
      boolean result = true;
      // Only the first blocker in an empty set hides the view and returns true. A duplicate
      // returns false. A second, distinct blocker also returns false but stays in the set.
      if ((!_visibilityBlockers.add(o)) || (_visibilityBlockers.size() > 1)) {
         result = false;
      } else {
         setContentVisibility(o, View.INVISIBLE);
      }
      return result;
   }
   
   @Override
   public boolean removeVisibilityBlocker(Object o) {
      boolean result = false;
      // The view shows again only when the last blocker leaves. Removing an unknown blocker, or
      // one of several, returns false.
      if (_visibilityBlockers.remove(o) && _visibilityBlockers.isEmpty()) {
         setContentVisibility(o, View.VISIBLE);
         result = true;
      }
      return result;
   }

   protected void setContentVisibility(Object visibilityBlocker, int visibility) {
      _content.getView().setVisibility(visibility);
      // Listeners get View.VISIBLE or View.INVISIBLE after the view has already changed.
      _changingVisibilitySignal.dispatch(visibility);
   }

   @Override
   public Signal<Integer> getChangingVisibilitySignal() {
      return _changingVisibilitySignal;
   }
   
   protected void updateLoadPriority(int subPriority) {
      // The instance is replaced only when a field differs. Going from FAR with sub-priority 2 to
      // NEAR with 2 creates a new one. A repeated NEAR with 2 keeps the old one.
      if (_loadPriority == null
      || _loadPriority.getContentType() != _contentType
      || _loadPriority.getLifecycleState() != _state
      || _loadPriority.getSubPriority() != subPriority) {
         _loadPriority = new LoadPriority(_contentType, _state, subPriority);
      }
   }
}
