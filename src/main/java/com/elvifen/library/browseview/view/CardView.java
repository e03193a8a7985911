package com.elvifen.library.browseview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Card;
import com.elvifen.library.model.DistilledCardTemplate;
import com.elvifen.library.model.joins.CollectionElement;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A ViewGroup that represents a single card (collection element).
 */

public abstract class CardView extends ViewGroup {

    /** Card object associated with this view */

    protected Card _card;

    /** The content item associated with this card */
    protected CollectionElement _parentCollectionElement = null;

    /** Collection context used to render this card. */
    protected CollectionContext _collectionContext = null;

    /** Reference to the DistilledTemplate used for drawing the borders */
    protected DistilledCardTemplate _distilledTemplate = null;

    /** Contains the event handler for receiving notifications from the CardView including when it's done downloading */
    private volatile CardViewListener _cardViewListener = null;

    /** Indicates whether we have downloaded all of our required assets */
    private final AtomicBoolean _isDownloadDone = new AtomicBoolean(false);

    protected Context _context;

    public CardView(Context context) {
        super(context);
        _context = context;
    }

    public CardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        _context = context;
    }

    public void setParentCollectionElement(CollectionElement parentCollectionElement) {
        _parentCollectionElement = parentCollectionElement;
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
    }

    /** Sets the card object associated with this card view */
    public void setCard(Card card) {
        if (card != _card) {
            setDownloadComplete(false);
        }
        _card = card;
    }

    /** Gets the card object associated with this card view */
    public Card getCard() {
        return _card;
    }

    public void setCardViewListener(CardViewListener listener) {
        _cardViewListener = listener;
    }

    /**
     * Set download complete
     *
     * @param isComplete True if the download is complete
     */
    protected void setDownloadComplete(boolean isComplete) {

        if (_isDownloadDone.compareAndSet(!isComplete, isComplete)) {
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] CardView.setDownloadComplete(%b)", this.hashCode(), isComplete);
            if (_cardViewListener != null && isComplete) {
                _cardViewListener.onDownloadDone();
            }
        }
    }

    /**
     * True if all download is done for this view
     *
     * @return Flag indicating that we are done downloading
     */
    public boolean isDownloadDone() {
        return _isDownloadDone.get();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (_distilledTemplate.initialized) {
            int currentWidth = this.getMeasuredWidth();
            int currentHeight = this.getMeasuredHeight();

            Paint p = new Paint();
            p.setColor(_distilledTemplate.borderRight.color);
            canvas.drawRect(currentWidth - _distilledTemplate.borderRight.stroke, 0, currentWidth, currentHeight, p);
            p.setColor(_distilledTemplate.borderLeft.color);
            canvas.drawRect(0, 0, _distilledTemplate.borderLeft.stroke, currentHeight, p);
            p.setColor(_distilledTemplate.borderBottom.color);
            canvas.drawRect(0, currentHeight - _distilledTemplate.borderBottom.stroke, currentWidth, currentHeight, p);
            p.setColor(_distilledTemplate.borderTop.color);
            canvas.drawRect(0, 0, currentWidth, _distilledTemplate.borderTop.stroke, p);
        }
    }

    public abstract void setDistilledTemplate(DistilledCardTemplate distilledTemplate);

    /**
     * An event handler for listening to changes on the CardView
     */
    public interface CardViewListener {
        void onDownloadDone();
    }
}
