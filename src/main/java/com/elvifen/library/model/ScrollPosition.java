package com.elvifen.library.model;

import java.io.Serializable;

/**
 * A marker used to preserve a reader's scroll position.
 */
public abstract class ScrollPosition implements Serializable {

    /**
     * Keep this fixed so positions serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 4329997409106173755L;
    
    public abstract boolean isValid();
    @Override
    public abstract boolean equals(Object object);
    public abstract boolean equalsIntervalIndexWindow(ScrollPosition sp);

}
