package com.elvifen.library.operation;

/**
 * An implementation of this interface should be passed to updateProgress()
 * by a non-abstract {@link Operation} to report its progress.
 */
public interface OperationProgress
{
	/**
	 * Both values use one unit, and the percent is their ratio, e.g. 25 of 100 gives 0.25.
	 */
	long getCurrentProgress();

	long getMaxProgress();

	/**
	 * Returns the progress as a percent: (current / maximum).
	 *
	 * @return A value from range 0.0 to 1.0
	 */
	double getProgressPercent();
}
