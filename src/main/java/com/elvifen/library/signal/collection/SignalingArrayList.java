/*
 * An ArrayList that announces changes through its add and remove signals, each dispatch carrying a
 * new list of the affected elements. Every dispatch happens after the underlying ArrayList change
 * has succeeded, and adds and removes that change nothing dispatch nothing.
 */
package com.elvifen.library.signal.collection;

import com.elvifen.library.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

    /**
     * Field initializers below read this static factory, so the static injection must have run
     * before any instance is constructed, or construction throws NullPointerException.
     */
    @Inject
    static SignalFactory _signalFactory;

    private static final long serialVersionUID = 4281171889657403472L;

    protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

    @Override
    public boolean add(E object) {
        // ArrayList.add always returns true, so in practice every single add dispatches.
        if (super.add(object)) {
            List<E> change = new ArrayList<E>();
            change.add(object);
            this._addSignal.dispatch(change);
            return true;
        }
        return false;
    }

    @Override
    public void add(int index, E object) {
        // An index out of range throws before anything is dispatched.
        super.add(index, object);
        List<E> change = new ArrayList<E>();
        change.add(object);
        this._addSignal.dispatch(change);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        if (super.addAll(collection)) {
            // Handlers get a copy of the argument, so later changes to the caller's collection
            // don't alter what they see; an empty argument makes super.addAll return false and
            // dispatches nothing.
            this._addSignal.dispatch(new ArrayList<E>(collection));
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        if (super.addAll(index, collection)) {
            this._addSignal.dispatch(new ArrayList<E>(collection));
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        // Clearing an empty list dispatches nothing.
        if (!this.isEmpty()) {
            @SuppressWarnings("unchecked")
            List<E> removes = (List<E>) this.clone();
            super.clear();
            this._removeSignal.dispatch(removes);
        }
    }

    @Override
    public E remove(int location) {
        List<E> change = new ArrayList<E>();
        E result = super.remove(location);
        // Only a non-null removed element is dispatched; removing a stored null still shrinks the
        // list but signals nothing.
        if (result != null) {
            change.add(result);
            this._removeSignal.dispatch(change);
        }
        return result;
    }

    @Override
    public boolean remove(Object object) {
        if (super.remove(object)) {
            @SuppressWarnings("unchecked")
            List<E> change = new ArrayList<E>();
            // The payload is the argument, which equals the stored element but may be a different
            // instance.
            change.add((E) object);
            this._removeSignal.dispatch(change);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        // After at least one element was removed, listeners get the elements that were actually
        // removed from this list.
        List<E> removes = new ArrayList<E>();
        // The elements are collected before removal because afterwards they are gone; for a list
        // [a, b, a] and argument {a}, removes becomes [a, a], one entry per removed occurrence.
        for (E element : this) {
            if (collection.contains(element)) {
                removes.add(element);
            }
        }
        if (super.removeAll(collection)) {
            this._removeSignal.dispatch(removes);
            return true;
        }
        return false;
    }
}
