/*
 * Runs a per-article dwell timer that meters reading of articles the user is not entitled to but
 * may preview. Displayed collection elements are registered here, and only unentitled, previewable
 * articles become dwellable. Changes to the collection scroll position pick the focused element,
 * and a dwell starts whenever that element is dwellable. A background runnable waits on a latch.
 * If it times out, the article is registered as viewed. If stopDwell releases it first, only the
 * elapsed preview time is tracked. Scroll, page and fragment start/stop signals restart or stop
 * the timer, and state shared with the runnable is guarded by synchronizing on this instance.
 */
package com.elvifen.library.collectionview.paywall;

import android.app.Activity;
import android.widget.Toast;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeToast;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.controller.CollectionScrollPositionManager;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ArticleScrollPosition;
import com.elvifen.library.model.CollectionScrollPosition;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.ScrollPosition;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class MeteringDwellManager
{
    @Inject BackgroundExecutor _executor;

    @Inject EntitlementService _entitlementService;

    @Inject DeviceUtils _deviceUtils;

    @Inject SettingsService _settingsService;

    @Inject ThreadUtils _threadUtils;

    @Inject ArticleEvents _articleEvents;

    @Inject ChromeCustomization _chromeCustomization;

    @Inject FontUtils _fontUtils;

    /**
     * Dwell length in seconds, read from settings in the constructor with a fallback of 25 on
     * tablets or 15 on phones.
     */
    private final int _dwellTime;

    private final CollectionScrollPositionManager _scrollPositionManager;

    private final CollectionContext _context;

    /**
     * Element at the current focus index; null until the first registration resolves it, or when
     * the index maps to no element.
     */
    private CollectionElement _focusElement = null;

    /**
     * Only elements in this set can start a dwell, and the timeout branch checks the set again
     * before registering a view.
     */
    private final Set<CollectionElement> _dwellableElements = new HashSet<CollectionElement>();

    /**
     * A new latch with count 1 is made for each dwell. Counting it down ends the runnable's wait
     * early, and null means no dwell is pending or running.
     */
    private CountDownLatch _dwellLatch = null;

    private long _analyticsDwellTimestamp = 0;

    private ContentElement _analyticsCachedContent = null;

    /**
     * Set when restartDwell queues the runnable and cleared when the runnable starts, so at most
     * one run is queued but not yet started.
     */
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);

    private boolean _isFragmentStopped = false;

    private CollectionScrollPosition _scrollPosition = null;

    private Runnable _dwellRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Under the lock, the runnable consumes the request and takes the current latch, start
            // time and focused content together, so a concurrent restart cannot mix them.
            CountDownLatch dwellLatch = null;
            synchronized (MeteringDwellManager.this)
            {
                if (_dwellRequested.getAndSet(false))
                {
                    dwellLatch = _dwellLatch;

                    _analyticsDwellTimestamp = System.currentTimeMillis();
                    _analyticsCachedContent = _focusElement == null ? null : _focusElement.getContentElement();
                }
            }

            // This also returns when a stop nulled the latch after the run was queued but before
            // it started.
            if (dwellLatch == null)
                return;

            DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");

            try
            {
                // The wait ends either when stopDwell counts down or when _dwellTime seconds pass.
                // The count tells the two apart: 0 means stopped, 1 means timed out.
                dwellLatch.await(_dwellTime, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                return;
            }

            // Stopped early: for a previewable article, only the preview length is tracked. For
            // example, a stop after 6200 ms reports 6.2 seconds.
            if (dwellLatch.getCount() == 0)
            {
                if (_analyticsCachedContent != null)
                {
                    if (_analyticsCachedContent instanceof Article)
                    {
                        Article cachedArticle = (Article) _analyticsCachedContent;

                        if (cachedArticle.canPreview())
                        {
                            long milliseconds = System.currentTimeMillis() - _analyticsDwellTimestamp;
                            double timeSinceDwellStarted = milliseconds / 1000.0;
                            _articleEvents.trackPreview(_analyticsCachedContent, timeSinceDwellStarted);
                        }
                    }
                }

                DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
            }
            else
            {
                // Timed out: focus is read again under the lock, and the view is registered only
                // if the focused element is still dwellable and is an article.
                Article articleToRegister = null;
                synchronized (MeteringDwellManager.this)
                {
                    ContentElement<?> content = _focusElement == null ? null : _focusElement.getContentElement();

                    if (_dwellableElements.contains(_focusElement) && content instanceof Article)
                        articleToRegister = (Article) content;
                }

                if (articleToRegister != null && articleToRegister.canPreview())
                {
                    DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", articleToRegister.getId());
                    _entitlementService.registerArticleViewed(articleToRegister);
                    // A full dwell is reported as the configured _dwellTime, not the measured
                    // time.
                    _articleEvents.trackPreview(articleToRegister, _dwellTime);
                }
            }
        }
    };

    public MeteringDwellManager(CollectionContext context, CollectionScrollPositionManager scrollPositionManager)
    {
        // Injection must come first because _settingsService is read on the next lines. Example:
        // no phone setting gives a dwell time of 15.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        final boolean isTablet = MainApplication.isTablet();
        Integer dwellTime = _settingsService.getInteger(isTablet ? "MeteringDwell/Tablet" : "MeteringDwell/Phone");
        _dwellTime = dwellTime == null ? (isTablet ? 25 : 15) : dwellTime;

        _scrollPositionManager = scrollPositionManager;
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);

        // Seeds the scroll position so registerDisplayedElement can resolve focus before any
        // change signal arrives.
        _scrollPosition = _scrollPositionManager.getScrollPosition();

        _context = context;

        // The starting stopped state comes from the activity only for DpsActivity; any other
        // activity counts as started.
        _isFragmentStopped = (_context.getActivity()) instanceof DpsActivity ? _context.getActivity().isActivityStopped() : false;
        _context.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);

        _context.getFragment().getStartedSignal().add(_fragmentStartedHandler);
    }

    private synchronized void restartDwell()
    {
        // Stopping first sends any running dwell down its early-stop branch, so it only tracks
        // analytics and never registers a view.
        stopDwell();

        if (_isFragmentStopped)
            return;

        if (!_dwellableElements.contains(_focusElement) || _dwellRequested.getAndSet(true))
            return;

        // The latch is set before the runnable is queued, so the runnable takes this latch when it
        // starts.
        _dwellLatch = new CountDownLatch(1);
        _executor.execute(_dwellRunnable);

        final ContentElement<?> content = _focusElement.getContentElement();
        // Page changes inside a non-smoothscrolling article restart the dwell through
        // _articlePageChangedHandler.
        if (content instanceof Article && !((Article) content).isSmoothscrolling())
            _focusElement.getChangedSignal().add(_articlePageChangedHandler);

        if (_entitlementService.shouldShowMeteringToast())
        {
            // The toast is posted to the UI thread because restartDwell can run on other threads;
            // the format string is filled with the application label.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ChromeToast.show(MainApplication.getAppContext(), String.format(MainApplication.getAppContext().getResources().getString(R.string.paywall_metering_toast), _deviceUtils.getApplicationLabel()), Toast.LENGTH_LONG,
                            _chromeCustomization);
                }
            });
        }
    }

    private synchronized void stopDwell()
    {
        if (_dwellLatch != null)
        {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            _dwellLatch.countDown();
            // Clearing the latch makes repeated stops do nothing and makes a queued run that has
            // not started return at once.
            _dwellLatch = null;
        }
    }

    private synchronized void updateFocusIndex(int index)
    {
        if (_focusElement != null)
        {
            // The page handler is detached from the old focus, so page changes there no longer
            // restart the dwell.
            _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
            _focusElement = null;
        }

        CollectionElement focusElement = _scrollPosition.getElementAtViewableIndex(index);

        // When no element is at the index, focus stays null. A running dwell then ends at its
        // timeout without registering, because the set check on a null focus fails.
        if (focusElement != null)
        {
            _focusElement = focusElement;
            restartDwell();
        }
    }

    public synchronized void registerDisplayedElement(CollectionElement element)
    {
        if (element == null)
            throw new IllegalArgumentException("Cannot register null element.");

        // Focus is resolved on the first registration, since the scroll signal may not have fired
        // yet.
        if (_focusElement == null)
            updateFocusIndex(_scrollPosition.getFocusIndex());

        final ContentElement<?> content = element.getContentElement();
        if (content instanceof Article)
        {
            Article article = (Article) content;

            // An article is dwellable only if neither its collection nor the article itself is
            // entitled and it can be previewed. Because add returns false for duplicates, a repeat
            // registration neither logs nor restarts.
            if (!(element.getCollection().isEntitled() || article.isEntitled())
                    && article.canPreview() && _dwellableElements.add(element))
            {
                DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s", article.getId());

                // A dwell that restartDwell skipped earlier, because the focused element was not
                // yet dwellable, starts now.
                if (_focusElement == element)
                    restartDwell();
            }
        }
    }

    public synchronized void unregisterDisplayedElement(CollectionElement element)
    {
        if (element == null)
            throw new IllegalArgumentException("Cannot unregister null element.");

        if (_dwellableElements.remove(element))
        {
            DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s", element.getContentElement()
                    .getId());

            // Focus is left in place. Only the running dwell stops, so re-registering the same
            // element restarts it.
            if (_focusElement == element)
                stopDwell();
        }
    }

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>()
    {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change)
        {
            if ("scrollPosition".equals(change.getPropertyName()))
            {
                final CollectionScrollPosition oldValue = (CollectionScrollPosition) change.getOldValue();
                _scrollPosition = (CollectionScrollPosition) change.getNewValue();

                // The viewable list is compared by reference, so a new list instance with the same
                // contents still re-resolves focus.
                if (oldValue.getFocusIndex() != _scrollPosition.getFocusIndex()
                        || oldValue.getViewableElements() != _scrollPosition.getViewableElements())
                {
                    updateFocusIndex(_scrollPosition.getFocusIndex());
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data)
        {
            for (PropertyChange<CollectionElement> change : data)
            {
                if ("scrollPosition".equals(change.getPropertyName()))
                {
                    final ScrollPosition oldValue = (ScrollPosition) change.getOldValue();
                    final ScrollPosition newValue = (ScrollPosition) change.getNewValue();

                    if (newValue instanceof ArticleScrollPosition)
                    {
                        // A move to another page, or the first article-level position, restarts
                        // the dwell. For example, going from page 2 to page 3 stops the page 2
                        // dwell and starts a fresh one.
                        if (!(oldValue instanceof ArticleScrollPosition) || ((ArticleScrollPosition) oldValue).getFocusIndex() != ((ArticleScrollPosition) newValue).getFocusIndex())
                            restartDwell();
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            final Activity activity = _context.getActivity();

            // Stops during a configuration change such as rotation are ignored, so the dwell keeps
            // running through it.
            if (activity.isChangingConfigurations())
                return;

            _isFragmentStopped = true;
            stopDwell();

            // Only when the activity is finishing are all handlers detached. An ordinary stop
            // keeps them so the start handler can resume.
            if (activity.isFinishing())
            {
                _context.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
                _context.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
                _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);

                if (_focusElement != null)
                    _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
            }
        }
    };

    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>()
    {

        @Override
        public void onDispatch(Void data)
        {
            Activity activity = _context.getActivity();

            // A start during a configuration change is ignored, matching the stop handler, so the
            // dwell is not restarted twice.
            if (activity.isChangingConfigurations())
                return;

            _isFragmentStopped = false;
            restartDwell();
        }
    };
}
