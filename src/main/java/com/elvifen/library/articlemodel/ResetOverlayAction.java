package com.elvifen.library.articlemodel;

/**
 * This action may execute the following actions: "pauseTransitions", "setPlayPause", "setTransform"
 * and "setHiddenOnStart".
 */
public final class ResetOverlayAction extends OverlayAction {
}
