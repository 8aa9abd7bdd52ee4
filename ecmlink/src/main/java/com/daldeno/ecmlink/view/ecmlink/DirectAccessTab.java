/*
 * Lists every compatible byte record and record group in a left-hand JList, and shows the chosen
 * one's DirectAccessSubPanel in a CardLayout keyed by list-box name. build sorts the descriptors
 * by name and merges compatible groups into that order. It then makes one sub-panel for each
 * group, list or table record, and builds only the first one right away. A change of selection
 * rebinds the shared stock-values toolbar toggle to the chosen panel's model and flips the card.
 * Save-all checks each sub-panel against the ECU's persistent records before any reflash. tabShown
 * and tabHidden add and remove the toolbar items and pass visibility on to the selected panel.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.control.ecmlink.ControlUtil;
import com.daldeno.ecmlink.control.ecmlink.DirectAccessUpdateTask;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.data.DatalogFile;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.records.ByteRecordDescriptor;
import com.daldeno.ecmlink.device.records.ByteRecordDescriptorBase;
import com.daldeno.ecmlink.device.records.ByteRecordGroupDescriptor;
import com.daldeno.ecmlink.device.records.ByteRecordSet;
import com.daldeno.ecmlink.device.records.ByteRecordSetFile;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.device.records.RecordSetFile;
import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.OptionalMessageDialog;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.uif.action.ToggleAction;
import com.jgoodies.uif.builder.ToolBarBuilder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Top-level tab that manages all the subtab/subpanels in the DirectAccess tab.
 */
public class DirectAccessTab extends RecordSetTab {
    /**
     * Its items are DirectAccessSubPanel objects; the cell renderer draws each one by its list-box
     * name.
     */
    private JList lstRecords;

    /**
     * Cards are added under each descriptor's list-box name, the same name the selection listener
     * shows.
     */
    private CardLayout recordPanelLayout;
    private JPanel recordPanel;
    
    /**
     * True while the base class initializes, so that every cell renders bold and the fixed cell
     * width set afterwards leaves room for bold text.
     */
    private boolean initialSizing = true;

    private static final Logger logger = Logger.getLogger(DirectAccessTab.class.getName());
    
    /**
     * Wraps the "value" property of whichever model is its bean; the selection listener swaps that
     * bean to the chosen panel's stock-values model.
     */
    PropertyAdapter stockValuesVisibleAdapter;
    ToggleAction toggleStockAction; 
	
    
    String[] fueltimingids = {
		"openloop-max-octane-fuel-dsm-tbl",
		"openloop-min-octane-fuel-dsm-tbl",
		"timing-max-octane-tbl",
		"timing-min-octane-tbl",
	};

	
	String[] v3liteaircompIds = {
			"air-vol-conv-e3-tbl",
			"air-vol-corr-e3-tbl",
			"air-vol-offset-e3-tbl",
			"air-vol-factor-e3-tbl",
			"air-dens-comp-e3-tbl",
	};


    public DirectAccessTab(RecordSet managedRecordSet, DatalogFile volatileRecordDelegate) {
        super(managedRecordSet, volatileRecordDelegate);
        // The volatility flag is true only when no datalog delegate is given.
        initialize(volatileRecordDelegate == null);
    }
    
    
    public DirectAccessTab(RecordSetFile file) {
        super(file);
        initialize(false);
    }


    public DirectAccessTab(RecordSet managedRecordSet) {
        super(managedRecordSet);
        initialize(false);
    }

    protected void initialize(boolean localeVolatilityFlag) {
    	// The outer holder's first bean is a placeholder false holder, used until a list selection
    	// swaps in a panel's model.
    	ValueHolder vh = new ValueHolder(new ValueHolder(Boolean.FALSE), true);
    	stockValuesVisibleAdapter = new PropertyAdapter(vh, "value", true);
        toggleStockAction = ToggleAction.createCheck(stockValuesVisibleAdapter);
    	ECMLinkResources.configureAction(toggleStockAction, "directAccessAllToggleStock");
    	

    	// The finally block clears initialSizing even if initialization throws, so the renderer
    	// goes back to dirty and stock marking.
    	try {
    		initialSizing = true;
    		super.initialize(localeVolatilityFlag);
    		// The width is measured while all cells are bold, so later bold cells still fit.
    		lstRecords.setFixedCellWidth( (int)lstRecords.getPreferredScrollableViewportSize().getWidth() );
    	}
    	finally {
    		initialSizing = false;
    	}
    }


    String getResourcePrefix() {
        return "directAccessTab";
    }

    protected RecordSetSubTab[] build() {
        setLayout(new BorderLayout(5, 0));
        setBorder(Borders.TABBED_DIALOG_BORDER);
        setOpaque(false);
        
        ArrayListModel listModel = new ArrayListModel();
        lstRecords = new JList(listModel);
        // The listener is attached before any items exist, so the setSelectedIndex(0) call below
        // flips to the first card.
        lstRecords.addListSelectionListener(this.recordPanelSelectionListener);
        lstRecords.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstRecords.setCellRenderer(new CellRenderer());


		add(new JScrollPane(lstRecords), BorderLayout.WEST);

        recordPanelLayout = new CardLayout();
        recordPanel = new JPanel(recordPanelLayout);
        add(recordPanel, BorderLayout.CENTER);
		
		List descriptorList = createGroupedDescriptorsList();
		for (Iterator it = descriptorList.iterator(); it.hasNext();) {
			ByteRecordDescriptorBase desc = (ByteRecordDescriptorBase)it.next();
			DirectAccessSubPanel subPanel = null;
			
			// Only group, list and table records get a panel; any other descriptor is skipped.
			if (desc.isGroupRecord()) {
				subPanel = new DirectAccessSubPanel((ByteRecordGroupDescriptor)desc, (ByteRecordSet)getManagedRecordSet(), this);
			}
			else if (desc.isListRecord() || desc.isTableRecord()){
				subPanel = new DirectAccessSubPanel((ByteRecordDescriptor)desc, (ByteRecordSet)getManagedRecordSet(), this);
			}
				
			if (subPanel != null) {
				subPanel.getRecordModel().addPropertyChangeListener("volatileValueChanged", modelChangeListener);
				// Only the first panel added is built here and marked shown with focus.
				if (listModel.size() == 0) {
					subPanel.build();
					subPanel.panelShown(true);
				}
				listModel.add( subPanel );
				recordPanel.add(subPanel, desc.getListBoxName());
			}				
		}
		
        // force the first record to be selected.
		lstRecords.setSelectedIndex(0);

		// Sub-tabs come back in list order, the same order as the list box.
		RecordSetSubTab[] subTabs = new RecordSetSubTab[listModel.size()];
		listModel.toArray(subTabs);

		return subTabs;
    }
    
    
    /**
     * Each group is inserted before the first entry whose name sorts after its own, or appended if
     * none does. For example, groups B and D into [A, C] give [A, B, C] and then [A, B, C, D], so
     * the sorted order holds.
     */
    private List createGroupedDescriptorsList() {
    	List list = initDescriptorList(getManagedRecordSet());
		List groupList = ByteRecordDescriptor.getCompatibleGroups(list);
		
		if (groupList != null) {
			for (Iterator it = groupList.iterator(); it.hasNext();) {
				ByteRecordGroupDescriptor groupDesc = (ByteRecordGroupDescriptor)it.next();
				boolean inserted = false;
				for (int i=0; i < list.size(); i++) {
					Object desc = list.get(i);
					// Entries are single-record or group descriptors; any other type would fail
					// the group cast.
					String displayName = desc instanceof ByteRecordDescriptor?
							((ByteRecordDescriptor)desc).getListBoxName() : ((ByteRecordGroupDescriptor)desc).getListBoxName();
					if (displayName.compareTo(groupDesc.getListBoxName()) > 0) {
						list.add(i, groupDesc);
						inserted = true;
						break;
					}
				}
			
				if (!inserted) {
					list.add(groupDesc);
				}
			}
		}
		
		return list;
    }
    

	private static List initDescriptorList(RecordSet recordSet) {
		// Get the list of compatible descriptors.
		List return_list = ByteRecordDescriptor.getCompatibleDescriptors(recordSet.getPersistentRecordMap().values());
		
		// A non-null first entry signals a read error.
		Object rc = return_list.remove(0);
		
		// Only a warning is shown; the remaining descriptors are still sorted and returned.
		if (rc != null) {
			OptionalMessageDialog dialog = new OptionalMessageDialog(MainModel.getDefaultParentFrame(),
					"ecmlink.direct.access.readerr.msg", ECMLinkResources.getResourceBundle());
			dialog.setOkText("Continue");
			dialog.setOptionDisplayed(false);
			DialogUtil.safeDispatchThreadCall(dialog, "open");
		}

		// sort the results by list box name
		Collections.sort(return_list, new Comparator() {
			public int compare(Object o1, Object o2) {
				String lbn1 = ((ByteRecordDescriptorBase)o1).getListBoxName();
				String lbn2 = ((ByteRecordDescriptorBase)o2).getListBoxName();
				// String.compareTo is case-sensitive, so for example "Zeta" sorts before "alpha".
				return lbn1.compareTo(lbn2);
			}
		});
		
		return return_list;
	}
	
    
    protected File createDefaultFile(FilenameModel fm) {
        return fm.createNewDirectAccessFile();
    }


    protected FileFilter getRecordSetFileFilter() {
        return FilenameModel.getDirectAccessFileFilter();
    }


    protected String getFileExtension() {
        return "eda";
    }


    protected RecordSetFile createRecordSetFile(File file) {
        return new ByteRecordSetFile(this.getManagedRecordSet(), file);
    }


    /**
     * A save-all that is blocked by one incompatible tab writes nothing.
     */
    protected void saveAllRecordsToECU() throws IOException, DeviceException {
    	ECMLinkDeviceManager devMgr = ControlUtil.findCompatibleActiveManager( this.getManagedRecordSet().getDeviceId() );
    	RecordSet ru = devMgr.getByteRecordSet();
    	Map references = ru.getPersistentRecordMapCopy();
    	RecordSetSubTab[] tabs = this.getSubTabs();
    	
    	for (int i=0; i < tabs.length; i++) {
    		// The check and the apply step alternate, so tabs before an incompatible one have
    		// already changed the reference map; the method still returns before anything is
    		// gathered or reflashed.
    		if (!tabs[i].isCompatibleWith(references)) {
    			JOptionPane.showMessageDialog(this, 
    					"SaveAll is not possible because some data in this collection\n" +
    					"is incompatible with the current ECU.  Try to save each item\n" +
    					"one at a time instead.",
    					"Incompatible data",
    					JOptionPane.ERROR_MESSAGE);
    			return;
    		}
    		
    		tabs[i].applyVolatileModel(references);
    	}
    	
    	List updateCollection = devMgr.gatherUpdatedBytes(references);
    	// Unlike the sub-panel save, an empty update list returns silently, with no dialog.
    	if (updateCollection.size() == 0) return;
    	
    	DirectAccessUpdateTask daut = new DirectAccessUpdateTask(devMgr, updateCollection);
    	daut.doReflash();
    	
    	// Sync table in place
    	if (!this.isLiveView()) {
			// When this tab is not a live view, each tab's edits are also applied to the device
			// record set's volatile map.
			Map liveMap = ru.getVolatileRecordMap();
			for (int i=0; i<tabs.length; i++) {				
				tabs[i].applyVolatileModel(liveMap);
			}
		}

    }
   

    
    /**
     * Filled once, lazily, by initToolbarItems; the same components are added to and removed from
     * the main toolbar each time.
     */
    protected List toolbarItems = new ArrayList();
    protected void initToolbarItems() {
    	// The size is checked again inside the lock, so two threads racing here still add just one
    	// separator and one toggle.
    	if (toolbarItems.size() == 0) {
    		synchronized(toolbarItems) {
    	    	if (toolbarItems.size() == 0) {
    	    		ToolBarBuilder builder = new ToolBarBuilder();


    	    		toolbarItems.add(DialogUtil.createToolbarSeparator());
    	    		toolbarItems.add(builder.addToggle(toggleStockAction));
    	    	}
    		}
    	}
    }
    

    /**
     * Adds this tab's toolbar items to the main toolbar and notifies the
     * selected panel that it is shown.
     */
    public void tabShown() {
    	super.tabShown();
    	
        // The items are built here on first use, because toggleStockAction must already exist.
        this.initToolbarItems();
        JToolBar toolBar = MainModel.getInstance().getMainView().getToolBarView().getToolBar();
        for (int i=0; i < toolbarItems.size(); i++) {
        	toolBar.add( (Component)toolbarItems.get(i) );
        }
        toolBar.repaint();
                
        // Ensure the proper panel is shown.
        DirectAccessSubPanel panel = (DirectAccessSubPanel)lstRecords.getSelectedValue();
        if (panel != null)
        	panel.panelShown(true);
    }


    /**
     * Removes this tab's toolbar items from the main toolbar and notifies the
     * selected panel that it is hidden.
     */
    public void tabHidden() {
    	super.tabHidden();
    	
        JToolBar toolBar = MainModel.getInstance().getMainView().getToolBarView().getToolBar();

        // Removes the items in the reverse of the order tabShown added them.
        for (int i=toolbarItems.size()-1; i>=0; i--) {
        	toolBar.remove( (Component)toolbarItems.get(i) );
        }
        toolBar.repaint();

        // Ensure the proper panel is hidden.
        DirectAccessSubPanel panel = (DirectAccessSubPanel)lstRecords.getSelectedValue();
        if (panel != null)
        	panel.panelHidden(true);
    }
    
    
    
    /**
     * Repaints the list box when the model of a panel changes.
     */
    final PropertyChangeListener modelChangeListener = new PropertyChangeListener() {
        public final void propertyChange(PropertyChangeEvent evt) {
        	lstRecords.repaint();
        }
    };


    /**
     * Listens for changes on the list box selection model and switches to the
     * desired panel in response.
     */
    final ListSelectionListener recordPanelSelectionListener = new ListSelectionListener() {
        public final void valueChanged(ListSelectionEvent e) {
        	DirectAccessSubPanel panel = (DirectAccessSubPanel)lstRecords.getSelectedValue();
        	
        	// Rebinds the toolbar toggle so that it shows and sets the stock-values flag of the
        	// newly chosen panel.
        	stockValuesVisibleAdapter.setBean(panel.getShowStockValuesModel());
        	recordPanelLayout.show(recordPanel, panel.getListBoxName());
        }        
    };

    private final class CellRenderer extends DefaultListCellRenderer {
       public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    	   DirectAccessSubPanel data =  (DirectAccessSubPanel)value;
          super.getListCellRendererComponent(list, data.getListBoxName(), index, isSelected, cellHasFocus);
          
          // During initial sizing every cell is bold, so the measured width fits the widest bold
          // name.
          if (initialSizing) {
        	  DialogUtil.makeBold(this);
          }
          else {
        	  DirectAccessModel model = (DirectAccessModel)data.getRecordModel();
              
              // Red marks unsaved edits; bold marks bytes that differ from stock. A cell can be
              // both.
              if(model.getDirty()) {
                 setForeground(Color.RED);
              }
              
              if (!model.matchesStockBytes()) {
                 DialogUtil.makeBold(this);
              }
          }

          return this;
       }
    }
    
}
