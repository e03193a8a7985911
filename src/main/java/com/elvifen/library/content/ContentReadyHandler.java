/*
 * Tracks whether every item in a content list has reached at least a target ReadyState, and tells
 * a listener to show or hide that content under a key. Items are split into a pending set and a
 * ready set by comparing ReadyState ordinals. The handler registers itself on each item's
 * lifecycle delegate, and each dispatch moves the item between the sets. updateContentShown calls
 * onShowContent when the pending set becomes empty and onHideContent when it stops being empty.
 * setEnabled detaches and reattaches the handler.
 */
package com.elvifen.library.content;

import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.content.overlays.IOverlayView;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent> {

  public interface ContentReadyListener {
    public void onShowContent(Object key);

    public void onHideContent(Object key);
  }

  private final ContentReadyListener _listener;

  private final IContentLifecycle.ReadyState _readyState;
  private final int _readyStateOrdinal;
  private final List<IContent> _contentList;
  private final Object _key;
  private final ThreadUtils _threadUtils;

  private final Set<IContent> _pendingContent = new HashSet<IContent>();
  private final Set<IContent> _readyContent = new HashSet<IContent>();

  private boolean _enabled = true;
  private boolean _contentShown = false;

  public ContentReadyHandler(Object key, List<IContent> contentList,
                             ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {
    _threadUtils = threadUtils;

    _key = key;
    _listener = listener;
    _contentList = contentList;
    _readyState = readyState;
    // Readiness compares enum ordinals, so states declared later in ReadyState count as more ready
    // than the target.
    _readyStateOrdinal = readyState.ordinal();

    for (IContent content : contentList) {
      if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
        _readyContent.add(content);
      } else {
        _pendingContent.add(content);
      }

      // Items that are already ready are registered too, so that a later drop below the target
      // moves them back to pending.
      content.getLifecycleDelegate().addReadyToDisplayHandler(this);
    }

    // With an empty content list, nothing is pending, so onShowContent fires from inside the
    // constructor.
    updateContentShown();
  }

  /**
   * Only a real change does anything. Enabling re-partitions and reattaches to every item.
   * Disabling detaches and empties both sets but does not reset _contentShown or notify the
   * listener.
   */
  public void setEnabled(boolean enabled) {
    if (_enabled != enabled) {
      _enabled = enabled;

      for (IContent content : _contentList) {
        if (_enabled) {
          IContentLifecycle.ReadyState readyState = content.getLifecycleDelegate().getReadyState();

          if (readyState.ordinal() >= _readyStateOrdinal) {
            _readyContent.add(content);
            _pendingContent.remove(content);
          } else {
            _pendingContent.add(content);
            _readyContent.remove(content);
          }

          content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        } else {
          content.getLifecycleDelegate().removeReadyToDisplayHandler(this);

          _pendingContent.clear();
          _readyContent.clear();
        }
      }

      // After re-enabling, the listener hears only a change from the state it last saw, because
      // _contentShown survived the disable.
      if (_enabled) {
        updateContentShown();
      }
    }
  }

  @Override
  public void onDispatch(final IContent data) {
    // A dispatch from another thread is reposted to the UI thread and returns, so dispatch-driven
    // set updates and listener calls run on the main thread.
    if (!_threadUtils.isMainThread()) {
      _threadUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onDispatch(data);
        }
      });
      return;
    }

    // This check runs after the repost, so a dispatch queued before setEnabled(false) is dropped.
    if (!_enabled) {
      return;
    }

    IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
    if (readyState.ordinal() >= _readyStateOrdinal) {
      _readyContent.add(data);
      _pendingContent.remove(data);
    } else {
      _pendingContent.add(data);
      _readyContent.remove(data);
    }

    DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
        _key, readyState, _readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(),
        data instanceof IOverlayView ? ((IOverlayView) data).getData().id : null);

    updateContentShown();
  }

  /**
   * The _contentShown flag makes show and hide strictly alternate, so repeated dispatches that
   * leave the pending set empty do not call onShowContent again.
   */
  private void updateContentShown() {
    if (_pendingContent.isEmpty()) {
      if (!_contentShown) {
        _contentShown = true;
        _listener.onShowContent(_key);
      }
    } else {
      if (_contentShown) {
        _contentShown = false;
        _listener.onHideContent(_key);
      }
    }
  }
}
