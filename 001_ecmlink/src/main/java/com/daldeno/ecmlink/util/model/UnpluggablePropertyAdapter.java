package com.daldeno.ecmlink.util.model;

import com.jgoodies.binding.beans.PropertyAdapter;

public class UnpluggablePropertyAdapter extends PropertyAdapter
implements UnpluggableValueModel {

    public UnpluggablePropertyAdapter(Object bean, String propertyName) {
        // The third argument asks for change-notification observation of the bean, so the adapter
        // registers a listener on it that unplug() later releases.
        super(bean, propertyName, true);
    }

    public void unplug() {
        release();
    }

    /**
     * Equality depends on the current property values, which can change, and hashCode is not
     * overridden to match, so these objects should not be used as hash keys.
     */
    public boolean equals(Object o) {
        if (!(o != null && o instanceof UnpluggablePropertyAdapter)) {
            return false;
        }
        Object ourVal = getValue();
        Object pVal = ((UnpluggablePropertyAdapter)o).getValue();
        return ourVal == null ? pVal == null : ourVal.equals(pVal);
    }
}
