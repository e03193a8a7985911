/*
 * Turns a swipe-to-refresh gesture into a request to reload accounts on the fragment's injected
 * PreflightModel, which must already be set.
 */
package com.elvifen.library.preflightview;

import android.support.v4.widget.SwipeRefreshLayout;

class PreflightProjectsFragmentRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final PreflightProjectsFragment fragment;

    PreflightProjectsFragmentRefreshListener(PreflightProjectsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment._preflightModel.refreshAccounts();
    }
}
