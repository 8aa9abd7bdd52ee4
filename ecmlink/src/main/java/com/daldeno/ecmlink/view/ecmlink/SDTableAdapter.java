/*
 * Adapts a speed-density VE table to the generic table chart. Column headers are rpm labels, row
 * headers are absolute-pressure values passed through a unit filter, and cell data is the record
 * model's VE table value model itself. Each header source and both static getters choose between
 * two fixed index sets by the model's isV1SD flag. The copy and paste actions come from the built
 * data table through createTableActions and are placed in the context menu that the popup listener
 * builds.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.gui.chart.BaseTblDataAdapter;
import com.daldeno.ecmlink.gui.chart.TblBuilder;
import com.daldeno.ecmlink.gui.chart.TblDataAdapter;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.uif.builder.PopupMenuBuilder;
import com.jgoodies.uifextras.util.PopupAdapter;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public class SDTableAdapter extends TblDataAdapter {
    /**
     * Read by every create method and by the static getters, so it is assigned before
     * super.construct runs.
     */
    final SDRecordModel model;

    /**
     * Set only by createTableActions and null until then; buildPopupMenu adds whatever these hold
     * when the menu opens.
     */
    Action copyTableAction, pasteTableAction;


    //These are the rpm indexes used for the VE table.
    private static String[] v1StrRpmIndices = new String[]{
            "0rpm", "500", "1000", "1500", "2000", "2500", "3000",    //0-6
            "3500", "4000", "4500", "5000", "5500", "6000", "6500",    //7-13
            "7000", "7500", "8000", "8500", "9000", "9500", "10k",    //14-20
    };

    /**
     * The v2 labels have 17 entries, 0 to 8000 in steps of 500; the v1 labels have 21 and reach
     * 10k. Each label array matches its float array entry for entry.
     */
    private static String[] v2StrRpmIndices = new String[]{
            "0rpm", "500", "1000", "1500", "2000", "2500", // 0-5
            "3000", "3500", "4000", "4500", "5000", "5500", "6000", // 6-12
            "6500", "7000", "7500", "8000", // 13-16
    };

    /**
     * Numeric form of the v1 labels, returned by getRPMIndices for a v1 model.
     */
    private static float[] v1RpmIndices = new float[]{
            0, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500,
            7000, 7500, 8000, 8500, 9000, 9500, 10000,
    };

    private static float[] v2RpmIndices = new float[]{
            0, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500,
            5000, 5500, 6000, 6500, 7000, 7500, 8000,
    };

    /**
     * Static list models, so every adapter of the same version shares one list instance.
     */
    private static ArrayListModel v1rpmStrList = new ArrayListModel(Arrays.asList(v1StrRpmIndices));
    private static ArrayListModel v2rpmStrList = new ArrayListModel(Arrays.asList(v2StrRpmIndices));


    //And these are the PSIA values that go on the left of the VE table.
    private static float[] v1PsiaIndices = new float[]{
            0, 1.837F, 3.674F, 5.511F, 7.348F, 9.185F, 11.022F, 12.859F, 14.696F, 16.533F, 18.37F, 20.207F,
            22.044F, 23.881F, 25.718F, 27.555F, 29.392F, 31.229F, 33.066F, 36.74F, 40.414F, 44.088F, 47.762F,
            51.436F, 55.11F,
    };
    /**
     * The 21 v2 pressures are the first 21 of the 25 v1 values. Steps are 1.837 up to 33.066, then
     * 3.674; for example, 8 × 1.837 = 14.696.
     */
    private static float[] v2PsiaIndices = new float[]{
            0, 1.837F, 3.674F, 5.511F, 7.348F, 9.185F, 11.022F, 12.859F, 14.696F, 16.533F, 18.37F, 20.207F, 22.044F,
            23.881F, 25.718F, 27.555F, 29.392F, 31.229F, 33.066F, 36.74F, 40.414F
    };

    /**
     * ListUtil boxes the primitive floats so the list model holds Float objects.
     */
    private static ArrayListModel v1PsiaFloatList = new ArrayListModel(Arrays.asList(ListUtil.convertToFloatArray(v1PsiaIndices)));
    private static ArrayListModel v2PsiaFloatList = new ArrayListModel(Arrays.asList(ListUtil.convertToFloatArray(v2PsiaIndices)));

    public SDTableAdapter(SDRecordModel model) {
        this.model = model;
        super.construct(new String[]{"99999"});
    }

    /**
     * Steps the given raw value up or down using the VE table field.
     */
    protected Number calculateNextRawValue(Number rawValue, boolean doNext) {
        // Casts the subject to Float8Field and the value to Float; any other types throw
        // ClassCastException. The step size is whatever the field defines.
        Float8Field field = (Float8Field) model.mdlVETable.getSubject();
        return doNext ?
                field.nextStepValue((Float) rawValue) :
                field.previousStepValue((Float) rawValue);
    }

    /**
     * A source for the column header information,
     * an array model containing the rpm values.
     */
    protected ValueModel createRawColumnHeaderModel() {
        return new ValueHolder(model.isV1SD ? v1rpmStrList : v2rpmStrList);
    }


    /**
     * The same as createRawColumnHeaderModel() except we're adding
     * a listener to that model that'll keep the unit set in sync with the ui.
     *
     * @see #createRawColumnHeaderModel()
     */
    protected ListModelPlug createStringColumnHeaderModel() {
        ListModelPlug plug = new ListModelPlug(rawColumnHeaderModel, null, true);
        plug.getLocalArrayListValue().addListDataListener(new BaseTblDataAdapter.LocalListListener(2));
        return plug;
    }


    /**
     * A source for the cell data.
     */
    protected ValueModel createRawDataModel() {
        return model.mdlVETable;
    }


    /**
     * A source for the row header information,
     * the PSIA values.
     */
    protected ValueModel createRawRowHeaderModel() {
        // Only the displayed headers go through the "typeAbsoluteAirFromPSIA" unit filter;
        // getPsiaIndices still returns the raw psia array.
        ListModelPlug plug =
                new ListModelPlug(new ValueHolder(model.isV1SD ? v1PsiaFloatList : v2PsiaFloatList), null);
        UnitsHelper.installFilter(plug, "typeAbsoluteAirFromPSIA");
        return plug;
    }


    protected int getRowHeaderPrec() {
        return 1;
    }

    protected int getColumnHeaderPrec() {
        return 0;
    }

    protected int getDataPrec() {
        return 1;
    }

    /**
     * Must run before the first popup opens, or the menu gets null actions.
     */
    void createTableActions(TblBuilder tb) {
        copyTableAction = tb.getDataTable().getCopyAction();
        ECMLinkResources.configureAction(copyTableAction, "copyTable");
        pasteTableAction = tb.getDataTable().getPasteAction();
        ECMLinkResources.configureAction(pasteTableAction, "pasteTable");
    }

    MouseListener getPopupListener() {
        return new PopupAdapter(true) {
            protected JPopupMenu buildPopupMenu(MouseEvent e) {
                // The menu is rebuilt on every popup trigger, so it always reflects the current
                // actions.
                return SDTableAdapter.this.buildPopupMenu();
            }
        };
    }


    private JPopupMenu buildPopupMenu() {
        PopupMenuBuilder b = new PopupMenuBuilder((String) null);

        b.add(copyTableAction);
        b.add(pasteTableAction);
        addExtraPopupActions(b);
        return b.getPopupMenu();
    }


    /**
     * Returns the shared static array, not a copy; writing into it affects every adapter of that
     * version.
     */
    public static float[] getRPMIndices(SDRecordModel model) {
        return model.isV1SD ? v1RpmIndices : v2RpmIndices;
    }


    public static float[] getPsiaIndices(SDRecordModel model) {
        return model.isV1SD ? v1PsiaIndices : v2PsiaIndices;
    }
}
