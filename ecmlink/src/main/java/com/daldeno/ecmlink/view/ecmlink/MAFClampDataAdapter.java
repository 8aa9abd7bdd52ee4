/*
 * Supplies the chart and table data for the MAF clamp VE table: the RPM row labels, the live VE
 * list, a template list, and the popup menu and actions that act on them. Choosing a template
 * writes its values into the template list, "use template" copies that list into the VE data, and
 * reset-to-stock writes the stock values directly. The constructor sets the fields the create
 * methods read before calling construct, and creates the actions before setting the first template
 * selection, because selection handling enables and disables those actions. createTableActions
 * must be called before the popup is shown, since the popup includes the copy and paste actions it
 * fills in.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.records.MAFClampV1Record;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.gui.chart.ChtTblBuilder;
import com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.model.ListModelPlug;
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

public final class MAFClampDataAdapter extends ChtTblDataAdapter {
  final ListModelPlug mdlVETbl;
  final boolean isRPMShifted;
  private final TemplateOptions templateOptions;
  private final float[] stockTemplate;

  Action stockAction;
  Action useTemplateAction;
  Action hideTemplateAction;
  Action copyTableAction;
  Action pasteTableAction;

  /**
   * Each template has 17 values, one per RPM index. The shifted arrays start at the 2000 RPM point
   * of the unshifted ones: the first shifted stock value, 82, is the unshifted value at index 4.
   */
  private final float[] STOCK_TEMPLATE_VALUES = {83, 83, 83, 83, 82, 82, 87, 86, 89, 99, 100, 100, 100, 99, 94, 89, 89};
  private final float[] STOCK_SHIFTED_TEMPLATE_VALUES = {82, 82, 87, 86, 89, 99, 100, 100, 100, 99, 94, 89, 89, 89, 89, 89, 89};
  private final float[] SMIM_TEMPLATE_VALUES = {83, 83, 83, 83, 82, 82, 87, 86, 89, 99, 100, 100, 104, 105, 105, 101, 97};
  private final float[] SMIM_SHIFTED_TEMPLATE_VALUES = {82, 82, 87, 86, 89, 99, 100, 100, 104, 105, 105, 101, 97, 95, 94, 94, 94};

  /**
   * Seventeen RPM labels at 500 RPM steps, from 0 to 8000 or, in the shifted form, from 2000 to
   * 10000. They are shared by all instances.
   */
  static float[] xIndices = {0, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000, 7500, 8000};
  static ArrayListModel xFloatList = new ArrayListModel(Arrays.asList(ListUtil.convertToFloatArray(xIndices)));

  static float[] xIndicesShifted = {2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000, 7500, 8000, 8500, 9000, 9500, 10000};
  static ArrayListModel xFloatListShifted = new ArrayListModel(Arrays.asList(ListUtil.convertToFloatArray(xIndicesShifted)));

  /**
   * @param mdlVETbl output from clamp
   * @param isRPMShifted whether table RPM range is 0-8k or 2k-10k; templates have static RPM indices
   */
  public MAFClampDataAdapter(ListModelPlug mdlVETbl, boolean isRPMShifted) {
    this.mdlVETbl = mdlVETbl;
    this.isRPMShifted = isRPMShifted;

    // Kept in a field because the reset-to-stock action writes these same values.
    stockTemplate = isRPMShifted ? STOCK_SHIFTED_TEMPLATE_VALUES : STOCK_TEMPLATE_VALUES;
    templateOptions = new TemplateOptions();
    // Index 0, "None", has no values; selection handling zero-fills the template for that index
    // instead of reading its values.
    templateOptions.addTemplate("None", null);
    templateOptions.addTemplate("Stock IM", stockTemplate);
    templateOptions.addTemplate("Sheet metal IM", isRPMShifted ? SMIM_SHIFTED_TEMPLATE_VALUES : SMIM_TEMPLATE_VALUES);

    super.construct("99999");

    createLocalActions();
    populateTemplateOptions();
  }

  protected ValueModel createRowHeaderColumnHeaderModel() {
    return new ValueHolder("RPM");
  }

  protected ValueModel createDataColumnHeaderModel() {
    return new ValueHolder("VE (%)");
  }

  protected ValueModel createTemplateColumnHeaderModel() {
    return new ValueHolder("Templ");
  }

  protected ValueModel createRawDataModel() {
    return mdlVETbl;
  }

  protected ValueModel createRawRowHeaderModel() {
    return new ValueHolder(isRPMShifted ? xFloatListShifted : xFloatList);
  }

  protected ValueModel createRawTemplateModel() {
    // Uses a fresh record's VETbl list so the template has the same length as the VE table, then
    // sets every entry to 0.
    List lmdlTemplate = (List) new MAFClampV1Record(1).getField("VETbl").getValue();
    Collections.fill(lmdlTemplate, new Float(0));
    return new ValueHolder(lmdlTemplate);
  }

  protected Number calculateNextRawValue(Number value, boolean next) {
    // Assumes the plug's subject is a Float8Field; each step moves to that field's next or
    // previous valid value.
    final Float8Field field = (Float8Field) mdlVETbl.getSubject();
    if (next) {
      return field.nextStepValue((Float) value);
    } else {
      return field.previousStepValue((Float) value);
    }
  }

  protected int getDataPrec() {
    return 1;
  }

  /**
   * Index 0 clears the template to zeros, a positive index copies that template's values, and a
   * negative index leaves the values unchanged. The template column and both template actions are
   * enabled for every index except 0.
   */
  protected void handleNewTemplateSelectionIndex(int newIndex) {
    if (newIndex >= 0) {
      if (newIndex == 0) {
        Collections.fill((List)rawTemplateModel.getValue(), new Float(0));
      } else {
        ListUtil.setContents((List)rawTemplateModel.getValue(), templateOptions.getTemplateValues(newIndex));
      }
    }
    boolean canShowTemplate = newIndex != 0;
    getUseTemplateAction().setEnabled(canShowTemplate);
    getHideTemplateAction().setEnabled(canShowTemplate);
    setTemplateVisible(canShowTemplate);
  }

  private void populateTemplateOptions() {
    ArrayList templateOptionNames = templateOptions.getTemplateNames();
    setTemplateSelectionNames(templateOptionNames);
    setTemplateSelectionIndex(null, new Integer(0));
  }

  public Action getUseTemplateAction() {
    return useTemplateAction;
  }

  public Action getHideTemplateAction() {
    return hideTemplateAction;
  }

  public Action getStockAction() {
    return stockAction;
  }

  /**
   * Builds a new menu on each popup, so the interpolate and set-values actions are bound to the
   * table given here.
   */
  MouseListener getPopupListener(final HandyJTable dataTable) {
    return new PopupAdapter(true) {
      protected JPopupMenu buildPopupMenu(MouseEvent evt) {
        return MAFClampDataAdapter.this.buildPopupMenu(dataTable);
      }
    };
  }

  private JPopupMenu buildPopupMenu(HandyJTable dataTable) {
    PopupMenuBuilder builder = new PopupMenuBuilder((String) null);
    builder.add(copyTableAction);
    builder.add(pasteTableAction);
    builder.addSeparator();
    builder.add(getHideTemplateAction());
    builder.add(getUseTemplateAction());
    builder.addSeparator();
    InterpListValuesAction interpAction = new InterpListValuesAction(dataTable);
    ECMLinkResources.configureAction(interpAction, "interpTableValues");
    builder.add(interpAction);
    SetListValuesAction setValuesAction = new SetListValuesAction(dataTable);
    ECMLinkResources.configureAction(setValuesAction, "setTableValues");
    builder.add(setValuesAction);
    builder.addSeparator();
    builder.add(getStockAction());
    return builder.getPopupMenu();
  }

  /**
   * Takes the copy and paste actions from the builder's data table; the popup menu needs these
   * fields to be set.
   */
  void createTableActions(final ChtTblBuilder chtTblBuilder) {
    copyTableAction = chtTblBuilder.getDataTable().getCopyAction();
    ECMLinkResources.configureAction(copyTableAction, "copyTable");
    pasteTableAction = chtTblBuilder.getDataTable().getPasteAction();
    ECMLinkResources.configureAction(pasteTableAction, "pasteTable");
  }

  private void createLocalActions() {
    stockAction = new DispatchingAction("mafClampResetToStock");
    ECMLinkResources.configureAction(stockAction, "mafClampResetToStock");
    useTemplateAction = new DispatchingAction("useTemplate");
    ECMLinkResources.configureAction(useTemplateAction, "useTemplate");
    hideTemplateAction = new DispatchingAction("hideTemplate");
    ECMLinkResources.configureAction(hideTemplateAction, "hideTemplate");
  }

  /**
   * Names and value arrays are kept in two lists in the same order, so a name's position is also
   * the index of its values.
   */
  static class TemplateOptions {
    ArrayList templateNames = new ArrayList();
    ArrayList templateValues = new ArrayList();

    void addTemplate(String name, float[] values) {
      templateNames.add(name);
      templateValues.add(ListUtil.convertToFloatArray(values));
    }

    ArrayList getTemplateNames() {
      return templateNames;
    }

    Number[] getTemplateValues(int templateIndex) {
      return (Number[]) templateValues.get(templateIndex);
    }
  }

  /**
   * The id is compared by reference, so it must be one of the same string literals passed by
   * createLocalActions.
   */
  private class DispatchingAction extends AbstractAction {
    private final String id;

    DispatchingAction(String id) {
      this.id = id;
    }

    public void actionPerformed(ActionEvent e) {
      if (id == "mafClampResetToStock") {
        List lmdlVETbl = (List) rawDataModel.getValue();
        // Writes the 17 stock values into the first 17 VE entries and leaves any later entries
        // unchanged.
        for (int cntr = 0; cntr < stockTemplate.length; cntr++) {
          lmdlVETbl.set(cntr, new Float(stockTemplate[cntr]));
        }
      } else if (id == "useTemplate") {
        // Overwrites the VE list with the template list; Collections.copy requires the VE list to
        // be at least as long as the template.
        Collections.copy((List) rawDataModel.getValue(), (List)rawTemplateModel.getValue());
      } else if (id == "hideTemplate") {
        setTemplateSelectionIndex(null, new Integer(0));
      }
    }
  }
}
