/*
 * Feeds the shared chart-and-table editor with the MAF compensation list. It supplies three
 * things: a row header of nine fixed input frequencies, the live compensation values taken from
 * MAFV2RecordModel, and a template column chosen per MAF type. Values are stored as percent
 * adjustments, and a filter on the data plug turns them into output frequencies and back while the
 * frequency display type is active. Template choices come from a static table looked up by
 * mafType, so changing the type repopulates the names and resets the selection to None. Menu and
 * button actions zero the data, copy the template over it, or hide the template.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.records.MAFV2Record;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.ObjectListFilter;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.InterpListValuesAction;
import com.daldeno.ecmlink.util.ui.SetListValuesAction;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.uif.action.ToggleAction;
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

public final class MAFV2DataAdapter extends ChtTblDataAdapter
{
  //PUBLICS
  public static final String PROPERTYNAME_MAF_TYPE = "mafType";
  /**
   * Display type values; the radio toggles write these into the displayType property, and the
   * output filter compares against them with equals.
   */
  public static final Integer DISPLAY_TYPE_PERCENT = new Integer(0);
  public static final Integer DISPLAY_TYPE_FREQUENCY = new Integer(1);

  public static final String HEADER_OUTPUT_ADJ = "Adj %";
  public static final String HEADER_OUTPUT_FREQ = "Out (hz)";

  //PRIVATES
  //0=hacked 1g, 1=hacked 2g/evo8, 2=stock vr4
  Integer mafType = new Integer(1);
  /**
   * One shared header model whose text handleNewDisplayType switches between the two header
   * constants, so the column title follows the unit being shown.
   */
  ValueModel dataColumnHeader = new ValueHolder(HEADER_OUTPUT_ADJ);
  ListModelPlug mdlCompTbl;
  final MAFV2RecordModel recordModel;

  Action zeroAction;
  Action useTemplateAction;
  Action hideTemplateAction;
  ToggleAction percentToggleAction;
  ToggleAction frequencyToggleAction;

  //STATICS

  private static ArrayList templateOptionsForMAFType = new ArrayList();
  //converts percent adjustments to output frequencies when in frequency display mode
  private ObjectListFilter localOutputFilter = new ObjectListFilter() {
      // Percent to frequency: output is the row's input frequency times (1 + adj / 100). Row 2
      // (250 Hz) holding 10 shows 250 * 110 / 100 = 275; in percent mode the value passes through
      // unchanged.
      public Object filter(Object obj, int index) {
        float floatValue = ( (Number) obj).floatValue();
        if (DISPLAY_TYPE_FREQUENCY.equals(getDisplayType())) {
          floatValue = xIndices[index] * ( (floatValue + 100) / 100);
        }
        return new Float(floatValue);
      }

      public Object unfilter(Object obj, int index, Object currentVal) throws
          Exception {
        float f = ( (Number) obj).floatValue();
        if (DISPLAY_TYPE_FREQUENCY.equals(getDisplayType()) &&
            xIndices[index] > 0) {
          // Inverse of filter: 275 typed on row 2 becomes 100 * (275 / 250) - 100 = 10. The
          // xIndices check keeps a zero input frequency from dividing by zero, and such a row then
          // stores the typed number as is.
          f = 100 * (f / xIndices[index]) - 100;
        }
        return new Float(f);
      }
    };

  static {
    //setup template options for each of the maf types
    MAFTemplateOptions options = new MAFTemplateOptions(0);
    // Each option set starts with None; handleNewTemplateSelectionIndex treats index 0 as zeroing
    // the template rather than reading these values.
    options.addTemplate("None", null);
    options.addTemplate("Hacked 1G", new float[] {
                        9.375f, 5.47f, 5.47f, 3.125f, 2.34f, 3.9f, 1.56f,
                        1.56f, 1.56f});
    // Sets are added in mafType order 0, 1, 2 because templateOptionsForMAFType.get(mafType) finds
    // them by position; type 2 offers only None.
    templateOptionsForMAFType.add(options);

    options = new MAFTemplateOptions(1);
    options.addTemplate("None", null);
    options.addTemplate("Hacked 2G", new float[] {
                        48.0f, 30.0f, 25.0f, 22.0f, 17.0f, 13.0f, 13.0f,
                        13.0f, 13.0f});
    options.addTemplate("Stock EVO8", new float[] {
                        31f, 25f, 23f, 23f, 25f, 27f, 27f, 27f, 27f});
    options.addTemplate("Stock 3G", new float[] {
                        31f, 25f, 23f, 23f, 25f, 27f, 27f, 27f, 27f});
    templateOptionsForMAFType.add(options);

    options = new MAFTemplateOptions(2);
    options.addTemplate("None", null);
    templateOptionsForMAFType.add(options);

  }

  /**
   * Input frequencies in Hz for the nine compensation cells; the filter uses each as its row's
   * base frequency, and getPersistedValuesCopy sizes its result by this length.
   */
  private static float[] xIndices = new float[] {50, 150, 250, 400, 800, 1200,
      1600, 2000, 2400};
  private static ArrayListModel xFloatList = new ArrayListModel(Arrays.asList(ListUtil.
      convertToFloatArray(xIndices)));

  //CONSTRUCTORS

  public MAFV2DataAdapter(MAFV2RecordModel recordModel) {
    // mdlCompTbl must be set before construct, since createRawDataModel hands it to the base class
    // during construction; the actions are created before populateTemplateOptions because choosing
    // a template index enables or disables them.
    this.recordModel = recordModel;
    this.mdlCompTbl = recordModel.mdlCompTbl;
    super.construct(new String[] {HEADER_OUTPUT_ADJ, HEADER_OUTPUT_FREQ, "99999"});
    createLocalActions();
    populateTemplateOptions();
  }

  protected ValueModel createRowHeaderColumnHeaderModel() {
    return new ValueHolder("In (hz)");
  }

  protected ValueModel createDataColumnHeaderModel() {
    return dataColumnHeader;
  }

  protected ValueModel createTemplateColumnHeaderModel() {
    return new ValueHolder("Templ");
  }

  protected ValueModel createRawDataModel() {
    return this.mdlCompTbl;
  }

  protected ValueModel createRawRowHeaderModel() {
    return new ValueHolder(xFloatList);
  }

  protected ValueModel createRawTemplateModel() {
    // A throwaway record supplies a list shaped like the MafComp field, zeroed so the template
    // starts empty and has the same length as the data column.
    MAFV2Record record = new MAFV2Record(1);
    List floatList = (List) record.getField("MafComp").
        getValue();
    Collections.fill(floatList, new Float(0));
    return new ValueHolder(floatList);
  }

  protected void addDataFilters(ListModelPlug plug) {
    // The filter sits on the data plug, so the table and chart see frequencies while mdlCompTbl
    // keeps percent values.
    plug.addObjectListFilter(localOutputFilter);
  }

  protected void handleNewDisplayType() {
    if (this.getDisplayType() == DISPLAY_TYPE_PERCENT) {
      dataColumnHeader.setValue(HEADER_OUTPUT_ADJ);
    }
    else {
      dataColumnHeader.setValue(HEADER_OUTPUT_FREQ);
    }
  }

  protected void handleNewTemplateSelectionIndex(int index) {
    // Index 0 (None) zeroes the template, disables its actions and hides it; a positive index
    // copies that template's values into the list; a negative index leaves the list alone but
    // still counts as enabled and visible.
    MAFTemplateOptions options = (MAFTemplateOptions) templateOptionsForMAFType.get(
        mafType.intValue());
    Number[] values;
    if (index >= 0) {
      if (index == 0) {
        Collections.fill((List) rawTemplateModel.getValue(), new Float(0));
      }
      else {
        values = options.getTemplateValues(index);
        ListUtil.setContents((List) rawTemplateModel.getValue(), values);
      }
    }
    boolean newEnabled = index == 0 ? false : true;
    getUseTemplateAction().setEnabled(newEnabled);
    getHideTemplateAction().setEnabled(newEnabled);
    this.setTemplateVisible(newEnabled);
  }

  protected Number calculateNextRawValue(Number currentValue, boolean forward) {
    // Stepping follows the resolution of the underlying Float8Field, so each step lands on a value
    // the record can store; currentValue must be a Float.
    Float8Field subject = (Float8Field) mdlCompTbl.getSubject();
    return (Number) (forward ? subject.nextStepValue( (Float) currentValue) :
                     subject.previousStepValue( (Float) currentValue));
  }

  //PUBLIC METHODS

  public float[] getXIndices() {
    return xIndices;
  }

  public float[] getPersistedValuesCopy() {
    List persistedFloats = this.recordModel.persistedMdlCompTbl.
        getLocalArrayListValue();
    // Copies exactly nine values from the list captured on the persisted pass, so that list must
    // hold at least xIndices.length entries.
    float[] arr = new float[xIndices.length];
    Number persistedValue;
    for (int i = 0; i < arr.length; i++) {
      persistedValue = (Number) persistedFloats.get(i);
      arr[i] = persistedValue.floatValue();
    }
    return arr;
  }

  public void setGeneratedTemplateData(float[] floatValues) {
    Float[] floats = ListUtil.convertToFloatArray(floatValues);
    // Selecting None first zeroes and disables the template, and only then are the generated
    // values written and the actions re-enabled; the reverse order would wipe the new data.
    setTemplateSelectionIndex(null, new Integer(0));
    ListUtil.setContents((List) rawTemplateModel.getValue(), floats);
    getUseTemplateAction().setEnabled(true);
    getHideTemplateAction().setEnabled(true);
    this.setTemplateVisible(Boolean.TRUE);
  }

  protected int getDataPrec() {
    return 1;
  }

  private void populateTemplateOptions() {
    // mafType is used as a list index, so it must be 0, 1 or 2 to match the three option sets.
    MAFTemplateOptions options = (MAFTemplateOptions) templateOptionsForMAFType.get(
        mafType.intValue());
    this.setTemplateSelectionNames(options.getTemplateNames());
    this.setTemplateSelectionIndex(null, new Integer(0)); //none
  }

  public Integer getMafType() {
    return mafType;
  }

  public void setMafType(Integer newMafType) {
    Integer oldValue = mafType;
    // Only a real change repopulates the template names and fires mafType, which stops the combo
    // and the selector connector from echoing the same value back and forth.
    if (!oldValue.equals(newMafType)) {
      this.mafType = newMafType;
      populateTemplateOptions();
      firePropertyChange(PROPERTYNAME_MAF_TYPE, oldValue, newMafType);
    }
  }

  public Action getUseTemplateAction() {
    return useTemplateAction;
  }

  public Action getHideTemplateAction() {
    return hideTemplateAction;
  }

  public ToggleAction getFrequencyToggleAction() {
    return frequencyToggleAction;
  }

  public ToggleAction getPercentToggleAction() {
    return percentToggleAction;
  }

  public Action getZeroAction() {
    return zeroAction;
  }

  MouseListener getPopupListener(final HandyJTable dataTable) {
    // Both the chart and the table pass the data table here, so the menu's interpolate and set
    // actions work on that table even when the menu is opened over the chart.
    return new PopupAdapter(true) {
      protected JPopupMenu buildPopupMenu(MouseEvent event) {
        return MAFV2DataAdapter.this.buildPopupMenu(dataTable);
      }
    };
  }

  private JPopupMenu buildPopupMenu(HandyJTable tbl) {
    // The menu is rebuilt on each popup: fresh interpolate and set actions for the table, then the
    // three shared adapter actions, whose enabled state follows the template selection.
    PopupMenuBuilder menuBuilder = new PopupMenuBuilder( (String) null);

    InterpListValuesAction interpAction = new InterpListValuesAction(tbl);
    ECMLinkResources.configureAction(interpAction, "interpTableValues");
    menuBuilder.add(interpAction);

    SetListValuesAction setAction = new SetListValuesAction(tbl);
    ECMLinkResources.configureAction(setAction, "setTableValues");
    menuBuilder.add(setAction);

    menuBuilder.addSeparator();

    menuBuilder.add(getHideTemplateAction());
    menuBuilder.add(getUseTemplateAction());
    menuBuilder.add(getZeroAction());

    return menuBuilder.getPopupMenu();
  }

  private void createLocalActions() {
    // Both radio toggles share one adapter on displayType, so picking one writes its constant and
    // deselects the other; observing changes lets the toggles follow updates made in code.
    PropertyAdapter displayTypePA = new PropertyAdapter(this, "displayType", true);
    percentToggleAction = ToggleAction.createRadio(displayTypePA, DISPLAY_TYPE_PERCENT);
    ECMLinkResources.configureAction(percentToggleAction, "mafV2EditPercent");

    frequencyToggleAction = ToggleAction.createRadio(displayTypePA, DISPLAY_TYPE_FREQUENCY);
    ECMLinkResources.configureAction(frequencyToggleAction, "mafV2EditFrequency");

    // The three buttons share one action class that picks its behaviour from its id.
    zeroAction = new DispatchingAction("zeroAdjustments");
    ECMLinkResources.configureAction(zeroAction, "zeroAdjustments");

    useTemplateAction = new DispatchingAction("useTemplate");
    ECMLinkResources.configureAction(useTemplateAction, "useTemplate");

    hideTemplateAction = new DispatchingAction("hideTemplate");
    ECMLinkResources.configureAction(hideTemplateAction, "hideTemplate");
  }

  //INNER CLASSES

  static class MAFTemplateOptions
  {
    int mafType;
    ArrayList templateNames = new ArrayList();
    ArrayList templateValues = new ArrayList();

    MAFTemplateOptions(int mafType) {
      this.mafType = mafType;
    }

    //pass null for None
    void addTemplate(String name, float[] data) {
      templateNames.add(name);
      templateValues.add(ListUtil.convertToFloatArray(data));
    }

    ArrayList getTemplateNames() {
      return templateNames;
    }

    int getTemplateValuesSize() {
      return templateValues.size();
    }

    Number[] getTemplateValues(int index) {
      return (Number[]) templateValues.get(index);
    }
  }

  /**
   * Routes a click by id: zero every data cell, copy the template over the data, or select None to
   * hide the template.
   */
  private class DispatchingAction extends AbstractAction
  {
    private final String id;

    DispatchingAction(String id) {
      this.id = id;
    }

    public void actionPerformed(ActionEvent evt) {
      if (id == "zeroAdjustments") {
        Collections.fill((List) rawDataModel.getValue(), new Float(0));
      }
      else if (id == "useTemplate") {
        // Collections.copy overwrites the data list in place, position by position, so the
        // template list must be no longer than the data list; both are sized from the MafComp
        // field.
        Collections.copy((List) rawDataModel.getValue(),
                         (List) rawTemplateModel.getValue());
      }
      else if (id == "hideTemplate") {
        setTemplateSelectionIndex(null, new Integer(0)); //none ("hidden")
      }
    }
  }

}
