/*
 * Adapts a list of offers for one content element into RecyclerView rows of title, description and
 * price. The list starts as the entitlement service's existing offers, and setOffers replaces it
 * and redraws every row. Binding fills the texts, applies paywall styling and initializes the
 * row's OfferItemView so a tap purchases that offer.
 */
package com.elvifen.library.collectionview.paywall;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.elvifen.library.R;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeTextView;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.entitlement.Offer;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.util.List;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder>
{
    private List<Offer> _offers = null;

    private final ContentElement _element;

    private final boolean _customGesturesEnabled;

    private final BackgroundExecutor _executor;

    private PurchasingService _purchasingService;

    private ChromeCustomization _chromeCustomization;

    public OffersAdapter(ContentElement element, boolean customGesturesEnabled, EntitlementService entitlementService, BackgroundExecutor executor, ChromeCustomization chromeCustomization, PurchasingService purchasingService)
    {
        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
        // Whatever the entitlement service already has for the element fills the list; a null
        // result shows zero rows.
        _offers = entitlementService.getExistingOffers(_element);
        _chromeCustomization = chromeCustomization;
    }

    public void setOffers(List<Offer> offers)
    {
        _offers = offers;
        // notifyDataSetChanged redraws all rows, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    public static class OffersViewHolder extends RecyclerView.ViewHolder
    {
        public final ChromeTextView titleView;

        public final ChromeTextView descriptionView;

        public final ChromeTextView priceView;

        public OffersViewHolder(View view)
        {
            super(view);

            titleView = (ChromeTextView) view.findViewById(R.id.offers_item_title);
            descriptionView = (ChromeTextView) view.findViewById(R.id.offers_item_description);
            priceView = (ChromeTextView) view.findViewById(R.id.offers_item_price);
        }
    };

    @Override
    public OffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The layout root must be an OfferItemView, because onBindViewHolder casts itemView to
        // that type.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_offers_item, parent, false);
        return new OffersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OffersViewHolder holder, int position)
    {
        // A position outside the list blanks the row and logs an error instead of throwing.
        if (_offers != null && position < _offers.size())
        {
            final Offer offer = _offers.get(position);

            holder.titleView.setText(offer.label);

            // A null or empty description hides its view, so it takes no space.
            holder.descriptionView.setVisibility(Strings.isNullOrEmpty(offer.description) ? View.GONE : View.VISIBLE);
            holder.descriptionView.setText(offer.description);

            holder.priceView.setText(offer.price);

            // Views are registered on every bind, so recycled rows get the paywall style again.
            _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, holder.titleView, holder.descriptionView, holder.priceView);

            ((OfferItemView) holder.itemView).init(_element, offer, _customGesturesEnabled, _executor, _purchasingService);

        }
        else
        {
            holder.titleView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
            holder.priceView.setText(null);
            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", position);
        }
    }

    @Override
    public int getItemCount()
    {
        return _offers == null ? 0 : _offers.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row uses one layout, so a fixed view type is enough.
        return 1;
    }
}
