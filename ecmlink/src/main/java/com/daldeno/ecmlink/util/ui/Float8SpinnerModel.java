/*
 * Adapts a ValueModelPlug to a Swing spinner model. The plug supplies the current, next and
 * previous values and stores new ones. The plug's value-change events become spinner ChangeEvents.
 * The constructor subscribes to the plug, and unplug must be called to end that link.
 */
package com.daldeno.ecmlink.util.ui;

import com.daldeno.ecmlink.util.model.ValueModelPlug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractSpinnerModel;

/**
 * SpinnerModel adapter for a ValueModelPlug
 */
public class Float8SpinnerModel extends AbstractSpinnerModel implements PropertyChangeListener
{
    final ValueModelPlug floatPlug;
    
    public Float8SpinnerModel(ValueModelPlug plug)
    {
        floatPlug = plug;
        // The plug keeps a reference to this model from here until unplug is called.
        plug.addValueChangeListener(this);
    }    
    
    /** must be called when we are finished with the model.  
     * Other calls aren't valid.
     */
    public void unplug()
    {
        floatPlug.removeValueChangeListener(this);
    }
    
    public Object getNextValue()
    {
        return floatPlug.nextStepValue();
    }

    public Object getPreviousValue()
    {
        return floatPlug.previousStepValue();
    }

    public Object getValue()
    {
        return floatPlug.getValue();
    }

    public void setValue(Object value)
    {
        floatPlug.setValue(value);
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        // Every plug value change, including ones caused by setValue, reaches the spinner's
        // listeners through this call.
        fireStateChanged();
    }
    
}
