/*
 * Plugs the Mitsubishi device manager into the main window. accept stores the manager when it is a
 * MitsuDeviceManager, and the other methods use that stored reference, so accept must succeed
 * before createDeviceInfoTab or activate is called. activate adds a listener, registers the
 * connect, disconnect and configure actions once, and inserts an ECU menu and a connect toolbar
 * button into the main frame. Each action wraps its id in a Task that calls dispatchActionEvent,
 * which maps the id to setConnected or the configuration dialog. The listener rewrites the shared
 * connect action's label and id whenever the connection state changes.
 */
package com.daldeno.ecmlink.control.mitsu;

import com.daldeno.ecmlink.control.DeviceUIAdapterInterface;
import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.DeviceListener;
import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.mitsu.MitsuDeviceManager;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.TrackedTabPanel;
import com.daldeno.ecmlink.view.main.DatalogTab;
import com.daldeno.ecmlink.view.main.MainView;
import com.daldeno.ecmlink.view.main.MenuBarView;
import com.daldeno.ecmlink.view.main.ToolBarView;
import com.daldeno.ecmlink.view.mitsu.MitsuConfigDialog;
import com.daldeno.ecmlink.view.mitsu.MitsuResources;
import com.jgoodies.uif.builder.MenuBuilder;
import com.jgoodies.uif.component.ToolBarButton;

import foxtrot.Task;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

/**
 * For interfacing between the Mitsubishi device and the general device code surrounding the UI.
 */
public class MitsuUIAdapter extends DeviceUIAdapterInterface
{
    /**
     * Set by accept; null until a MitsuDeviceManager is accepted.
     */
    MitsuDeviceManager deviceManager;
    private final MainModel mainModel;

    private DeviceListener deviceListener = new DeviceListener()
    {
        public void commandSendEnd()
        {
        }

        public void commandSendEndError()
        {
        }

        public void commandSendStart()
        {
        }

        public void connectAttemptEnd()
        {
        }

        public void connectAttemptStart()
        {
        }

        public void connectProgress(int percentage)
        {
        }

        // Only this callback acts: one action object serves as both connect and disconnect, so its
        // configuration and dispatch id are switched here.
        public void connectStatus(boolean connected)
        {
            Action a = MitsuResources.getAction("mitsuConnect");
            if (!connected)
            {
                // The cast relies on the action held under mitsuConnect being the
                // DispatchingAction installed by register.
                MitsuResources.configureAction(a, "mitsuConnect");
                ((DispatchingAction) a).setId("mitsuConnect");
            } else
            {
                MitsuResources.configureAction(a, "mitsuDisconnect");
                ((DispatchingAction) a).setId("mitsuDisconnect");
            }
        }

        public void statusTextUpdate(String statusText)
        {
        }

        public void userRequestEnd()
        {
        }

        public void userRequestStart()
        {
        }
    };

    private JMenu ecuMenu;
    private boolean actionsRegistered;

    public MitsuUIAdapter()
    {
        mainModel = MainModel.getInstance();
    }

    public boolean accept(DeviceManager deviceManager)
    {
        // Storing the manager is a side effect of a match; a rejected manager leaves the earlier
        // reference unchanged.
        if (deviceManager instanceof MitsuDeviceManager)
        {
            this.deviceManager = (MitsuDeviceManager) deviceManager;
            return true;
        }
        return false;
    }

    public boolean supportsDeviceId(int deviceId)
    {
        return MitsuDeviceManager.isSupportedDeviceId(deviceId);
    }

    public TrackedTabPanel createDeviceInfoTab()
    {
        return new MitsuDeviceInfoTab(deviceManager);
    }

    public Action getConnectionConfigurationAction()
    {
        return null;
    }

    public List getGraphViewEditActions(DatalogTab datalogTab, boolean selected)
    {
        return null;
    }

    public List getGraphViewExtActions(DatalogTab datalogTab)
    {
        return null;
    }

    public boolean openFile(File fSrc)
    {
        return false;
    }

    public void activate()
    {
        // From here on, connectStatus retargets the connect action whenever the state changes.
        deviceManager.addDeviceListener(deviceListener);

        activateActions();

        // Add additional menu items to the main frame
        MainView mainView = mainModel.getMainView();
        MenuBarView menuBarView = mainView.getMenuBarView();
        JMenuBar menuBar = menuBarView.getMenuBar();
        // Inserting at the Help menu's index places the ECU menu just before Help.
        int iHelpMenu = menuBar.getComponentIndex(menuBarView.getHelpMenu());
        menuBar.add(getECUMenu(), iHelpMenu);
        menuBar.validate();

        // Add additional buttons to the toolbar of the main frame
        ToolBarView toolBarView = mainView.getToolBarView();
        JToolBar toolBar = toolBarView.getToolBar();
        // Example: if the last toolbar component is at index 10, i is 9; the separator goes in at
        // 9 and the connect button at 10, both ahead of the components that were at 9 and 10.
        int i = toolBar.getComponentIndex(toolBarView.getLastToolbarComponent()) - 1;

        // Add in a separator
        JToolBar.Separator sep = new JToolBar.Separator(null);
        sep.setOrientation(JSeparator.VERTICAL);
        toolBar.add(sep, i++);

        // Add the connect button
        toolBar.add(new ToolBarButton(MitsuResources.getAction("mitsuConnect")), i++);
    }

    private JMenu getECUMenu()
    {
        // Built once and reused, so a later activate adds the same menu object again instead of
        // building a new one.
        if (ecuMenu == null)
            ecuMenu = buildECUMenu();
        return ecuMenu;
    }

    private JMenu buildECUMenu()
    {
        MenuBuilder builder = new MenuBuilder("ECU", 'C');
        builder.add(MitsuResources.getAction("mitsuConnect"));
        builder.addSeparator();
        builder.add(MainActions.getAction("capturedValues"));
        builder.add(MainActions.getAction("startStream"));
        builder.add(MainActions.getAction("startCapture"));
        builder.addSeparator();
        builder.add(MitsuResources.getAction("mitsuConfigure"));
        return builder.getMenu();
    }


    private void doConnect(boolean connect) throws IOException, DeviceException
    {
        // Exceptions propagate out through the Task run that called dispatchActionEvent.
        deviceManager.setConnected(connect);
    }

    private void doConfigure()
    {
        new MitsuConfigDialog(MainModel.getDefaultParentFrame(), deviceManager).open();
    }



    private synchronized void activateActions()
    {
        // The flag limits registration to once per adapter, and synchronized keeps two callers
        // from both seeing it false.
        if (!actionsRegistered)
        {
            actionsRegistered = true;
            // Only the connect action is registered with true as its background flag; disconnect
            // and configure pass false.
            register("mitsuConnect", true);
            register("mitsuDisconnect", false);
            register("mitsuConfigure", false);
        }

    }

    private void register(String id, boolean useMainFrameRunner)
    {
        MitsuResources.registerLazyAction(id, new DispatchingAction(id, useMainFrameRunner));
    }

    void dispatchActionEvent(String id) throws Exception
    {
        // An id matching none of the three branches does nothing.
        if (id.equals("mitsuConnect"))
            doConnect(true);
        else if (id.equals("mitsuDisconnect"))
            doConnect(false);
        else if (id.equals("mitsuConfigure"))
            doConfigure();
    }

    private final class DispatchingAction extends AbstractAction
    {
        private String id;
        private boolean background;

        private DispatchingAction(String id, boolean background)
        {
            this.id = id;
            this.background = background;
        }

        /**
         * Lets the listener change what this same action does the next time it fires.
         */
        private void setId(String id)
        {
            this.id = id;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The id is copied into the task when the action fires, so a later setId does not
            // affect a task already created.
            MainActions.handleMainFrameTask(new BackgroundTask(id), background);
        }

        public class BackgroundTask extends Task
        {
            String id;

            BackgroundTask(String id)
            {
                this.id = id;
            }

            public Object run() throws Exception
            {
                dispatchActionEvent(id);
                return null;
            }
        }


    }
}
