/*
 * Supplies a chart and table with the MAF compensation table of a MAFV3RecordModel, its x axis of
 * input frequencies, and an optional template column filled from built-in tables. The constructor
 * picks one of four static template option lists. The choice depends on the table version (V3/V4
 * or V5) and on whether the device is 1G. mafType then indexes into that list to fill the template
 * selector. Picking an entry copies its values into the template list, and the use template action
 * copies the template over the live data. The global adjustment dialog rescales every cell so that
 * each cell's combined correction is kept, and createTableActions must run before the popup menu
 * is shown.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.device.ecmlink.records.MAFV3Record;
import com.daldeno.ecmlink.device.ecmlink.records.MAFV5Record;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.gui.chart.ChtTblBuilder;
import com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.Float8SpinnerModel;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.InterpListValuesAction;
import com.daldeno.ecmlink.util.ui.SetListValuesAction;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.uif.builder.PopupMenuBuilder;
import com.jgoodies.uifextras.util.PopupAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * Chart/table data adapter for the V3, V4 and V5 MAF compensation table of a MAFV3RecordModel.
 */
public final class MAFV3DataAdapter extends ChtTblDataAdapter
{
	/**
	 * Property name fired by setMafType only when the type actually changes.
	 */
	public static final String PROPERTYNAME_MAF_TYPE = "mafType";

	public static final String HEADER_OUTPUT_ADJ = "Adj %";

   /**
    * Index into templateOptionsForMAFType; each list built in the static block holds seven option
    * sets, so 0 to 6 are the values it can look up.
    */
   Integer mafType = new Integer(0);

   /**
    * One holder returned on every request for the data column header model, so the header object
    * is shared rather than recreated.
    */
   final ValueModel dataColumnHeader = new ValueHolder(HEADER_OUTPUT_ADJ);

   final MAFV3RecordModel recordModel;

   /**
    * Chosen once in the constructor from the record version and device family, and not replaced
    * afterwards.
    */
   final ArrayList templateOptionsForMAFType;

   Action changeGlobalAction;

   Action zeroAction;

   Action useTemplateAction;

   Action hideTemplateAction;

   Action copyTableAction;
   Action pasteTableAction;

	/**
	 * Twenty values, padded to the table length by fillV3Template or fillV5Template; this is the
	 * Hacked 1G template offered to 1G devices.
	 */
	public static float[] GVR4_MAF_COMP_TABLE =
   {
	   11.33F, 9.38F, 7.42F, 5.47F, 5.47F, 5.47F, 4.3F, 3.13F, 2.93F, 2.74F,
	   2.54F, 2.34F, 2.73F, 3.12F, 3.51F, 3.9F, 3.32F, 2.73F, 2.15F, 1.56F
   };

	/**
	 * Sixteen values used as the Hacked 2G template; padding repeats the last value, 13, across
	 * the remaining cells.
	 */
	public static float[] HACKED_2G_MAF_COMP_TABLE =
   {
      57F, 48F, 39F, 30F, 27.5F, 25F, 23.5F, 22F, 20.75F, 19.5F, 18.25F, 17F, 16F, 15F, 14F, 13F
   };

   private static ArrayList templateOptionsForMAFType1GV3 = new ArrayList();

   private static ArrayList templateOptionsForMAFType2GV3 = new ArrayList();

   private static ArrayList templateOptionsForMAFType1GV5 = new ArrayList();

   private static ArrayList templateOptionsForMAFType2GV5 = new ArrayList();

   /**
    * Each list gets option sets for types 0 to 6, added in order, so a list position matches the
    * number passed to MAFTemplateOptions. Every set starts with None, and
    * handleNewTemplateSelectionIndex treats index 0 as no template.
    */
   static
   {
      MAFV2DataAdapter.MAFTemplateOptions mafTemplateOptions;

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 0 );
      mafTemplateOptions.addTemplate( "None", null );
      mafTemplateOptions.addTemplate( "Hacked 2G", fillV3Template( HACKED_2G_MAF_COMP_TABLE ) );
      templateOptionsForMAFType2GV3.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 0 );
      mafTemplateOptions.addTemplate( "None", null );
      mafTemplateOptions.addTemplate( "Hacked 1G", fillV3Template( GVR4_MAF_COMP_TABLE ) );
      templateOptionsForMAFType1GV3.add( mafTemplateOptions );

      // From type 1 on, the same option object is added to both the 1G and the 2G list, so only
      // type 0 differs between device families.
      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 1 );
      mafTemplateOptions.addTemplate( "None", null );
      templateOptionsForMAFType2GV3.add( mafTemplateOptions );
      templateOptionsForMAFType1GV3.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 2 );
      mafTemplateOptions.addTemplate( "None", null );
      templateOptionsForMAFType2GV3.add( mafTemplateOptions );
      templateOptionsForMAFType1GV3.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 3 );
      mafTemplateOptions.addTemplate( "None", null );
      templateOptionsForMAFType2GV3.add( mafTemplateOptions );
      templateOptionsForMAFType1GV3.add( mafTemplateOptions );

      // Type 4 offers the Hacked 2G table to 1G and 2G devices alike.
      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 4 );
      mafTemplateOptions.addTemplate( "None", null );
      mafTemplateOptions.addTemplate( "Hacked 2G", fillV3Template( HACKED_2G_MAF_COMP_TABLE ) );
      templateOptionsForMAFType2GV3.add( mafTemplateOptions );
      templateOptionsForMAFType1GV3.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 5 );
      mafTemplateOptions.addTemplate( "None", null );
      templateOptionsForMAFType2GV3.add( mafTemplateOptions );
      templateOptionsForMAFType1GV3.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 6 );
      mafTemplateOptions.addTemplate( "None", null );
      templateOptionsForMAFType2GV3.add( mafTemplateOptions );
      templateOptionsForMAFType1GV3.add( mafTemplateOptions );

      //
      // now add the ecm version 5 mappings
      //

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 0 );
      // Same layout as the V3 lists above, but the templates are padded to 28 entries to match the
      // V5 x axis.
      mafTemplateOptions.addTemplate( "None", null );
      mafTemplateOptions.addTemplate( "Hacked 2G", fillV5Template( HACKED_2G_MAF_COMP_TABLE ) );
      templateOptionsForMAFType2GV5.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 0 );
      mafTemplateOptions.addTemplate( "None", null );
      mafTemplateOptions.addTemplate( "Hacked 1G", fillV5Template( GVR4_MAF_COMP_TABLE ) );
      templateOptionsForMAFType1GV5.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 1 );
      mafTemplateOptions.addTemplate( "None", null );
      templateOptionsForMAFType2GV5.add( mafTemplateOptions );
      templateOptionsForMAFType1GV5.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 2 );
      mafTemplateOptions.addTemplate( "None", null );
      templateOptionsForMAFType2GV5.add( mafTemplateOptions );
      templateOptionsForMAFType1GV5.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 3 );
      mafTemplateOptions.addTemplate( "None", null );
      templateOptionsForMAFType2GV5.add( mafTemplateOptions );
      templateOptionsForMAFType1GV5.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 4 );
      mafTemplateOptions.addTemplate( "None", null );
      mafTemplateOptions.addTemplate( "Hacked 2G", fillV5Template( HACKED_2G_MAF_COMP_TABLE ) );
      templateOptionsForMAFType2GV5.add( mafTemplateOptions );
      templateOptionsForMAFType1GV5.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 5 );
      mafTemplateOptions.addTemplate( "None", null );
      templateOptionsForMAFType2GV5.add( mafTemplateOptions );
      templateOptionsForMAFType1GV5.add( mafTemplateOptions );

      mafTemplateOptions = new MAFV2DataAdapter.MAFTemplateOptions( 6 );
      mafTemplateOptions.addTemplate( "None", null );
      templateOptionsForMAFType2GV5.add( mafTemplateOptions );
      templateOptionsForMAFType1GV5.add( mafTemplateOptions );
   }

   /**
    * V3 and V4 records share the 40 entry template lists and V5 records use the 28 entry ones.
    * populateTemplateOptions then fills the selector for mafType 0 and selects None.
    */
   public MAFV3DataAdapter( MAFV3RecordModel recordModel )
   {
      super();
      this.recordModel = recordModel;
      construct( new String[] { HEADER_OUTPUT_ADJ, "99999" } );
      createLocalActions();

      if( recordModel.isV3MAFComp || recordModel.isV4MAFComp )
         templateOptionsForMAFType = ECMLinkDeviceMap.is1GDSMDevice( recordModel.deviceId ) ? templateOptionsForMAFType1GV3 : templateOptionsForMAFType2GV3;
      else if( recordModel.isV5MAFComp )
         templateOptionsForMAFType = ECMLinkDeviceMap.is1GDSMDevice( recordModel.deviceId ) ? templateOptionsForMAFType1GV5 : templateOptionsForMAFType2GV5;
      else
         templateOptionsForMAFType = null;

      populateTemplateOptions();
   }

   protected ValueModel createRowHeaderColumnHeaderModel()
   {
      return new ValueHolder( "In (hz)" );
   }

   protected ValueModel createDataColumnHeaderModel()
   {
      return dataColumnHeader;
   }

   protected ValueModel createTemplateColumnHeaderModel()
   {
      return new ValueHolder( "Templ" );
   }

   protected ValueModel createRawDataModel()
   {
      // Returns the live MafComp list of the record, so table edits and the local actions here
      // change the record data itself.
      return recordModel.mdlCompTbl;
   }

   /**
    * Pads a short table to the 40 point V3/V4 axis. Every slot is first filled with the last
    * value, then values is copied over the front, so GVR4 with 20 values leaves slots 20 to 39 at
    * 1.56. values must be non-empty and no longer than 40, or the indexing or arraycopy throws.
    */
   public static float[] fillV3Template( float[] values )
   {
      // 40 entries, padded with the last value
      float[] template = new float[40];
      Arrays.fill( template, values[values.length - 1] );
      System.arraycopy( values, 0, template, 0, values.length );
      return template;
   }

   /**
    * Same as fillV3Template, but for the 28 point V5 axis: HACKED_2G gives its 16 values, then 13
    * in slots 16 to 27.
    */
   public static float[] fillV5Template( float[] values )
   {
      // 28 entries, padded with the last value
      float[] template = new float[28];
      Arrays.fill( template, values[values.length - 1] );
      System.arraycopy( values, 0, template, 0, values.length );
      return template;
   }

   /**
    * Forty input frequencies, one per V3/V4 table cell: 50 Hz steps up to 300, then 100 Hz steps
    * up to 3600.
    */
   private static float[] v34xIndices =
   {
      0, 50, 100, 150, 200, 250, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300,
      1400, 1500, 1600, 1700, 1800, 1900, 2000, 2100, 2200, 2300, 2400, 2500, 2600, 2700,
      2800, 2900, 3000, 3100, 3200, 3300, 3400, 3500, 3600
   };

   /**
    * Boxed Float form of the V3/V4 axis used as the row header list, held statically and shared by
    * every instance.
    */
   static private ArrayListModel v34xFloatList = new ArrayListModel(
      Arrays.asList( ListUtil.convertToFloatArray(
         v34xIndices ) ) );

   /**
    * Twenty-eight frequencies for V5 tables, using the same steps but stopping at 2400.
    */
   private static float[] v5xIndices =
   {
      0, 50, 100, 150, 200, 250, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300,
      1400, 1500, 1600, 1700, 1800, 1900, 2000, 2100, 2200, 2300, 2400
   };

   static private ArrayListModel v5xFloatList = new ArrayListModel(
      Arrays.asList( ListUtil.convertToFloatArray( v5xIndices ) ) );

   protected ValueModel createRawRowHeaderModel()
   {
      // Row headers follow the record version, so their count matches the table length of 40 or
      // 28.
      return new ValueHolder( recordModel.isV5MAFComp ? v5xFloatList : v34xFloatList );
   }

   protected ValueModel createRawTemplateModel()
   {
      // A throwaway record of the matching version is built only to obtain a MafComp list of the
      // right length, which is then zeroed so the template starts empty.
      BaseRecord record = recordModel.isV5MAFComp ? (BaseRecord)new MAFV5Record( 3 ) : (BaseRecord)new MAFV3Record( 3 );
      List compData = (List)record.getField( "MafComp" ).getValue();
      Collections.fill( compData, new Float( 0.0f ) );
      ValueHolder model = new ValueHolder( compData );
      return model;
   }

   /**
    * A missing option set, a negative index or an index past the template count all fall back to
    * 0. At 0 the template list is zeroed; any other index copies that template's values in. The
    * use and hide template actions and the template column are on only when a real template is
    * selected.
    */
   protected void handleNewTemplateSelectionIndex( int selectedIndex )
   {
      MAFV2DataAdapter.MAFTemplateOptions templateOptions;
      templateOptions = (MAFV2DataAdapter.MAFTemplateOptions)templateOptionsForMAFType.get( mafType );

      if( templateOptions == null || selectedIndex < 0 )
      {
         selectedIndex = 0;
      }
      else if( selectedIndex >= templateOptions.getTemplateValuesSize() )
      {
         selectedIndex = 0;
      }

      if( selectedIndex == 0 )
      {
         Collections.fill( (List)rawTemplateModel.getValue(), new Float( 0.0f ) );
      }
      else
      {
         Number[] mafCompDS = templateOptions.getTemplateValues( selectedIndex );
         ListUtil.setContents( (List)rawTemplateModel.getValue(), mafCompDS );
      }

      boolean isOn = selectedIndex != 0;
      getUseTemplateAction().setEnabled( isOn );
      getHideTemplateAction().setEnabled( isOn );

      setTemplateVisible( isOn );
   }

   /**
    * Moves a value by the Float8Field's own step size: delta true gives the next step up, false
    * the previous step.
    */
   protected Number calculateNextRawValue( Number currentValue, boolean delta )
   {
      Float8Field field = (Float8Field)recordModel.mdlCompTbl.getSubject();
      return delta ? field.nextStepValue( (Float) currentValue ) :
         field.previousStepValue( (Float) currentValue );
   }

   public float[] getXIndices()
   {
      return recordModel.isV5MAFComp ? v5xIndices : v34xIndices;
   }

   /**
    * Reads the list captured when the persisted models were created, not the live table, so the
    * result can differ from the edited values.
    */
   public float[] getPersistedValuesCopy()
   {
      List list = recordModel.persistedMdlCompTbl.getLocalArrayListValue();
      float[] ret = new float[list.size()];
      for( int i = 0; i < ret.length; i++ )
      {
         ret[i] = ((Number)list.get( i )).floatValue();
      }
      return ret;
   }

   /**
    * Shows generated values as the template. The selector is set to None first, then the values
    * are written, and the template actions and column are switched on here, because the None entry
    * by itself marks no template as chosen.
    */
   public void setGeneratedTemplateData( float[] values )
   {
      Float[] templateData = ListUtil.convertToFloatArray( values );

      // set the combo drop down to None Template, set the raw template data, inform the UI
      setTemplateSelectionIndex( null, new Integer( 0 ) );
      ListUtil.setContents( (List)rawTemplateModel.getValue(), templateData );
      getUseTemplateAction().setEnabled( true );
      getHideTemplateAction().setEnabled( true );
      setTemplateVisible( Boolean.TRUE );
   }

   /**
    * Always a precision of 1
    */
   protected int getDataPrec()
   {
      return 1;
   }

   /**
    * Reads the option set at mafType, so mafType must already hold the wanted type; the selector
    * names are replaced and None is selected.
    */
   private void populateTemplateOptions()
   {
      MAFV2DataAdapter.MAFTemplateOptions templateOptions;
      templateOptions = (MAFV2DataAdapter.MAFTemplateOptions)templateOptionsForMAFType.get( mafType );

      setTemplateSelectionNames( templateOptions.getTemplateNames() );
      // use None template!
      setTemplateSelectionIndex( null, new Integer( 0 ) );
   }

   public Integer getMafType()
   {
      return mafType;
   }

   /**
    * Sets the MAF type, which also repopulates the templates.
    */
   public void setMafType( Integer mafType )
   {
      Integer oldValue = this.mafType;
      if( !oldValue.equals( mafType ) )
      {
         this.mafType = mafType;
         populateTemplateOptions();
         firePropertyChange( PROPERTYNAME_MAF_TYPE, oldValue, mafType );
      }
   }

   public Action getUseTemplateAction()
   {
      return useTemplateAction;
   }

   public Action getHideTemplateAction()
   {
      return hideTemplateAction;
   }

   public Action getZeroAction()
   {
      return zeroAction;
   }

   public Action getChangeGlobalAction()
   {
      return changeGlobalAction;
   }

   /**
    * The menu is rebuilt through buildPopupMenu on every popup and is bound to the given table.
    */
   MouseListener getPopupListener( final HandyJTable dataTable )
   {
      return new PopupAdapter( true )
      {
         protected JPopupMenu buildPopupMenu( MouseEvent e )
         {
            return MAFV3DataAdapter.this.buildPopupMenu( dataTable );
         }
      };
   }

   /**
    * The interpolate and set values actions are created per menu because they act on dataTable;
    * the other entries are the shared actions. copyTableAction and pasteTableAction stay null
    * until createTableActions has run.
    */
   private JPopupMenu buildPopupMenu( HandyJTable dataTable )
   {
      PopupMenuBuilder builder = new PopupMenuBuilder( ( String )null );

      builder.add( copyTableAction );
      builder.add( pasteTableAction );
      builder.addSeparator();
      builder.add( hideTemplateAction );
      builder.add( useTemplateAction );
      builder.addSeparator();
      InterpListValuesAction interpListAction = new InterpListValuesAction( dataTable );
      ECMLinkResources.configureAction( interpListAction, "interpTableValues" );
      builder.add( interpListAction );
      SetListValuesAction setListValuesAction = new SetListValuesAction( dataTable );
      ECMLinkResources.configureAction( setListValuesAction, "setTableValues" );
      builder.add( setListValuesAction );
      builder.addSeparator();
      builder.add( changeGlobalAction );
      builder.add( zeroAction );
      return builder.getPopupMenu();
   }

   /**
    * Each action's resource key also names the branch that DispatchingAction runs.
    */
   private void createLocalActions()
   {
      zeroAction = new DispatchingAction( "zeroAdjustments" );
      ECMLinkResources.configureAction( zeroAction, "zeroAdjustments" );

      changeGlobalAction = new DispatchingAction( "changeGlobalMAF" );
      ECMLinkResources.configureAction( changeGlobalAction, "changeGlobalMAF" );

      useTemplateAction = new DispatchingAction( "useTemplate" );
      ECMLinkResources.configureAction( useTemplateAction, "useTemplate" );

      hideTemplateAction = new DispatchingAction( "hideTemplate" );
      ECMLinkResources.configureAction( hideTemplateAction, "hideTemplate" );
   }

   /**
    * Takes copy and paste from the built data table, so the ChtTblBuilder must already have made
    * its table.
    */
   void createTableActions( ChtTblBuilder chartDataBuilder )
   {
      copyTableAction = chartDataBuilder.getDataTable().getCopyAction();
      ECMLinkResources.configureAction( copyTableAction, "copyTable" );

      pasteTableAction = chartDataBuilder.getDataTable().getPasteAction();
      ECMLinkResources.configureAction( pasteTableAction, "pasteTable" );

   }

   /**
    * Routes each of the four local actions by the key it was created with.
    */
   private class DispatchingAction extends AbstractAction
   {
      private final String res;

      DispatchingAction( String res )
      {
         this.res = res;
      }

      public void actionPerformed( ActionEvent ae )
      {
         // Keys are compared by reference, which matches because createLocalActions passes the
         // same string literals and Java interns literals. zeroAdjustments sets every cell to 0.
         // useTemplate copies the template list over the data list, which must be at least as
         // long. hideTemplate selects None.
         if( res == "changeGlobalMAF" )
            doScaleAction();
         else if( res == "zeroAdjustments" )
            Collections.fill( (List)rawDataModel.getValue(), new Float( 0.0f ) );
         else if( res == "useTemplate" )
            Collections.copy( (List)rawDataModel.getValue(), (List)rawTemplateModel.getValue() );
         else if( res == "hideTemplate" )
            MAFV3DataAdapter.this.setTemplateSelectionIndex( null, new Integer( 0 ) );
      }
   }

   /**
    * Lets the user change the global adjustment while keeping each cell's combined correction.
    * With global G and cell value j, the product (100+G)(100+j) stays the same.
    */
   void doScaleAction()
   {
      String origValue = (String)recordModel.mdlGlobalMAFAdj.getValue();
      String avgValue;
      List data = (List)rawDataModel.getValue();

      // get the midpoint of the scaled range
      float scalar = XFormatter.parse( origValue );
      // The midpoint is offered as a suggestion. A global of 5 gives a scalar of 1.05, and cells 0
      // and 20 map to 1.05 and 1.26, so avgValue is 15.5.
      scalar = ( scalar + 100.0f ) / 100.0f;
      float low = Float.MAX_VALUE;
      float high = Float.MIN_VALUE;
      for( int i = 0; i < data.size(); ++i )
      {
         float j = ((Number)data.get( i )).floatValue();
         j = ( j + 100.0f ) * scalar;
         j /= 100.0f;
         if( j < low ) low = j;
         if( j > high ) high = j;
      }

      avgValue = Float.toString( ( ( ( low + high ) / 2.0f ) * 100.0f ) - 100.0f );
      // The spinner is bound to mdlGlobalMAFAdj for the dialog and unplugged in the finally block,
      // whatever the outcome.
      Float8SpinnerModel spinnerModel = new Float8SpinnerModel( recordModel.mdlGlobalMAFAdj );
      boolean success = false;

      try
      {
         MAFScaleDialog dialog = new MAFScaleDialog( MainModel.getDefaultParentFrame(), origValue, avgValue, spinnerModel );
         dialog.open();

         if( !dialog.hasBeenCanceled() )
         {
            float startValue = XFormatter.parse( origValue );
            float endValue = dialog.getNewScalar();

            // Cells are rescaled only when the value changed. Going from 5 to 10 gives a ratio of
            // 105/110, so a cell of 20 becomes 120 times 0.9545 minus 100, about 14.55. The
            // product is kept, since 110 times 114.55 still equals 105 times 120.
            if( startValue != endValue )
            {
               startValue = startValue + 100.0f;
               endValue = endValue + 100.0f;
               float ratio = startValue / endValue;

               for( int i = 0; i < data.size(); ++i )
               {
                  float j = ((Number)data.get( i )).floatValue();
                  j = j + 100.0f;
                  j *= ratio;
                  j = j - 100.0f;
                  data.set( i, new Float( j ) );
               }
            }
            // Set even when the value did not change, so a confirmed dialog never reverts the
            // global adjustment.
            success = true;
         }
      }
      finally
      {
         spinnerModel.unplug();
         // After a cancel or an exception, the global adjustment is put back to the value it had
         // before the dialog opened.
         if( !success )
         {
            recordModel.mdlGlobalMAFAdj.setValue( origValue );
         }
      }
   }

}
