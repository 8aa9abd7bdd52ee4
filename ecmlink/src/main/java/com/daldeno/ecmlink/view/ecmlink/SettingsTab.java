package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.control.ecmlink.ControlUtil;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.data.DatalogFile;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSetFile;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.device.records.RecordSetFile;
import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.util.ui.TrackedTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class SettingsTab extends RecordSetTab
{
    TrackedTabbedPane tabPane;
    
    private static final Logger logger = Logger.getLogger(SettingsTab.class.getName());
    /**
     * The method to be provided by supported panel classes which can compare that their panel is compatible with a given map of records
     */
    static final String METHODNAME_CAN_DISPLAY = "canDisplay";
    
    /**
     * The types that make up the parms for the canDisplay method
     */
    static final Class[] METHODPARMS_CAN_DISPLAY = new Class[] { Map.class };
    static final Class[] CONSTRUCTORPARMS = new Class[]{RecordSet.class, SettingsTab.class};

    /**
     * A list of the tab views for each supported section.
     * These need to be elements that extend the appropriate RecordSetSubTab object.
     */
    static final Class[] supportedPanels = {
            RPMTPSTab.class,        FuelTab.class,          TimingTab.class,
            MAFV3Tab.class,         MAFV2Tab.class,         MAFClampTab.class,  SDTab.class,
            AuxV1Tab.class,         IdleAirClampTab.class,  NBO2SimTab.class,   ALSKnockTab.class,
            FPSV1V2Tab.class,       FPSV3V4Tab.class,       EGRV1V2Tab.class,   WGSTab.class,
            DashTab.class,          MiscTab.class,          
            DTC1GTab.class,         DTC2GTab.class,        DTCE3Tab.class,
            ECUIOTab.class
    };


    
    /////////////////////////////////////////////// Constructors and initialization
    /**
     * Constructor for a datalog file.
     */
    public SettingsTab(RecordSet aRecordSet, DatalogFile recordSetFile)
    {
        super(aRecordSet, recordSetFile);
        // With no datalog file, the tab is set up in the mode initialize uses for that case
        // (true).
        initialize(recordSetFile == null);
    }
    
    /**
     * Constructor primarily for a settings/tuner file.
     */
    public SettingsTab(RecordSetFile aFile)
    {
        super(aFile);
        initialize(false);
    }
    
    
    /**
     * Constructor for a record set.
     */
    public SettingsTab(RecordSet aRecordSet)
    {
        super(aRecordSet);
        initialize(false);
    }
    
    //////////////////////////////////////////////// Event handling methods

    public void tabShown() {
        super.tabShown();        
        Component c = tabPane.getSelectedComponent();
        // Forwards visibility only to the selected sub-tab, so only its toolbar items are
        // installed.
        if(c != null && c instanceof SettingsSubTab) {
            ((SettingsSubTab)c).tabShown();
        }
    }

    public void tabHidden() {
        super.tabHidden();
        Component c = tabPane.getSelectedComponent();
        if(c != null && c instanceof SettingsSubTab) {
            ((SettingsSubTab)c).tabHidden();
        }
    }


    /////////////////////////////////////////////// Protected methods
    String getResourcePrefix() {
        return "settingsTab";
    }
    
    protected RecordSetSubTab[] build()
    {
        RecordSetSubTab[] result;
        
        setLayout(new BorderLayout());
        // Each sub-tab is added by build(), and only the first one is selected.
        tabPane = new TrackedTabbedPane(2);
    
        result = createSupportedTabViews(getManagedRecordSet());
        for(int x=0; x<result.length; x++)
        {
            tabPane.addSelectedTab(result[x], x==0);
        }
        add(tabPane, BorderLayout.CENTER);
    
        return result;
    }
    
    
    
    /**
     * Returns an action that will bring the tab with the given
     * class to the front when it's pressed.
     */
    public Action createTabAction(Class tabClass)
    {
        return new TabAction(tabClass);
    }
    
    
    
    /**
     * Finds the tab that is of the specified class and brings it forward.
     * @param tabClass the class of the desired tab
     * @return the component of the now front-most tab, or null if
     * 	there is no tab of that class in the current collection.
     */
    public Component bringTabForward(Class tabClass)
    {
        int x, size;
        
        size = tabPane.getTabCount();
        for(x=0; x<size; x++)
        {
            // Matches on the exact class, so a subclass of tabClass is not found.
            if(tabPane.getComponentAt(x).getClass() == tabClass)
            {
                tabPane.setSelectedIndex(x);
                return tabPane.getComponentAt(x);
            }
        }
        return null;
    }
    
    
    /////////////////////////////////////////////// Abstract or overridden methods

    /**
     * Override to create the correct subclass of a filename model.
     */
    protected File createDefaultFile(FilenameModel filenameModel)
    {
        return filenameModel.createNewDeviceSettingsFile();
    }
    
    
    /**
     * Override to return the correct filter for settings/tuners.
     */
    protected FileFilter getRecordSetFileFilter()
    {
        return FilenameModel.getDeviceSettingsFileFilter();
    }
    
    
    /**
     * Returns the file extension of settings or tuner files.
     */
    protected String getFileExtension()
    {
        return "ecm";
    }
    
    
    /**
     * Override to verify compatibility and raise an error if not.  If compatible,
     * then apply persisted data to all
     * components and send the data to the ECU.
     */
    protected void saveAllRecordsToECU() throws IOException, DeviceException
    {
        RecordSetSubTab[] views;
        Map cfgSet, volSet;
        ECMLinkDeviceManager manager;
        RecordSet recordSet;
        int x;
        
        manager = ControlUtil.findCompatibleActiveManager(getManagedRecordSet().getDeviceId());
        recordSet = manager.getConfigRecordSet();
        cfgSet = recordSet.getPersistentRecordMapCopy();
        views = getSubTabs();
        // Every view is checked before anything is sent. An incompatible view stops the whole
        // save, though views applied earlier have already changed the cfgSet copy, which is then
        // discarded.
        for(x=0; x<views.length; x++)
        {
            if(!views[x].isCompatibleWith(cfgSet))
            {
                JOptionPane.showMessageDialog(SettingsTab.this,
                    "SaveAll is not possible because some data in this collection\n" +
                    "is incompatible with the current ECU.  Try to save each tab\n" +
                    "one at a time instead.", "Incompatible data",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            views[x].applyVolatileModel(cfgSet);
        }
        // All sub-tabs' changes go to the ECU in one send.
        manager.sendUpdatedConfigRecords(cfgSet);
        
        // replace the volatile set upon success unless in live mode.
        if(!isLiveView()) {
            volSet = recordSet.getVolatileRecordMap();
            for(x=0; x<views.length; x++)
            {
                views[x].applyVolatileModel(volSet);
            }
        }
    }
    
    
    /**
     * Creates a record set file for this type of tab.
     */
    protected RecordSetFile createRecordSetFile(File file)
    {
        return new ECMLinkConfigRecordSetFile(getManagedRecordSet(), file);
    }
    
    
    /**
     * Builds one sub-tab per supported panel whose static canDisplay(Map) returns true for the
     * persisted records. Panels are added in supportedPanels order.
     */
    RecordSetSubTab[] createSupportedTabViews(RecordSet rs)
    {
        RecordSetSubTab[] result;
        List l;
        Map cfgSet;
        int x;

        l = new ArrayList();
        cfgSet = rs.getPersistentRecordMap();
        for (x=0; x<supportedPanels.length; x++)
        {
            Class panelClass = supportedPanels[x];
            Method m;
            
            try
            {
                // Every panel must declare a public static canDisplay(Map) and a public
                // (RecordSet, SettingsTab) constructor. If either is missing or throws, that panel
                // is logged and skipped rather than stopping the others.
                m = panelClass.getMethod(METHODNAME_CAN_DISPLAY, METHODPARMS_CAN_DISPLAY);
                if (((Boolean)m.invoke(null, new Object[] {cfgSet})).booleanValue() == true)
                {
                    l.add(panelClass.getConstructor(CONSTRUCTORPARMS).newInstance(new Object[]{rs, this}));
                }
            }
            catch (Exception e)
            {
                logger.log(Level.WARNING, "Failed to load view", e);
            }
        }
        // An empty result is possible when no panel accepts the record map.
        result = new RecordSetSubTab[l.size()];
        l.toArray(result);
        return result;
    }
    
    
    
    
    
    /////////////////////////////////////////////// Private member classes
    
    class TabAction extends AbstractAction
    {
        final Class tabClass;
        
        TabAction(Class tabClass)
        {
            this.tabClass = tabClass;
        }
        
        
        public void actionPerformed(ActionEvent e)
        {
            // Does nothing if no tab of that class is present.
            bringTabForward(tabClass);
        }
    }
}
