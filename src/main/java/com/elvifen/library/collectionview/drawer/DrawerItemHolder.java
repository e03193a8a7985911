/*
 * Holds one drawer row and binds a DrawerMenuItem to it: it sets the row's text, sets the
 * highlight from the shared selector, and turns clicks into a navigation request on the activity.
 * Selection state is cached so that the colours are repainted only when the state flips.
 */
package com.elvifen.library.collectionview.drawer;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.chrome.DrawerMenuItemView;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.joins.CollectionElement;

public class DrawerItemHolder extends RecyclerView.ViewHolder {

    private Selector<CollectionElement> _selector;

    /**
     * Non-null only when the holder is built from a DrawerMenuItemView; dividers and branding
     * images have no highlight to paint.
     */
    private DrawerMenuItemView _itemView;
    
    private CollectionActivity _activity;
    
    private DrawerMenuItem _menuItem;
    
    /**
     * Caches the last state so that select and deselect repaint only on a transition.
     */
    private boolean _isSelected = false;

    /**
     * Rebuilt on every bind.
     */
    private Runnable _navTo;
    
    /**
     * Used for dividers and branding images, so select and deselect change only the cached flag.
     */
    public DrawerItemHolder(View itemView, Selector<CollectionElement> selector, CollectionActivity activity) {
        super(itemView);
        _selector = selector;
        _activity = activity;
        _itemView = null;
        
        // Lets the application graph inject into this holder.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    /**
     * Overload resolution picks this constructor whenever the argument is statically a
     * DrawerMenuItemView, as for text rows.
     */
    public DrawerItemHolder(DrawerMenuItemView itemView, Selector<CollectionElement> selector, CollectionActivity activity) {
        super(itemView);
        _selector = selector;
        _activity = activity;
        _itemView = itemView;
        
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    public void bindMenuItem(DrawerMenuItem menuItem) {
        _menuItem = menuItem;
        
        // Reads _menuItem at run time, so a rebind before the posted runnable runs navigates to
        // the newly bound item.
        _navTo = new Runnable() {
            @Override
            public void run() {
                _activity.onDrawerItemSelected(_menuItem);
            }
        };
        
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting defers navigation until after the current touch event finishes
                // dispatching.
                itemView.post(_navTo);
            }
        });
        
        // The labelled row types cast itemView to TextView.
        switch(menuItem.type) {
            case SIGN_IN:
                AuthenticationModel model = (AuthenticationModel) menuItem.extra;
                // The label follows the model's current sign-in state each time the row is bound.
                if (model.isSignedIn()) {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_sign_out));
                }
                else {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_sign_in));
                }
                deselect();
                break;
            case SETTINGS:
                ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_settings));
                deselect();
                break;
            case MY_PROJECTS:
                deselect();
                break;
            case TEST_ACTIVITY:
                ((TextView) itemView).setText("Test Activity");
                deselect();
                break;
            case COLLECTION_ELEMENT:
                CollectionElement collectionElement = (CollectionElement) menuItem.extra;
                // A null element leaves the previous text and highlight in place.
                if (collectionElement == null) {
                    return;
                }
                ((TextView) itemView).setText(getContentElementText(collectionElement.getContentElement()));
                
                // The highlight follows the shared selector, so the adapter's notifyDataSetChanged
                // after a selection change rebinds every row to refresh it.
                if (_selector.isSelected(collectionElement)) {
                    select();
                }
                else {
                    deselect();
                }
                break;
            default:
                // Set after the click listener because setting a listener makes the view
                // clickable; this keeps dividers and branding rows inert.
                itemView.setClickable(false);
        }
    }
    
    /**
     * Uses the first non-empty value among the short title and the title, then a fallback string
     * for the article or collection type. Any other type with no title gets an empty label.
     */
    private String getContentElementText(ContentElement content) {
        String text = "";
        if (content.getShortTitle() != null && !content.getShortTitle().isEmpty()) {
            text = content.getShortTitle();
        }
        else if (content.getTitle() != null && !content.getTitle().isEmpty()) {
            text = content.getTitle();
        }
        else {
            if (content instanceof Article) {
                String fallbackAt = itemView.getResources().getText(R.string.menu_article_fallback).toString();
                text = fallbackAt;
            }
            else if (content instanceof Collection) {
                String fallbackCol = itemView.getResources().getText(R.string.menu_collection_fallback).toString();
                text = fallbackCol;
            }
        }
        
        return text;
    }
    
    public void select() {
        if (!_isSelected) {
            _isSelected = true;
            if (_itemView != null) {
                _itemView.setSelectedWithDefault(ContextCompat.getColor(itemView.getContext(), R.color.menu_selected_item_background));
            }
        }
    }
    
    public void deselect() {
        if (_isSelected) {
            _isSelected = false;
            if (_itemView != null) {
                _itemView.setDeselectedWithDefault(ContextCompat.getColor(itemView.getContext(), R.color.menu_background));
            }
        }
    }
}
