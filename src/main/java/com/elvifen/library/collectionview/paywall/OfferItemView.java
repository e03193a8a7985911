/*
 * A clickable row for one offer that starts a purchase of that offer on a background executor.
 * init must supply the offer, element, executor and purchasing service; clicks before that only
 * log an error. When custom gestures are enabled, onTouchEvent returns false, and taps arrive
 * through the gesture listener, which calls performClick.
 */
package com.elvifen.library.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.Offer;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

public class OfferItemView extends LinearLayout implements HasOnGestureListener
{

    private Offer _offer = null;

    private ContentElement<?> _element = null;

    private boolean _customGesturesEnabled = true;

    private BackgroundExecutor _executor = null;

    private PurchasingService _purchasingService = null;

    public OfferItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity is taken at click time, and the purchase needs a DpsActivity to
                // run.
                final Activity activity = MainApplication.getCurrentActivity();
                if (_offer != null && _element != null && activity instanceof DpsActivity)
                {
                    // The purchase call runs on the executor, off the thread that delivers the
                    // click.
                    _executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _purchasingService.purchase((DpsActivity) activity, _offer.id);
                        }
                    });
                }
                else
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                }
            }
        });
    }

    /**
     * The adapter calls this each time the row is rebound, so every field is replaced with the new
     * offer's values.
     */
    public void init(ContentElement<?> element, Offer offer, boolean customGesturesEnabled, BackgroundExecutor executor, PurchasingService purchasingService)
    {
        _element = element;
        _offer = offer;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returns true for every down event, and single taps turn into normal clicks.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return performClick();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // When custom gestures are enabled, the view's own touch handling is skipped entirely, so
        // clicks come only from the gesture listener.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }
}
