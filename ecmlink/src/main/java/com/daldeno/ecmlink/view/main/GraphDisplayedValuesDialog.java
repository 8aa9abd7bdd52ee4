package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.data.Dataset;
import com.daldeno.ecmlink.device.data.DatasetManager;
import com.daldeno.ecmlink.device.data.DisplayChain;
import com.daldeno.ecmlink.device.data.DisplayChainDesc;
import com.daldeno.ecmlink.device.data.LocationTOC;
import com.daldeno.ecmlink.device.data.LocationTOCEntry;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class GraphDisplayedValuesDialog extends AbstractDialog {
	private final ArrayListModel availableItems = new ArrayListModel();
	private final ArrayListModel toDisplayItems = new ArrayListModel();
	private JList availableList;
	private JList toDisplayList;
	
	private final LocationTOC mainDatasetTOC;
	private final LocationTOC auxDatasetTOC;
	private LocationTOC mainLiveTOC = LocationTOC.EMPTY_TOC;
	private LocationTOC auxLiveTOC = LocationTOC.EMPTY_TOC;
	
	private final boolean isLive;
	
	private ValueHolder useAsDefaultModel = new ValueHolder(false);
	
	protected static final String helpID = "displayvalues"; //$NON-NLS-1$
	protected JButton helpButton;
	{
		helpButton = DialogUtil.createDefaultHelpButton(helpID);
	}
	
	JComponent contentPanel;
	
	public GraphDisplayedValuesDialog(Frame owner, Dataset dataset, 
			DisplayChain[] availableDisplayItems) {
		super(owner);
		checkBundles();
		
		// Live TOCs are read only for a live dataset; otherwise they stay EMPTY_TOC and add
		// nothing in refreshLists.
		this.isLive = dataset.isLiveDataset();
		
		//initialize our toDisplayItems model with the items we're already displaying
		if(availableDisplayItems != null && availableDisplayItems.length> 0){
			for(int i = 0; i < availableDisplayItems.length;i++) {
				DisplayItem di = new DisplayItem(availableDisplayItems[i]);
				toDisplayItems.add(di);
			}
		}
		
		//initialize our dataset TOCs
		mainDatasetTOC = dataset.getMainDataTOC() != null?
					dataset.getMainDataTOC() : LocationTOC.EMPTY_TOC;
		auxDatasetTOC = dataset.getAuxDataTOC() != null?
					dataset.getAuxDataTOC() : LocationTOC.EMPTY_TOC;

		//initialize our live TOCs
		refreshLiveTOCs();
		
		//initialize our lists with the possible display items
		refreshLists();
		
		setTitle(MainResources.getString("displayvalues.title")); //$NON-NLS-1$

		HelpBroker hb = MainModel.getInstance().getHelpBroker();
		if(hb != null)
			hb.enableHelpKey(getRootPane(), helpID, null);
	}
	
	protected void setResizable() {
		setResizable(true);
	}
	
	private void checkBundles() {
		if (MainResources.resourceBundle == null) {
		    throw new IllegalStateException(
			"ResourceBundle for '" //$NON-NLS-1$
			    + GraphDisplayedValuesDialog.class.getName()
			    + "' failed to load"); //$NON-NLS-1$
		}
		if (MainResources.actionBundle == null) {
		    throw new IllegalStateException(
			"ActionBundle for '" //$NON-NLS-1$
			    + GraphDisplayedValuesDialog.class.getName()
			    + "' failed to load"); //$NON-NLS-1$
		} 
	}
	
	/**
	 * Returns the set of chains to display.
	 */
	public DisplayChain[] getChainsToDisplay(){
		DisplayChain out[] = new DisplayChain[toDisplayItems.size()];
		for(int i = 0; i < out.length; i++){
			out[i] = ((DisplayItem)toDisplayItems.get(i)).chain;
		}
		return out;
	}
	
	public boolean useAsDefaultSelected(){
		return ((Boolean)useAsDefaultModel.getValue()).booleanValue();
	}
	
	public void setUseAsDefault(boolean b){
		useAsDefaultModel.setValue(b?Boolean.TRUE:Boolean.FALSE);
	}
	
	private void refreshLiveTOCs() {
		if(isLive) {
			// Any failure keeps the previous main live TOC, so a device that is not ready leaves
			// it as EMPTY_TOC and the dialog still opens.
			try {
				mainLiveTOC = new LocationTOC(
						DatasetManager.getInstance().getLiveMainTOC());
			} catch (Exception e) {
				//device probably isn't ready -- keep the current TOC
			}
			
			// Without an aux device manager the aux live TOC is left as it was, EMPTY_TOC at
			// first.
			if(DeviceManagerFactory.getInstance().getAuxDeviceManager() == null) {
				//devices not ready
				return;
			}
			
			try {
				auxLiveTOC = new LocationTOC(
						DatasetManager.getInstance().getLiveAuxTOC());
			} catch (Exception e) {
				//device probably isn't ready -- keep the current TOC
			}
		}
	}
	
	private void refreshLists() {
		List workingList = new ArrayList();
		//first push main data TOC
		pushDisplayItems(mainDatasetTOC, workingList);
		//now push aux data TOC
		pushDisplayItems(auxDatasetTOC, workingList);
		//now push main live TOC
		pushDisplayItems(mainLiveTOC, workingList);
		//now push aux live TOC
		pushDisplayItems(auxLiveTOC, workingList);
		
		//ok, now workingList is sorted -- go through available items and remove
		//the ones that aren't in this list
		Iterator it = availableItems.iterator();
		while(it.hasNext()){
			if(!((DisplayItem)it.next()).isInList(workingList, true)){
				it.remove();
			}
		}
		//we've removed everything we can
		//now go through the working list and add any new items -- we'll insert them in the proper order
		for(Iterator dIt = workingList.iterator(); dIt.hasNext(); ){
			DisplayItem workItem = (DisplayItem)dIt.next();
			//is it is the toDisplay list?
			if(workItem.isInList(toDisplayItems)) continue;
			//ok not -- insert it if it isn't in the available list already
			workItem.insertIfNew(availableItems);
		}
		
		// Both lists are re-registered with the dataset TOCs so their displayable state stays
		// current; the renderer reads that state to choose bold or disabled.
		registerTOCs(availableItems);
		registerTOCs(toDisplayItems);
	}
	
	private void registerTOCs(ArrayListModel aml) {
		for(int i = 0, s = aml.size(); i < s; i++) {
			DisplayItem di = (DisplayItem)aml.get(i);
			boolean oldDisplayable = di.chain.isDisplayable();
			di.chain.registerTOC(mainDatasetTOC, auxDatasetTOC);
			// Only a changed displayable state fires an update, so the list repaints only rows
			// whose look changes.
			if(oldDisplayable != di.chain.isDisplayable())
				//if the displayable state of the chain
				//has changed, then fire a change on the DisplayItem
				//in the model
				aml.fireContentsChanged(i);
		}
	}
	
	private void pushDisplayItems(LocationTOC toc, List items) {
		if(toc == null) return;
		
		List tocChainList = DisplayChain.generateDisplayChains(toc);
		for (Iterator it = tocChainList.iterator(); it.hasNext(); )
			(new DisplayItem((DisplayChain)it.next())).insertIfNew(items);
	}
	
	/**
	 * @see com.jgoodies.uif.AbstractDialog#buildContent()
	 */
	protected synchronized JComponent buildContent() {
		// The content is built once and cached; later calls return the same panel, so the lists
		// and actions are not created twice.
		if(contentPanel == null){
			JPanel outerPanel = new JPanel(new BorderLayout());
			outerPanel.add(buildCenterPanel(), BorderLayout.CENTER);
			outerPanel.add(buildButtonBarWithOKCancelAnd(helpButton), BorderLayout.SOUTH);
			contentPanel = outerPanel;
		}
		
		return contentPanel;
	}

	private Component buildCenterPanel() {
		ArrayList columnSpecs = new ArrayList();	
		columnSpecs.add(new ColumnSpec("fill:max(min;100dlu):grow"));	
		columnSpecs.add(DialogUtil.UNRELATED_GAP_COLSPEC);
		columnSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
		columnSpecs.add(DialogUtil.UNRELATED_GAP_COLSPEC);
		columnSpecs.add(new ColumnSpec("fill:max(min;100dlu):grow"));
		
		ArrayList rowSpecs = new ArrayList();
		rowSpecs.add(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
		rowSpecs.add(DialogUtil.RELATED_GAP_ROWSPEC);
		rowSpecs.add(new RowSpec("fill:max(min;150dlu):grow"));
		rowSpecs.add(DialogUtil.RELATED_GAP_ROWSPEC);
		//button bar row
		rowSpecs.add(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
		
		FormLayout layout = DialogUtil.createFormLayout(columnSpecs, rowSpecs);
		//keep both list columns the same width
		layout.setColumnGroups(new int[][]{{1, 5}});
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		
		CellConstraints cc = new CellConstraints();
		
		//2 list headers
		builder.addSeparator(MainResources.getString("displayvalues.availablelist.title"), //$NON-NLS-1$
				cc.xy(1, 1));
		builder.addSeparator(MainResources.getString("displayvalues.todisplaylist.title"), //$NON-NLS-1$
				cc.xy(5, 1));		
		
		DisplayItemRenderer renderer = new DisplayItemRenderer();
		
		// The lists must exist before the actions below are built, since their constructors
		// register listeners on these lists.
		availableList = new JList();
		availableList.setModel(availableItems);
		availableList.setCellRenderer(renderer);
		
		JScrollPane scrollPane = new JScrollPane(availableList);
		builder.add(scrollPane, cc.xy(1, 3));
		
		toDisplayList = new JList();
		toDisplayList.setModel(toDisplayItems);
		toDisplayList.setCellRenderer(renderer);
		
		
		JScrollPane displayScrollPane = new JScrollPane(toDisplayList);
		builder.add(displayScrollPane, cc.xy(5, 3));
		
		JCheckBox useAsDefaultCB = BasicComponentFactory.createCheckBox(useAsDefaultModel,
					MainResources.getStringDef("displayvalues.useasdefault.text", "Use as default") );
		
		
		ButtonStackBuilder bsb = new ButtonStackBuilder();
		bsb.addGridded(new JButton(new AddToDisplayAction()));
		bsb.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
		bsb.nextRow();
		bsb.addGridded(new JButton(new RemoveAction()));
		bsb.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
		bsb.nextRow();
		bsb.addGridded(new JButton(new ManualAddAction()));
		bsb.addGlue();
		bsb.addGridded(new JButton(new LoadAction()));
		bsb.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
		bsb.nextRow();
		bsb.addGridded(new JButton(new SaveAction()));
		bsb.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
		bsb.nextRow();
		bsb.addGridded(useAsDefaultCB);
		builder.add(bsb.getPanel(), cc.xy(3, 3));
		
		
		ButtonBarBuilder bbb = new ButtonBarBuilder();
		bbb.addGlue();
		bbb.addFixed(new JButton(new MoveItemsAction(true)));
		bbb.addFixed(new JButton(new MoveItemsAction(false)));
		builder.add(bbb.getPanel(), cc.xy(5, 5));
		
		return builder.getPanel();
	}	
	
	/**
	 * @see javax.swing.ListCellRenderer
	 * 
	 * Renders each of the displayable entries in the list. Raw items are
	 * italicized, displayable items are bold and the rest are disabled.
	 */
	private static class DisplayItemRenderer extends DefaultListCellRenderer {

		/* (non-Javadoc)
		 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			DisplayItem di = (DisplayItem)value;
			// Raw is checked first, so a raw item is italic whether or not it is displayable.
			if(di.isRawItem()){
				DialogUtil.makeItalic(this);
			} else if(di.isDisplayable()) {
				DialogUtil.makeBold(this);
			} else {
				// Because the renderer component is reused, an item after a disabled one relies on
				// super resetting the enabled state.
				setEnabled(false);
			}
			return this;
		}
	}
	
	/**
	 * Placeholder action for saving the current list of display items.
	 * It is always disabled and does nothing.
	 */
	private class SaveAction extends AbstractAction{

		SaveAction() {
			MainResources.configureAction(this, "displayvalues.save"); //$NON-NLS-1$
			setEnabled(false);
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {

			
		}
		
	}
	
	/**
	 * Placeholder action for loading a saved display configuration.
	 * It is always disabled and does nothing.
	 */
	private class LoadAction extends AbstractAction{

		LoadAction() {
			MainResources.configureAction(this, "displayvalues.load"); //$NON-NLS-1$
			setEnabled(false);
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			

		}
		
	}
	
	
	/**
	 * This action is responsible for adding custom data selections to the TO display
	 * chain lists.
	 * 
	 * Basically when this is executed, we will get the entire set of data from each of the 
	 * tocs -- eliminate the ones already in the toDisplayItems -- and then display them
	 * in a dialog that will allow custom parameter selection
	 */
	private class ManualAddAction extends AbstractAction{

		ManualAddAction() {
			MainResources.configureAction(this, "displayvalues.manualadd"); //$NON-NLS-1$
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			//put together the set of ALL POSSIBLE chains
			//even raw devices
			ArrayListModel possibleItems = new ArrayListModel();
			
			addRawDisplayItems(mainDatasetTOC, possibleItems);
			addRawDisplayItems(auxDatasetTOC, possibleItems);
			addRawDisplayItems(mainLiveTOC, possibleItems);
			addRawDisplayItems(auxLiveTOC, possibleItems);
			
			//now remove the ones that are ALREADY BEING DISPLAYED
			for(Iterator it = toDisplayItems.iterator(); it.hasNext(); ){
				DisplayItem currItem = (DisplayItem)it.next();
				currItem.removeFromList(possibleItems);
			}
			
			//now we can display the manual dialog
			ManualAddDialog d = new ManualAddDialog(GraphDisplayedValuesDialog.this, possibleItems);
			d.open();
			if(!d.hasBeenCanceled()){
				//get the selected TOC items and push them into the display list
				List selectedItems = d.getSelectedTOCItems();
				// Custom names used in the manual dialog are cleared so the added items show their
				// chain description's display name.
				for(Iterator it = selectedItems.iterator(); it.hasNext(); ){
					//we don't want any custom names
					((DisplayItem)it.next()).setDisplayText(null);
				}
				// Selected items are appended without a duplicate check; items already shown were
				// removed from possibleItems above.
				toDisplayItems.addAll(d.getSelectedTOCItems());
			}
		}
		
		private void addRawDisplayItems(LocationTOC toc, ArrayListModel possible){
			if(toc == null) return;
			for(Iterator it = toc.getTOCEntries().iterator(); it.hasNext();){
				LocationTOCEntry locEntry = (LocationTOCEntry)it.next();
				DisplayChain dc = DisplayChain.createRawChain(locEntry.getLocation());
				DisplayItem dItem = new DisplayItem(dc);
				// The TOC entry's list name becomes the label so raw items can be told apart in
				// the manual dialog.
				dItem.setDisplayText(locEntry.getListDisplayName());
				dItem.insertIfNew(possible);
				
			}
		}
		
	}
	
	
	/**
	 * This action is responsible for moving items from the toDisplay list
	 * to the available MODEL.
	 * 
	 * It will eliminate the selected items from the toDisplayItems list and insert
	 * them into the available items if they are not already present.
	 *
	 */
	private final class RemoveAction extends AbstractAction{
		
		RemoveAction() {
			MainResources.configureAction(this, "displayvalues.remove"); //$NON-NLS-1$
			JList regListener = toDisplayList;
			DialogUtil.registerListSelectionEnabler(regListener.getSelectionModel(), this);
			DialogUtil.registerDoubleClickHandler(regListener, this);
			setEnabled(false);
		}
		
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public final void actionPerformed(ActionEvent e) {
			int selectedIndices[] = toDisplayList.getSelectedIndices();
			Arrays.sort(selectedIndices); //allows us to walk the list efficiently in either direction
			for(int i = 0; i < selectedIndices.length; i++){
				//most DisplayChains go back onto availableItems,
				//but raw DisplayChains are simply dropped
				DisplayItem currItem = (DisplayItem)toDisplayItems.get(selectedIndices[i]);
				// Raw chains come only from the manual-add dialog, so they are dropped instead of
				// going back onto the sorted available list.
				if(!currItem.chain.isRawChain()) 
					currItem.insertIfNew(availableItems);
				
			}
			//now remove these indexes from the toDisplayItems
			for(int i = selectedIndices.length - 1; i >= 0; i--)
				toDisplayItems.remove(selectedIndices[i]);
		}
		
	}
	
	/**
	 * This is responsible for moving items from the available MODEL 
	 * to the toDisplay list.
	 * 
	 * It will eliminate the selected items from the availableItems list and insert
	 * them into the end of the toDisplayItems list. 
	 *
	 */
	private final class AddToDisplayAction extends AbstractAction{
		
		AddToDisplayAction() {
			MainResources.configureAction(this, "displayvalues.add"); //$NON-NLS-1$
			JList regListener = availableList;
			DialogUtil.registerListSelectionEnabler(regListener.getSelectionModel(), this);
			DialogUtil.registerDoubleClickHandler(regListener, this);
			setEnabled(false);
		}
		
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public final void actionPerformed(ActionEvent e) {
			int selectedIndices[] = availableList.getSelectedIndices();
			Arrays.sort(selectedIndices); //allows us to walk the list efficiently in either direction
			for(int i = 0; i < selectedIndices.length; i++){
				DisplayItem currItem = (DisplayItem)availableItems.get(selectedIndices[i]);
				toDisplayItems.add(currItem);
			}
			//now remove these indexes from the availableItems
			for(int i = selectedIndices.length - 1; i >= 0; i--)
				availableItems.remove(selectedIndices[i]);
		}
		
	}
	
	/**
	 * This is responsible for moving items in the toDisplay MODEL 
	 * either up or down one position. This can be operated on with multiple selection.
	 */
	private final class MoveItemsAction extends AbstractAction{
		final boolean moveUp;
		
		MoveItemsAction(boolean up) {
			moveUp = up;
			MainResources.configureAction(this, moveUp?"displayvalues.moveup":"displayvalues.movedown");
			DialogUtil.registerListSelectionEnabler(toDisplayList.getSelectionModel(), this);
			setEnabled(false);
		}
		
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public final void actionPerformed(ActionEvent e) {
			// With fewer than two items there is nothing to reorder; this also stops the
			// selectedIndices[0] read below on an empty list, since the enabler only runs when
			// something is selected.
			if(toDisplayItems.size() < 2) return; //no point in moving one item
			
			int selectedIndices[] = toDisplayList.getSelectedIndices();
			Arrays.sort(selectedIndices); //allows us to walk the list efficiently in either direction
			
			// A selection touching the end it moves toward is left unchanged rather than partly
			// moved, which keeps the relative spacing of the selected items.
			if(moveUp && selectedIndices[0] == 0) return; //don't bother shuffling these items if one is already at the top
			else if(!moveUp && selectedIndices[selectedIndices.length - 1] == toDisplayItems.getSize() -1) return;
			
			//clear the existing selection, then pull the selected items out
			toDisplayList.clearSelection();
			ArrayList saveItems = new ArrayList();
			for(int i = 0; i < selectedIndices.length; i++){
				// Removing shifts every later index down by one, so the i-th sorted index is
				// offset by i already removed; e.g. selected {2,4} removes index 2, then index 3
				// (originally 4).
				DisplayItem currItem = (DisplayItem)toDisplayItems.remove(selectedIndices[i] - i);
				saveItems.add(currItem);
			}
			//now insert and highlight them in their new positions
			for(int i = 0; i < selectedIndices.length; i++){
				// Items are reinserted in ascending original order, so each lands one step from
				// its original index; e.g. moving {2,4} down reinserts at 3, then 5.
				int newLoc = selectedIndices[i] + (moveUp?-1:1);
				if(newLoc < 0) newLoc = 0;
				toDisplayItems.add(newLoc, saveItems.get(i));
				//highlight the new location
				toDisplayList.getSelectionModel().addSelectionInterval(newLoc, newLoc);
			}
		}
		
	}
	
	private final class EditPrefsAction extends AbstractAction{
		
		EditPrefsAction() {
			MainResources.configureAction(this, "displayvalues.prefs"); //$NON-NLS-1$
			setEnabled(false);
		}
		
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			
			
		}
		
	}
	
	/**
	 * This class wraps a DisplayChain for display in the JLists used for displaying the TOs.
	 * It's constructors are package-private -- they accept a DisplayChain as input. This
	 * guarantees that each displayed chain has a a chain object
	 * 
	 * toString() produces the name shown in the list.
	 */
	static final class DisplayItem{
		final DisplayChain chain; //makes this easier
		final DisplayChainDesc desc;
		final String displayCompareName;
		String displayText;
		
		//orders items by display name, ignoring case
		static final Comparator comparator = new Comparator(){
			public int compare(Object o1, Object o2) {
				return ((DisplayItem)o1).compareTo((DisplayItem)o2);
			}
		};
		
		DisplayItem(DisplayChain chain){
			this.chain = chain;
			desc = chain.getCurrentChainDesc();
			// The lowercased name is computed once here, making the order ignore case; e.g.
			// "boost" sorts before "Coolant".
			displayCompareName = desc.getDisplayName().toLowerCase();
		}
		
		int compareTo(DisplayItem other){
			return displayCompareName.compareTo(other.displayCompareName);
		}
		
		boolean isRawItem() {
			return chain.isRawChain();
		}
		
		/**
		 * Returns whether this chain has a value.
		 * 
		 * @return boolean indicating whether this chain has a viable value.
		 */
		boolean isDisplayable(){
			return chain.isDisplayable();
		}
		
		/**
		 * Returns whether an item with the same chain key is in the list,
		 * optionally removing the first match.
		 * 
		 * @param removeIfPresent remove the matching item from the list
		 * @return true if a matching item was found
		 */
		boolean isInList(List items, boolean removeIfPresent){
			// Matching goes by chain key spec; only the first match is removed, so a list should
			// hold each key at most once.
			String myKey = chain.getChainKeySpec();
			for(Iterator it = items.iterator(); it.hasNext(); ){
				String nextKey = ((DisplayItem)it.next()).chain.getChainKeySpec();
				if(myKey.equals(nextKey)) {
					//found a match -- now we can remove if specified
					if(removeIfPresent) it.remove();
					return true;
				}
			}
			
			return false;
		}
		
		boolean isInList(List items) {
			return isInList(items, false);
		}
		
		void removeFromList(List items) {
			isInList(items, true);
		}
		
		void insertIfNew(List items){
			// Duplicates are judged by chain key spec, not by display name, so two items with the
			// same name but different keys both get in.
			if(!isInList(items)) {
				//get index then insert
				int idx = Collections.binarySearch(items, this, comparator);
				if(idx < 0) idx = (-idx) - 1;
				items.add(idx, this);
			}
		}
		
		/**
		 * Set the text displayed by this chains List item. Set 
		 * to null to revert.
		 * 
		 * @param txt display name or null to specify the DisplayChainDesc default display text
		 */
		public void setDisplayText(String txt){ 
			displayText = txt;
		}
		
		
		public String toString(){
			// A null displayText falls back to the chain description's name, so
			// setDisplayText(null) reverts to the default label.
			return displayText == null ? desc.getDisplayName() : displayText;
		}
		
		
		
		/**
		 * Sorts a list of DisplayItems by display name.
		 */
		static final void sort(List list){
			Collections.sort(list, comparator);
		}
	}

}
