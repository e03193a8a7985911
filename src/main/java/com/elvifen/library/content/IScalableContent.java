/*
 * Content that can be scaled and have its viewport moved, given as a normalized rectangle,
 * optionally instantly.
 */
package com.elvifen.library.content;

import android.graphics.Rect;

public interface IScalableContent 
{
	public void setScalingFactor(float scaleTarget, float scaleMin, Rect normalizedViewportPosition, boolean instant);
	public void setViewportWhenScaled(Rect normalizedViewportPosition, boolean instant);
}
