/*
 * Abstract base for a component that draws a DatalogTab's data. At construction it copies the
 * tab's dataset and time models and builds its own DisplaySet, registered with the dataset and the
 * tab's converter preferences. Subclasses call registerModels to start listening as DisplaySet,
 * selection, text-display and navigation listener; viewRemoved undoes this through
 * deregisterModels. It also offers helpers for putting items into a menu and taking them out, and
 * for installing tab or main actions into an ActionMap.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.device.data.Dataset;
import com.daldeno.ecmlink.device.data.DisplaySet;
import com.daldeno.ecmlink.device.data.DisplaySetListener;
import com.daldeno.ecmlink.device.data.TimeNavListener;
import com.daldeno.ecmlink.device.data.TimeNavModel;
import com.daldeno.ecmlink.device.data.TimeSelectionListener;
import com.daldeno.ecmlink.device.data.TimeSelectionModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public abstract class DisplaySetView implements DisplaySetListener,
    TimeSelectionListener, TimeNavListener {

  protected final DatalogTab parentTab;

  protected final Dataset dataset;
  protected final DisplaySet displaySet;
  protected final TimeSelectionModel selectionModel;
  protected final TimeSelectionModel textDisplayTimeModel;
  protected final TimeNavModel navModel;

  /**
   * Reads the models through the parent's getters, so the tab must have created them first; it
   * adds no listeners itself.
   */
  protected DisplaySetView(DatalogTab parentTab) {
    this.parentTab = parentTab;
    this.dataset = this.parentTab.getDataset();
    this.displaySet = new DisplaySet();
    this.displaySet.registerModels(dataset, this.parentTab.getConverterPrefs());
    this.selectionModel = this.parentTab.getSelectionModel();
    this.textDisplayTimeModel = this.parentTab.getTextDisplayTimeModel();
    this.navModel = this.parentTab.getNavModel();
  }

  protected void registerModels() {
    displaySet.addDisplaySetListener(this);
    selectionModel.addTimeSelectionListener(this);
    textDisplayTimeModel.addTimeSelectionListener(displayTimeListener);
    navModel.addTimeNavListener(this);
  }

  /**
   * Removes the listeners in the reverse order of registerModels, then releases the DisplaySet's
   * own model registration.
   */
  protected void deregisterModels() {
    navModel.removeTimeNavListener(this);
    textDisplayTimeModel.removeTimeSelectionListener(displayTimeListener);
    selectionModel.removeTimeSelectionListener(this);
    displaySet.removeDisplaySetListener(this);
    displaySet.deregisterModels();
  }

  public abstract JComponent build();

  /**
   * The default consumes nothing, so Actions falls back to its own handling.
   */
  boolean dispatchActionEvent(String id, ActionEvent evt) {
    return false;
  }

  public abstract Component getDefaultFocusComponent();

  protected void viewShown() {
  }

  protected void viewHidden() {
  }

  protected void viewRemoved() {
    deregisterModels();
  }

  public abstract void setStreamState(boolean streaming);

  public abstract void textDisplayTimeChanged(double newTime);

  /**
   * Forwards only the start time of the text-display selection.
   */
  TimeSelectionListener displayTimeListener = new TimeSelectionListener() {
    public void selectionChanged(double start, double end) {
      textDisplayTimeChanged(start);
    }
  };

  abstract void ensureVisible(double time);

  /**
   * Walks the list backwards and inserts each item at index 0, so the items end up at the top in
   * list order: [A, B, C] is inserted as C, then B, then A. Items that are neither an Action nor a
   * Component are skipped.
   */
  protected void pushComponentsToMenu(JMenu menu, List components) {
    int size = components.size();
    JPopupMenu menuPopup = menu.getPopupMenu();
    for (int i = size - 1; i >= 0; i--) {
      Object c = components.get(i);
      if (c instanceof Action)
        menuPopup.insert((Action) c, 0);
      else if (c instanceof Component)
        menuPopup.insert((Component) c, 0);
    }
  }

  /**
   * Removes as many top entries as the list holds, which matches what pushComponentsToMenu added
   * only if the earlier call inserted every item.
   */
  protected void popComponentsFromMenu(JMenu menu, List components) {
    int size = components.size();
    JPopupMenu menuPopup = menu.getPopupMenu();
    for (int i = 0; i < size; i++)
      menuPopup.remove(0);
  }

  DisplaySet getDisplaySet() {
    return displaySet;
  }

  /**
   * Tab actions are the cached, shared Actions from DatalogTab, and main actions come from
   * MainResources.
   */
  static void installTabAction(ActionMap imap, String actionID) {
    imap.put(actionID, DatalogTab.getLocalAction(actionID));
  }

  static void installMainAction(ActionMap imap, String actionID) {
    imap.put(actionID, MainResources.getAction(actionID));
  }

  TimeSelectionModel getSelectionModel() {
    return selectionModel;
  }

  TimeNavModel getNavModel() {
    return navModel;
  }
}
