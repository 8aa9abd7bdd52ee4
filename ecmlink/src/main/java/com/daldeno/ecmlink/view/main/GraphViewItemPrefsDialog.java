/*
 * Builds a resizable dialog for editing the display preferences of one graph item. A left panel
 * shows final overrides, view preferences and a "Save as defaults" checkbox; a right panel, shown
 * only when the item's source chain has converter preference sections, lists those sections after
 * a vertical separator. The constructor collects the three preference lists up front, and
 * buildContent assembles the panels once and reuses them. The checkbox and the public accessors
 * share one value model, so callers can preset the choice and read it back afterwards.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.DisplayChainDesc;
import com.daldeno.ecmlink.device.data.DisplayChainDescUI;
import com.daldeno.ecmlink.device.data.prefsedit.EditPref;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.ToggleButtonAdapter;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractDialog;
import com.jgoodies.uif.util.Resizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class GraphViewItemPrefsDialog extends AbstractDialog
{
 private final List descEditPrefs;
 private final List viewDescEditPrefs;
 private final List convEditPrefsSections;
 /**
  * Starts false; the checkbox's ToggleButtonAdapter and the two public accessors all read and
  * write this one model, so a click and a call to setUseAsDefault stay in step.
  */
 private final ValueHolder saveAsDefaultModel = new ValueHolder(false);
 
 /**
  * Filled on the first buildContent call and returned as-is on later calls.
  */
 JComponent contentPanel;
 
 
	public GraphViewItemPrefsDialog(Frame owner, final GraphViewPrefs viewPrefs, DisplayChainDesc chainDesc, DataPreferences curPrefs)
	{   
	    super(owner);
		
		descEditPrefs = DisplayChainDescUI.getDescEditPrefs(chainDesc, viewPrefs.getCachedDescPrefs(chainDesc));
		viewDescEditPrefs = viewPrefs.getViewDescEditPrefs(chainDesc, this);
	    convEditPrefsSections = chainDesc.getSourceChain().getEditPrefsSections(curPrefs);
	    
	    setTitle(MainResources.getString("graphitemprefs.title"));
	}
	
	
	// ///////////////////////////
    // AbstractDialog Overrides //
    // //////////////////////////
    
    protected void setResizable() { setResizable(true); }
    /**
     * Sizes the dialog content to a 4:3 width-to-height ratio.
     */
    protected void resizeHook(JComponent mainUI){ Resizer.FOUR2THREE.resizeDialogContent(mainUI); }
    
    //////////////////////
    // Public Interface //
    //////////////////////
    
    public void setUseAsDefault(boolean useAsDefault) { saveAsDefaultModel.setValue(useAsDefault); }
    /**
     * Casts the held value to Boolean, so the model must hold a non-null Boolean.
     */
    public boolean useAsDefaultSelected() { return ((Boolean)saveAsDefaultModel.getValue()).booleanValue(); }
    
    ////////////////////
    // Implementation //
    ////////////////////
    
	private static final int[][] COL_GROUPS = new int[][]{{ 1,5 }};

	protected JComponent buildContent()
	{
	    // Builds lazily, so repeated calls keep the same components and their edits.
	    if(contentPanel == null)
	    {
	        JPanel basePanel = new JPanel(new BorderLayout());
	        
	        basePanel.add(buildCenterPane(), BorderLayout.CENTER);
	        basePanel.add(buildButtonBarWithOKCancelApply(), BorderLayout.SOUTH);
	        
	        contentPanel = basePanel;
	    }
	    
	    return contentPanel;
	}

	private JPanel buildCenterPane()
	{
		// Starts with no columns; columns are appended below as the panels are added.
		FormLayout layout = new FormLayout("");
		
		PanelBuilder outerBuilder = new PanelBuilder(layout);

		outerBuilder.appendRow(DialogUtil.FILL_PREF_GROW_ROWSPEC);
		
		outerBuilder.appendColumn(DialogUtil.FILL_DEFAULT_GROW_COLSPEC);
		outerBuilder.add(buildMainPrefsPanel());
		outerBuilder.nextColumn();
		
		// Column trace with converters: 1 main panel, 2 gap, 3 separator, 4 gap, 5 converter
		// panel. After the main panel the cursor is on column 2, nextColumn moves it to 3, and
		// nextColumn(2) skips the gap to 5.
		if(!convEditPrefsSections.isEmpty())
		{
			outerBuilder.appendColumn(DialogUtil.UNRELATED_GAP_COLSPEC);
			outerBuilder.appendColumn(DialogUtil.CENTERED_PREF_NOGROW_COLSPEC);
			outerBuilder.appendColumn(DialogUtil.UNRELATED_GAP_COLSPEC);
			outerBuilder.appendColumn(DialogUtil.FILL_DEFAULT_GROW_COLSPEC);
			outerBuilder.nextColumn();
			
			outerBuilder.add(new JSeparator(SwingConstants.VERTICAL));

			outerBuilder.nextColumn(2);
			outerBuilder.add(buildConverterPrefsPanel());
			outerBuilder.nextColumn();
			
			// Groups columns 1 and 5 so both panels get equal width; column 5 exists only in this
			// branch.
			layout.setColumnGroups(COL_GROUPS);
		}
		
		outerBuilder.appendGlueRow();
		
		return outerBuilder.getPanel();
	}
	
	private Component buildMainPrefsPanel()
	{
		PanelBuilder builder = EditPref.createPanelBuilder();
		
		EditPref.addPrefsSection("Final overrides", descEditPrefs, builder, getTriggerChannel());
	
		builder.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
		builder.nextLine();
		EditPref.addPrefsSection("View preferences", viewDescEditPrefs, builder, getTriggerChannel());
		
		JCheckBox useDefaultsCheckBox = new JCheckBox("Save as defaults");
		useDefaultsCheckBox.setModel(new ToggleButtonAdapter(saveAsDefaultModel));
		useDefaultsCheckBox.setToolTipText("Use these settings as defaults for new datalog tabs");
		
		// Keeps at least 20dlu of space between the view preferences and the checkbox.
		builder.appendRow(new RowSpec("max(20dlu;d)"));
		builder.nextRow();
		builder.appendRow(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
		builder.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
		// Spans six columns from column 1 and aligns right, so the builder's layout must have at
		// least six columns.
		builder.add(useDefaultsCheckBox, new CellConstraints(1, builder.getRow(), 6, 1, CellConstraints.RIGHT, CellConstraints.DEFAULT));
		
		builder.nextLine(2);
		return builder.getPanel();
	}
	
	private Component buildConverterPrefsPanel()
	{
		PanelBuilder builder = EditPref.createPanelBuilder();
		
		Iterator itr = convEditPrefsSections.iterator();
		EditPrefsSection section;
		while(itr.hasNext())
		{
			section = (EditPrefsSection)itr.next();
			
			EditPref.addPrefsSection(section, builder, getTriggerChannel());
			
			// Adds a related gap after every section, including the last one.
			builder.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
			builder.nextLine();
		}

		return builder.getPanel();
	}
}
