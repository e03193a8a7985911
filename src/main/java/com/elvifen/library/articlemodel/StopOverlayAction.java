package com.elvifen.library.articlemodel;

/**
 * Stops an ongoing motion, e.g. a video transition.
 */
public final class StopOverlayAction extends OverlayAction {
}
