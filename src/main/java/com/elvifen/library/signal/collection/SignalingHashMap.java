/*
 * A ConcurrentHashMap that announces added and removed values through two signals, each dispatch
 * carrying a new list of values. Its field initializers read the injected static factory, so
 * static injection must run before any instance is created.
 */
package com.elvifen.library.signal.collection;

import com.elvifen.library.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends ConcurrentHashMap<K, V> {

    @Inject
    static SignalFactory _signalFactory;

    private static final long serialVersionUID = 6199928296346095212L;

    protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();

    @Override
    public void clear() {
        // Values are copied before clearing so handlers receive what was removed; an empty map
        // dispatches nothing.
        List<V> removes = new ArrayList<V>(this.values());
        super.clear();
        if (!removes.isEmpty()) {
            this._removeSignal.dispatch(removes);
        }
    }

    @Override
    public V put(K key, V value) {
        // ConcurrentHashMap rejects null keys and values with NullPointerException, which happens
        // here before any dispatch.
        V result = super.put(key, value);
        List<V> change = new ArrayList<V>();
        change.add(value);
        // A put always dispatches the new value, including when it replaces an existing one; the
        // old value is only returned.
        this._addSignal.dispatch(change);
        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            // super.put is used so entries don't each dispatch; handlers get one list of all the
            // values afterwards.
            super.put(entry.getKey(), entry.getValue());
        }
        if (!map.isEmpty()) {
            this._addSignal.dispatch(new ArrayList<V>(map.values()));
        }
    }

    @Override
    public V remove(Object key) {
        V removed = super.remove(key);
        if (removed != null) {
            List<V> change = new ArrayList<V>();
            change.add(removed);
            this._removeSignal.dispatch(change);
        }
        return removed;
    }

    @Override
    public Map<K, V> clone() {
        // The copy is a plain HashMap, so changes to it dispatch nothing.
        return new HashMap<K, V>(this);
    }
}
