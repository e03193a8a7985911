/*
 * Gives each publication card one grid column and makes every other row span the full width.
 */
package com.elvifen.library.preflightview;

import android.support.v7.widget.GridLayoutManager;

class PreflightProjectsFragmentSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final PreflightProjectsFragment fragment;
    final int columns;

    PreflightProjectsFragmentSpanSizeLookup(PreflightProjectsFragment fragment, int columns) {
        this.fragment = fragment;
        this.columns = columns;
    }

    @Override
    public int getSpanSize(int position) {
        int spanSize;

        // With columns = 3, a header takes all 3 spans, and the cards after it fill rows three at
        // a time.
        switch(fragment._projectsAdapter.getItemViewType(position)) {
            case 1:
                spanSize = 1;
                break;
            default:
                spanSize = columns;
                break;
        }

        return spanSize;
    }
}
