package com.elvifen.library.collectionview.gesture;

/**
 * Interface for components that report whether they should be treated as visible.
 */
public interface VisibilityOverrider {

    /**
     * @return True if the component is acting as visible. False otherwise.
     */
    public boolean actingVisible();
}
