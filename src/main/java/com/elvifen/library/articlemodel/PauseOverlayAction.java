package com.elvifen.library.articlemodel;

/**
 * Pauses an ongoing motion, e.g. a video transition or a text scroll.
 */
public final class PauseOverlayAction extends OverlayAction {
}
