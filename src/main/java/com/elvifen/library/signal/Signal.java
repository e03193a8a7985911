/*
 * Contract for signals whose handlers are called on every dispatch or on one dispatch only, and
 * can be removed singly or all together.
 */
package com.elvifen.library.signal;

public interface Signal<T> {

    public interface Handler<T> {
        public void onDispatch(T signalData);
    }

    public void add(Handler<T> listener);
    public void addOnce(Handler<T> listener);
    public void remove(Handler<T> listener);
    public void removeAll();
}
