/*
 * Lets the user edit which locations are captured live on the connected main device and, when one
 * loads, the aux device. For each device a tab shows two lists: on the left, the display chains
 * generated from the device's complete table of contents; on the right, the entries of its current
 * live table of contents. Chains that can be displayed with the current entries render bold. The
 * add, remove and manual-add actions change the right-hand list, rebuild a LocationTOC from it and
 * re-register every chain, so the bold rows follow each edit. Nothing reaches the DatasetManager
 * until OK, when a Task writes the edited tables back, and the dialog closes only if that write
 * succeeded.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.DeviceMap;
import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.data.DatasetManager;
import com.daldeno.ecmlink.device.data.DisplayChain;
import com.daldeno.ecmlink.device.data.DisplayChainDesc;
import com.daldeno.ecmlink.device.data.LocationTOC;
import com.daldeno.ecmlink.device.data.LocationTOCEntry;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractDialog;

import foxtrot.Task;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class CapturedValuesDialog extends AbstractDialog
{
    /**
     * Per-device list models. The display models hold DisplayItem objects sorted by name. The TOC
     * models hold TOCItem objects in live-TOC order, followed by any entries the user adds. The
     * JLists are bound to these models in createTab.
     */
    private final ArrayListModel mainDisplayItems = new ArrayListModel();
    private final ArrayListModel mainTOCItems = new ArrayListModel();
    private final ArrayListModel auxDisplayItems = new ArrayListModel();
    private final ArrayListModel auxTOCItems = new ArrayListModel();
    /**
     * Assigned in createTab and read by the action constructors, so they are null until that tab
     * is built.
     */
    private JList mainDisplayList;
    private JList mainTOCList;
    private JList auxDisplayList;
    private JList auxTOCList;

    /**
     * Set only after every aux lookup succeeds. It gates the aux list filling, the aux tab's
     * contents and the aux save.
     */
    boolean hasAuxTab;
    
    /**
     * Holds the full set of entries for each device's connected firmware. Display chains are
     * generated from it, and manual add offers its entries.
     */
    private LocationTOC mainCompleteTOC;
    private LocationTOC auxCompleteTOC;
    private int mainDeviceId;
    private int auxDeviceId;
    private int mainSerialNum;
    private int auxSerialNum;

    protected static final String helpID = "capturedvalues";
    /**
     * The same help ID serves this button and the help key that the constructor enables on the
     * root pane.
     */
    protected JButton helpButton = DialogUtil.createDefaultHelpButton(helpID);

    /**
     * Builds a panel that allows one to view the captured data for each device along with the Display Chains associated to that
     * captured data.
     * 
     * @param frame parent frame
     * @throws IOException if error loading Device data
     * @throws DeviceException if error loading Device data
     */
    public CapturedValuesDialog(Frame frame) throws IOException, DeviceException
    {
        super(frame);

        // Checked first, so a missing bundle fails here with a clear message rather than at the
        // first resource lookup.
        checkBundles();

        DeviceManager mgr = DeviceManagerFactory.getInstance().getMainDeviceManager();
        // The main device is required; the aux device is optional.
        if (mgr == null)
            throw new IllegalStateException("Can't have null main DeviceManager");
        
        // The right-hand list starts from the live TOC. The complete TOC, built from the connected
        // id, serial number and firmware id, feeds the left-hand chains.
        LocationTOC mainTOC = new LocationTOC(DatasetManager.getInstance().getLiveMainTOC());
        mainDeviceId = mgr.getConnectedDeviceId();
        mainSerialNum = mgr.getConnectedSerialNum();
        mainCompleteTOC =
            DataManager.createCompleteTOC(mainDeviceId, mainSerialNum, mgr.getConnectedFirmwareId());

        LocationTOC auxTOC = null;
        mgr = DeviceManagerFactory.getInstance().getAuxDeviceManager();
        if (mgr != null)
        {
            // Any failure leaves hasAuxTab false, so aux fields that were only partly assigned are
            // never used.
            try {
                auxTOC = new LocationTOC(DatasetManager.getInstance().getLiveAuxTOC());
                auxDeviceId = mgr.getConnectedDeviceId();
                auxSerialNum = mgr.getConnectedSerialNum();
                auxCompleteTOC =
                    DataManager.createCompleteTOC(auxDeviceId, auxSerialNum, mgr.getConnectedFirmwareId());
                hasAuxTab = true;
            }
            catch (Exception xe)
            {
                // if the aux TOC can't be loaded, continue without the Aux tab
            }
        }

        // Items are pushed before registerTOC, so each chain's displayable state is computed
        // against the live TOC rather than the complete one it was generated from.
        pushTOCItems(mainTOC, mainTOCItems);
        pushDisplayItems(mainCompleteTOC, mainDisplayItems);
        registerTOC(mainTOC, mainDisplayItems);
        if (hasAuxTab)
        {
            pushTOCItems(auxTOC, auxTOCItems);
            pushDisplayItems(auxCompleteTOC, auxDisplayItems);
            registerTOC(auxTOC, auxDisplayItems);
        }
        setTitle(MainResources.getString("capturedvalues.title"));

        HelpBroker hb = MainModel.getInstance().getHelpBroker();
        if (hb != null)
            hb.enableHelpKey(getRootPane(), helpID, null);
    }

    protected void setResizable() {
        setResizable(true);
    }

    JComponent contentPanel;

    private void checkBundles()
    {
        if (MainResources.resourceBundle == null)
            throw new IllegalStateException(
                    "ResourceBundle for '" + CapturedValuesDialog.class.getName() + "' failed to load");
        if (MainResources.actionBundle == null)
            throw new IllegalStateException(
                    "ActionBundle for '" + CapturedValuesDialog.class.getName() + "' failed to load");
    }

    /**
     * Re-registers every chain in the list against toc and fires a change only for rows whose
     * displayable flag flipped, which repaints them bold or plain. For example, if row 3 was not
     * displayable and becomes displayable after an entry is added, only row 3 is reported.
     */
    private void registerTOC(final LocationTOC toc, final ArrayListModel list)
    {
        int n = list.size();
        for (int i = 0; i < n; i++)
        {
            DisplayItem item = (DisplayItem)list.get(i);
            boolean wasDisplayable = item.chain.isDisplayable();
            item.chain.registerTOC(toc, null);
            boolean isDisplayable = item.chain.isDisplayable();
            if (wasDisplayable != isDisplayable)
                list.fireContentsChanged(i);
        }
    }

    /**
     * Generates the chains from toc, wraps each in a DisplayItem, then sorts the whole list, so
     * any items already in list are re-sorted along with the new ones.
     */
    private void pushDisplayItems(final LocationTOC toc, final List list)
    {
        List<DisplayChain> chains = (List<DisplayChain>)DisplayChain.generateDisplayChains(toc);

        for (DisplayChain chain : chains)
            list.add(new DisplayItem(chain));
        sortDisplayItems(list);
    }

    private void sortDisplayItems(final List list)
    {
        // Both names are lowercased before comparing, so "apple" sorts before "Banana"; a plain
        // compareTo would put "Banana" first because 'B' is below 'a'.
        Collections.sort(list, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return
                   ((DisplayItem)o1).desc.getDisplayName().toLowerCase()
                        .compareTo(((DisplayItem)o2).desc.getDisplayName().toLowerCase());
            }
        });
    }

    /**
     * Keeps the TOC's own entry order; no sorting is applied here.
     */
    private void pushTOCItems(final LocationTOC toc, final List list)
    {
        List<LocationTOCEntry> tocEntries = (List<LocationTOCEntry>)toc.getTOCEntries();
        for (LocationTOCEntry entry : tocEntries)
            list.add(new TOCItem(entry));
    }

    /**
     * Builds a fresh LocationTOC from the TOCItems' entries, in list order. Each action calls this
     * after editing a model to get the TOC for registerTOC, and the save task calls it for the
     * final tables.
     */
    private LocationTOC createTOC(int deviceId, final List list)
    {
        List<LocationTOCEntry> tocentries = new ArrayList<LocationTOCEntry>();

        for (Object o : list)
            tocentries.add(((TOCItem)o).entry);

        return
            new LocationTOC(deviceId, tocentries);
    }

    /**
     * Runs the save through MainActions.handleTask with the glass pane, and closes the dialog only
     * when the task cleared its error flag. On failure the dialog stays open with the edits
     * intact.
     */
    public void doAccept()
    {
        SaveToDeviceTask task = new SaveToDeviceTask();

        MainActions.handleTask(task, true, getGlassPane());
        if (!task.receivedError)
            super.doAccept();
    }

    /**
     * Builds and returns the main UI panel, composed of a TabbedPane for each device type and the OK/Cancel/Help
     * buttons.
     * 
     * @return main UI panel
     */
    protected synchronized JComponent buildContent() {
        // Content is built once and cached. The method is synchronized so two callers cannot build
        // two panels.
        if (contentPanel == null) {
            JPanel panel = new JPanel(new BorderLayout());

            panel.add(buildCenterPanel(), BorderLayout.CENTER);
            panel.add(buildButtonBarWithOKCancelAnd(helpButton), BorderLayout.SOUTH);
            contentPanel = panel;
        }
        return contentPanel;
    }

    /**
     * Builds and returns the main UI panel composed of a TabbedPanel for each device type.
     * 
     * @return main UI panel
     */
    protected JComponent buildCenterPanel()
    {
        JTabbedPane tabbed = new JTabbedPane(JTabbedPane.TOP);
        // The aux tab is always added, so main stays at index 0 and aux at index 1. Without an aux
        // device, the aux tab holds an empty panel and is disabled, since hasAuxTab is false
        // there.
        tabbed.addTab("Main", createTab(true));
        if (hasAuxTab)
        {
            Component aux = createTab(false);
            tabbed.addTab("Aux", aux);
        }
        else
        {
            Component aux = new JPanel(); 
            tabbed.addTab("Aux", aux);
            tabbed.setEnabledAt(1, hasAuxTab);
        }
        
        return tabbed;
    }

    private Component createTab(boolean isMain)
    {
        // Picks the main or aux fields once; the rest of the method is the same for both devices.
        int deviceId = isMain ? mainDeviceId : auxDeviceId;
        ArrayListModel displayModel = isMain ? mainDisplayItems : auxDisplayItems;
        ArrayListModel tocModel = isMain ? mainTOCItems : auxTOCItems;
        
        // Five columns: display list, gap, button stack, gap, TOC list. The two list columns grow
        // equally from a 140dlu floor.
        List colSpecs = new ArrayList();
        colSpecs.add(new ColumnSpec("fill:max(min;140dlu):grow"));
        colSpecs.add(DialogUtil.UNRELATED_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.UNRELATED_GAP_COLSPEC);
        colSpecs.add(new ColumnSpec("fill:max(min;140dlu):grow"));

        // Five rows: device label, gap, list titles, gap, and the lists, which grow from 180dlu.
        List rowSpecs = new ArrayList();
        rowSpecs.add(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
        rowSpecs.add(DialogUtil.RELATED_GAP_ROWSPEC);
        rowSpecs.add(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
        rowSpecs.add(DialogUtil.RELATED_GAP_ROWSPEC);
        rowSpecs.add(new RowSpec("fill:max(min;180dlu):grow"));

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();

        String text = MainResources.getString("capturedvalues.devicetype.prefix") + " " + DeviceMap.getDeviceDisplayName(deviceId);
        // The device label spans all five columns and is right-aligned.
        builder.add(new JLabel(text, SwingConstants.RIGHT), cc.xywh(1, 1, 5, 1));
        
        builder.addSeparator(MainResources.getString("capturedvalues.displaylist.title"), cc.xy(1, 3));
        builder.addSeparator(MainResources.getString("capturedvalues.toclist.title"), cc.xy(5, 3));

        JList dList = new JList();
        dList.setModel(displayModel);
        dList.setCellRenderer(new DisplayItemRenderer());
        JScrollPane sp = new JScrollPane(dList);
        builder.add(sp, cc.xy(1, 5));

        JList tocList = new JList();
        tocList.setModel(tocModel);
        tocList.setCellRenderer(new TOCItemRenderer());
        sp = new JScrollPane(tocList);
        builder.add(sp, cc.xy(5, 5));
        // The list fields must be set before the actions below are created, because those
        // constructors look up these lists to attach selection and double-click handlers.
        if (isMain)
        {
            mainDisplayList = dList;
            mainTOCList = tocList;
        }
        else
        {
            auxDisplayList = dList;
            auxTOCList = tocList;
        }

        // Button Panel
        ButtonStackBuilder buttonBuilder = new ButtonStackBuilder();
        // <= button
        buttonBuilder.addGridded(new JButton(new AddToDeviceAction(isMain)));
        buttonBuilder.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
        buttonBuilder.nextRow();
        
        // => button
        buttonBuilder.addGridded(new JButton(new RemoveAction(isMain)));
        buttonBuilder.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
        buttonBuilder.nextRow();

        // Add... button
        buttonBuilder.addGridded(new JButton(new ManualAddAction(isMain)));
        
        // push Show Usage/Load/Save buttons to bottom
        buttonBuilder.addGlue();
        buttonBuilder.addGridded(new JButton(new ShowUsageAction(isMain)));
        buttonBuilder.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
        buttonBuilder.nextRow();

        buttonBuilder.addGridded(new JButton(new LoadAction(isMain)));
        buttonBuilder.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
        buttonBuilder.nextRow();
        buttonBuilder.addGridded(new JButton(new SaveAction(isMain)));

        // The button stack goes in the middle column, level with the two lists.
        builder.add(buttonBuilder.getPanel(), cc.xy(3, 5));

        return builder.getPanel();
    }
    
    /**
     * List item cell renderer that renders records that are not always present as bold (these have been added to
     * the TOC and can be removed if necessary).
     */
    private static class TOCItemRenderer extends DefaultListCellRenderer
    {
        /* (non-Javadoc)
         * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int,
         * boolean, boolean)
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            // The superclass call resets font and colours from the list on every call. That keeps
            // a plain row from inheriting the bold font applied to an earlier row.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            TOCItem ti = (TOCItem)value;
            if (ti.isBold())
            {
                DialogUtil.makeBold(this);
            }
            return this;
        }
    }

    /**
     * List item cell renderer that renders displayable Display Chains as bold.
     */
    private static class DisplayItemRenderer extends DefaultListCellRenderer
    {
        /* (non-Javadoc)
         * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int,
         * boolean, boolean)
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Bold follows chain.isDisplayable(), which registerTOC updates after each edit.
            DisplayItem ti = (DisplayItem)value;
            if (ti.isBold())
            {
                DialogUtil.makeBold(this);
            }
            return this;
        }
    }

    /**
     * Adds the TOC entries that the selected display chains still lack, then re-registers the
     * chains so any that are now satisfied turn bold.
     */
    private final class AddToDeviceAction extends AbstractAction
    {
        private final boolean main;

        AddToDeviceAction(boolean isMain)
        {
            this.main = isMain;
            MainResources.configureAction(this, "capturedvalues.add");
            JList list = isMain ? mainDisplayList : auxDisplayList;
            // Enabled by selection in the display list and fired by a double-click on it. It
            // starts disabled because nothing is selected yet.
            DialogUtil.registerListSelectionEnabler(list.getSelectionModel(), this);
            DialogUtil.registerDoubleClickHandler(list, this);
            setEnabled(false);
        }

        public final void actionPerformed(ActionEvent e)
        {
            JList list = main ? mainDisplayList : auxDisplayList;
            int deviceId = main ? mainDeviceId : auxDeviceId;
            ArrayListModel displayItems = main ? mainDisplayItems : auxDisplayItems;
            ArrayListModel tocItems = main ? mainTOCItems : auxTOCItems;
            // Missing entries are looked up against the device's complete TOC.
            LocationTOC curTOC = main ? mainCompleteTOC : auxCompleteTOC;
            
            // loop through list, saving missing TOCEntries
            Object selectedItems[] = list.getSelectedValues();
            ArrayList missingTOCEntries = new ArrayList<LocationTOCEntry>();
            for (int i = 0; i < selectedItems.length; i++)
            {
                DisplayItem currentItem = (DisplayItem)selectedItems[i];
                // Every selected chain appends into the one shared list, so entries for all
                // selected chains are collected before any are added to the model.
                currentItem.chain.findMissingTOCEntries(curTOC, missingTOCEntries);
            }
            
            list.clearSelection();
            
            for (Iterator itr = missingTOCEntries.iterator(); itr.hasNext();)
            {
                LocationTOCEntry entry = (LocationTOCEntry)itr.next();
                tocItems.add(new TOCItem(entry));
            }
            // The chains are re-registered against this TOC, rebuilt from the model after the
            // additions.
            LocationTOC toc = createTOC(deviceId, tocItems);

            registerTOC(toc, displayItems);
        }
    }

    /**
     * Removes the selected TOC entries except those marked always present, then re-registers the
     * display chains against what remains.
     */
    private final class RemoveAction extends AbstractAction
    {
        private final boolean main;

        RemoveAction(boolean isMain)
        {
            this.main = isMain;
            MainResources.configureAction(this, "capturedvalues.remove");
            JList list = isMain ? mainTOCList : auxTOCList;
            DialogUtil.registerListSelectionEnabler(list.getSelectionModel(), this);
            DialogUtil.registerDoubleClickHandler(list, this);
            setEnabled(false);
        }

        public final void actionPerformed(ActionEvent e)
        {
            JList list = main ? mainTOCList : auxTOCList;
            int deviceId = main ? mainDeviceId : auxDeviceId;
            ArrayListModel displayItems = main ? mainDisplayItems : auxDisplayItems;
            ArrayListModel tocItems = main ? mainTOCItems : auxTOCItems;

            int[] selected = list.getSelectedIndices();
            // Walks the selected indices from last to first, so each removal leaves the smaller
            // indices pointing at the same items. With rows 2 and 5 selected, removing 5 first
            // keeps row 2 valid; removing 2 first would shift the old row 5 to 4.
            for (int i = selected.length-1; i >= 0; i--)
            {
                TOCItem item = (TOCItem)tocItems.get(selected[i]);
                // Always-present entries stay in place without any message; they are also the rows
                // drawn plain.
                if (!item.entry.isAlwaysPresent())
                    tocItems.remove(selected[i]);
            }
            list.clearSelection();
            LocationTOC toc = createTOC(deviceId, tocItems);

            registerTOC(toc, displayItems);
        }
    }

    /**
     * Lets the user pick, through ManualAddDialog, entries from the complete TOC that are not yet
     * in the current list.
     */
    private class ManualAddAction extends AbstractAction
    {
        private final boolean main;

        ManualAddAction(boolean isMain)
        {
            this.main = isMain;
            MainResources.configureAction(this, "capturedvalues.manualadd");
        }

        public void actionPerformed(ActionEvent e)
        {
            LocationTOC completeTOC = main ? mainCompleteTOC : auxCompleteTOC;
            ArrayListModel tocItems = main ? mainTOCItems : auxTOCItems;
            int deviceId = main ? mainDeviceId : auxDeviceId;
            ArrayListModel displayItems = main ? mainDisplayItems : auxDisplayItems;
            
            // loop through TOC, saving missing entries
            ArrayListModel availList = new ArrayListModel();
            for (Iterator itr = completeTOC.getTOCEntries().iterator(); itr.hasNext(); )
            {
                LocationTOCEntry currentEntry = (LocationTOCEntry)itr.next();
                boolean isMissing = true;
                // Entries whose data type equals data.sys.nodef, ignoring case, are never offered.
                if (currentEntry.getDataType().equalsIgnoreCase("data.sys.nodef"))
                    isMissing = false;        // omit this record
                // The inner loop stops at the first current item whose location matches, so an
                // entry is offered only when no current location matches it.
                for (Iterator itrLoop = tocItems.iterator(); isMissing && itrLoop.hasNext(); )
                {
                    TOCItem currentDisplay = (TOCItem)itrLoop.next();
                    if (currentDisplay.entry.getLocation().matches(currentEntry.getLocation()))
                        isMissing = false;
                }
                if (isMissing)
                    availList.add(new TOCItem(currentEntry));
            }
            
            // Offered entries are sorted by display text with a case-sensitive compare, unlike the
            // lowercased sort used for the display list.
            Collections.sort(availList, new Comparator() {
                public int compare(Object o1, Object o2)
                {
                    TOCItem t1 = (TOCItem)o1;
                    TOCItem t2 = (TOCItem)o2;
                    return t1.getDisplayText().compareTo(t2.getDisplayText());
                }
            });

            ManualAddDialog dlg = new ManualAddDialog(CapturedValuesDialog.this, availList);
            dlg.open();
            // On cancel the models are left untouched. Otherwise the chosen items are appended
            // after the existing ones and the chains are re-registered.
            if (!dlg.hasBeenCanceled())
            {
                tocItems.addAll(dlg.getSelectedTOCItems());
                LocationTOC toc = createTOC(deviceId, tocItems);
    
                registerTOC(toc, displayItems);
            }
        }
    }

    /**
     * Shows where the selected TOC entries are used, by selecting every display chain that needs
     * any of their locations.
     */
    private class ShowUsageAction extends AbstractAction
    {
        private final boolean main;

        ShowUsageAction(boolean isMain)
        {
            this.main = isMain;
            MainResources.configureAction(this, "capturedvalues.showusage");
            JList list = isMain ? mainTOCList : auxTOCList;
            DialogUtil.registerListSelectionEnabler(list.getSelectionModel(), this);
            DialogUtil.registerDoubleClickHandler(list, this);
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            JList tocList = main ? mainTOCList : auxTOCList;
            JList dispList = main ? mainDisplayList : auxDisplayList;
            ArrayListModel displayModel = main ? mainDisplayItems : auxDisplayItems;
            // Clearing first means the resulting selection holds only the matches for this click.
            dispList.clearSelection();
            ArrayList list = new ArrayList();
            // get selected TOCItems
            Object[] selectedTOCItems = tocList.getSelectedValues();
            for (int i = 0; i < selectedTOCItems.length; i++)
            {
                TOCItem tocItem = (TOCItem)selectedTOCItems[i];
                list.add(tocItem.entry.getLocation());
            }
            // compare against Display list
            int n = displayModel.size();
            for (int i = 0; i < n; i++)
            {
                DisplayItem item = (DisplayItem)displayModel.get(i);
                // addSelectionInterval extends the selection rather than replacing it, so all
                // matching rows end up selected together.
                if (item.chain.needsAnyLocations(list))
                    dispList.addSelectionInterval(i, i);
            }
        }
    }

    private class LoadAction extends AbstractAction
    {
        private final boolean main;

        LoadAction(boolean isMain)
        {
            this.main = isMain;
            MainResources.configureAction(this, "capturedvalues.load");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
        }
    }

    private class SaveAction extends AbstractAction
    {
        private final boolean main;

        SaveAction(boolean isMain)
        {
            this.main = isMain;
            MainResources.configureAction(this, "capturedvalues.save");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
        }
    }

    /**
     * Writes the edited tables to the DatasetManager when the dialog is accepted. doAccept reads
     * receivedError after handleTask returns.
     */
    private class SaveToDeviceTask extends Task
    {
        boolean receivedError;

        public SaveToDeviceTask()
        {
        }

        public Object run() throws Exception
        {
            // Set true up front so that an exception from any step below leaves the flag set, and
            // doAccept keeps the dialog open.
            receivedError = true;
            LocationTOC mainTOC = createTOC(mainDeviceId, mainTOCItems);
            // Main is written before aux, so if writing the aux table fails, the main table has
            // already been replaced.
            DatasetManager.getInstance().setLiveMainTOC(mainTOC);
            // The aux table is saved only when its tab was loaded.
            if (hasAuxTab)
            {
                LocationTOC auxTOC = createTOC(auxDeviceId, auxTOCItems);
                DatasetManager.getInstance().setLiveAuxTOC(auxTOC);
            }
            receivedError = false;
            return null;
        }
    }

    /**
     * List entry wrapping one TOC entry. Its text is read from the entry once, at construction,
     * and toString returns it for the list to show.
     */
    static class TOCItem
    {
        LocationTOCEntry entry;
        String displayText;

        TOCItem(LocationTOCEntry toc)
        {
            entry = toc;
            this.displayText = entry.getListDisplayName();
        }
        
        boolean isBold()
        {
            // Bold marks entries that are not always present, which are the only ones RemoveAction
            // takes out.
            return !entry.isAlwaysPresent();
        }
        String getDisplayText()
        {
            return displayText;
        }
        public String toString()
        {
            return getDisplayText();
        }
    }

    /**
     * List entry wrapping one display chain together with the chain description current at
     * construction. That description's name drives both the sort and the shown text.
     */
    static class DisplayItem
    {
        DisplayChain chain;
        DisplayChainDesc desc;

        DisplayItem(DisplayChain dp)
        {
            chain = dp;
            desc = dp.getCurrentChainDesc();
        }
        
        boolean isBold()
        {
            // Read live from the chain, so it reflects the latest registerTOC call.
            return chain.isDisplayable();
        }

        String getDisplayText()
        {
            return desc.getDisplayName();
        }
        
        public String toString()
        {
            return getDisplayText();
        }
    }
}
