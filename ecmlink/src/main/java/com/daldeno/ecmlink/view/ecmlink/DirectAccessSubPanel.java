/*
 * Shows one entry of the direct-access tab, either a single byte record or all the records of a
 * record group, through a DirectAccessModel and DirectAccessView made by createLocalModel and
 * createView. A stock-values flag lives in a local ValueHolder until a view exists; after that the
 * view's own model is handed out. saveTabToECU applies this panel's edits to the ECU's persistent
 * record map, gathers the bytes to write and reflashes them. If nothing differs, it offers a
 * save-all instead. The shown flag makes repeated show or hide notices do nothing.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.control.ecmlink.ControlUtil;
import com.daldeno.ecmlink.control.ecmlink.DirectAccessUpdateTask;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.records.ByteRecordDescriptor;
import com.daldeno.ecmlink.device.records.ByteRecordDescriptorBase;
import com.daldeno.ecmlink.device.records.ByteRecordGroupDescriptor;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.ui.SwingInvokeUtils;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.uif.AbstractView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

/**
 * Represents a single panel in context with all available panels on the
 * DirectAccessTab.
 */
public class DirectAccessSubPanel extends RecordSetSubTab {
	/**
	 * Holds one descriptor for a single record, or whatever the group descriptor's
	 * getDescriptorRecords returns; deregisterTab clears it.
	 */
	final List descriptors;
	final ByteRecordDescriptorBase baseDesc;
	DirectAccessView view = null;
	
	/**
	 * Starts false; the listener below passes each change on to the view once one exists.
	 */
	ValueHolder showStockValuesModel = new ValueHolder(Boolean.FALSE);
	
	boolean shown = false;

	
	public DirectAccessSubPanel(ByteRecordDescriptor baseDesc, RecordSet managedRecordSet, RecordSetTab parentTab) {
		super(managedRecordSet, parentTab);
		this.descriptors = new ArrayList();
		this.descriptors.add(baseDesc);
		this.baseDesc = baseDesc;
				
		initializeListeners();
		initialize();
    }

	public DirectAccessSubPanel(ByteRecordGroupDescriptor baseDesc, RecordSet managedRecordSet, RecordSetTab parentTab) {
		super(managedRecordSet, parentTab);
		this.descriptors = baseDesc.getDescriptorRecords();
		this.baseDesc = baseDesc;
				
		initializeListeners();
		initialize();
    }

	
	/**
	 * Drops the view first, then empties the descriptor list, then lets the base class deregister.
	 */
	protected void deregisterTab() {
		if (view != null) {
			view.dropView();
		}
		if (descriptors != null) {
			descriptors.clear();
		}
		super.deregisterTab();
	}

	
	protected void initializeListeners() {
		showStockValuesModel.addValueChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (view != null) {
					view.setStockValuesVisible( ((Boolean)evt.getNewValue()).booleanValue() );
				}
			}
		});
	}


	/**
	 * The toolbar toggle in DirectAccessTab binds to whatever this returns, so it follows the
	 * view's own model once that exists and the local holder before then.
	 */
	ValueModel getShowStockValuesModel() {
		return view != null && view.getStockValuesVisibleModel() != null? view.getStockValuesVisibleModel() : showStockValuesModel;
	}
	
	
	String getTabHelpId() {
		return "ecmlink.directaccess.tab";
	}


	String getTabTitle() {
		return "tabtitle";
	}


	String getTipText() {
		return "tiptext";
	}


	RecordModel createLocalModel() {
		return new DirectAccessModel(this.descriptors, getRecordSet());
	}
	

	AbstractView createView(RecordModel localModel) {
		view = new DirectAccessView(this.baseDesc, (DirectAccessModel)localModel, this);
		return view;
	}
	

	Border getSubTabBorder() {
		return null;
	}


	String getListBoxName() {
		return this.baseDesc.getListBoxName();
	}
	

	/**
	 * All-or-nothing: an incompatible tab shows an error and writes nothing.
	 */
	void saveTabToECU() throws IOException, DeviceException {
		ECMLinkDeviceManager devMgr = ControlUtil.findCompatibleActiveManager(getRecordSet().getDeviceId());
		RecordSet ru = devMgr.getByteRecordSet();
		Map references = ru.getPersistentRecordMapCopy();
		
		if (!isCompatibleWith(references)) {
			JOptionPane.showMessageDialog(this, 
					"This tab contains data that is not compatible with\nthe current ECU.",
					"Incompatible data",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The panel's edits go into the reference map, and gatherUpdatedBytes then lists the bytes
		// to write; an empty list means the tab already matches the ECU.
		applyVolatileModel(references);
		List updateCollection = devMgr.gatherUpdatedBytes(references);
		if (updateCollection.size() == 0) {
			int result = JOptionPane.showOptionDialog(this, 
					"Data on this tab already matches ECU data.\nDo a save all?",
					"Empty save operation",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, 
					null, null, null);
			
			if (result == JOptionPane.YES_OPTION) {
				// Runs the parent tab's save-all action, as if the user had picked it.
				this.getParentTab().getSaveAllAction().actionPerformed(null);
			}
			
			return;
		}

		DirectAccessUpdateTask daut = new DirectAccessUpdateTask(devMgr, updateCollection);
		daut.doReflash();
		
		// When the parent is not a live view, the same edits are also applied to the device record
		// set's volatile map after the reflash.
		if (!getParentTab().isLiveView()) {
			applyVolatileModel(ru.getVolatileRecordMap());
		}
	}
	

	/**
	 * This impl returns <code>null</code>; the subtab has no custom button
	 * bar component.
	 */
	JComponent getCustomButtonBarComponent() {
		return null;
	}	
	
	/** Calls <code>#panelShown()</code> or <code>#panelHidden()</code>. */
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
		
		// Passes false, so showing a card through setVisible never moves the focus.
		if (aFlag)
			panelShown(false);
		else
			panelHidden(false);
	}
	

	/**
	 * Call this when a panel is revealed.  Optionally requests the focus for
	 * the view's default focus component, which assures that the component
	 * traversal works correctly.
	 * 
	 * @param setFocus Set the focus or not.
	 */
	public synchronized void panelShown(boolean setFocus) {
		if (shown) {
			// nop; already shown.
			return;
		}
		
		// The finally block marks the panel shown even if the focus request throws.
		try {
			if (setFocus)
				SwingInvokeUtils.requestFocusInWindowLater(view.getDefaultFocusComponent());
		}
		finally {
			shown = true;
		}
	}


	/**
	 * Call this when a panel is hidden.
	 * 
	 * @param setFocus Unused.
	 * @see #panelShown(boolean)
	 */
	public synchronized void panelHidden(boolean setFocus) {
		if (!shown) {
			// nop; already hidden.
			return;
		}
		
		shown = false;
	}
}
