/*
 * Pairs a signal payload with the object that sent it; both are set in the constructor and only
 * read afterwards.
 */
package com.elvifen.library.signal;

public class SignalMessage<T> {

    private T _data;
    private Object _sender;

    public SignalMessage(T data, Object sender) {
        this._data = data;
        this._sender = sender;
    }

    public T getData() {
        return _data;
    }

    public Object getSender() {
        return _sender;
    }
}
