package com.elvifen.library.articlemodel;

import java.util.List;

/**
 * ImageSequenceOverlay
 *
 */
public class ImageSequenceOverlay extends Overlay {
	/**
	 * The list of assets to use in this ImageSequence. Order of elements
	 * determines order of appearance.
	 */
	public List<Asset> assets;
	/**
	 * Controlled by the optional argument "circularViewEnabled" (boolean),
	 * defaulting to "true".
	 */
	public boolean circularViewEnabled = true;
	/**
	 * Controlled by the optional argument "swipeEnabled" (boolean),
	 * defaulting to "true".
	 */
	public boolean swipeEnabled = true;
	/**
	 * Controlled by the optional argument "tapEnabled" (boolean),
	 * defaulting to "true".
	 */
	public boolean tapEnabled = true;
	/*
	 * Number of frames per second applied during animations. Defaults to 16.
	 */
	public float framesPerSecond = 16f;
	/**
	 * Controlled by the optional argument "autoStart" (bool) .
	 */
	public boolean autoStart = false;
	/**
	 * Controlled by the optional argument "autoStartDelay" (int).
	 * Defaults to 0.
	 */
	public int autoStartDelay = 0;	
	/**
	 * Controlled by the optional argument "loopCount" (int),
	 * defaulting to 0.
	 */
	public int loopCount = 0;
	/**
	 * Controlled by the optional argument "autoPlayStopAtLast" (bool) .
	 */
	public boolean autoPlayStopAtLast = false;	
	/**
	 * Controlled by the optional argument "reverseImageOrder" (bool) .
	 */
	public boolean reverseImageOrder = false;	
	
    /**
     * Sets only the id. assets stays null until assigned, so check it before use. Every other
     * field keeps its declared default: swipe, tap and circular view are enabled, playback runs at
     * 16 frames per second, auto start is off, and loopCount is 0.
     */
    public ImageSequenceOverlay(String id) {
		super(id);
	}
}
