/*
 * Lays out a purchase screen for one content element, fetches its offers and offers sign-in.
 * postConstruct must run first: it keeps the services and builds a centered column of title,
 * author, message, offer list and sign-in button. The first attach to a window builds the offers
 * adapter once, and starts a refresh if the entitlement service holds no offers for the element.
 * The refresh waits on a background thread for the element's refresh operation, then hands the
 * offers to the adapter on the UI thread. The title falls back to the content element's own title
 * when none is set.
 */
package com.elvifen.library.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elvifen.library.R;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.auth.NativeAuthenticationFragment;
import com.elvifen.library.auth.WebViewAuthenticationFragment;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeTextView;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.operation.RefreshOffersOperation;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

/**
 * Shown over content the user is not entitled to: its title and author, the offers for that
 * content (a press buys one) and, where the project has sign-in, a sign-in button. Inflated from
 * view_paywall by ViewFactory, which hands it its services through postConstruct; it builds its
 * own children.
 */
public class PaywallView extends FrameLayout
{
	/**
	 * Can be replaced through setContentElement. It is read when the adapter is built and when
	 * offers are refreshed.
	 */
	private ContentElement<?> _contentElement = null;
	private EntitlementService _entitlementService = null;
	private AuthenticationModel _authenticationModel = null;
	private ThreadUtils _threadUtils = null;
	private BackgroundExecutor _executor = null;
	private PurchasingService _purchasingService = null;
	private ChromeCustomization _chromeCustomization = null;

	/**
	 * The title last passed to setTitle, possibly null. It is kept so setContentElement can work
	 * out the shown title again.
	 */
	private String _title = null;
	private ChromeTextView _titleView = null;
	private ChromeTextView _authorView = null;
	private ChromeTextView _messageView = null;
	private OffersRecyclerView _offersView = null;
	/**
	 * Null until the first attach. The null check in onAttachedToWindow keeps a reattach from
	 * building a second adapter or starting another refresh.
	 */
	private OffersAdapter _offersAdapter = null;
	private PaywallButton _signInButton = null;

	public PaywallView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Must run before the view is attached: onAttachedToWindow dereferences the button, the list
	 * and the entitlement service set here.
	 */
	public void postConstruct(Collection collection, ContentElement<?> content, EntitlementService entitlementService, AuthenticationModel authenticationModel,
							  ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService, PurchasingService purchasingService,
							  DeviceUtils deviceUtils, ChromeCustomization chromeCustomization)
	{
		_contentElement = content;
		_entitlementService = entitlementService;
		_authenticationModel = authenticationModel;
		_threadUtils = threadUtils;
		_executor = executor;
		_purchasingService = purchasingService;
		_chromeCustomization = chromeCustomization;

		Context context = getContext();
		// A clickable FrameLayout consumes the touches that reach it, so taps on the paywall's
		// empty space do not fall through to the content below.
		setClickable(true);

		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER_HORIZONTAL);
		// 24 dp in pixels. For example, density 2.0 gives 48 px of padding on each side, and the
		// sign-in button gets 48 px sideways and 24 px vertically.
		int padding = (int) (24 * getResources().getDisplayMetrics().density);
		column.setPadding(padding, padding, padding, padding);
		addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		_titleView = addText(column, null);
		_authorView = addText(column, null);
		_messageView = addText(column, getResources().getString(R.string.paywall_message));

		// The layout may bring the offer list; it moves into the column, under the message.
		for (int i = 0; i < getChildCount(); i++)
		{
			if (getChildAt(i) instanceof OffersRecyclerView)
			{
				_offersView = (OffersRecyclerView) getChildAt(i);
				// The list must leave this view before it joins the column, because a view has
				// only one parent. The loop breaks at once, since removal shifts the later
				// indices.
				removeViewAt(i);
				break;
			}
		}
		if (_offersView == null)
		{
			// Used when the layout brings no offer list.
			_offersView = new OffersRecyclerView(context, null);
		}
		column.addView(_offersView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		_signInButton = new PaywallButton(context);
		_signInButton.setText(R.string.menu_sign_in);
		_signInButton.setGravity(Gravity.CENTER);
		_signInButton.setPadding(padding, padding / 2, padding, padding / 2);
		_signInButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// activity is null when the context is not an Activity; it is passed on as it is.
				Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
				if (_authenticationModel.isAuthenticationUsingWebView())
				{
					WebViewAuthenticationFragment.showAuthenticationDialog(activity);
				}
				else
				{
					NativeAuthenticationFragment.showAuthenticationDialog(activity);
				}
			}
		});
		column.addView(_signInButton);

		// The four views take the PAYWALL_STYLE chrome styling.
		_chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, _titleView, _authorView, _messageView, _signInButton);

		// setTitle(null) shows the content element's title, if there is one. setAuthor(null) hides
		// the author line.
		setTitle(null);
		setAuthor(null);
	}

	public void setTitle(String title)
	{
		_title = title;
		// For example, a null title with an element titled "Issue 4" shows "Issue 4". An empty
		// title is not null, so it is shown as it is, and showText then hides the view.
		showText(_titleView, title != null || _contentElement == null ? title : _contentElement.getTitle());
	}

	public void setAuthor(String author)
	{
		showText(_authorView, author);
	}

	public void setContentElement(ContentElement<?> contentElement)
	{
		_contentElement = contentElement;
		// Applies the stored title again, so a null title now falls back to the new element's
		// title.
		setTitle(_title);
	}

	/** The sign-in button shows while the project has sign-in and nobody is signed in. */
	public void updateAuthenticationState()
	{
		// Runs only when called, so the caller must call it after sign-in changes. Until the first
		// call, the button keeps the visibility it was created with.
		boolean canSignIn = _authenticationModel.hasAuthentication() && !_authenticationModel.isSignedIn();
		_signInButton.setVisibility(canSignIn ? View.VISIBLE : View.GONE);
	}

	/** Fades out, then leaves the layout. */
	public void hidePaywall()
	{
		// Goes from fully opaque to transparent in 500 ms.
		AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(500);
		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Detaches the finished animation, then drops the view from layout. It stays GONE
				// until someone makes it visible again.
				clearAnimation();
				setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		startAnimation(fadeOut);
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		// Only the FrameLayout's own state passes through; none of the paywall's fields are saved.
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// In the collection view touches reach the paywall through the custom gesture pipeline;
		// in its own dialog window they arrive as usual.
		boolean customGestures = getContext() instanceof Activity && ((Activity) getContext()).getWindow().getDecorView() == getRootView();
		// The gesture flags are set again on every attach, because the window can differ between
		// attaches.
		_signInButton.setCustomGesturesEnabled(customGestures);
		_offersView.setCustomGesturesEnabled(customGestures);
		if (_offersAdapter == null)
		{
			// The gesture mode is captured here from the first attach only.
			_offersAdapter = new OffersAdapter(_contentElement, customGestures, _entitlementService, _executor, _chromeCustomization, _purchasingService);
			_offersView.setAdapter(_offersAdapter);
			// A non-null result, even an empty one, skips the refresh.
			if (_entitlementService.getExistingOffers(_contentElement) == null)
			{
				refreshOffers();
			}
		}
	}

	private void refreshOffers()
	{
		final RefreshOffersOperation operation = _contentElement.refreshOffers();
		// Without an operation there is nothing to wait for, and the adapter keeps whatever it
		// shows.
		if (operation == null)
		{
			return;
		}
		// A running refresh can be handed back after its work-done signal went out (it is removed from
		// the element only after that): its end is waited for instead.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Blocks this executor thread, not the UI thread.
					operation.waitForCompletion();
				}
				catch (OperationException | InterruptedException e)
				{
					DpsLog.w(DpsLogCategory.OFFERS, e, "Failed to wait for the offers");
				}
				if (operation.getThrowable() != null)
				{
					// A failed refresh is only logged. The adapter is still given whatever the
					// entitlement service holds, which may be null.
					DpsLog.w(DpsLogCategory.OFFERS, operation.getThrowable(), "Failed to read the offers");
				}
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Posted to the UI thread because the adapter drives a RecyclerView.
						_offersAdapter.setOffers(_entitlementService.getExistingOffers(_contentElement));
					}
				});
			}
		});
	}

	/**
	 * Appends to the column, so the order of calls in postConstruct sets the order on screen.
	 */
	private ChromeTextView addText(LinearLayout column, String text)
	{
		ChromeTextView view = new ChromeTextView(getContext());
		view.setGravity(Gravity.CENTER);
		column.addView(view);
		showText(view, text);
		return view;
	}

	private static void showText(ChromeTextView view, String text)
	{
		// Guards setTitle and setAuthor called before postConstruct, when the text views are still
		// null.
		if (view != null)
		{
			view.setText(text);
			// A null or empty text hides the view, so it takes no space in the column.
			view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	/** A text button that also takes taps from the custom gesture pipeline. */
	private static class PaywallButton extends ChromeTextView implements HasOnGestureListener
	{
		/**
		 * Set on each attach by the enclosing view.
		 */
		private boolean _customGesturesEnabled = false;

		private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Accepts every down, so that the same gesture can go on to a single tap.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// A tap from the pipeline runs the same click listener as an ordinary touch.
				return performClick();
			}
		};

		PaywallButton(Context context)
		{
			super(context);
		}

		void setCustomGesturesEnabled(boolean customGesturesEnabled)
		{
			_customGesturesEnabled = customGesturesEnabled;
		}

		@Override
		public OnGestureListener getOnGestureListener()
		{
			return _gestureListener;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// When the pipeline delivers taps, raw touches are refused, and clicks arrive only
			// through the listener.
			return _customGesturesEnabled ? false : super.onTouchEvent(event);
		}
	}
}
