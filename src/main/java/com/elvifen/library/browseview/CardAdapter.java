package com.elvifen.library.browseview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.elvifen.library.browseview.view.BrowseView;
import com.elvifen.library.browseview.view.CardView;
import com.elvifen.library.browseview.view.HtmlCardView;
import com.elvifen.library.browseview.view.ImageCardView;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Card;
import com.elvifen.library.model.CardMatrix;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DistilledCardTemplate;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Adapter that feeds the cards of a CardMatrix to a RecyclerView.
 *
 * View types: a value of 0 or more is the template index of an image card,
 * -1 is the trailing loading card, and -2 or less is an HTML card whose
 * template index is (-viewType - 2).
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder>
{
    private final ViewFactory _viewFactory;

    private final CardMatrix _cardMatrix;

    private final CollectionContext _collectionContext;

    private final CollectionElement _collectionElement;

    private final Collection _collection;

    /**
     * Count the RecyclerView has been told about. It trails the matrix until the UI-thread update
     * runs, so getItemCount stays in step with the insert notifications.
     */
    private int _count = 0;

    private SparseArray<DistilledCardTemplate> _distilledTemplates;

    private boolean _isDestroyed = false;

    /**
     * Weak keys mean holders the RecyclerView drops are not kept alive here. destroyAdapter
     * reaches only the holders still alive.
     */
    private final Set<ViewHolder> _viewHolders = Collections.newSetFromMap(new WeakHashMap<ViewHolder, Boolean>());

    private final Signal.Handler<Integer> _cardsInsertedHandler = new Signal.Handler<Integer>()
    {
        @Override
        public void onDispatch(final Integer data)
        {
            // Insert notifications must go out on the UI thread, where RecyclerView reads the item
            // count.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Notifies every position from the old count up to and including data, then
                    // moves _count just past data. E.g. count 5 and data 7 notify 5, 6 and 7.
                    for (int i = _count; i <= data; i++)
                    {
                        notifyItemInserted(i);
                    }

                    _count = Math.max(_count, data + 1);
                }
            });
        }
    };

    private final ThreadUtils _threadUtils;

    public CardAdapter(CardMatrix cardMatrix,
                       CollectionContext collectionContext,
                       CollectionElement collectionElement,
                       Collection collection,
                       ThreadUtils threadUtils,
                       ViewFactory viewFactory)
    {
        _distilledTemplates = null;

        if (cardMatrix == null) throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");

        _cardMatrix = cardMatrix;

        _collectionContext = collectionContext;

        _collectionElement = collectionElement;

        _collection = collection;

        _threadUtils = threadUtils;

        _viewFactory = viewFactory;

        _count = _cardMatrix.getCount();

        _cardMatrix.getCardsAddedSignal().add(_cardsInsertedHandler);
    }

    /**
     * Must be set before the first view holder is created, because onCreateViewHolder reads it
     * without a null check.
     */
    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates)
    {
        _distilledTemplates = distilledTemplates;
    }

    public CardMatrix getCardMatrix()
    {
        return _cardMatrix;
    }

    /**
     * Clears the card from every live CardView. Later create or bind calls are only logged and
     * still go ahead.
     */
    public void destroyAdapter()
    {
        _isDestroyed = true;

        // Set the card to null in each of the associated CardViews.
        for (ViewHolder viewHolder : _viewHolders)
        {
            if (viewHolder != null
                    && viewHolder.itemView instanceof CardView)
            {
                ((CardView) viewHolder.itemView).setCard(null);
            }
        }
    }

    // Create new views (invoked by the layout managers)
    @Override
    public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        if (_isDestroyed)
        {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be creating new view holders.");
        }

        ViewHolder vh = null;

        if (viewType >= 0)
        {
            // Create a new ImageCardView
            ImageCardView v = _viewFactory.createImageCardView(viewGroup);

            // An image card's view type is its template index.
            DistilledCardTemplate distilledTemplate = _distilledTemplates.get(viewType);

            if (distilledTemplate != null)
            {
                v.setDistilledTemplate(distilledTemplate);
            }
            else
            {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown viewType specified: %d, %s", viewType, _collection.getName());
            }

            vh = new ViewHolder(v);
        }
        else if (viewType == -1)
        {
            // Must be the loading card.

            View v = _viewFactory.createSpinningWheelCardView(viewGroup);

            vh = new ViewHolder(v);
        }
        else if (viewType <= -2)
        {
            // The parent must be a BrowseView for HTML cards.
            HtmlCardView v = _viewFactory.createHtmlCardView((BrowseView) viewGroup);

            // Undoes the HTML encoding: view type -5 gives template index 3.
            DistilledCardTemplate distilledTemplate = _distilledTemplates.get(-viewType - 2);

            if (distilledTemplate != null)
            {
                v.setDistilledTemplate(distilledTemplate);
            }
            else
            {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);
            }

            vh = new ViewHolder(v);
        }

        // Every branch above assigns vh, since the three ranges cover all ints.
        _viewHolders.add(vh);

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        if (_isDestroyed)
        {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be binding data.");
        }

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (position < _cardMatrix.getCount())
        {
            Card card = _cardMatrix.get(position);

            if (holder.itemView instanceof CardView)
            {
                CardView cv = (CardView) holder.itemView;
                cv.setParentCollectionElement(_collectionElement);
                cv.setCollectionContext(_collectionContext);
                cv.setCard(card);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        return _count + 1; // And extra for the loading card
    }

    public CollectionElement getCollectionElement()
    {
        return _collectionElement;
    }

    public Collection getCollection()
    {
        return _collection;
    }

    @Override
    public int getItemViewType(int position)
    {
        // This value is kept only if the matrix is null, which the constructor rules out.
        int itemViewType = Integer.MIN_VALUE;

        if (_cardMatrix != null)
        {

            // The position just past the last card is the loading card.
            if (position == _count)
            {
                itemViewType = -1; // No card, just a spinning wheel
            }
            else
            {
                ContentElement contentElement = _cardMatrix.get(position).getContentElement();

                // If it's an HTML card
                if (contentElement instanceof DynamicBanner)
                {
                    //noinspection ConstantConditions
                    itemViewType = -_cardMatrix.get(position).getTemplate().getIndex() - 2;
                }
                else
                {
                    itemViewType = _cardMatrix.get(position).getTemplate().getIndex();
                }
            }
        }

        return itemViewType;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);
        }
    }
}
