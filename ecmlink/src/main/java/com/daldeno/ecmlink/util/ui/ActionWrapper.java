/*
 * Presents a wrapped Action to Swing while letting single keys be hidden (read as null) or
 * overridden locally; writes to those keys are dropped, and other writes, enabling and
 * actionPerformed go straight to the wrapped Action. Property changes from the wrapped Action are
 * re-fired as this wrapper's own, except for hidden or overridden keys, whose changes are fired by
 * overrideValue and ignoreValue instead.
 */
package com.daldeno.ecmlink.util.ui;

import com.daldeno.ecmlink.util.model.WeakListeners;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Delegates to another Action, allowing individual values to be overridden
 * or hidden without changing the wrapped Action.
 */
public class ActionWrapper extends AbstractAction
{
  final Action realAction;
  final Hashtable overrideValues = new Hashtable();
  final ArrayList ignoreValues = new ArrayList();

  /**
   * Kept in a field because WeakListeners holds only a weak reference to it; without this strong
   * reference the listener could be collected and forwarding would silently stop.
   */
  PropertyChangeListener realPCL = new PropertyChangeListener()
  {
    public void propertyChange(PropertyChangeEvent event)
    {
      String name = event.getPropertyName();
      if (ignoreValues.contains(name) || overrideValues.containsKey(name))
        return;
      firePropertyChange(name, event.getOldValue(), event.getNewValue());
    }
  };

  public ActionWrapper(Action realAction)
  {
    this.realAction = realAction;
    WeakListeners.addPropertyChangeListener(realPCL, realAction);
  }

  public static ActionWrapper createNoMnemonicAction(Action realAction)
  {
    ActionWrapper action = new ActionWrapper(realAction);
    action.ignoreValue(Action.ACCELERATOR_KEY);
    action.ignoreValue(Action.ACTION_COMMAND_KEY);
    action.ignoreValue(Action.MNEMONIC_KEY);
    action.ignoreValue("mnemonicIndex");
    return action;
  }

  public Object getValue(String key)
  {
    // Hiding wins over overriding, so a key in both lists reads as null.
    if (ignoreValues.contains(key))
      return null;
    if (overrideValues.containsKey(key))
      return overrideValues.get(key);
    else
      return realAction.getValue(key);
  }

  public void putValue(String key, Object newValue)
  {
    if (ignoreValues.contains(key) || overrideValues.containsKey(key))
      return;
    realAction.putValue(key, newValue);
  }

  public void overrideValue(String key, Object value)
  {
    // Passing null removes the override, so the event's new value is the wrapped Action's value,
    // or null if the key is also hidden.
    Object oldValue = getValue(key);
    if (value == null)
    {
      overrideValues.remove(key);
      value = getValue(key);
    } else
    {
      overrideValues.put(key, value);
    }
    firePropertyChange(key, oldValue, value);
  }

  public void ignoreValue(String key)
  {
    // A null key is not stored, but the change event still fires.
    Object oldValue = getValue(key);
    if (key != null)
      ignoreValues.add(key);
    firePropertyChange(key, oldValue, null);
  }

  public void actionPerformed(ActionEvent event)
  {
    realAction.actionPerformed(event);
  }

  public boolean isEnabled()
  {
    return realAction.isEnabled();
  }

  public void setEnabled(boolean b)
  {
    realAction.setEnabled(b);
  }
}
