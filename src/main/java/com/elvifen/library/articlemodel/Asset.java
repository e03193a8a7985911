/*
 * Abstract base for media assets, holding a Uri, a source string and a frame size that subclasses
 * pass up through this constructor.
 */
package com.elvifen.library.articlemodel;

import android.net.Uri;

public abstract class Asset {

	/**
	 * Asset's location
	 */
	public Uri uri;
	
	/**
	 * Asset's source
	 */
	public String source;
	
	/**
	 * The media/frame's size
	 */
	public Dimension size;
	
	public Asset(Uri uri, String source, Dimension size)
	{
		// The assert runs only when assertions are enabled, so otherwise a null uri is stored as
		// given.
		assert uri != null;
		
		this.uri = uri;
		this.source = source;
		this.size = size;
	}
}
