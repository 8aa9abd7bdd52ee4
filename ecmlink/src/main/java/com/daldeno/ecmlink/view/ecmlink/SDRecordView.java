/*
 * Builds the Speed Density settings form: a displacement spinner, a link to the inputs tab, a MAF
 * link or enable checkbox, Detach and Track toggles, and the VE table below them. buildPanel must
 * run first, since it calls initComponents, which creates the table adapter, builder, renderer,
 * popup menu and the labels that updateEnabledValue recolors whenever the MAP pin, MAP select or
 * base MAF value changes. The ValueHolders mdlDetached and mdlTrackData are shared by the toggle
 * buttons and the popup check actions. Their listeners either move the table's scroll pane into a
 * separate dialog and back, or bind the table selection to live RPM and MAP chains from the parent
 * datalog tab's dataset.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.data.Dataset;
import com.daldeno.ecmlink.device.data.DisplayChain;
import com.daldeno.ecmlink.device.data.DisplaySet;
import com.daldeno.ecmlink.device.data.LocationTOC;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV3Record;
import com.daldeno.ecmlink.device.records.ColorMapEntry;
import com.daldeno.ecmlink.gui.chart.TblBuilder;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.InterpTableValuesAction;
import com.daldeno.ecmlink.util.ui.SetTableValuesAction;
import com.daldeno.ecmlink.view.main.DatalogTab;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif.action.ToggleAction;
import com.jgoodies.uif.application.Application;
import com.jgoodies.uifextras.util.ActionLabel;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.table.TableCellRenderer;

public class SDRecordView extends AbstractRecordView {
   // installed by buildPanel()
   private JSpinner spnrDisplacement;
   private JLabel lblDisp;

   private JLabel lblDispUnits;
   private JToggleButton btnDetach;
   private JToggleButton btnTrack;

   ActionLabel inputsTabActionLabel;
   ActionLabel mafTabActionLabel;
   JCheckBox cbSDEnable;

   private final SDRecordModel model;
   private final SettingsTab parentTab;
   private final SDTab parentSubTab;

   private SDTableAdapter tableAdapter;
   TblBuilder tblBuilder;

   private JScrollPane veTablePane;
   /**
    * Saved by buildPanel so a reattached table returns to the same cell span.
    */
   private CellConstraints veTablePaneCC;

   /**
    * Shared by the Detach button and the popup check action; each change runs
    * handleDetachedChange.
    */
   ValueHolder mdlDetached = new ValueHolder(false);
   ToggleAction actionDetach;
   DetachedTableDialog detachedDialog;
   /**
    * Observes the "tabName" property. Its bean is the parent tab only while the table is detached
    * and null otherwise, and it is handed to the popout dialog.
    */
   PropertyAdapter detachedNameAdapter = new PropertyAdapter(null, "tabName", true);

   /**
    * Shared by the Track button and the popup check action; true means the table selection follows
    * live datalog values.
    */
   ValueHolder mdlTrackData = new ValueHolder(false);
   ToggleAction trackDataAction;
   TableSelectionDataAdapter tableSelectionAdapter;

   /**
    * These colors indicate the efficiency of the VE cell.
    */
   ColorMapEntry[] veColorMap = {
         new ColorMapEntry( 50.0f, 0x0000f0f0 ),
         new ColorMapEntry( 62.0f, 0x000097EE ),
         new ColorMapEntry( 75.0f, 0x0000ff00 ),
         new ColorMapEntry( 82.0f, 0x00FFFA88 ),
         new ColorMapEntry( 89.0f, 0x00FFFA00 ),
         new ColorMapEntry( 95.0f, 0x00FFC800 ),
         new ColorMapEntry( 115.0f, 0x00ff0000 )
   };

   /**
    * Set by updateEnabledValue: true only when both MAP values are nonzero and, when isV2SD is
    * false, the base MAF value is also 6.
    */
   ValueHolder enabledHolder = new ValueHolder(false);


   /**
    * Only stores its arguments; all components are created later by buildPanel.
    */
   public SDRecordView( SDRecordModel model, SettingsTab parentTab, SDTab parentSubTab ) {
      this.model = model;
      this.parentTab = parentTab;
      this.parentSubTab = parentSubTab;
   }

   /**
    * Valid only after buildPanel has run, because tblBuilder is created in initComponents.
    */
   public Component getDefaultFocusComponent() {
      return tblBuilder.getDataTable();
   }

   private void initComponents() {
      // The adapter must exist before the builder, and the table actions are created before
      // initTable adds the renderer and popup entries to the same table.
      tableAdapter = new SDTableAdapter( model );
      tblBuilder = new TblBuilder( tableAdapter );
      tableAdapter.createTableActions( tblBuilder );
      initTable();

      lblDisp = new JLabel( "Engine displacement:" );
      lblDispUnits = new JLabel( "L" );
      spnrDisplacement = DialogUtil.createSpinnerTextField( model.mdlDisplacement, "Engine displacement, in liters" );

      Action action = parentTab.createTabAction( ECUIOTab.class );
      inputsTabActionLabel = new ActionLabel( action );

      // Exactly one of mafTabActionLabel and cbSDEnable is created, chosen by whether the model
      // has a base MAF value; the other stays null.
      if ( model.mdlPersistedBaseMaf != null ) {
         Action mafAction = parentTab.createTabAction( MAFV3Tab.class );
         mafTabActionLabel = new ActionLabel( mafAction );
      }
      else {
         cbSDEnable = BasicComponentFactory.createCheckBox( model.mdlSDEnable, "Enable Speed Density" );
         cbSDEnable.setToolTipText( "Must be checked in order to enable SD operation" );
      }

      // One shared listener recomputes the labels and enablement when any of the watched values
      // changes.
      PropertyChangeListener listener = new PropertyChangeListener() {
         public void propertyChange( PropertyChangeEvent evt ) {
            updateEnabledValue();
         }
      };

      // trigger cb enable changes when any key values update
      model.mdlPersistedMAPInputX.addValueChangeListener( listener );
      model.mdlPersistedMAPSelect.addValueChangeListener( listener );
      if ( model.mdlPersistedBaseMaf != null )
         model.mdlPersistedBaseMaf.addValueChangeListener( listener );

      // set starting value
      updateEnabledValue();

      // The button is bound to mdlDetached and then given the shared, lazily created action, so
      // the button, the popup item and the model show one state. setIcon(null) drops any icon the
      // configured action put on the button.
      btnDetach = DialogUtil.createToggleButton( mdlDetached, "Detach" );
      btnDetach.setAction( getDetachedToggleAction() );
      btnDetach.setIcon( null );

      btnTrack = DialogUtil.createToggleButton( mdlTrackData, "Track" );
      btnTrack.setAction( getTrackDataToggleAction() );
   }

   private void initTable() {
      HandyJTable jtb = tblBuilder.getDataTable();
      // Built from the table and the model's RPM and psia index arrays; tracking later feeds it
      // live data through registerModels.
      tableSelectionAdapter = new TableSelectionDataAdapter( jtb, SDTableAdapter.getRPMIndices( model ), SDTableAdapter.getPsiaIndices( model ) );

      tblBuilder.addDefaultValueChangeActions( jtb, true );

      // Wraps the table's existing String renderer, giving the new renderer veColorMap, the
      // volatile and persisted VE lists and the number of RPM indices.
      TableCellRenderer baseCellRenderer = jtb.getDefaultRenderer( String.class );
      NumberStringCellRenderer cellRenderer = new NumberStringCellRenderer( baseCellRenderer, veColorMap, model.volatileVETableList, model.persistedVETableList, SDTableAdapter.getRPMIndices( model ).length );
      jtb.setDefaultRenderer( String.class, cellRenderer );

      // Popup entries appear in the order added: reset, save, separator, interpolate, set values,
      // separator, detach, track.
      tableAdapter.addPopupAction( parentSubTab.getResetTabAction() );
      tableAdapter.addPopupAction( parentSubTab.getSaveTabAction() );
      tableAdapter.addPopupAction( null );     // tells the adapter to insert a separator

      InterpTableValuesAction interpTableValuesAction = new InterpTableValuesAction( jtb, SDTableAdapter.getRPMIndices( model ), SDTableAdapter.getPsiaIndices( model ) );
      ECMLinkResources.configureAction( interpTableValuesAction, "interpTableValues" );
      tableAdapter.addPopupAction( interpTableValuesAction );

      SetTableValuesAction setTableValuesAction = new SetTableValuesAction( jtb );
      ECMLinkResources.configureAction( setTableValuesAction, "setTableValues" );
      tableAdapter.addPopupAction( setTableValuesAction );

      // add the detach/attach action
      tableAdapter.addPopupAction( null );      // tells the adapter to insert a separator
      // These are the same lazily created actions the buttons use, so the popup check items follow
      // the same state.
      tableAdapter.addPopupAction( getDetachedToggleAction() );
      tableAdapter.addPopupAction( getTrackDataToggleAction() );

      jtb.addMouseListener( tableAdapter.getPopupListener() );
   }

   /**
    * Setting the value fires the listener added in getDetachedToggleAction, which does the actual
    * move.
    */
   public void setDetached( boolean detach ) {
      mdlDetached.setValue( detach );
   }

   public boolean isDetached() {
      return mdlDetached.booleanValue();
   }

   /**
    * Both initTable and initComponents call this; the null check keeps a single action and a
    * single listener on mdlDetached.
    */
   ToggleAction getDetachedToggleAction() {
      if ( actionDetach == null ) {
         actionDetach = ToggleAction.createCheck( mdlDetached );
         ECMLinkResources.configureAction( actionDetach, "detach" );

         mdlDetached.addValueChangeListener( new PropertyChangeListener() {
            public void propertyChange( PropertyChangeEvent evt ) {
               handleDetachedChange();
            }
         } );
      }

      return actionDetach;
   }

   /**
    * The detachedDialog null checks make repeated true or false values harmless, so the pane moves
    * only on a real state change.
    */
   protected synchronized void handleDetachedChange() {
      if ( isDetached() ) {
         if ( detachedDialog == null ) {
            detachedNameAdapter.setBean( parentTab );

            // A component has only one parent, so the pane is removed here before the dialog takes
            // it; revalidate and repaint relay out the form without it.
            getPanel().remove( veTablePane );
            getPanel().revalidate();
            getPanel().repaint();

            detachedDialog = DetachedTableDialog.createPopoutDialog( Application.getDefaultParentFrame() );
            detachedDialog.setPopoutControls( detachedNameAdapter, "Speed Density VE Table", mdlDetached, veTablePane );
            detachedDialog.open();
         }
      }
      else {
         if ( detachedDialog != null ) {
            // Unbinding the adapter stops the closed dialog from following the tab name.
            detachedNameAdapter.setBean( null );

            detachedDialog.reallyClose();
            detachedDialog = null;

            // Reinserts the pane with the constraints saved in buildPanel.
            getPanel().add( veTablePane, veTablePaneCC );
            getPanel().revalidate();
            getPanel().repaint();
         }
      }
   }

   public void setTrackData( boolean value ) {
      mdlTrackData.setValue( value );
   }

   public boolean isTrackData() {
      return mdlTrackData.booleanValue();
   }

   /**
    * Created once, like the detach action, so one listener calls handleTrackDataChange.
    */
   ToggleAction getTrackDataToggleAction() {
      if ( trackDataAction == null ) {
         trackDataAction = ToggleAction.createCheck( mdlTrackData );
         ECMLinkResources.configureAction( trackDataAction, "trackData" );

         mdlTrackData.addValueChangeListener( new PropertyChangeListener() {
            public void propertyChange( PropertyChangeEvent evt ) {
               handleTrackDataChange();
            }
         } );
      }

      return trackDataAction;
   }

   /**
    * Turning tracking on tries to connect with error dialogs shown; turning it off drops the
    * registered display models from the selection adapter.
    */
   protected synchronized void handleTrackDataChange() {
      if ( isTrackData() ) {
         reconnectTracking(true);
      }
      else {
         tableSelectionAdapter.deregisterModels();
      }
   }

   /**
    * Reads the MAP input pin and maps it to a location name. In the parent datalog tab's active
    * dataset it then finds the RPM chain and the MAP chain that uses that location. Both go into a
    * new DisplaySet, which is handed to the selection adapter. visible decides whether each
    * failure shows an error dialog. Any return or exception before success leaves success false,
    * and the finally block then clears the track flag. That fires handleTrackDataChange, which
    * deregisters the adapter.
    */
   protected void reconnectTracking(boolean visible) {
      boolean success = false;

      try {
         // A pin value of 0 means unassigned; updateEnabledValue uses the same test.
         int inputPin = ((Number) model.mdlPersistedMAPInputX.getValue()).intValue();
         if ( inputPin == 0 ) {
            if ( visible )
               MainModel.showErrorMessage( "Input pin for MAP sensor has not been assigned.", "Error" );

            return;
         }

         // A null entry means the pin has no known location name.
         String locName = MiscBitsV3Record.INPUT_X_TO_LOCNAME[inputPin];
         if ( locName == null ) {
            if ( visible )
               MainModel.showErrorMessage( "Invalid input pin selected for MAP sensor.", "Error" );

            return;
         }

         DatalogTab datalogTab = parentTab.getParentDatalogTab();
         if ( datalogTab == null ) {
            if ( visible )
               MainModel.showErrorMessage( "Can't find associated datalog tab.", "Error" );

            return;
         }

         Dataset dataset = datalogTab.getDataset();
         // Holds the dataset's monitor through the lookup and registration, so other code locking
         // the dataset cannot change it midway.
         synchronized ( dataset ) {
            LocationTOC locationTOC;
            locationTOC = dataset.getMainDataTOC();
            if ( locationTOC == null ) {
               if ( visible )
                  MainModel.showErrorMessage( "No active datalog found.  You must start a datalog first.", "Error" );

               return;
            }

            // Chains are rebuilt from the current table of contents on each connect.
            List chains = DisplayChain.generateDisplayChains( locationTOC, false );

            // search for existing RPM chain
            DisplayChain rpmChain = DisplayChain.findChainByOutputType( chains, "data.sys.rpm" );
            // A missing RPM chain ends without a message, though the finally block still turns
            // tracking off.
            if ( rpmChain == null )
               return;

            // now search for an MAP chain
            List mapChains = DisplayChain.findChainsByOutputType( chains, "data.sys.airpsia" );
            DisplayChain mapChain = null;

            // now scan through it to find a match for MAP input pin
            Iterator it = mapChains.iterator();
            // Stops at the first MAP chain that uses the pin's location name; with several
            // matches, the earliest in list order wins.
            while ( it.hasNext() && mapChain == null ) {
               DisplayChain testChain = (DisplayChain) it.next();
               if ( testChain.usesAssignedLocationName( locName ) )
                  mapChain = testChain;
            }

            if ( mapChain == null ) {
               if ( visible )
                  MainModel.showErrorMessage( "Can not find log item for MAP sensor in log file.", "Error" );
               return;
            }

            DisplaySet displaySet = new DisplaySet();
            try {
               displaySet.registerModels( dataset, datalogTab.getConverterPrefs() );

               List chainList = new ArrayList();
               chainList.add( rpmChain );
               chainList.add( mapChain );
               // RPM goes first in the chain list, MAP second.
               displaySet.setDisplayChains( chainList );

            }
            catch (Exception e) {
               if ( visible )
                  MainModel.showErrorMessage( "Internal error: " + e.getMessage(), "Error" );

               // Undoes any models that registerModels attached before the failure.
               displaySet.deregisterModels();

               return;
            }

            // The datalog tab's text display time model is passed along with the set.
            tableSelectionAdapter.registerModels( displaySet, datalogTab.getTextDisplayTimeModel() );
            success = true;
         } // end synchronized (dataset)
      }
      finally {
         if ( !success ) {
            setTrackData( false );
         }
      }
   }

   /**
    * Recomputes readiness and label text from the persisted MAP pin, the MAP select and, when
    * isV2SD is false, the base MAF value. Example: with isV2SD false, base MAF 6, pin 3 and select
    * 1, enableCB is true and both labels turn blue, reading "Edit MAP input pin & type…" and "Edit
    * MAF Comp…". With pin 0 instead, the inputs label turns red and reads "Assign MAP input pin…".
    */
   void updateEnabledValue() {
      boolean nonElBMwC_value = !model.isV2SD;

      // When isV2SD is true the base MAF test counts as passed; otherwise it requires the value 6.
      boolean baseMAFNonElBMwC = nonElBMwC_value
            ? (((Number) model.mdlPersistedBaseMaf.getValue()).intValue() == 6)
            : true;

      boolean mapPinSet = ((Number) model.mdlPersistedMAPInputX.getValue()).intValue() != 0;
      boolean mapSelectSet = ((Number) model.mdlPersistedMAPSelect.getValue()).intValue() != 0;
      boolean enableCB = (!nonElBMwC_value || baseMAFNonElBMwC) && mapPinSet && mapSelectSet;
      enabledHolder.setValue( enableCB );

      // With both values nonzero the label shows blue edit text; otherwise red text names exactly
      // what is missing.
      if ( mapPinSet && mapSelectSet ) {
         inputsTabActionLabel.setForeground( Color.BLUE );
         inputsTabActionLabel.setText( "Edit MAP input pin & type…" );
      }
      else {
         inputsTabActionLabel.setForeground( Color.RED );
         String msg = "";
         if ( !mapPinSet && !mapSelectSet )
            msg = "input pin & type";
         else if ( !mapPinSet )
            msg = "input pin";
         else
            msg = "sensor type";

         inputsTabActionLabel.setText( "Assign MAP "+ msg +"…" );
      }

      // When isV2SD is false only the MAF label changes; otherwise the checkbox is enabled only
      // while both MAP values are set.
      if ( nonElBMwC_value ) {
         if ( !baseMAFNonElBMwC ) {
            mafTabActionLabel.setForeground( Color.RED );
            mafTabActionLabel.setText( "Set BaseMAF type to Speed Density…" );
         }
         else {
            mafTabActionLabel.setForeground( Color.BLUE );
            mafTabActionLabel.setText( "Edit MAF Comp…" );
         }
      }
      else {
         boolean nonMafState = mapPinSet && mapSelectSet;
         cbSDEnable.setEnabled( nonMafState );
      }
   }


   // ---------------------------------------------------------------------------------------------


   /**
    * Build and answer a customized form panel.
    * Invoked to create the panel of the form's center region.
    *
    * @return the built panel
    */
   protected JComponent buildPanel() {
      // Must come first: it creates every component and the table pane placed below.
      initComponents();

      // Create a list of the column widths/gaps.  Rows are created below as needed
      ArrayList alCols = new ArrayList();
      alCols.add( DialogUtil.INDENT_COLSPEC );
      alCols.add( DialogUtil.RIGHT_PREF_NOGROW_COLSPEC );   // labels
      alCols.add( DialogUtil.LABEL_COMPONENT_GAP_COLSPEC );
      alCols.add( DialogUtil.FILL_PREF_NOGROW_COLSPEC );   // components (left justified)
      alCols.add( DialogUtil.LABEL_COMPONENT_GAP_COLSPEC );
      alCols.add( DialogUtil.LEFT_PREF_NOGROW_COLSPEC );   // labels
      alCols.add( DialogUtil.RELATED_COLUMN_GAP_COLSPEC );
      alCols.add( DialogUtil.FILL_PREF_NOGROW_COLSPEC ); // components (left justified)
      alCols.add( DialogUtil.RELATED_COLUMN_GAP_COLSPEC );
      alCols.add( DialogUtil.FILL_PREF_NOGROW_COLSPEC );
      alCols.add( DialogUtil.GLUE_COLSPEC );
      alCols.add( DialogUtil.FILL_PREF_NOGROW_COLSPEC );  // right justified
      alCols.add( DialogUtil.FILL_PREF_NOGROW_COLSPEC );  // right justified

      // Leaving the rows blank for now
      ArrayList alRows = new ArrayList();

      // create the builder
      FormLayout layout = DialogUtil.createFormLayout( alCols, alRows );
      PanelBuilder builder = new PanelBuilder( layout );
      builder.getPanel().setOpaque( false ); // we'll use the parent's color

      // get a cell constraints used for setting alignment
      CellConstraints cc = new CellConstraints();

      // Groups columns 12 and 13 so the Detach and Track buttons get equal widths.
      layout.setColumnGroups( new int[][] { { 12, 13 } } );  // for the detach/track buttons

      // start adding stuff
      builder.appendRow( prefRowSpec ); builder.appendRow( postSepGap );
      // Each line appends a content row and a gap row, and nextLine(2) steps over both.
      builder.setColumn( 1 );
      builder.addSeparator( "Speed Density Configuration" );

      // Column trace for this line: label at 2, spinner 4, units 6, inputs link 8, MAF link or
      // checkbox 10, Detach 12 and Track 13; the columns between them are gaps.
      builder.nextLine( 2 ); builder.setColumn( 2 );
      builder.appendRow( prefRowSpec ); builder.appendRow( interCompGap );
      builder.add( lblDisp );
      builder.nextColumn( 2 );
      builder.add( spnrDisplacement );
      builder.nextColumn( 2 );
      builder.add( lblDispUnits );

      // add the Inputs tab hyperlink here
      builder.nextColumn( 2 );
      builder.add( inputsTabActionLabel );

      builder.nextColumn( 2 );
      // Shows the MAF link unless isV2SD is true, in which case the enable checkbox goes here.
      if ( !model.isV2SD )
         builder.add( mafTabActionLabel );
      else
         builder.add( cbSDEnable );

      builder.nextColumn( 2 );
      builder.add( btnDetach, cc.xyw( builder.getColumn(), builder.getRow(), 1, CellConstraints.FILL, CellConstraints.FILL ) );
      builder.nextColumn();
      builder.add( btnTrack, cc.xyw( builder.getColumn(), builder.getRow(), 1, CellConstraints.FILL, CellConstraints.FILL ) );

      // now add the primary table
      builder.nextLine( 2 ); builder.setColumn( 2 );
      builder.appendRow( DialogUtil.FILL_DEFAULT_GROW_ROWSPEC ); builder.appendRow( interCompGap );
      veTablePane = tblBuilder.getDataTableWithScrollPane();
      veTablePaneCC = new CellConstraints();
      // Spans getColumnCount() - 1 columns starting at column 2, that is 12 of the 13, so the
      // table covers columns 2 through 13.
      veTablePaneCC.xyw( builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1 );
      builder.add( veTablePane, veTablePaneCC );

      // Leaves the builder on a fresh line after the table.
      builder.nextLine( 2 ); builder.setColumn( 2 );

      return builder.getPanel();
   }

}
