/*
 * Turns overlay action models into Runnables and runs them. A factory chooses a task class from
 * the action's type. Group tasks build their children through the same factory with the group flag
 * set, so the tasks nest into a tree. Cancellation moves up that tree as a CancellationException
 * thrown from a child's run, and an enclosing group catches it and stops looping. Inside a group,
 * a plain action blocks until its target reports done or cancel through a latch-backed delegate. A
 * top-level action returns as soon as it has been handed to its target.
 */
package com.elvifen.library.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.articlemodel.BaseOverlayAction;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.articlemodel.OpenLinkAction;
import com.elvifen.library.articlemodel.OverlayAction;
import com.elvifen.library.articlemodel.OverlayActionGroup;
import com.elvifen.library.articlemodel.SleepOverlayAction;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.NavigationController;
import com.elvifen.library.content.overlays.ButtonOverlayView;
import com.elvifen.library.content.overlays.IOverlayView;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.UriUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Creates runnable tasks for overlay actions.
 */
public class OverlayActionTasks {

    /**
     * Picks a task by instanceof checks in a fixed order. OpenLinkAction is tested before the
     * general OverlayAction, so an action matching both becomes a link task. A group whose type is
     * neither PARALLEL nor SEQUENCE, an action of an unsupported class, and a null action all
     * return null after a debug log.
     */
    private static Runnable internalCreateTaskForAction(CollectionContext collectionContext,
                                                        BaseOverlayAction action,
                                                        IOverlayView sender,
                                                        String overlayId,
                                                        OnEventOverlayBinding.Type event,
                                                        boolean forGroup) {
        Runnable task = null;
        if(action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;
            if(group.type == OverlayActionGroup.Type.PARALLEL) {
                //A group containing a single item should be treated as a single item rather than a
                //parallel task that does excessive spawning.
                if(group.actions != null && group.actions.size() == 1) {
                    // The lone child is unwrapped and the group's own loopCount is not applied, so
                    // the child runs once per run of the returned task; forGroup is passed on
                    // unchanged.
                    task = internalCreateTaskForAction(collectionContext, group.actions.get(0), sender, overlayId, event, forGroup);
                    return task; //early return to avoid logging we couldn't create anything. We did.
                }
                else {
                    task = new ParallelActionTask(collectionContext, group, sender, overlayId, event);
                }
            }
            else if(group.type == OverlayActionGroup.Type.SEQUENCE) {
                task = new SequenceActionTask(collectionContext, group, sender, overlayId, event);
            }
        }
        else if(action instanceof SleepOverlayAction) {
            SleepOverlayAction sleep = (SleepOverlayAction) action;
            // The loop count only stretches the sleep. For example, timeInMs 500 with loopCount 3
            // sleeps for 1500 ms, and a loopCount of 0 or less sleeps for 500 ms.
            int effectiveLoopCount = sleep.loopCount>0 ? sleep.loopCount : 1;
            task = new SleepActionTask(sleep.timeInMs*effectiveLoopCount);
        }
        else if(action instanceof OpenLinkAction) {
            task = new OpenLinkActionTask((OpenLinkAction)action, sender, overlayId, collectionContext.getNavigationController());
        }
        else if(action instanceof OverlayAction) {
            task = new SimpleActionTask((OverlayAction)action, sender, event, collectionContext.getOverlayBindingActionService(), forGroup);
        }
        // Callers must accept null; both group constructors skip null children.
        if(task==null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action!=null ? action.getClass().getName() : "null");
        }
        return task;
    }

    public static Runnable createTaskForAction(CollectionContext collectionContext,
                                               BaseOverlayAction action,
                                               IOverlayView sender,
                                               String overlayId,
                                               OnEventOverlayBinding.Type event) {
        // forGroup is false here, so a top-level plain action does not wait for its target to
        // finish.
        return internalCreateTaskForAction(collectionContext, action, sender, overlayId, event, false);
    }

    /**
     * Adds a wait and a cancel check to the target's execution delegate. The target signals done
     * or cancel, and the task then calls await and checks isCanceled.
     */
    private static interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {

        void await();

        boolean isCanceled();
    }

    /**
     * Used outside groups: await returns at once and isCanceled stays false, so a cancel reported
     * by the target has no effect on the task.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {

        @Override
        public void done() {
            //no-op
        }

        @Override
        public void await() {
            //no-op
        }

        @Override
        public void cancel() {
            //no-op
        }

        @Override
        public boolean isCanceled() {
            return false;//no-op
        }
    }

    /**
     * Used inside groups: a one-count latch holds await until the target calls either done or
     * cancel, whichever comes first. Later calls do not release it again.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {

        private volatile boolean _canceled = false;
        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                // An interrupt while waiting becomes a CancellationException so that the enclosing
                // group loop ends.
                _flag.await();
            }
            catch (InterruptedException e) {
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            // The flag is set before the latch is released, so a waiter woken by cancel reads true
            // from isCanceled.
            synchronized (this) {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }

    /**
     * Resolves the link's URI when it is built and acts on it on the UI thread. It uses no
     * delegate, so a sequence goes on without waiting for the link to be handled.
     */
    public static class OpenLinkActionTask implements Runnable {

        @Inject FileUtils _fileUtils;

        @Inject ThreadUtils _threadUtils;

        @Inject SharedResourceUtils _sharedResourceUtils;

        private final Uri _uri;
        private final NavigationController _navController;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final IOverlayView _sender;
        private final String _overlayId;

        OpenLinkActionTask(OpenLinkAction action, IOverlayView sender, String overlayId, NavigationController navController) {
            // Injection has to come first, because the file and shared-resource utilities are used
            // further down in this constructor.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            if(action.uri != null && action.uri.getScheme() == null) {//no scheme means is some kind of app link!
                DynamicContentContext contentContext = sender.getContentContext();
                File htmlResRoot = _fileUtils.appendPathToFile(contentContext.getDynamicContent().getRoot().getParentFile(), "HTMLResources");//TODO: Magic String!
                String origHtmlResourcePath = action.uri.getPath().replaceFirst("HTMLResources", "file://" + htmlResRoot.getAbsolutePath());

                Uri convert = Uri.parse(origHtmlResourcePath);

                // The rewritten URI still goes through shared-resource conversion against this
                // content and its shared resources, and the converted result is the one kept.
                _uri = _sharedResourceUtils.convertSharedResourceUri(contentContext.getDynamicContent(),
                                                                     contentContext.getSharedResources(),
                                                                     convert);

            }
            else {
                // A null action URI lands here, and run later only logs an error for it.
                _uri = action.uri;
            }
            _sender = sender;
            _navController = navController;
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        @Override public void run() {
            //Runs on the UI thread.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Each branch that tracks a click casts _sender to ButtonOverlayView, so links
                    // handled there need that sender type or the cast throws ClassCastException.
                    // Schemes are compared ignoring case.
                    final String scheme = _uri != null ? _uri.getScheme() : null;

                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    }
                    else if (scheme.equalsIgnoreCase("navto")) {
                        ((ButtonOverlayView)_sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        // navto and goto links are tracked as in-app viewer clicks and are handed
                        // to their own navigation handlers, never to openUri.
                        _navController.handleNavToUri(_uri);
                    }
                    else if (scheme.equalsIgnoreCase("goto")) {
                        ((ButtonOverlayView)_sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleGoToUri(_uri);
                    }
                    else {
                        // Only http links are tracked, as device-browser clicks; other schemes
                        // open without tracking.
                        if(UriUtils.isHttpUri(_uri)) {
                            ((ButtonOverlayView)_sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
                        }
                        // The dialog appears only when the link opens outside the app and
                        // confirmation is requested. openInApp true opens at once, whatever the
                        // confirmation flag says.
                        if(_openInApp || !_requestConfirmation) {
                            //no dialog needed
                            openUri();
                        }
                        else {
                            // The dialog needs an Activity context. With no current activity the
                            // link is dropped and an error is logged.
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            if(currentActivity!=null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setTitle(R.string.openExternalLinkDialogTitle);
                                builder.setMessage(R.string.openExternalLinkDialogBody);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        openUri();
                                    }
                                });
                                // The No button has no listener, so it only dismisses the dialog
                                // and nothing is opened.
                                builder.setNegativeButton(R.string.no, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            else {
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        }
                    }
                }
            });
        }

        /**
         * Both the direct path and the dialog's Yes button end here on the UI thread, passing
         * openInApp so the navigation controller can choose where the URI opens.
         */
        private void openUri() {
            //open the Uri
            _navController.handleUri(_sender.getContentContext(), _uri, _openInApp);
        }
    }

    /**
     * Runs its children one after another on the calling thread. Children are built with the group
     * flag set, so each plain action blocks until its target finishes. A CancellationException
     * from any child ends the remaining passes.
     */
    private static class SequenceActionTask implements Runnable {

        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        SequenceActionTask(CollectionContext collectionContext,
                           OverlayActionGroup group,
                           IOverlayView sender,
                           String overlayId,
                           OnEventOverlayBinding.Type event) {
            _group = group;
            // group.actions must not be null here, or the loop throws NullPointerException.
            for(BaseOverlayAction action : _group.actions) {
                Runnable task = internalCreateTaskForAction(collectionContext, action, sender, overlayId, event, true);
                if(task!=null) {
                    _tasks.add(task);
                }
            }
        }

        @Override public void run() {
            if(!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats until a child throws CancellationException, and
                    // zero runs nothing. With loopCount 2 and children A and B, the order is A, B,
                    // A, B.
                    if(_group.loopCount < 0) {//endless loop
                        while(true) {
                            runActions();
                        }
                    }
                    else {//fixed loop count
                        int count = _group.loopCount;
                        while(count>0) {
                            runActions();
                            count--;
                        }
                    }
                }
                catch(CancellationException ce) {
                    // Do nothing.
                }
            }
            // Logged in every case: finished, canceled, or with no child tasks.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for(Runnable task : _tasks) {
                task.run();
            }
        }
    }

    /**
     * Blocks the calling thread, which is a group's thread or an executor thread inside a parallel
     * group.
     */
    private static class SleepActionTask implements Runnable {

        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override public void run() {
            try {
                Thread.sleep(_timeInMs);
            }
            catch (InterruptedException e) {
                //We were explicitly interrupted; Something is trying to stop this thread.
                //The best we can do is to stop it.
                throw new CancellationException();
            }
        }
    }

    private static class SimpleActionTask implements Runnable {

        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final OverlayBindingActionService _bindingService;
        private final boolean _forGroup;
        private final OnEventOverlayBinding.Type _event;

        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        /**
         * When no target can be resolved, the action is skipped without a log.
         */
        @Override public void run() {
            IOverlayActionTarget target = resolveTarget();
            if(target!=null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            final ActionTaskDelegate delegate;
            if(_forGroup) {
                delegate = new BlockingDelegate();
            }
            else {
                delegate = new NonBlockingDelegate();
            }
            // The target receives the delegate and reports back through done or cancel.
            target.executeAction(_action, delegate, _event);
            // In a group this blocks until the target reports; outside a group it returns at once.
            delegate.await();
            if(delegate.isCanceled()) {
                // Thrown to stop the enclosing group's loop; a sequence or an endless parallel
                // group catches it.
                throw new CancellationException();
            }
        }

        /**
         * With no content context or no target id, the sender itself is the target if it can take
         * actions. Otherwise the id is looked up among the overlays of the sender's content, which
         * must be an Article for the cast to succeed. A lookup that finds nothing, or finds a view
         * that is not an action target, gives null.
         */
        private IOverlayActionTarget resolveTarget() {
            IOverlayActionTarget actionTarget;
            if (_sender.getContentContext() == null || _action.target == null) {
                //No target specified or overlay has no content context, so target sender.
                if(_sender instanceof IOverlayActionTarget) {
                    actionTarget = (IOverlayActionTarget)_sender;
                }
                else {
                    actionTarget = null;
                }
            }
            else {
                View target = _bindingService.getOverlayById((Article) _sender.getContentContext().getDynamicContent(), _action.target);
                if (target instanceof IOverlayActionTarget) {
                    actionTarget = (IOverlayActionTarget)target;
                }
                else {
                    actionTarget = null;
                }
            }
            return actionTarget;
        }
    }
    
    /**
     * Submits every member to the background executor. A fixed loop returns without waiting for
     * them; an endless one waits for each pass. Each pass starts all members together.
     */
    public static class ParallelActionTask implements Runnable {

        /**
         * Set by the injection call in the constructor and used only in run.
         */
        @Inject BackgroundExecutor _backgroundExecutor;

        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        ParallelActionTask(CollectionContext collectionContext,
                           OverlayActionGroup group,
                           IOverlayView sender,
                           String overlayId,
                           OnEventOverlayBinding.Type event) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;
            // Children are built with the group flag set, so each plain child holds its own
            // executor thread until its target reports.
            for(BaseOverlayAction action : _group.actions) {
                Runnable task = internalCreateTaskForAction(collectionContext, action, sender, overlayId, event, true);
                if(task!=null) {
                    _tasks.add(task);
                }
            }
        }

        @Override public void run() {
            if(!_tasks.isEmpty()) {
                try {
                    // A negative loopCount submits passes repeatedly, each after the previous one
                    // finishes, until cancellation, and a loopCount of zero submits nothing.
                    if(_group.loopCount < 0) {//endless loop
                        while(true) {
                            runActionsAndWait();
                        }
                    }
                    else {//fixed loop
                        // Each pass submits one runnable per child without waiting. With loopCount
                        // 2 and three children, six runnables are queued at once, and copies of
                        // the same child may overlap. A child's CancellationException is thrown on
                        // an executor thread, so in this branch it never reaches the catch below.
                        int count = _group.loopCount;
                        while(count>0) {
                            runActions();
                            count--;
                        }
                    }
                }
                catch(CancellationException ce) {
                    // Do nothing
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for(final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override public void run() {
                        task.run();
                    }
                });
            }
        }

        private void runActionsAndWait() throws CancellationException {
            // The latch is sized to the child count, and each wrapper counts it down in finally,
            // so a child that throws still releases the waiter. For example, with three children
            // where one cancels, the wait ends after all three finish, and then the pass throws.
            final CountDownLatch latch = new CountDownLatch(_tasks.size());
            final AtomicBoolean canceled = new AtomicBoolean(false);
            for(final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override public void run() {
                        try {
                            task.run();
                        }
                        catch(CancellationException ce) {
                            // Only cancellation is recorded. Any other exception from a child
                            // still counts down the latch but does not stop the loop.
                            canceled.set(true);
                        }
                        finally {
                            latch.countDown();
                        }
                    }
                });
            }
            try {
                latch.await();
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait early, but children already submitted keep running on
                // the executor.
                throw new CancellationException();
            }
            // The check comes after the wait, so a canceled pass still lets its other children
            // finish before the endless loop stops.
            if(canceled.get()) {
                throw new CancellationException();
            }
        }
    }
}
