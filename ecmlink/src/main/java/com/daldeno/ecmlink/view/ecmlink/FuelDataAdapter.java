/*
 * Feeds a chart-and-table editor of percentage fuel adjustments indexed by RPM. The raw data is
 * the given ListModelPlug. The row headers are shared static RPM lists from MAFClampDataAdapter,
 * with isRPMShifted choosing between the shifted and plain lists. Copy and paste actions are taken
 * from the table by createTableActions; the zero action is created in the constructor. A new popup
 * menu combining these with interpolate and set actions is built each time the popup is triggered.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.gui.chart.ChtTblBuilder;
import com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter;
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
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

public final class FuelDataAdapter extends ChtTblDataAdapter {

  /**
   * Its subject is expected to be a Float8Field, which calculateNextRawValue casts it to.
   */
  final ListModelPlug mdlFuelTbl;
  final boolean isRPMShifted;

  Action zeroAction;
  Action copyTableAction;
  Action pasteTableAction;

  public FuelDataAdapter(ListModelPlug modelPlug, boolean isRPMShifted) {
    mdlFuelTbl = modelPlug;
    // Both fields are assigned before super.construct so that they are already set whenever the
    // create* overrides, which read them, are used.
    this.isRPMShifted = isRPMShifted;
    super.construct("99999");
    createLocalActions();
  }

  protected ValueModel createRowHeaderColumnHeaderModel() {
    return new ValueHolder("RPM");
  }

  protected ValueModel createDataColumnHeaderModel() {
    return new ValueHolder("Adj (%)");
  }

  protected ValueModel createRawDataModel() {
    return mdlFuelTbl;
  }

  protected ValueModel createRawRowHeaderModel() {
    return new ValueHolder(getXIndicesAsListModel());
  }

  /**
   * Both accessors pick between the same two shared MAFClampDataAdapter index sets, one as a list
   * model and one as a float array.
   */
  ArrayListModel getXIndicesAsListModel() {
    return isRPMShifted ? MAFClampDataAdapter.xFloatListShifted : MAFClampDataAdapter.xFloatList;
  }

  float[] getXIndicesAsFloatArray() {
    return isRPMShifted ? MAFClampDataAdapter.xIndicesShifted : MAFClampDataAdapter.xIndices;
  }

  MouseListener getPopupListener(final HandyJTable dataTable) {
    return new PopupAdapter(true) {
      protected JPopupMenu buildPopupMenu(MouseEvent e) {
        return FuelDataAdapter.this.buildPopupMenu(dataTable);
      }
    };
  }

  /**
   * The interpolate and set actions are new each time and bound to the given table. Copy, paste
   * and zero reuse the adapter's fields.
   */
  private JPopupMenu buildPopupMenu(HandyJTable table) {
    PopupMenuBuilder builder = new PopupMenuBuilder((String) null);
    builder.add(copyTableAction);
    builder.add(pasteTableAction);
    builder.addSeparator();
    InterpListValuesAction interpAction = new InterpListValuesAction(table);
    ECMLinkResources.configureAction(interpAction, "interpTableValues");
    builder.add(interpAction);
    SetListValuesAction setAction = new SetListValuesAction(table);
    ECMLinkResources.configureAction(setAction, "setTableValues");
    builder.add(setAction);
    builder.add(zeroAction);
    return builder.getPopupMenu();
  }

  private void createLocalActions() {
    zeroAction = new DispatchingAction("zeroAdjustments");
    ECMLinkResources.configureAction(zeroAction, "zeroAdjustments");
  }

  /**
   * Must be called before a popup is built; until then copyTableAction and pasteTableAction are
   * null.
   */
  void createTableActions(ChtTblBuilder builder) {
    copyTableAction = builder.getDataTable().getCopyAction();
    ECMLinkResources.configureAction(copyTableAction, "copyTable");
    pasteTableAction = builder.getDataTable().getPasteAction();
    ECMLinkResources.configureAction(pasteTableAction, "pasteTable");
  }

  /**
   * Stepping goes through the Float8Field, so each spinner step moves by that field's own
   * increment. The value is cast to Float, so other Number types are rejected with a
   * ClassCastException.
   */
  protected Number calculateNextRawValue(Number number, boolean forward) {
    Float8Field niField = (Float8Field) mdlFuelTbl.getSubject();
    return forward ? niField.nextStepValue((Float) number) : niField.previousStepValue((Float) number);
  }

  /**
   * Adjustment values are shown with one decimal place.
   */
  protected int getDataPrec() {
    return 1;
  }

  /**
   * Routes an action by its string id. Only "zeroAdjustments" has behaviour.
   */
  private class DispatchingAction extends AbstractAction {
    private final String id;

    DispatchingAction(String id) {
      this.id = id;
    }

    public void actionPerformed(ActionEvent e) {
      if (id == "zeroAdjustments") {
        // Overwrites every element of the existing list in place, so the table keeps its length;
        // for example, a 20-entry table becomes 20 entries of 0.0.
        Collections.fill((List) rawDataModel.getValue(), new Float(0));
      }
    }
  }
}
