/*
 * Calls the fragment's showProjectView when run, so showing the project view can be scheduled as a
 * Runnable.
 */
package com.elvifen.library.preflightview;

class PreflightProjectsFragmentShowRunnable implements Runnable {
    final PreflightProjectsFragment fragment;

    PreflightProjectsFragmentShowRunnable(PreflightProjectsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showProjectView();
    }
}
