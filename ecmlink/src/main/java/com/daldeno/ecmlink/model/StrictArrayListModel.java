/*
 * Holds a list whose length is set when it is built, either filled with one object or copied from
 * a given list. Its add, addAll, clear, remove and removeRange overrides throw, so content changes
 * go through set. A set reports its index to the primary listener. Listeners registered with
 * addListDataListener are kept apart in an EventListenerList and are reached only through
 * _fireContentsChanged.
 */
package com.daldeno.ecmlink.model;

import com.jgoodies.binding.list.ObservableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Fixed-size list model that forwards content changes only to a single primary listener
 * and forbids structural modification.
 */
public class StrictArrayListModel extends ArrayList implements ObservableList {
    ListDataListener primaryListener;

    private final EventListenerList listenerList = new EventListenerList();

    /**
     * super(size) only reserves capacity, so the loop fills it with the same initWith reference;
     * size 3 gives three slots holding one object. The loop must call super.add because this
     * class's own add throws.
     */
    public StrictArrayListModel(int size, Object initWith, ListDataListener listener) {
        super(size);
        for (int index = 0; index < size; index++) {
            super.add(initWith);
        }
        primaryListener = listener;

    }

    /**
     * ArrayList's copy constructor copies the element references, so adding to or removing from
     * the source list later does not change this list's length.
     */
    public StrictArrayListModel(List model, ListDataListener listener) {
        super(model);
        primaryListener = listener;
    }

    /**
     * A null listener makes the two-index fireContentsChanged a no-op.
     */
    public void setPrimaryListener(ListDataListener listener) {
        primaryListener = listener;
    }

    /* this passes through anything that is modified to the primary listener only */

    public void fireContentsChanged(int firstIndex, int lastIndex) {
        if (primaryListener != null)
            primaryListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, firstIndex, lastIndex));
    }

    public void fireContentsChanged(int i) {
    }

    // this will be used interally to really invoke this functionality
    public void _fireContentsChanged(int firstIndex, int lastIndex) {
        // Every listener gets the same event with this list as its source. EventListenerList
        // returns listeners in the order they were added, so walking back from the end notifies
        // the newest first.
        ListDataEvent event = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, firstIndex, lastIndex);
        ListDataListener[] listeners = (ListDataListener[]) listenerList.getListeners(ListDataListener.class);
        for (int i = listeners.length - 1; i >= 0; i--)
            listeners[i].contentsChanged(event);
    }

    /* a changed element goes through the two-index fireContentsChanged, so to the primary listener only */

    public Object set(int index, Object element) {
        // The element is replaced before the event fires, so a listener reading the index sees the
        // new value; set(4, x) reports the range 4 to 4.
        Object oldElement = super.set(index, element);
        fireContentsChanged(index, index);
        return oldElement;
    }

    public void addListDataListener(ListDataListener l) {
        listenerList.add(ListDataListener.class, l);
    }

    public void removeListDataListener(ListDataListener l) {
        listenerList.remove(ListDataListener.class, l);
    }

    public Object getElementAt(int index) {
        return get(index);
    }

    public int getSize() {
        return size();
    }


	/* these 'clients' should not mess with this list! */

    public void add(int i, Object o) {
        // Each of these overrides throws a RuntimeException instead of changing the number of
        // elements.
        throw new RuntimeException("StrictArrayListModel forbids this method");
    }

    public boolean add(Object o) {
        throw new RuntimeException("StrictArrayListModel forbids this method");
    }

    public boolean addAll(Collection collection) {
        throw new RuntimeException("StrictArrayListModel forbids this method");
    }

    public boolean addAll(int i, Collection collection) {
        throw new RuntimeException("StrictArrayListModel forbids this method");
    }

    public void clear() {
        throw new RuntimeException("StrictArrayListModel forbids this method");
    }

    public Object remove(int i) {
        throw new RuntimeException("StrictArrayListModel forbids this method");
    }

    public boolean remove(Object o) {
        throw new RuntimeException("StrictArrayListModel forbids this method");
    }

    protected void removeRange(int i, int i1) {
        throw new RuntimeException("StrictArrayListModel forbids this method");
    }
}
