/*
 * Renders one card of a RecyclerView-based browse page: a thumbnail plus up to three text fields,
 * sized and placed from a DistilledCardTemplate, with a foreground ripple drawable, tap handling
 * and thumbnail loading. setDistilledTemplate finds the child views, and setCard fills the text
 * fields and clickability; both must have run before measuring. onMeasure applies the template and
 * starts loadImage, or waits for the template's distillationComplete signal when the template is
 * not yet initialized. The thumbnail URL is built on a background executor, Glide is started on
 * the UI thread, and every load outcome ends in onThumbnailDone, which unregisters the view and
 * requests or cancels card prefetch. Taps arrive through the custom gesture listener and end in
 * openNewFragment or in banner URI handling.
 */
package com.elvifen.library.browseview.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.analytics.BannerEvents;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.browseview.utils.ReplacementTokenParser;
import com.elvifen.library.collectionview.controller.LoadAt;
import com.elvifen.library.collectionview.controller.NavigationController;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.glide.DpsGlideUrl;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.Card;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.CollectionScrollPosition;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DistilledCardTemplate;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.vo.CardTemplateDescriptor;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationManager;
import com.elvifen.library.operation.OperationTaskType;
import com.elvifen.library.operation.download.ApplicationDownloadManager;
import com.elvifen.library.operation.prefetch.PrefetchOperationCreator;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.PerformanceLogger;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.UriUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class ImageCardView extends CardView implements HasOnGestureListener
{
	@Inject SettingsService _settingsService;
	@Inject PreferencesService _preferencesService;
	@Inject BackgroundExecutor _executor;
	@Inject ThreadUtils _threadUtils;
	@Inject CollectionEvents _collectionEvents;
	@Inject ArticleEvents _articleEvents;
	@Inject BannerEvents _bannerEvents;
	@Inject FontUtils _fontUtils;
	@Inject OperationManager _operationManager;
	@Inject ApplicationDownloadManager _downloadManager;
	@Inject DeviceUtils _deviceUtils;
	@Inject OperationFactory _operationFactory;

	private ImageView _thumbnail;
	private View _thumbnailBackground;
	private TextView _field1;
	private TextView _field2;
	private TextView _field3;
	private LinearLayout _metadataGroup;

	private Drawable _foregroundDrawable;
	private OnGestureListener _gestureListener;

	/**
	 * Reset to false in setCard and flipped only by compareAndSet in loadImage, so repeated
	 * onMeasure calls start at most one thumbnail load per bound card.
	 */
	private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false); // this view is reused, so use a trigger here

	private View _transitionView;

	public ImageCardView(final Context context, final AttributeSet attrs)
	{
		// Injection runs first because the click listener and later methods read the injected
		// services.
		super(context, attrs);

		// Injection
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// Setup the OnClickListener
		setOnClickListener(_cardViewOnClickListener);

		// Get a drawable for selectableItemBackground from the theme
		final int[] attrIds = new int[] { android.R.attr.selectableItemBackground };
		// Only one attribute is requested, so the drawable sits at index 0; the TypedArray is
		// recycled straight after reading it.
		final TypedArray typedArray = context.obtainStyledAttributes(attrIds);
		_foregroundDrawable = typedArray.getDrawable(0);
		typedArray.recycle();
		// Setting this view as callback lets the animated ripple request redraws; verifyDrawable
		// below must accept the same drawable for those invalidations to take effect.
		_foregroundDrawable.setCallback(this);

		// Override GestureListener methods we are interested in
		_gestureListener = new OnGestureListener.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(final MotionEvent e)
			{
				// Returning true reports the down event as consumed.
				return true;
			}

			@Override
			public void onShowPress(final MotionEvent e)
			{
				if(isClickable())
				{
					setPressed(true);
				}
			}

			@Override
			public boolean onSingleTapUp(final MotionEvent e)
			{
				boolean handled = true;

				// Handle the click ourselves
				if(isClickable())
				{
					// Clickability is switched off so a second tap cannot start another
					// navigation; the click paths re-enable it: openNewFragment on both its exits,
					// the banner branch, and the error branch before it throws.
					setClickable(false);
					// Show the pressed state briefly
					setPressed(true);
					// The pressed state is cleared after the platform's pressed-state duration, so
					// a quick tap still shows feedback.
					postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							setPressed(false);
						}
					}, ViewConfiguration.getPressedStateDuration());

					// performClick runs _cardViewOnClickListener, which was registered in the
					// constructor.
					handled = performClick();
				}
				return handled;
			}

			@Override
			public void onLongPress(final MotionEvent e)
			{
				if(isClickable())
				{
					setPressed(true);
					postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							setPressed(false);
						}
					}, ViewConfiguration.getPressedStateDuration());

					// Unlike a single tap, a long press leaves the view clickable.
					performLongClick();
				}
			}

			// Take focus on touch up if focusable in touch mode
			@Override
			public boolean onUp(final MotionEvent ev)
			{
				if(isFocusable() && isFocusableInTouchMode() && !isFocused())
				{
					requestFocus();
				}

				return true;
			}

			@Override
			public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta)
			{
				// Any scroll movement clears the pressed state
				setPressed(false);
				// Returns null after clearing the pressed state, so a tap that turns into a scroll
				// leaves no pressed highlight behind.
				return null;
			}
		};
	}

	@Override
	public void setDistilledTemplate(final DistilledCardTemplate distilledTemplate)
	{
		// Compared by identity, so the child view lookups and the new transition name happen only
		// when a different template instance arrives.
		if(distilledTemplate != _distilledTemplate)
		{
			// Save ptr to DistilledCardTemplate and get ptrs to changing card fields
			_distilledTemplate = distilledTemplate;
			_thumbnail = (ImageView) findViewById(R.id.card_thumbnail);
			_thumbnailBackground = findViewById(R.id.card_thumbnail_background);
			_metadataGroup = (LinearLayout) findViewById(R.id.card_metadata_group);
			_field1 = (TextView) findViewById(R.id.card_textfield_1);
			_field2 = (TextView) findViewById(R.id.card_textfield_2);
			_field3 = (TextView) findViewById(R.id.card_textfield_3);

			_transitionView = findViewById(R.id.card_transition_screen);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				// A random transition name keeps each card's shared-element name distinct on API
				// 21 and later, where setTransitionName exists.
				_transitionView.setTransitionName(UUID.randomUUID().toString());
			}

			updateTemplateProperties();
		}
	}

	private void updateTemplateProperties()
	{
		// Does nothing until the template is initialized; it is called again from every onMeasure,
		// so the styling is reapplied once the template completes.
		if(_distilledTemplate.initialized)
		{
			// Set margins
			final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
			lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop, _distilledTemplate.marginRight,
			     _distilledTemplate.marginBottom);
			setLayoutParams(lp);

			// Set background color
			setBackgroundColor(_distilledTemplate.backgroundColor);

			// Thumbnail Image Field
			_thumbnail.setColorFilter(_distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);
			_thumbnailBackground.setBackgroundColor(_distilledTemplate.image.backgroundColor);

			DistilledCardTemplate.DistilledTextField field;

			// Field1
			field = _distilledTemplate.metadataGroup.field1;
			// A field is shown only when the template defines it and setCard gave it non-empty
			// text; otherwise it is GONE, so setCard must run before measuring for visibility to
			// be right.
			if(field != null && _field1.getText().length() != 0)
			{
				_field1.setVisibility(View.VISIBLE);

				final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);

				_field1.setWidth(field.width);
				_field1.setBackgroundColor(field.backgroundColor);
				_field1.setTextColor(field.fontColor);
				_field1.setTextSize(field.fontSize);
				// Adds the template's extra line height in pixels while keeping the spacing
				// multiplier at 1.
				_field1.setLineSpacing(field.addedLineHeight, 1);
				_field1.setTypeface(_fontUtils.getFontFace(field.fontFace));

				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					_field1.setLetterSpacing(field.letterSpacing);
				}

				// CENTER maps to horizontal centering, RIGHT to right gravity, and any other
				// alignment to left.
				switch(field.align)
				{
					case CENTER:
						_field1.setGravity(Gravity.CENTER_HORIZONTAL);
						break;
					case RIGHT:
						_field1.setGravity(Gravity.RIGHT);
						break;
					default:
						_field1.setGravity(Gravity.LEFT);
						break;
				}

				_field1.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
				_field1.setLayoutParams(llp);
			}
			else
			{
				_field1.setVisibility(View.GONE);
			}

			// Field2
			field = _distilledTemplate.metadataGroup.field2;
			if(field != null && _field2.getText().length() != 0)
			{
				_field2.setVisibility(View.VISIBLE);

				final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);

				_field2.setWidth(field.width);
				_field2.setBackgroundColor(field.backgroundColor);
				_field2.setTextColor(field.fontColor);
				_field2.setTextSize(field.fontSize);
				_field2.setLineSpacing(field.addedLineHeight, 1);

				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					_field2.setLetterSpacing(field.letterSpacing);
				}

				switch(field.align)
				{
					case CENTER:
						_field2.setGravity(Gravity.CENTER_HORIZONTAL);
						break;
					case RIGHT:
						_field2.setGravity(Gravity.RIGHT);
						break;
					default:
						_field2.setGravity(Gravity.LEFT);
						break;
				}

				_field2.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
				_field2.setLayoutParams(llp);
				_field2.setTypeface(_fontUtils.getFontFace(field.fontFace));
			}
			else
			{
				_field2.setVisibility(View.GONE);
			}

			// Field3
			field = _distilledTemplate.metadataGroup.field3;
			if(field != null && _field3.getText().length() != 0)
			{
				_field3.setVisibility(View.VISIBLE);

				final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);

				_field3.setWidth(field.width);
				_field3.setBackgroundColor(field.backgroundColor);
				_field3.setTextColor(field.fontColor);
				_field3.setTextSize(field.fontSize);
				_field3.setLineSpacing(field.addedLineHeight, 1);

				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					_field3.setLetterSpacing(field.letterSpacing);
				}

				switch(field.align)
				{
					case CENTER:
						_field3.setGravity(Gravity.CENTER_HORIZONTAL);
						break;
					case RIGHT:
						_field3.setGravity(Gravity.RIGHT);
						break;
					default:
						_field3.setGravity(Gravity.LEFT);
						break;
				}

				_field3.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
				_field3.setLayoutParams(llp);
				_field3.setTypeface(_fontUtils.getFontFace(field.fontFace));
			}
			else
			{
				_field3.setVisibility(View.GONE);
			}

			// Metadata container
			_metadataGroup.setPadding(_distilledTemplate.metadataGroup.paddingLeft,
					_distilledTemplate.metadataGroup.paddingTop,
					_distilledTemplate.metadataGroup.paddingRight,
					_distilledTemplate.metadataGroup.paddingBottom);

			// Alignment within container
			switch(_distilledTemplate.metadataGroup.align)
			{
				case BOTTOM:
					_metadataGroup.setGravity(Gravity.BOTTOM);
					break;
				case CENTER:
					_metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
					break;
				default:
					_metadataGroup.setGravity(Gravity.TOP);
					break;
			}

			// Background
			_metadataGroup.setBackgroundColor(_distilledTemplate.metadataGroup.backgroundColor);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// The transition view covers the whole card
		_transitionView.measure(widthMeasureSpec, heightMeasureSpec);

		if(_distilledTemplate.initialized)
		{
			updateTemplateProperties();

			// Measure self
			super.onMeasure(MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));

			// Measure thumbnail background and overlay
			_thumbnailBackground.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));
			_thumbnail.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));

			// Measure metadata group
			_metadataGroup.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY));

			// Because measuring can repeat, the _thumbnailImageLoaded flag is what stops this call
			// from reloading the image.
			loadImage();
		}
		else
		{
			// When the template finishes distilling, the handler posts requestLayout, which brings
			// control back here on the initialized branch.
			_distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		// Covers the card's own size; with l = 10 and r = 310 the transition view is 300 wide,
		// starting at 0.
		_transitionView.layout(0, 0, r - l, b - t);

		if(_distilledTemplate.initialized)
		{
			// Layout thumbnail area
			if(_distilledTemplate.image.isVisible)
			{
				_thumbnailBackground.layout(_distilledTemplate.image.left, _distilledTemplate.image.top, _distilledTemplate.image.right,
						_distilledTemplate.image.bottom);
				_thumbnail.layout(_distilledTemplate.image.left, _distilledTemplate.image.top, _distilledTemplate.image.right,
						_distilledTemplate.image.bottom);
			}

			// Layout metadata group
			_metadataGroup.layout(_distilledTemplate.metadataGroup.left, _distilledTemplate.metadataGroup.top,
					_distilledTemplate.metadataGroup.right, _distilledTemplate.metadataGroup.bottom);
		}
	}

	/*
	 * foreground drawable methods
	 * The drawable is drawn on top of the children so that the ripple can be seen
	 */
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Pushes pressed and focused states to the ripple, then invalidates so the new state is
		// drawn.
		_foregroundDrawable.setState(getDrawableState());
		invalidate();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The ripple always spans the whole card.
		_foregroundDrawable.setBounds(0, 0, w, h);
	}

	@Override
	public void draw(final Canvas canvas)
	{
		super.draw(canvas);
		_foregroundDrawable.draw(canvas);
	}

	@Override
	protected boolean verifyDrawable(final Drawable who)
	{
		// Without this match, the foreground drawable's own invalidations would be ignored.
		return super.verifyDrawable(who) || who == _foregroundDrawable;
	}

	@Override
	@TargetApi(11)
	public void jumpDrawablesToCurrentState()
	{
		super.jumpDrawablesToCurrentState();
		// Lets the ripple skip its animation when the view jumps straight to a new state.
		_foregroundDrawable.jumpToCurrentState();
	}

	@Override
	@TargetApi(21)
	public void drawableHotspotChanged(final float x, final float y)
	{
		super.drawableHotspotChanged(x, y);
		// setHotspot exists only from API 21, matching the annotation.
		_foregroundDrawable.setHotspot(x, y);
	}

	// Only moves the ripple hotspot; clicks are handled by the gesture listener
	@TargetApi(21)
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// Below Lollipop nothing is done, and false is returned in every case so this view never
		// consumes the touch itself.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			this.drawableHotspotChanged(event.getX(), event.getY());
		}
		return false;
	}

	public void setContentDescriptionForAccessibility(final String cardVisualText)
	{
		// Null or empty text falls back to the noTitle string; text from setCard that starts with
		// a space, such as " B", is used as it is.
		if(!Strings.isNullOrEmpty(cardVisualText))
		{
			this.setContentDescription(cardVisualText);
		}
		else
		{
			this.setContentDescription(this.getResources().getString(R.string.noTitle));
		}
	}

	private boolean isContentClickable(final ContentElement content)
	{
		boolean clickable = true;
		if(content instanceof Banner)
		{
			final Banner banner = (Banner) content;
			// Banners are clickable only with a WEB_LINK tap action and a non-null URL; every
			// other content type is always clickable.
			clickable = banner.getTapAction() == Banner.TapAction.WEB_LINK && banner.getWebLinkUrl() != null;
		}
		return clickable;
	}

	@Override
	public void setCard(final Card card)
	{
		super.setCard(card);

		if(card != null)
		{

			// Reset in case of reloading after release from memory
			if(_thumbnail != null)
			{
				// The thumbnail is null until setDistilledTemplate has run; clearing it keeps a
				// recycled card from showing the previous card's image.
				_thumbnail.setImageResource(android.R.color.transparent);
			}
			_thumbnailImageLoaded.set(false);

			ContentElement<?> contentElement = card.getContentElement();
			CardTemplateDescriptor.MetadataGroup metadataGroup = card.getTemplate().getMetadataGroup();

			String cardVisualText = "";

			// The text fields are looked up in setDistilledTemplate, so that must run before
			// setCard is given a non-null card.
			if(metadataGroup.field1 != null)
			{
				String value = ReplacementTokenParser.parseTokenString(metadataGroup.field1.text, contentElement, _context);
				_field1.setText(value);
				cardVisualText = value;
			}
			else
			{
				_field1.setText("");
			}

			if(metadataGroup.field2 != null)
			{
				String value = ReplacementTokenParser.parseTokenString(metadataGroup.field2.text, contentElement, _context);
				_field2.setText(value);
				// Builds the accessibility text; fields "Title", "Sub" and "Desc" give "Title Sub
				// Desc", and a missing field1 gives " Sub Desc".
				cardVisualText += " " + value;
			}
			else
			{
				_field2.setText("");
			}
			if(metadataGroup.field3 != null)
			{
				String value = ReplacementTokenParser.parseTokenString(metadataGroup.field3.text, contentElement, _context);
				_field3.setText(value);
				cardVisualText += " " + value;
			}
			else
			{
				_field3.setText("");
			}

			// check if entity version display is on
			if(_preferencesService.getBoolean("ShowBrowseEntityVersion", false))
			{
				// Debug display: parseInt throws NumberFormatException if the version token is not
				// numeric. Version 3 turns "Title" into "Title (3)", and the accessibility text,
				// built earlier, leaves it out.
				int entityVersion = Integer.parseInt(ReplacementTokenParser.parseTokenString("{{version}}", contentElement, _context));
				_field1.setText(_field1.getText().toString() + " (" + entityVersion + ")");
			}

			setContentDescriptionForAccessibility(cardVisualText);
			setClickable(isContentClickable(contentElement));
		}
	}

	private boolean shouldSkipLevel(final ContentElement<?> contentElement)
	{
		boolean skipLevel = false;
		// The preference is read for every element, but only collections use it; articles and
		// banners never skip a level.
		final boolean skipBrowsePageOnClick = _preferencesService.getBoolean("SkipCollectionBrowsePage", false);
		if(contentElement instanceof Collection)
		{
			Collection collection = (Collection) contentElement;

			if(skipBrowsePageOnClick || Collection.OpenTo.CONTENT_VIEW == collection.getOpenTo())
			{
				skipLevel = true;
			}
		}
		return skipLevel;
	}

	/**
	 * Opens a CollectionView or BrowseableView for the corresponding article/collection represented by this card
	 */
	private void openNewFragment()
	{
		// Clickability is restored here because onSingleTapUp turned it off before the click.
		Activity activity = MainApplication.getCurrentActivity();
		if(activity == null)
		{
			DpsLog.w(DpsLogCategory.CARD_VIEW, "Current activity was null when trying to open a new activity.");
			setClickable(true);
			return;
		}

		if(!_card.getCollectionElement().isVersioned())
		{
			_card.getCollectionElement().getUnversionedReference().update(false);
		}

		//Save paging position of current collection in context so previous collection knows where to update when it resumes
		final ContentElement<?> contentElement = _card.getContentElement();

		// Create loadAt
		LoadAt loadAt = null;

		// Without a parent collection element, loadAt stays null and navigateTo receives null.
		if(_parentCollectionElement != null)
		{
			// The scroll position is saved under the tapped element's name and persisted in the
			// background, so the parent collection can restore it when it resumes.
			_parentCollectionElement.setScrollPosition(new CollectionScrollPosition(contentElement.getName()), new NavigationController.ScrollDescriptor(this, false), false);
			_parentCollectionElement.backgroundPersist();

			ContentElement<?> parentContentElement = _parentCollectionElement.getContentElement();
			// Three cases: a search-result parent loads by keyword with a VIEW target for a
			// collection or an ARTICLE target otherwise; a skipped level loads the card's own
			// collection element indirectly; otherwise the parent's id is loaded directly.
			if(parentContentElement instanceof Collection && ((Collection) parentContentElement).isSearch())
			{
				final LoadAt.Target target = new LoadAt.Target(contentElement instanceof Collection ? LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE,
						contentElement.getName());
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, ((Collection) parentContentElement).getSearchKeyword(), target);
			}
			else if(shouldSkipLevel(contentElement))
			{
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT, _card.getCollectionElement().getId(), _collectionContext);

				// Check for updates for the intermediate collection
				_executor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						// The update check runs on the background executor and is skipped for
						// shell elements.
						if(!contentElement.isShell())
						{
							_card.getCollectionElement().getUnversionedReference().checkForUpdate();
						}
					}
				});
			}
			else
			{
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, _parentCollectionElement.getId(), _collectionContext);
			}

			if(contentElement instanceof Collection)
			{
				// Collections and articles are counted through separate analytics trackers.
				_collectionEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
			}
			else
			{
				_articleEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
			}
		}

		// Open the correct fragment (ArticleView or CollectionView)
		_collectionContext.getActivity().navigateTo(loadAt, this);
		setClickable(true);
	}

	public void showTransitionView()
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			_transitionView.setVisibility(View.VISIBLE);
			// Fades in from alpha 0.1 to 1 over 200 ms, on API 21 and later only.
			Animation alphaAnimation = new AlphaAnimation(.1f, 1.f);
			alphaAnimation.setDuration(200);
			_transitionView.startAnimation(alphaAnimation);
		}
	}

	public void hideTransitionView()
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			Animation alphaAnimation = new AlphaAnimation(1.f, 0.f);
			alphaAnimation.setDuration(200);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(final Animation animation)
				{

				}

				public void onAnimationEnd(final Animation animation)
				{
					// The view becomes INVISIBLE only after the 200 ms fade-out ends, so the
					// animation can still be seen.
					_transitionView.setVisibility(View.INVISIBLE);
				}

				public void onAnimationRepeat(final Animation animation)
				{

				}
			});
			_transitionView.startAnimation(alphaAnimation);
		}
	}

	public View getTransitionView()
	{
		return _transitionView;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Unregister this card. We're done loading it.
		onThumbnailDone(false);
	}

	private void loadImage()
	{
		// The compareAndSet sits last in the condition, so the flag is consumed only when an href
		// exists; after a load has started, later calls fail both compareAndSets and do nothing.
		final ContentElement<?> contentElement = _card.getContentElement();
		// When an href exists and the flag was false, the URLs are built off the UI thread and
		// Glide is started on it. The else branch runs once per bound card when there is no href.
		if(contentElement.getDynamicThumbnailHref() != null && contentElement.getDynamicThumbnailHref().getDefaultHref() != null
				&& _thumbnailImageLoaded.compareAndSet(false, true))
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The sized URL comes from the template's image size and the device's
						// image-size percent.
						final String deliveryUrl = _settingsService.createDeliveryUrl(contentElement.getSelfHref(),
								contentElement.getDynamicThumbnailHref().getHrefForSize(_distilledTemplate.image.width,
										_distilledTemplate.image.height, _deviceUtils.getImageSizePercent()));

						DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "thumbnail size %s x %s url: %s", _distilledTemplate.image.width,
								_distilledTemplate.image.height, deliveryUrl);

						String fullDeliveryUrl = _settingsService.createDeliveryUrl(contentElement.getSelfHref(), contentElement
								.getDynamicThumbnailHref()
								.getDefaultHref());

						// When the default-size URL equals the sized one, null is passed instead,
						// so no separate original URL is given to the loader.
						if(fullDeliveryUrl.equals(deliveryUrl))
						{
							fullDeliveryUrl = null;
						}

						if(MainApplication.isPerformance())
						{
							PerformanceLogger.startTimeStamp("THUMBNAIL_REQUEST",
									"Thumbnail Loaded for " + DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + deliveryUrl);
						}

						final String originalUrlForLoad = fullDeliveryUrl;
						_threadUtils.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The context is cast to Activity, and the load is skipped when
								// that activity is already destroyed.
								if(!((Activity) _context).isDestroyed())
								{
									// Registered before Glide starts; onThumbnailDone unregisters
									// it after success, failure or detach.
									_downloadManager.registerPendingGlideView(ImageCardView.this);

									// The request is built on the UI thread because it binds to
									// this view's thumbnail; the parent's content element is cast
									// to FilteredCollection.
									Glide.with(_context)
											.load(new DpsGlideUrl(contentElement,
													(FilteredCollection) _parentCollectionElement.getContentElement(), deliveryUrl, originalUrlForLoad))
											.listener(_glideListener)
											.centerCrop()
											.crossFade()
											.diskCacheStrategy(DiskCacheStrategy.SOURCE)
											.into(_thumbnail);
								}
							}
						});
					}
					catch(IOException e)
					{
						// On failure the flag stays true and onThumbnailDone is not called, so
						// this binding does not retry.
						DpsLog.e(DpsLogCategory.CARD_VIEW, e, "Failed to load thumbnail url");
					}
				}
			});
		}
		else if(_thumbnailImageLoaded.compareAndSet(false, true))
		{
			onThumbnailDone(true);
		}
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	/**
	 * Always unregisters the view; with a card present it marks the download complete, then,
	 * unless DisableCardPrefetch is set, true requests a CARD_PREFETCH operation and false cancels
	 * it.
	 */
	private void onThumbnailDone(final boolean prefetchCard)
	{
		// Unregister this card. We're done loading it.
		_downloadManager.unregisterPendingGlideView(this);

		if(_card != null)
		{
			setDownloadComplete(true); // card can't possibly be more than 'downloaded' if it's thumbnail is displayed

			// skip prefetching when card prefetch is disabled
			if(!_preferencesService.getBoolean("DisableCardPrefetch", false))
			{
				if(prefetchCard)
				{
					_operationManager.requestOperation(OperationTaskType.CARD_PREFETCH, _card,
							new PrefetchOperationCreator(_operationFactory, _card), false);
				}
				else
				{
					_operationManager.cancelOperation(OperationTaskType.CARD_PREFETCH, _card);
				}
			}
		}
	}

	private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(final Void object)
		{
			// Posting moves requestLayout onto the view's UI thread, whichever thread dispatches
			// the signal.
			ImageCardView.this.post(new Runnable()
			{
				@Override
				public void run()
				{
					requestLayout();
				}
			});
		}
	};

	OnClickListener _cardViewOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// Articles and collections navigate, banners open their link, and any other element
			// re-enables clicking and then throws.
			ContentElement<?> contentElement = _card.getContentElement();

			if(contentElement instanceof Article || contentElement instanceof Collection)
			{
				openNewFragment();
			}
			else if(contentElement instanceof Banner)
			{
				Banner banner = (Banner) contentElement;

				_bannerEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);

				Uri parsedUri = Uri.parse(banner.getWebLinkUrl());
				// nullToEmpty makes a URL without a scheme, such as "page.html", fall through to
				// the generic branch.
				String scheme = Strings.nullToEmpty(parsedUri.getScheme());

				if(scheme.equalsIgnoreCase("navto"))
				{
					_collectionContext.getNavigationController().handleNavToUri(parsedUri, ImageCardView.this);
				}
				else if(scheme.equalsIgnoreCase("goto"))
				{
					_collectionContext.getNavigationController().handleGoToUri(parsedUri);
				}
				else
				{
					// The last argument is true only for http or file URIs.
					UriUtils.handleUri(null, null, parsedUri, UriUtils.isHttpUri(parsedUri) || UriUtils.isFileUri(parsedUri));
				}

				setClickable(true);
			}
			else
			{
				setClickable(true);
				throw new IllegalStateException("Illegal ContentElement card clicked: " + contentElement);
			}
		}
	};

	private final RequestListener<DpsGlideUrl, GlideDrawable> _glideListener = new RequestListener<DpsGlideUrl, GlideDrawable>()
	{
		@Override
		public boolean onException(final Exception e, final DpsGlideUrl model, final Target<GlideDrawable> target,
				final boolean isFirstResource)
		{
			// A failed load still triggers prefetch; returning false leaves the rest of the
			// failure handling to Glide.
			onThumbnailDone(true);

			return false;
		}

		@Override
		public boolean onResourceReady(final GlideDrawable resource, final DpsGlideUrl model, final Target<GlideDrawable> target,
				final boolean isFromMemoryCache,
				final boolean isFirstResource)
		{
			// Log the generated URL for performance measurement
			if(_card != null)
			{
				// Rebuilds the same sized URL as loadImage so the end timestamp carries the same
				// label as the start.
				if(MainApplication.isPerformance())
				{
					ContentElement<?> contentElement = _card.getContentElement();
					try
					{
						String deliveryUrl = _settingsService.createDeliveryUrl(contentElement.getSelfHref(), contentElement
								.getDynamicThumbnailHref().getHrefForSize(_distilledTemplate.image.width,
										_distilledTemplate.image.height, _deviceUtils.getImageSizePercent()));

						if(MainApplication.isPerformance())
						{
							PerformanceLogger.endTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for " + DpsLog.getName(_card.getContentElement())
									+ PerformanceLogger.URL + deliveryUrl);
						}
					}
					catch(IOException e)
					{
						DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to load thumbnail url");
					}
				}

				// Runs only while a card is bound, since onThumbnailDone reads _card.
				onThumbnailDone(true);

			}
			return false; // let Glide set the resource on the target
		}
	};
}
