package com.elvifen.library.collectionview.controller;

/**
 * Pairs a LoadAt type with a LoadAt target.
 */
public class LoadAtTarget {
    public final LoadAt.Type type;
    public final LoadAt.Target target;

    /**
     * Both values are stored as given, and neither is checked for null.
     */
    public LoadAtTarget(final LoadAt.Type type, final LoadAt.Target target) {
        this.type = type;
        this.target = target;
    }
}
