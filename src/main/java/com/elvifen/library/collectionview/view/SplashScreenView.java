/*
 * Full-screen loading overlay that shows a title, a centered progress wheel, a circular thumbnail,
 * a retry button and a status line while an Operation runs. The constructor injects dependencies,
 * and postConstruct looks up the child views and applies the loading chrome style; it runs once,
 * from setOperation or the first onLayout. setOperation subscribes to the operation's removed
 * signal and, for OperationList or OperationBucket, to child state changes; both handlers post
 * their view updates to the UI thread and share the failed flag, the paused set and the
 * state-to-text map. onLayout centers the wheel, image and retry button, stacks the other children
 * above and below them, and starts a one-time background thumbnail load shown through Glide.
 * animate dismisses the overlay by reveal or fade, always ending with the view GONE.
 */
package com.elvifen.library.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeTextView;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.collectionview.gesture.HasOnDoubleTapListener;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.glide.DpsGlideUrl;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationBucket;
import com.elvifen.library.operation.OperationChildItemListener;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.operation.exceptions.ModelObjectException;
import com.elvifen.library.operation.refresh.SearchRefreshOperation;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.CalledFromWrongThreadException;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Both gesture interfaces return the same listener, whose onDown returns true.
 */
public class SplashScreenView extends ViewGroup implements HasOnDoubleTapListener, HasOnGestureListener {

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ChromeCustomization _chromeCustomization;
    /**
     * These child views stay null until postConstruct looks them up, so setTitle and the handlers
     * below need postConstruct to have run first.
     */
    private ChromeTextView _operationProgressView = null;
    private ChromeTextView _titleView = null;
    private OperationProgressWheel _progressWheel = null;
    private CircularImageView _imageView = null;
    private TextView _downloadThrowableView = null;
    private InvalidateLifecycleButton _retryButton = null;
    /**
     * Built on the first preview-hint failure and reused afterwards.
     */
    private AlertDialog _previewHintDialog = null;

    /**
     * Read only by loadImage, which needs an Article with a dynamic thumbnail href.
     */
    private ContentElement _contentElement = null;
    /**
     * Flipped once by compareAndSet in loadImage and never reset, so the thumbnail is requested at
     * most once per view.
     */
    private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);

    private boolean _hasPostConstructed = false;
    private Operation _operation = null;
    /**
     * Maps operation states to status text; when null, no state text is shown, but failure
     * messages still are.
     */
    private Map<OperationState, String> _operationStateTextMap = null;
    /**
     * Last text announced for accessibility, so the same message is not announced twice in a row;
     * the retry click clears it so the next failure is announced again.
     */
    private String _previousAccessibilityMessage = null;
    /**
     * Set on FAILED and reset by setOperation; while true, child state changes cannot overwrite
     * the error text.
     */
    private boolean _hasOperationFailed = false;
    /**
     * Child operations currently paused; an ACTIVE update only shows its text once this set is
     * empty.
     */
    private final Set<Operation> _pausedOperations = new HashSet<>();
    /**
     * Later cast to Activity in showPreviewHintDialog and loadImage, so the view must be created
     * with an Activity context.
     */
    private Context _context;

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection happens in the constructor so the chrome and settings services are ready
        // before postConstruct.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
    }

    /**
     * Runs its body only once, guarded by _hasPostConstructed, which is set last. The casts assume
     * the layout gives these IDs the matching view types.
     */
    public void postConstruct() {
        if (!_hasPostConstructed) {
            ChromeStyleDescriptor styleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
            if (styleDescriptor != null) {
                if (styleDescriptor.backgroundColor != null) {
                    setBackgroundColor(styleDescriptor.backgroundColor);
                }
                if (styleDescriptor.backgroundOpacity != null) {
                    // Opacity goes through setAlpha, so it fades the whole view with its children,
                    // not just the background.
                    setAlpha(styleDescriptor.backgroundOpacity);
                }
            }
            _titleView = (ChromeTextView) dpsFindViewById(R.id.splash_screen_title);
            _progressWheel = (OperationProgressWheel) dpsFindViewById(R.id.splash_screen_progress_wheel);
            _imageView = (CircularImageView) dpsFindViewById(R.id.splash_screen_circular_image_view);
            _operationProgressView = (ChromeTextView) dpsFindViewById(R.id.splash_screen_operation_progress);
            _operationProgressView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);
            _chromeCustomization.registerViews(ChromeViewType.LOADING_STYLE,
                    _titleView, _progressWheel, _operationProgressView);
            _retryButton = (InvalidateLifecycleButton) dpsFindViewById(R.id.splash_screen_retry_button);

            // A custom retry drawable from the loading style replaces the default icon only when
            // one is configured.
            Drawable customRetry = _chromeCustomization.getCustomDrawable(ChromeViewType.LOADING_STYLE,
                    R.drawable.loading_retry, false);
            if (customRetry != null) {
                _retryButton.setImageDrawable(customRetry);
            }
            _retryButton.addOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forgetting the last announcement lets an identical failure message be
                    // announced again after a retry.
                    _previousAccessibilityMessage = null;
                }
            });
            _hasPostConstructed = true;
        }
    }

    View dpsFindViewById(int id) {
        return findViewById(id);
    }

    public void setTitle(String title) {
        _titleView.setText(title);
    }

    public void setContentElement(ContentElement contentElement) {
        _contentElement = contentElement;
    }

    public void setThrowable(Throwable throwable) {

    }

    /**
     * Throws CalledFromWrongThreadException off the main thread. The previous operation is
     * detached first, so it can no longer update this view. A null operation only detaches and
     * clears the wheel's operation.
     */
    public void setOperation(final Operation operation, Map<OperationState, String> operationStateTextMap) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must set Operation from main thread.");
        }
        postConstruct();
        _operationStateTextMap = operationStateTextMap;
        _hasOperationFailed = false;

        // Entries belong to the previous operation, so they must not block ACTIVE text for the new
        // one.
        _pausedOperations.clear();

        if (_operation != null) {
            if (_operation instanceof OperationList) {
                ((OperationList) _operation).removeOperationChildItemListener(this);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket) _operation).removeOperationChildItemListener(this);
            }
            _operation.getRemovedSignal().remove(_operationRemovedHandler);
        }
        _operation = operation;
        if (_operation != null) {
            // Clears the status text without an announcement.
            setProgressMessage(null, false);

            _progressWheel.setVisibility(VISIBLE);
            _retryButton.setVisibility(INVISIBLE);
            _imageView.setHightlightEnabled(false);
            if (_operation instanceof OperationList) {
                ((OperationList) _operation).addOperationChildItemListener(this, _operationChildItemStateListener);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket) _operation).addOperationChildItemListener(this, _operationChildItemStateListener);
            }
            _operation.getRemovedSignal().add(_operationRemovedHandler);
            // Runs the handler once at once, so an operation that has already FAILED or COMPLETED
            // shows that state without waiting for a removal signal.
            _operationRemovedHandler.onDispatch(_operation);
        }
        // The callback is set even when operation is null; it only makes the status line visible.
        _progressWheel.setCallback(_progressCallback);
        _progressWheel.setOperation(_operation);
    }

    /**
     * A null message is always written, clearing the text. A non-null message is skipped when it
     * equals the current text (by String.equals). It is announced only when requested and
     * different from the last announced text: two failures both giving "No internet" announce only
     * the first, unless the retry click cleared it in between.
     */
    private void setProgressMessage(String message, boolean announceForAccessibility) {
        // only announce if requested and the previous announcement wasn't the same
        if (message == null || !message.equals(_operationProgressView.getText())) {
            _operationProgressView.setText(message);
            if (message != null && announceForAccessibility && !message.equals(_previousAccessibilityMessage)) {
                _previousAccessibilityMessage = message;
                _operationProgressView.announceForAccessibility(message);
            }
        }
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return this._gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return this._gestureListener;
    }

    /**
     * Only PAUSED and ACTIVE are handled; other child states are ignored. The work is posted to
     * the UI thread so the paused set and views are touched from that thread alone.
     */
    private final OperationChildItemListener _operationChildItemStateListener = new OperationChildItemListener() {

        @Override
        public void onOperationChildItemStateChange(final Operation<OperationProgress> operation, final OperationState state) {
            switch (state) {
                case PAUSED:
                case ACTIVE:
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (state == OperationState.PAUSED) {
                                // A PAUSED child always shows the paused text. With children A and
                                // B paused, A turning ACTIVE leaves B in the set and returns
                                // early; only B turning ACTIVE as well lets the ACTIVE text
                                // appear.
                                _pausedOperations.add(operation);
                            } else {
                                // only proceed once no operations remain paused
                                _pausedOperations.remove(operation);
                                if (!_pausedOperations.isEmpty()) {
                                    return;
                                }
                            }

                            // A failure message takes priority and is not replaced by state text.
                            if (_operationStateTextMap != null && !_hasOperationFailed) {
                                setProgressMessage(_operationStateTextMap.get(state), false);
                            }
                        }
                    });
                    break;
            }
        }
    };

    private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback() {
        @Override
        public void onProgressUpdate(float progress) {
            // do nothing
        }

        @Override
        public void onStartedDrawingDeterminateProgress() {
            // The status line becomes visible once the wheel starts drawing determinate progress;
            // a failure also shows it.
            _operationProgressView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reacts to the operation's final state on the UI thread. It is called from setOperation as
     * well as by the removed signal, so it must handle states other than FAILED, COMPLETED and
     * CANCELLED by doing nothing.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OperationState state = operation.getState();
                    switch (state) {
                        case FAILED:
                            // On failure, the wheel is hidden only if it is indeterminate, so
                            // determinate progress stays in view. The retry button and image
                            // highlight are shown.
                            _hasOperationFailed = true;
                            _operationProgressView.setVisibility(View.VISIBLE);
                            if (!_progressWheel.isDeterminate()) {
                                _progressWheel.setVisibility(INVISIBLE);
                            }
                            _retryButton.setVisibility(VISIBLE);
                            _imageView.setHightlightEnabled(true);
                            Throwable throwable = operation.getThrowable();
                            // Chooses the message: unknown host or NETWORK_UNAVAILABLE gives the
                            // no-internet string, other DistributionExceptions give their own
                            // user-facing text, and anything unmatched gives the generic
                            // download-failed string. Every failure message is announced.
                            if (throwable instanceof UnknownHostException) {
                                setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                            } else if (throwable instanceof DistributionException) {
                                DistributionException distributionException = (DistributionException) throwable;
                                if (isErrorFromNonExistingPreviewPublication(distributionException)) {
                                    showPreviewHintDialog();
                                }
                                if (distributionException.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                    setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                                } else {
                                    setProgressMessage(distributionException.getUserFacingErrorMessage(), true);
                                }
                            } else if (throwable instanceof ModelObjectException && operation instanceof SearchRefreshOperation) {
                                // A ModelObjectException from a search refresh shows its message
                                // but undoes the retry button and highlight set above, so no retry
                                // is offered.
                                setProgressMessage(((ModelObjectException) throwable).getUserFacingErrorMessage(), true);
                                _retryButton.setVisibility(INVISIBLE);
                                _imageView.setHightlightEnabled(false);
                            } else {
                                setProgressMessage(MainApplication.getResourceString(R.string.download_failed), true);
                            }
                            break;
                        case COMPLETED:
                        case CANCELLED:
                            if (_operationStateTextMap != null) {
                                // Final non-failure states show their mapped text without an
                                // announcement; a missing map entry clears the text.
                                setProgressMessage(_operationStateTextMap.get(state), false);
                            }
                            break;
                    }
                }
            });
        }
    };

    private boolean isErrorFromNonExistingPreviewPublication(DistributionException exception) {
        // True only in preview mode, for a 404 whose URL ends with the configured publication
        // href, while the current publication is a shell. The publication is read last, only
        // when the first three hold.
        return _settingsService.isPreview() && exception.getResponseCode() == 404 && exception.getUrl().endsWith(_settingsService.getPublicationHref()) && MainApplication.getPublication().getCurrent().isShell();
    }

    /**
     * Does nothing once the activity is destroyed. The dialog is built once, and the isShowing
     * check keeps repeated failures from stacking dialogs. Its button has no listener, so it only
     * dismisses.
     */
    private void showPreviewHintDialog() {
        Activity activity = (Activity) _context;
        if (!activity.isDestroyed()) {
            if (_previewHintDialog == null) {
                _previewHintDialog = new AlertDialog.Builder(_context)
                        .setTitle(R.string.alert_no_preview_content_found_title)
                        .setMessage(R.string.alert_no_preview_content_found)
                        .setPositiveButton(android.R.string.yes, null).create();
            }
            if (!_previewHintDialog.isShowing()) {
                _previewHintDialog.show();
            }
        }
    }

    /**
     * The flag is tested last, so it is used up only when an Article with a thumbnail is present;
     * calls made before setContentElement leave it false and a later layout can still load. Called
     * at the end of onLayout, after _imageView is laid out, so its width and height give the
     * requested size. On IOException the flag stays set and no retry happens.
     */
    private void loadImage() {
        if ((_contentElement instanceof Article) && _contentElement.getDynamicThumbnailHref() != null &&
                _isImageLoaded.compareAndSet(false, true)) {
            _backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String downSampledUrl = _settingsService.createDeliveryUrl(
                                _contentElement.getSelfHref(),
                                _contentElement.getDynamicThumbnailHref().getHrefForSize(
                                        _imageView.getWidth(),
                                        _imageView.getHeight(),
                                        _deviceUtils.getImageSizePercent()));

                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "splashscreen size %s x %s url: %s",
                                _imageView.getWidth(), _imageView.getHeight(), downSampledUrl);

                        // this "originalUrl" is dropped if it is the same as downSampledUrl
                        String originalUrl = _settingsService.createDeliveryUrl(
                                _contentElement.getSelfHref(),
                                _contentElement.getDynamicThumbnailHref().getDefaultHref());
                        if (originalUrl.equals(downSampledUrl)) {
                            originalUrl = null;
                        }
                        // originalUrl is reassigned above, so the inner Runnable needs this final
                        // copy.
                        final String originalUrlCopy = originalUrl;

                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching splash screen icon %s", downSampledUrl);
                                // Glide runs on the UI thread and is skipped if the activity was
                                // destroyed while the URLs were built.
                                if (downSampledUrl != null) {
                                    Activity activity = (Activity) _context;
                                    if (!activity.isDestroyed()) {
                                        Glide.with(activity)
                                                .load(new DpsGlideUrl(_contentElement, null, downSampledUrl, originalUrlCopy))
                                                .centerCrop()
                                                .crossFade()
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .into(_imageView);
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get splashscreen thumbnail url");
                    }
                }
            });
        }
    }

    /**
     * Each type ends with the whole view GONE.
     */
    public enum AnimationType {
        REVEAL_AND_HIDE,
        FADE_AND_HIDE,
        TWO_STAGE_FADE_AND_HIDE
    }

    /**
     * FADE_AND_HIDE fades the view from alpha 1 to 0 in 150 ms and then sets it GONE.
     * TWO_STAGE_FADE_AND_HIDE first fades each child over 150 ms and then runs FADE_AND_HIDE,
     * about 300 ms in all. REVEAL_AND_HIDE shrinks a centered circle to zero: at 1080x1920 the
     * center is (540, 960) and the start radius 960. Below Lollipop it falls back to the two-stage
     * fade, which is why the NewApi lint warning is suppressed.
     */
    @SuppressLint("NewApi")
    public void animate(AnimationType type) {
        switch (type) {
            case FADE_AND_HIDE:
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ALPHA, 1, 0);
                animator.setDuration(150);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                    }
                });
                animator.start();
                break;
            case TWO_STAGE_FADE_AND_HIDE:
                // fade out the elements
                ValueAnimator contentFadeOut = ValueAnimator.ofFloat(1, 0);
                contentFadeOut.setDuration(150);
                contentFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (Float) animation.getAnimatedValue();
                        for (int i = 0; i < getChildCount(); i++) {
                            View child = getChildAt(i);
                            child.setAlpha(alpha);
                        }
                    }
                });
                contentFadeOut.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animate(AnimationType.FADE_AND_HIDE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                contentFadeOut.start();
                break;
            case REVEAL_AND_HIDE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int radius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;
                    Animator anim = ViewAnimationUtils.createCircularReveal(SplashScreenView.this,
                            getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, 0);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            SplashScreenView.this.setVisibility(GONE);
                        }
                    });
                    anim.start();
                } else {
                    animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children get MarginLayoutParams, which onLayout's casts rely on.
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Takes the spec sizes as its own size whatever the mode. A MATCH_PARENT child gets the parent
     * size as AT_MOST, an exact size gets EXACTLY, and WRAP_CONTENT gets UNSPECIFIED; margins are
     * not subtracted. For example, in a 1080-wide parent, a 200 px child is measured EXACTLY 200
     * and a MATCH_PARENT child AT_MOST 1080.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams childLayoutParams = child.getLayoutParams();
                int childWidth = childLayoutParams.width == LayoutParams.MATCH_PARENT ? width : childLayoutParams.width;
                int childHeight = childLayoutParams.height == LayoutParams.MATCH_PARENT ? height : childLayoutParams.height;

                int widthMode = childLayoutParams.width == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST
                        : (childLayoutParams.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
                int heightMode = childLayoutParams.height == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST
                        : (childLayoutParams.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, widthMode),
                        MeasureSpec.makeMeasureSpec(childHeight, heightMode));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!_hasPostConstructed) {
            // Layout can come before setOperation, so the child lookups must happen here too.
            postConstruct();
        }
        // center the progress wheel
        int thisWidth = getMeasuredWidth();
        int thisHeight = getMeasuredHeight();
        int width, height;
        width = _progressWheel.getMeasuredWidth();
        height = _progressWheel.getMeasuredHeight();
        // The wheel, image and retry button share one center. Integer division happens before
        // Math.round, so halves are truncated: parent 1080 and wheel 201 give left 439.
        int progressLeft = Math.round((thisWidth - width) / 2);
        int progressTop = Math.round((thisHeight - height) / 2);
        int progressRight = progressLeft + width;
        int progressBottom = progressTop + height;
        _progressWheel.layout(progressLeft, progressTop, progressRight, progressBottom);

        width = _imageView.getMeasuredWidth();
        height = _imageView.getMeasuredHeight();
        int imageViewLeft = Math.round((thisWidth - width) / 2);
        int imageViewTop = Math.round((thisHeight - height) / 2);
        int imageViewRight = imageViewLeft + width;
        int imageViewBottom = imageViewTop + height;
        _imageView.layout(imageViewLeft, imageViewTop, imageViewRight, imageViewBottom);

        // Padding is added on top of the measured size when sizing the retry button.
        width = _retryButton.getMeasuredWidth() + _retryButton.getPaddingLeft() + _retryButton.getPaddingRight();
        height = _retryButton.getMeasuredHeight() + _retryButton.getPaddingTop() + _retryButton.getPaddingBottom();
        int retryLeft = Math.round((thisWidth - width) / 2);
        int retryTop = Math.round((thisHeight - height) / 2);
        int retryRight = retryLeft + width;
        int retryBottom = retryTop + height;
        _retryButton.layout(retryLeft, retryTop, retryRight, retryBottom);

        // stack the children before the progress wheel upwards from its top
        int top = progressTop;
        int count = getChildCount();
        for (int i = indexOfChild(_progressWheel) - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams childLayoutParams = child.getLayoutParams();
                MarginLayoutParams marginParams = (MarginLayoutParams) childLayoutParams;
                width = child.getMeasuredWidth();
                // The bottom margin is counted in the child's laid-out height. With the wheel's
                // top at 860 and a 60 px child with a 20 px margin, the child spans 780 to 860 and
                // the next one stacks above 780.
                height = child.getMeasuredHeight() + marginParams.bottomMargin;
                int left = Math.round((thisWidth - width) / 2);
                top = top - height;
                child.layout(left, top, left + width, top + height);
            }
        }
        // stack the children after the retry button downwards from the progress wheel's bottom
        top = progressBottom;
        for (int i = indexOfChild(_retryButton) + 1; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams childLayoutParams = child.getLayoutParams();
                MarginLayoutParams marginParams = (MarginLayoutParams) childLayoutParams;
                width = child.getMeasuredWidth();
                height = child.getMeasuredHeight();
                int left = Math.round((thisWidth - width) / 2);
                // Each child is offset by its top margin, and the next one starts below it; bottom
                // margins are ignored here.
                child.layout(left, top + marginParams.topMargin, left + width, top + height + marginParams.topMargin);
                top = top + height + marginParams.topMargin;
            }
        }
        // Runs on every layout pass, but _isImageLoaded lets only one load start.
        loadImage();
    }

}
