package com.elvifen.library.collectionview.controller;

import com.elvifen.library.model.Tile;

/**
 * A wrapper for an entity that can be tiled to be able to hold some additional information about a tile.
 *
 */
public class FixedLayoutTileHelper {

    public final Tile tile;

    /**
     * Every helper starts at NONE. Only setLoadState changes it, with no check on order.
     */
    private TileLoadState _loadState = TileLoadState.NONE;

    public enum TileLoadState {
        NONE,
        TILE_ASSETS_AND_OVERLAYS
    }

    public FixedLayoutTileHelper(Tile tile) {
        this.tile = tile;
    }

    public TileLoadState getLoadState() {
        return _loadState;
    }

    public void setLoadState(TileLoadState loadState) {
        _loadState = loadState;
    }
}
