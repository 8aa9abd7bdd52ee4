/*
 * Keeps the main-device, aux-device and live datalog tabs in the tab pane in step with three
 * boolean properties of the shared MainModel. Until initEventHandling registers one listener per
 * property, changing those properties adds or closes no tabs. Each listener then rereads the
 * model's getter and calls the matching show or close method. Device tabs are built lazily from
 * the device UI controller's adapters and cached in fields until closed. The live datalog tab is
 * taken from DatalogTab each time instead. All six show and close methods are synchronized on this
 * controller, so only one of them runs at a time.
 */
package com.daldeno.ecmlink.control;

import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.TrackedTabPanel;
import com.daldeno.ecmlink.view.main.DatalogTab;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Provides controller services for the MainPanel class.
 */
public class MainPanelController
{
  // MEMBERS ******************************************************************

  private MainModel mainModel;

  /**
   * Cached device info tabs. Each stays null until first shown while its adapter exists, and is
   * set back to null on close, so the next show builds a fresh tab.
   */
  protected TrackedTabPanel mainDeviceTab;
  protected TrackedTabPanel auxDeviceTab;


  // CONSTRUCTORS *************************************************************

  public MainPanelController()
  {
    mainModel = MainModel.getInstance();
  }


  // MainModel PropertyChangeListeners ****************************************

  public void initEventHandling()
  {
    // The listeners ignore the event's new value and read the getter instead, so the tab follows
    // whatever the model holds when the listener runs.
    mainModel.addPropertyChangeListener("mainDeviceTabShown",
                                             new PropertyChangeListener()
                                                 {
                                                   public void propertyChange(PropertyChangeEvent _propertyChangeEvent)
                                                   {
                                                     if (mainModel.getMainDeviceTabShown())
                                                     {
                                                       showMainDeviceTab();
                                                     }
                                                     else
                                                     {
                                                       closeMainDeviceTab();
                                                     }
                                                   }
                                                 });
    mainModel.addPropertyChangeListener("auxDeviceTabShown",
                                             new PropertyChangeListener()
                                                 {
                                                   public void propertyChange(PropertyChangeEvent _propertyChangeEvent)
                                                   {
                                                     if (mainModel.getAuxDeviceTabShown())
                                                     {
                                                       showAuxDeviceTab();
                                                     }
                                                     else
                                                     {
                                                       closeAuxDeviceTab();
                                                     }
                                                   }
                                                 });
    mainModel.addPropertyChangeListener("liveDatalogTabShown",
                                             new PropertyChangeListener()
                                                 {
                                                   public void propertyChange(PropertyChangeEvent _propertyChangeEvent)
                                                   {
                                                     if (mainModel.getLiveDatalogTabShown())
                                                     {
                                                       showLiveDatalogTab();
                                                     }
                                                     else
                                                     {
                                                       closeLiveDatalogTab();
                                                     }
                                                   }
                                                 });
  }


  // Tabs -------------------------------------------------

  /** Add the device tab to the pane. */
  protected synchronized void showMainDeviceTab()
  {
    DeviceUIAdapterInterface dui = mainModel.getDeviceUIController().getMainAdapter();
    // With no main adapter nothing is shown, even though the property stays true, and
    // mainDeviceTab stays null.
    if (dui == null)
    {
      return;
    }

    // Reuse the cached tab so that a repeated show activates the same panel rather than asking the
    // adapter to build another.
    if (mainDeviceTab == null)
    {
      mainDeviceTab = dui.createDeviceInfoTab();
    }

    mainModel.addOrMakeActiveTab(mainDeviceTab, true);
  }

  /** Close the device tab from the pane. */
  protected synchronized void closeMainDeviceTab()
  {
    // mainDeviceTab may still be null here if the adapter was missing when the tab was last shown.
    mainModel.findAndCloseTab(mainDeviceTab);
    // Dropping the reference makes the next showMainDeviceTab ask the adapter for a new tab.
    mainDeviceTab = null;
  }

  /** Add the aux device tab to the pane. */
  protected synchronized void showAuxDeviceTab()
  {
    // Same path as the main device tab, but uses the aux adapter and the auxDeviceTab cache.
    DeviceUIAdapterInterface dui = mainModel.getDeviceUIController().getAuxAdapter();
    if (dui == null)
    {
      return;
    }

    if (auxDeviceTab == null)
    {
      auxDeviceTab = dui.createDeviceInfoTab();
    }

    mainModel.addOrMakeActiveTab(auxDeviceTab, true);
  }

  /** Close the aux device tab from the pane. */
  protected synchronized void closeAuxDeviceTab()
  {
    mainModel.findAndCloseTab(auxDeviceTab);
    // Cleared for the same reason as mainDeviceTab, so a reopened aux tab is rebuilt.
    auxDeviceTab = null;
  }

  /** Add the live datalog tab to the pane. */
  protected synchronized void showLiveDatalogTab()
  {
    // The live tab is the same DatalogTab instance that MainActions fills when it sets up a
    // capture file, so showing it here displays that capture.
    mainModel.addOrMakeActiveTab(DatalogTab.getOrCreateLiveTab(), false);
  }

  /** Close the live datalog tab from the pane. */
  protected synchronized void closeLiveDatalogTab()
  {
    // No field is cleared, because this controller never holds the live tab; DatalogTab supplies
    // the instance.
    mainModel.findAndCloseTab(DatalogTab.getOrCreateLiveTab());
  }

}
