/*
 * Runs a subclass's synchronous render() as one shared background task on a priority scheduler, so
 * callers get a future instead of rendering on their own thread. setLoadPriority must be called
 * before renderAsync, and a later change passes any pending task to the scheduler again with the
 * new priority. The stored task is dropped on success, failure or cancel, so the next renderAsync
 * call starts a fresh render. The remaining methods are no-op defaults that subclasses may
 * override.
 */
package com.elvifen.library.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.HorizontalJustification;
import com.elvifen.library.articlemodel.ScalingBehavior;
import com.elvifen.library.articlemodel.VerticalJustification;
import com.elvifen.library.image.RefCountedBitmap;
import com.elvifen.library.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractRenderer {

	private final PrioritizedTaskScheduler<LoadPriority,ListenableFutureTask<?>> _taskScheduler;
	
	private LoadPriority _loadPriority = null;
	
	private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
	
	public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority,ListenableFutureTask<?>> taskScheduler) {
		this._taskScheduler = taskScheduler;
	}
	
	/**
	 * Initiates rendering of the associated element. This method is idempotent - if rendering is already in progress,
	 * the method will return the in-progress task. 
	 */
	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
		
		if(_loadPriority == null)
			throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
		
		// Repeat calls get the in-progress task back, and their callback is never attached, so
		// only the first caller's callback is registered.
		if(_renderTask != null)
			return _renderTask;
		
		final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
			@Override
			public RefCountedBitmap call() throws Exception {
				return AbstractRenderer.this.render();
			}
		});
		
		// Clearing the task once it finishes means a later renderAsync renders again instead of
		// handing back a completed future.
		Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
			@Override
			public void onFailure(Throwable throwable) {
				clearRenderTask();
				
			}

			@Override
			public void onSuccess(RefCountedBitmap bitmap) {
				clearRenderTask();
				
			}
		});

		if(callback != null)
			Futures.addCallback(task, callback);
		
		_taskScheduler.schedule(task, _loadPriority);
		_renderTask = task;
		
		return task;
	}
	
	public synchronized void setLoadPriority(LoadPriority loadPriority) {
		// The comparison is by reference, so passing the current priority skips rescheduling.
		if(loadPriority == _loadPriority)
			return;
		
		if(_renderTask != null)
			_taskScheduler.schedule(_renderTask, loadPriority);
		
		_loadPriority = loadPriority;
	}
	
	public synchronized void cancel() {
		if(_renderTask != null)
			_renderTask.cancel(true);
		
		// Dropping the reference right away lets renderAsync create a new task at once, without
		// waiting for the cancelled one to report back.
		_renderTask = null;
	}
	
	private synchronized void clearRenderTask() {
		_renderTask = null;
	}

	/**
	 * Renders the associated element synchronously.
	 */
	public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;
    
	/**
	 * Defaults report a non-scalable renderer with no viewport, and every setter ignores its
	 * input.
	 */
	public boolean isViewportScalable() {return false;}
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {}
	public void setViewport(Rect viewport) {}
	public Rect getViewport() {return null;}
	public void setContentDeclaredSize(Dimension contentDeclaredSize) {}
	public void setScalingBehavior(ScalingBehavior scalingBehavior) {}
	public void unload() {}
	public void setWindowSize(Dimension windowSize) {}
	public void setHorizontalJustification(HorizontalJustification horizontalJustification) {}
	public void setVerticalJustification(VerticalJustification verticalJustification) {}
}
