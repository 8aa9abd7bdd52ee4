/*
 * Spinner model that keeps its value in a ValueModelPlug and steps it by an amount held in a
 * ValueModel, which the second constructor makes a fixed holder. Every value change the plug
 * reports fires a spinner state change, so the spinner's editor refreshes.
 */
package com.daldeno.ecmlink.util.ui;

import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractSpinnerModel;

public class NumberSpinnerModel extends AbstractSpinnerModel implements
   PropertyChangeListener 
{
   final ValueModelPlug fieldPlug; 
   final ValueModel stepModel;  
   
   public NumberSpinnerModel( ValueModelPlug fieldPlug, ValueModel stepModel) {
      this.fieldPlug = fieldPlug; 
      this.stepModel = stepModel; 
      fieldPlug.addValueChangeListener( this); // listen to the model for changes
   }
   
   public NumberSpinnerModel( ValueModelPlug fieldPlug, double step) {
      this.fieldPlug = fieldPlug; 
      this.stepModel = new ValueHolder( new Double( step)); 
      fieldPlug.addValueChangeListener( this); // listen to the model for changes
   }
   
   public Object getNextValue() {
      // The step is read on every call, so a change to stepModel takes effect on the next click;
      // it must hold a Number.
      return fieldPlug.nextStepValue( (Number) stepModel.getValue());
   }

   public Object getPreviousValue() {
      // Stepping down reuses nextStepValue with the step negated; for example, a step of 0.5
      // becomes -0.5.
      return fieldPlug.nextStepValue( 
         new Double( -((Number) stepModel.getValue()).doubleValue()));
   }

   public Object getValue() {
      return fieldPlug.getValue();
   }

   public void setValue( Object value) {
      fieldPlug.setValue( value);
   }

   public void propertyChange( PropertyChangeEvent evt) {
      fireStateChanged();
   }

}
