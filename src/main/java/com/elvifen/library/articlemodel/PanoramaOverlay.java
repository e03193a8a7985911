package com.elvifen.library.articlemodel;

/**
 * PanoramaOverlay
 * 
 * This class maintains data for the overlay known as "panorama".
 * 
 * The panorama requires one asset for each of the six "faces"
 * of the panorama box.
 *
 */
public class PanoramaOverlay extends Overlay {

	/**
	 * The limit, in degrees, for how far the panorama can be rotated upwards.
	 */
	public float upLimit = 0f;
	/**
	 * The limit, in degrees, for how far the panorama can be rotated downwards.
	 */
	public float downLimit = 0f;
	/**
	 * The limit, in degrees, for how far the panorama can be rotated leftwards.
	 */
	public float leftLimit = 0f;
	/**
	 * The limit, in degrees, for how far the panorama can be rotated rightwards.
	 */
	public float rightLimit = 0f;
	/**
	 * The amount of rotation around the X-axis, in degrees.
	 */
	public float rotX = 0f;
	/**
	 * The amount of rotation around the Y-axis, in degrees.
	 */
	public float rotY = 0f;
	/**
	 * The (initial) vertical field of view (in degrees).
	 */
	public float initialFieldOfView = 55.0f;
	/**
	 * The minimum vertical field of view (in degrees).
	 */
	public float minFieldOfView = 0.0f;
	/**
	 * The maximum vertical field of view (in degrees).
	 */
	public float maxFieldOfView = 100.0f;
	/**
	 * True if and only if the Eye's projection should be rectilinear
	 * instead of spherical
	 */
	public boolean useRectilinearFieldOfView = false;
	/**
	 * An array of assets, which correspond to the 6 sides of the
	 * panorama.
	 */
	public Asset[] assets = new Asset[6];
	
	/**
	 * Sets only the id. assets is a six-slot array, one slot per face, whose entries all start
	 * null, so check each slot before use. Rotation limits and angles start at zero, and the field
	 * of view starts at 55 within 0 to 100 degrees.
	 */
	public PanoramaOverlay(String id) {
		super(id);
	}

}
