/*
 * Creates signals whose handlers sit in a weak map, each flagged as persistent or one-shot.
 * SignalImpl's add, addOnce, remove and removeAll edit that map under the signal's own lock;
 * dispatch copies the handlers under the same lock, drops one-shot entries, then calls every
 * copied handler outside the lock.
 */
package com.elvifen.library.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    public static class SignalImpl<T> implements Signal<T> {

        /**
         * Weak keys let a handler be dropped once nothing else references it, so the caller must
         * keep its own reference for the handler to keep being called. A true value marks a
         * one-shot handler.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();

        private SignalImpl() {
        }

        @Override
        public void add(Handler<T> handler) {
            synchronized (this) {
                // put replaces the flag of a handler already present, so add after addOnce makes
                // it persistent and addOnce after add makes it one-shot.
                _listeners.put(handler, false);
            }
        }

        @Override
        public void addOnce(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }

        @Override
        public void remove(Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        public void dispatch(T data) {
            List<Handler<T>> listenersClone = new ArrayList<Handler<T>>();

            synchronized (this) {
                Set<Map.Entry<Handler<T>, Boolean>> entrySet = _listeners.entrySet();
                Iterator<Map.Entry<Handler<T>, Boolean>> it = entrySet.iterator();
                while (it.hasNext()) {
                    Map.Entry<Handler<T>, Boolean> entry = it.next();
                    listenersClone.add(entry.getKey());
                    // One-shot entries leave the map before any handler runs, so a handler that
                    // dispatches again from inside onDispatch does not receive that nested call.
                    if (entry.getValue()) {
                        it.remove();
                    }
                }
            }

            // Handlers run outside the lock, so they can add or remove handlers without blocking;
            // such changes apply from the next dispatch. Call order follows the map's iteration,
            // not the order of adding.
            for (Handler<T> handler : listenersClone) {
                handler.onDispatch(data);
            }
        }
    }
}
