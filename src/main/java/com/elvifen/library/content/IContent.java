package com.elvifen.library.content;

import android.view.View;

import com.elvifen.library.content.delegates.IContentLifecycle;

/**
 * Contract for content shown as a view whose lifecycle is handled by a delegate.
 */
public interface IContent {
	View getView();

	/**
	 * Returns an estimate of the memory used by this content
	 * @param currentState the lifecycle state to estimate the memory usage for
	 * @return estimate of memory usage
	 */
	int getMemoryEstimate(IContentLifecycle.LifecycleState currentState);

	IContentLifecycle getLifecycleDelegate();

	boolean setLayerType(int layer);

}
