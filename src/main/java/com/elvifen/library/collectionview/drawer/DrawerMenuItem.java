/*
 * Immutable value describing one drawer row: its type and an optional payload that the holder
 * interprets.
 */
package com.elvifen.library.collectionview.drawer;

public class DrawerMenuItem {

    public enum ItemType {
        BRANDING_IMAGE,
        COLLECTION_ELEMENT,
        SIGN_IN,
        SETTINGS,
        MY_PROJECTS,
        DIVIDER,
        TEST_ACTIVITY
    };
    
    public final ItemType type;
    
    /**
     * For the rows DrawerAdapter builds, this is the logo href for branding, the CollectionElement
     * for element rows, the AuthenticationModel for sign-in, and null for all others.
     */
    public final Object extra;
    
    public DrawerMenuItem(ItemType type, Object extra) {
        this.type = type;
        this.extra = extra;
    }
    
    public DrawerMenuItem(ItemType type) {
        this.type = type;
        extra = null;
    }
}
