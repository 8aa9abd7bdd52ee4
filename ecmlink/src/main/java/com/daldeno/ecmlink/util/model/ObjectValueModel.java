/*
 * Holds one value and reports changes to listeners, and can name another object as the event
 * source. The two listener-adding overrides create the change support themselves with eventSource.
 * That way, events fired by setValue carry that object rather than this model.
 */
package com.daldeno.ecmlink.util.model;

import com.jgoodies.binding.beans.ExtendedPropertyChangeSupport;
import com.jgoodies.binding.value.AbstractValueModel;

import java.beans.PropertyChangeListener;

class ObjectValueModel extends AbstractValueModel {
    Object value;
    final Object eventSource;

    public ObjectValueModel(Object initialValue)
    {
        this.value = initialValue;
        this.eventSource = this;
    }

    public ObjectValueModel(Object initialValue, Object eventSource)
    {
        this.value = initialValue;
        this.eventSource = eventSource;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object newval)
    {
        Object oldVal = value;
        value = newval;
        // The false flag compares old and new values by equals rather than identity, so setting an
        // equal value notifies no one.
        fireValueChange(oldVal, value, false);
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // Null listeners are ignored.
        if (listener == null) {
            return;
        }
        // Created on the first listener, with eventSource as the bean reported in events.
        if (this.changeSupport == null) {
            this.changeSupport = new ExtendedPropertyChangeSupport(eventSource);
        }
        this.changeSupport.addPropertyChangeListener(listener);
    }


    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        if (listener == null) {
            return;
        }
        if (this.changeSupport == null) {
            this.changeSupport = new ExtendedPropertyChangeSupport(eventSource);
        }
        this.changeSupport.addPropertyChangeListener(propertyName, listener);
    }

}
