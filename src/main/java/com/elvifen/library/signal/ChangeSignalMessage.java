/*
 * Signal payload that also carries the previous value; the new value is stored as the inherited
 * data.
 */
package com.elvifen.library.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {

    private T _oldValue;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);
        _oldValue = oldValue;
    }

    public T getOldValue() {
        return _oldValue;
    }
}
