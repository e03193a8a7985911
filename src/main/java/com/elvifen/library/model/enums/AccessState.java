/*
 * Maps access states to and from lowercase strings. parse lowercases its input first, so "Free"
 * and "FREE" both give FREE, while null or unknown text gives null.
 */
package com.elvifen.library.model.enums;

public enum AccessState {
    FREE,
    METERED,
    PROTECTED;

    public static AccessState parse(String state) {
        if (state != null) {
            String lcState = state.toLowerCase();
            if (lcState.equals("free")) {
                return FREE;
            } else if (lcState.equals("metered")) {
                return METERED;
            } else if (lcState.equals("protected")) {
                return PROTECTED;
            }
        }
        return null;
    }

    public String toString() {
        // Gives the same lowercase strings that parse accepts.
        return this == FREE ? "free" : this == METERED ? "metered" : this == PROTECTED ? "protected" : null;
    }

}
