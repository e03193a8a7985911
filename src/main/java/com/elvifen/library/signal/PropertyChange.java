/*
 * Describes one change to a named property as its old value, its new value and an optional origin.
 * The changed object is stored but has no getter. The static createList helpers wrap a single
 * change in a new mutable ArrayList, and the four-argument form passes a null origin.
 */
package com.elvifen.library.signal;

import java.util.ArrayList;
import java.util.List;

public class PropertyChange<T> {

    private final String _propertyName;
    /**
     * Only written in the constructor; no method reads it.
     */
    @SuppressWarnings("unused")
    private final T _changedObject;
    /**
     * Old and new values are plain Object, so callers cast them to the property's type.
     */
    private final Object _oldValue;
    private final Object _newValue;
    private final Object _origin;

    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue) {
        return createList(changedObject, propertyName, oldValue, newValue, null);
    }

    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
        // The list is a new ArrayList holding exactly one change, so the caller can add more
        // changes to it.
        List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
        changeList.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue, origin));
        return changeList;
    }

    public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
        this._changedObject = changedObject;
        this._propertyName = propertyName;
        this._oldValue = oldValue;
        this._newValue = newValue;
        this._origin = origin;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    public Object getOrigin() {
        return _origin;
    }
}
