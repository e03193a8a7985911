/*
 * Crossfades between two state views of a multi-state overlay by running alpha animators together
 * in one AnimatorSet, then restoring blockers and layer types when the set ends or is canceled.
 * The constructor builds a fade-in (alpha 0 to 1) and/or fade-out (alpha 1 to 0) animator of the
 * same duration and registers itself as the set's listener. start() unblocks the incoming view and
 * runs the set; onAnimationEnd leads to terminate(true), which dispatches the completion handler,
 * while cancel() leads to terminate(false). Every state change is guarded by the synchronizer
 * object passed in by the caller.
 */
package com.elvifen.library.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.elvifen.library.MainApplication;
import com.elvifen.library.signal.Signal;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

public class SlideshowAnimator implements Animator.AnimatorListener
{
    @Inject
    AnimatorSetFactory                       _animatorSetFactory;
    
    private Signal.Handler<StateView>        _handler;
    private final MultiStateOverlayView      _msoView;
    private final StateView                  _fadeInView;
    private final StateView                  _fadeOutView;
    private final AnimatorSet                _animatorSet;
    private boolean                          _isCanceled    = false;
    private boolean                          _isTerminated  = false;
    private final Object                     _synchronizer;

    private final boolean                    _needsSoftwareRendering;

    public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int duration, Object synchronizer)
    {
        // Injection has to run first because _animatorSetFactory is read a few lines below to
        // build the set.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // We must have at least one for a crossfade animation.
        if (fadeInView == null && fadeOutView == null)
        {
            // A fade needs a target, so the only rejected combination is both views null; one null
            // view gives a one-sided fade.
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
        }

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;
        _animatorSet = _animatorSetFactory.createAnimatorSet();

        final Collection<Animator> animators = new ArrayList<Animator>();

        if (fadeInView != null)
        {
            final Animator fadeIn = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0.0f, 1.0f);
            fadeIn.setDuration(duration);
            animators.add(fadeIn);
        }

        if (fadeOutView != null)
        {
            final Animator fadeOut = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1.0f, 0.0f);
            fadeOut.setDuration(duration);
            animators.add(fadeOut);
        }

        // Without this listener, onAnimationEnd never reaches terminate(true) and the completion
        // handler is never called.
        _animatorSet.addListener(this);
        _animatorSet.playTogether(animators);

        // On ICE_CREAM_SANDWICH_MR1 the layers are switched to software during the animation
        // and back to hardware when it is canceled.
        _needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * May stay null, in which case a finished animation dispatches nothing.
     */
    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler)
    {
        _handler = handler;
    }

    /**
     * Begin the animations.
     */
    public void start()
    {
        synchronized (_synchronizer)
        {
            // A cancel that comes before start sets _isTerminated, so a later start() does nothing
            // rather than animating a canceled transition.
            if (!_isTerminated)
            {
                // Remove the state view loading blocker if we are fading in a state.
                if (_fadeInView != null)
                {
                    if (_needsSoftwareRendering)
                    {
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }

                    // The blocker key is the overlay view, matching the key that terminate adds
                    // back to the outgoing view.
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }

                if (_fadeOutView != null)
                {
                    if (_needsSoftwareRendering)
                    {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                }

                _animatorSet.start();
            }
        }
    }

    /**
     * Cancel the animations that are currently running.
     */
    public void cancel()
    {
        terminate(false);
    }

    public boolean isCanceled()
    {
        return _isCanceled;
    }

    /**
     * hasEnded is true when called from onAnimationEnd and false from cancel(); once _isCanceled
     * is set every later call is a no-op.
     */
    private void terminate(boolean hasEnded)
    {
        synchronized (_synchronizer)
        {
            if (!_isCanceled)
            {
                _isTerminated = true;

                if (!hasEnded)
                {
                    // Set before end() below: if end() reports onAnimationEnd on this thread, the
                    // nested terminate(true) re-enters the same lock, sees _isCanceled and
                    // returns, so a cancel never dispatches the handler.
                    _isCanceled = true;

                    if (_animatorSet.isRunning())
                    {
                        _animatorSet.end();
                    }

                    if (_fadeInView != null)
                    {
                        if (_needsSoftwareRendering)
                        {
                            // Undoes the software layer chosen in start() for the affected
                            // platform level.
                            _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                        }

                    }

                    if (_fadeOutView != null)
                    {
                        if (_needsSoftwareRendering)
                        {
                            _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                        }
                    }
                }

                if (_fadeOutView != null)
                {
                    // In both the ended and canceled paths the outgoing view is blocked again,
                    // keyed by the overlay view.
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }

                if (hasEnded && _handler != null)
                {
                    // The handler receives the fade-in view, which can be null when only a
                    // fade-out was animated.
                    _handler.onDispatch(_fadeInView);
                }
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
        // Nothing to do.
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        terminate(true);
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
        // Nothing to do.
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        // Nothing to do.
    }
}
