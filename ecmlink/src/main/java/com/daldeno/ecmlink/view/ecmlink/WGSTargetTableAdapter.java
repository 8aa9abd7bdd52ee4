/*
 * Builds the editable table for the target field held in model.mdlTargetPsia: one column per RPM
 * label and one row per gear label. The parent TblDataAdapter pulls the raw model, the two header
 * models and the data filters from the create and add hooks. Values are shown through the model's
 * air pressure filter. The number of decimals shown follows the boost pressure units chosen in
 * UnitsModel and is tracked through a property listener. Copy and paste actions come from the
 * table that TblBuilder builds, and they are then reused in the right-click menu.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.gui.chart.BaseTblDataAdapter;
import com.daldeno.ecmlink.gui.chart.TblBuilder;
import com.daldeno.ecmlink.gui.chart.TblDataAdapter;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.model.UnitsModel;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.WeakListeners;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.list.ObservableList;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.uif.builder.PopupMenuBuilder;
import com.jgoodies.uifextras.util.PopupAdapter;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public class WGSTargetTableAdapter extends TblDataAdapter {
    final WGSRecordModel model;

    /**
     * Both gauge and absolute PSI count as PSI units; any other boost pressure index counts as
     * non-PSI.
     */
    static final int indexPSI  = UnitsModel.INDEX_BOOST_PRESSURE_PSI;
    static final int indexPSIA = UnitsModel.INDEX_BOOST_PRESSURE_PSIA;

    /**
     * This flag is cached by updatePressureUnits and read by getDataPrec.
     */
    boolean isPSI;

    // keeps the data precision in step with the selected boost pressure units
    PropertyChangeListener pressureUnitsListener = new PropertyChangeListener() {
        // The listener is kept in a field so it lives exactly as long as this adapter.
        public void propertyChange(PropertyChangeEvent e)
        {
            updatePressureUnits();
        }
    };

    Action copyTableAction;
    Action pasteTableAction;

    /**
     * There are seventeen column labels, 2000 to 9500 in steps of 500 and then "10k". They are
     * static, so every adapter instance shares the same list.
     */
    private static String[] rpmIndices = new String[]
    {
            "2000", "2500", "3000", "3500",
            "4000", "4500", "5000", "5500",
            "6000", "6500", "7000", "7500",
            "8000", "8500", "9000", "9500",
            "10k"
    };
    static ArrayListModel rpmStrList = new ArrayListModel(Arrays.asList(rpmIndices));

    private static String[] gearIndices = new String[]
    {
            "1st", "2nd", "3rd"
    };
    private static ArrayListModel gearStrList =
            new ArrayListModel(Arrays.asList(gearIndices));

    public WGSTargetTableAdapter(WGSRecordModel model)
    {
        this.model = model;
        UnitsModel unitsModel = UnitsModel.getInstance();
        WeakListeners.addPropertyChangeListener(pressureUnitsListener,
                                                unitsModel, "boostPressureIndex");
        // The units are read before construct runs, so getDataPrec already answers for the current
        // units if construction asks for it.
        updatePressureUnits();
        // A single initial string value is passed to the parent construction.
        super.construct(new String[]{"99999"});
    }

    protected void updatePressureUnits()
    {
        int index = UnitsModel.getInstance().getBoostPressureIndex();
        isPSI = (index == indexPSI) || (index == indexPSIA);
    }

    void resetLocalValue()
    {
        stringDataModel.resetLocalValue();
    }

    protected void construct(String[] initialStrVals)
    {
        super.construct(initialStrVals);
    }

    /**
     * Steps the raw value up or down using the step size of the target field.
     */
    protected Number calculateNextRawValue(Number rawValue, boolean up)
    {
        // The step size comes from the field behind mdlTargetPsia. The raw value must be a Float,
        // otherwise the cast throws ClassCastException.
        Float8Field field = (Float8Field)(model.mdlTargetPsia.getSubject());
        return up
               ? field.nextStepValue((Float)rawValue)
               : field.previousStepValue((Float)rawValue);
    }

    protected ValueModel createRawDataModel()
    {
        return model.mdlTargetPsia;
    }


    protected void addDataFilters(ListModelPlug stringDataModel)
    {
        UnitsHelper.installFilter(stringDataModel,
                                  model.airPressureValueFilter, "typeAirPressureFromPSIA");
    }

    protected  int getDataPrec()
    {
        // With PSI or PSIA selected, values show one decimal. With any other pressure unit they
        // show two.
        return isPSI ? 1
               : 2;
    }

    protected ValueModel createRawColumnHeaderModel()
    {
        return new ValueHolder(rpmStrList);
    }

    protected ListModelPlug createStringColumnHeaderModel()
    {
        // The header list wraps rawColumnHeaderModel, which the parent must have created before
        // this call.
        ListModelPlug stringHeaderModel =
                new ListModelPlug(rawColumnHeaderModel, null, true);

        ObservableList localArrayModel = stringHeaderModel.getLocalArrayListValue();
        localArrayModel.addListDataListener(new BaseTblDataAdapter.LocalListListener(2));
        return stringHeaderModel;
    }

    //--------------- row headers ---------------------------------

    protected ValueModel createRawRowHeaderModel()
    {
        // The three row labels are 1st, 2nd and 3rd, shared statically like the RPM labels.
        return new ValueHolder(gearStrList);
    }

    /**
     * The string header model is used to display the row header.
     */
    protected ListModelPlug createStringRowHeaderModel()
    {
        ListModelPlug stringHeaderModel =
                new ListModelPlug(rawRowHeaderModel, null, true);
        ObservableList localArrayModel = stringHeaderModel.getLocalArrayListValue();
        localArrayModel.addListDataListener(new BaseTblDataAdapter.LocalListListener(1));
        return stringHeaderModel;
    }

    /**
     * copyTableAction and pasteTableAction stay null until this runs, and buildPopupMenu adds them
     * as they are, so this must come before any popup is shown.
     */
    void createTableActions(TblBuilder builder)
    {
        copyTableAction = builder.getDataTable().getCopyAction();
        ECMLinkResources.configureAction(copyTableAction, "copyTable");
        pasteTableAction = builder.getDataTable().getPasteAction();
        ECMLinkResources.configureAction(pasteTableAction, "pasteTable");
    }

    // popup menu support code
    MouseListener getPopupListener()
    {
        // A new menu is built for each popup event, so actions added by addExtraPopupActions are
        // gathered again every time.
        return new PopupAdapter(true)
        {
            protected JPopupMenu buildPopupMenu(MouseEvent e)
            {
                return WGSTargetTableAdapter.this.buildPopupMenu();
            }
        };
    }

    private JPopupMenu buildPopupMenu()
    {
        PopupMenuBuilder popupMenuBuilder = new PopupMenuBuilder((String)null);

        popupMenuBuilder.add(copyTableAction);
        popupMenuBuilder.add(pasteTableAction);

        // Subclasses and the parent can add more entries below copy and paste.
        addExtraPopupActions(popupMenuBuilder);

        return popupMenuBuilder.getPopupMenu();
    }
}
