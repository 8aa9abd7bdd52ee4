package com.daldeno.ecmlink.util.model;

import com.daldeno.ecmlink.model.StrictArrayListModel;
import com.jgoodies.binding.list.ObservableList;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Plug over a subject whose value is an ArrayListModel. It keeps a same-size local list of
 * filtered elements in step in both directions. Element changes are allowed, but size changes
 * throw.
 */
public class ListModelPlug extends ValueModelPlug {

    class LocalArrayDataListener implements ListDataListener {
        public void contentsChanged(ListDataEvent e) {
            int index0 = e.getIndex0();
            int index1 = e.getIndex1();
            unfilterArrayValues(index0, index1);
        }

        /**
         * Sent after the indices in the index0,index1 interval
         * have been inserted in the data model.
         *  The new interval includes both index0 and index1.
         */
        public void intervalAdded(ListDataEvent e) {
            throw new IllegalStateException("Illegal change to ArrayListModel in a ListModelPlug");
        }

        /**
         * Sent after the indices in the index0,index1
         * interval have been removed from the data model.
         * Note that index0 is not necessarily less than index1.
         * The order of index0 and index1 is the same as
         * the order of the anchor and lead selection indices.
         *  The interval includes both index0 and index1.
         */
        public void intervalRemoved(ListDataEvent e) {
            throw new IllegalStateException("Illegal change to ArrayListModel in a ListModelPlug");
        }
    }

    boolean reverseSubjectAccess = false;

    private static final Logger logger = Logger.getLogger(ListModelPlug.class.getName());

    ListDataListener localArrayDataListener;

    final ListDataListener subjectArrayDataListener = 
        new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                int index0 = subjectIndex(e.getIndex0());
                int index1 = subjectIndex(e.getIndex1());
                filterArrayValues(Math.min(index0, index1), Math.max(index0, index1));
            }

            /**
             * Sent after the indices in the index0,index1 interval
             * have been inserted in the data model.
             *  The new interval includes both index0 and index1.
             */
            public void intervalAdded(ListDataEvent e) {
                throw new IllegalStateException("Illegal change to ArrayListModel in a ListModelPlug");
            }

            /**
             * Sent after the indices in the index0,index1
             * interval have been removed from the data model.
             * Note that index0 is not necessarily less than index1.
             * The order of index0 and index1 is the same as
             * the order of the anchor and lead selection indices.
             *  The interval includes both index0 and index1.
             */
            public void intervalRemoved(ListDataEvent e) {
                throw new IllegalStateException("Illegal change to ArrayListModel in a ListModelPlug");
            }
        };

    /**
     * Construct a ListModelPlug.
     *
     * @param subject       subject ValueModel
     * @param defaultValue  the default value and initial local buffered value
     */
    public ListModelPlug(ValueModel subject, ArrayList defaultValue)
    {
        this(subject, defaultValue, false);
    }

    /**
     * Construct a ListModelPlug.
     *
     * @param subject       subject ValueModel
     * @param defaultValue  the default value and initial local buffered value
     */
    public ListModelPlug(ValueModel subject, ArrayList defaultValue, boolean debug)
    {
        super(subject, defaultValue, debug);
        // The whole-value listener is dropped; changes are tracked per element through the list
        // listeners.
        removeSubjectModelListener();
        if (subject.getValue() instanceof ObservableList) {
            ((ObservableList)subject.getValue()).addListDataListener(subjectArrayDataListener);
        } else {
            throw new IllegalStateException("ListModelPlug constructed on a model with non-ArrayListModel value");
        }
    }

    public synchronized void unplug() 
    {
        ValueModel vm = subjectModel;
        if (vm != null)
        {
            ObservableList subjectArrayModel = (ObservableList)vm.getValue();
            if (subjectArrayModel != null && subjectArrayDataListener != null)
            {
                // remove our listener from the foldable array list
                subjectArrayModel.removeListDataListener(subjectArrayDataListener);
                
            }
        }
        
        super.unplug();
    }
    
    public boolean isReverseSubjectAccess() {
        return this.reverseSubjectAccess;
    }

    public synchronized void setReverseSubjectAccess(boolean value) {
        this.reverseSubjectAccess = value;
        // Index mapping changed, so every local element is refiltered.
        resetLocalValue();
    }

    protected synchronized int subjectIndex(int index)
    {
        if (isReverseSubjectAccess())
        {
            ObservableList local = getLocalArrayListValue();
            // For example, with size 5, local index 0 maps to subject index 4.
            index = local.getSize() - index - 1;
        }
        return index;
    }

    public synchronized void addObjectListFilter(ObjectListFilter psmf) {
        filters.add(psmf);
        resetLocalValue();
    }

    public synchronized void addObjectListFilter(int n, ObjectListFilter psmf) {
        filters.add(n, psmf);
        resetLocalValue();
    }

    public ObservableList getLocalArrayListValue() {
        return (ObservableList)getValue();
    }

    /**
     * Copies the given list into the local buffered value.
     *
     * @param newValue  the new buffered value
     * @throws IllegalArgumentException if newValue is not a List
     * @see ValueModel#setValue
     */
    public synchronized void setValue(Object newValue)
    {
        if (debug) {
            logger.info(this.debugPrefix + "New value: " + newValue.toString());
        }

        if (newValue instanceof List) {
            ObservableList localModel = getLocalArrayListValue();
            // Collections.copy needs the local list to be at least as large as newValue, and it
            // replaces elements by position.
            Collections.copy(localModel, (List)newValue);
        } else {
            throw new IllegalArgumentException("setValue on ListModelPlug called with non-List element");
        }
    }

    public synchronized void resetLocalValue() {
        if (debug) {
            logger.info(this.debugPrefix + "Reset local value");
        }

        ValueModel vm = subjectModel;
        if (vm != null) {
            ObservableList subjectArrayList = (ObservableList)vm.getValue();
            ObservableList localArrayList  = (ObservableList)localValue;

            if (localArrayList == null)
            {
                // size ourselves to the subject and create local listener.
                int nobs = subjectArrayList.getSize();
                localArrayDataListener = new LocalArrayDataListener();
                // The local list is created once at the subject's size; later resets reuse it, so
                // the sizes must stay equal.
                localArrayList = new StrictArrayListModel(nobs, new Object(), localArrayDataListener);
                localValue = localArrayList;
            }

            // For an empty subject this calls filterArrayValues(0, -1), which skips the loop but
            // still fires events.
            filterArrayValues(0, localArrayList.getSize() - 1);
        }
    }

    protected synchronized void filterArrayValues(int index0, int index1) {
        ValueModel vm = subjectModel;
        if (vm != null) {
            StrictArrayListModel localArrayList  = (StrictArrayListModel)getValue();
            ArrayList subjectArrayList = (ArrayList)vm.getValue();

            // The primary listener is muted while writing filtered values, so they are not pushed
            // back to the subject as user edits.
            localArrayList.setPrimaryListener(null);
            try {
                for(int index=index0; index<=index1; index++) {
                    Object oldValue = localArrayList.get(index);
                    Object newValue = filterSingleValue(subjectArrayList.get(subjectIndex(index)), index);
                    // Only changed elements are written. A filter returning null makes equals
                    // throw a NullPointerException.
                    if (newValue.equals(oldValue) == false) {
                        localArrayList.set(index, newValue);
                    }
                }
            } finally {
                localArrayList.setPrimaryListener(localArrayDataListener);
            }

            // A single change event covers the whole range after the listener is restored.
            localArrayList._fireContentsChanged(index0, index1);
            this.firePropertyChange(null, localArrayList);
        }
    }

    protected final synchronized Object filterSingleValue(Object v, int index) {
        // Filters run in insertion order; unfilterSingleValue runs them in reverse.
        for(Iterator it = filters.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (o instanceof ObjectListFilter) {
                ObjectListFilter f = (ObjectListFilter)o;
                v = f.filter(v, index);
            } else {
                ObjectFilter f = (ObjectFilter)o;
                v = f.filter(v);
            }
        }
        return v;
    }

    protected synchronized void unfilterArrayValues(int index0, int index1) {
        ValueModel vm = subjectModel;
        if (vm != null) {
            ArrayList localArrayList  = (ArrayList)getValue();
            ObservableList subjectArrayList = (ObservableList)vm.getValue();

            try {
                // stop listening
                subjectArrayList.removeListDataListener(subjectArrayDataListener);

                for(int index=index0; index<=index1; index++) {
                    try {
                        Object subjectValue = subjectArrayList.get(subjectIndex(index));
                        Object newSubjectValue = unfilterSingleValue(localArrayList, index, subjectValue);
                        // An element whose unfilter throws is left unchanged in the subject.
                        subjectArrayList.set(subjectIndex(index), newSubjectValue);
                    } catch(Exception e) {
                        // ignore
                    }
                }
            } finally {
                // start listening
                subjectArrayList.addListDataListener(subjectArrayDataListener);
            }

            // Refilters so the local list shows what the subject actually accepted, for example
            // clamped or rounded values.
            filterArrayValues(index0, index1);
        }
    }

    protected synchronized Object unfilterSingleValue(ArrayList localArrayList, int index, Object subjectValue)
        throws Exception
    {
        Object v = localArrayList.get(index);
        if (filters != null) {
            for(int i=filters.size()-1; i>=0; i--) {
                Object o = filters.get(i);
                if (o instanceof ObjectListFilter) {
                    ObjectListFilter f = (ObjectListFilter)o;
                    v = f.unfilter(v, index, subjectValue);
                } else {
                    ObjectFilter f = (ObjectFilter)o;
                    v = f.unfilter(v, subjectValue);
                }
            }
        }
        return v;
    }


}
