/*
 * Wraps a JGoodies PropertyAdapter on one bean property as a value model that can be detached with
 * unplug. Reads and writes go straight to the adapter, and each value change the adapter reports
 * is fired again as this model's own change.
 */
package com.daldeno.ecmlink.util.model;

import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.value.AbstractValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class UnpluggablePropertyAdapter extends AbstractValueModel
implements UnpluggableValueModel {

    private final PropertyAdapter adapter;

    public UnpluggablePropertyAdapter(Object bean, String propertyName) {
        // The third argument makes the adapter observe the bean, so it reports changes made to the
        // bean directly.
        adapter = new PropertyAdapter(bean, propertyName, true);
        adapter.addValueChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                fireValueChange(evt.getOldValue(), evt.getNewValue());
            }
        });
    }

    public Object getValue() {
        return adapter.getValue();
    }

    public void setValue(Object newValue) {
        adapter.setValue(newValue);
    }

    public void unplug() {
        // Releasing the adapter stops it from observing the bean.
        adapter.release();
    }

    public boolean equals(Object o) {
        if (!(o != null && o instanceof UnpluggablePropertyAdapter)) {
            return false;
        }
        // Equality compares the current values, not the beans: two adapters on different beans
        // that hold equal values are equal, and two null values are also equal.
        Object ourVal = getValue();
        Object pVal = ((UnpluggablePropertyAdapter)o).getValue();
        return ourVal == null ? pVal == null : ourVal.equals(pVal);
    }
}
