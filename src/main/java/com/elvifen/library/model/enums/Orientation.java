/*
 * Screen orientations whose toString returns the capitalized label the constructor sets.
 */
package com.elvifen.library.model.enums;

public enum Orientation {

    PORTRAIT("Portrait"),
    LANDSCAPE("Landscape");

    private Orientation(String orientation) {
        _orientation = orientation;
    }

    String _orientation;

    public String toString() {
        return _orientation;
    }
}
