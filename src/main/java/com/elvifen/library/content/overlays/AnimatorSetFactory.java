/*
 * Hands out a fresh AnimatorSet on each call through an instance that can be injected.
 */
package com.elvifen.library.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory
{
	public AnimatorSet createAnimatorSet()
	{
		return new AnimatorSet();
	}
}
