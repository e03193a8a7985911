/*
 * Two marketplace values, GOOGLE and NONE, with no extra behavior.
 */
package com.elvifen.library.model.enums;

public enum Marketplace {
    GOOGLE, NONE
}
