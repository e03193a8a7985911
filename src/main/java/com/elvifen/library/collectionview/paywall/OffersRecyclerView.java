/*
 * Shows offers in a DpsRecyclerView that lays out its rows in a vertical list, the
 * LinearLayoutManager default.
 */
package com.elvifen.library.collectionview.paywall;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.elvifen.library.collectionview.view.DpsRecyclerView;

public class OffersRecyclerView extends DpsRecyclerView
{
    public OffersRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setLayoutManager(new LinearLayoutManager(context));
    }
}
