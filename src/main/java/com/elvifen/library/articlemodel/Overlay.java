package com.elvifen.library.articlemodel;

import android.graphics.Rect;

import com.elvifen.library.model.Tile;

import java.util.ArrayList;
import java.util.List;

public abstract class Overlay {
    
    /**
     * The human readable name of the overlay in the DPT 
     */
    public String id;
	/**
	 * bounds stays null until assigned. tiles is a final list that starts empty.
	 */
	public Rect bounds;
	protected Overlay(String id) {
	    this.id = id;
	}
	
	/**
	 * The content description used for automation
	 */
	public String contentDescriptionForAutomation;
	
	/**
	 * List of all the tiles used to render the overlay
	 */
	public final List<Tile> tiles = new ArrayList<Tile>();

}
