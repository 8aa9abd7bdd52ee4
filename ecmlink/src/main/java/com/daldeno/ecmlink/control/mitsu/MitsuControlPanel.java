/*
 * Builds the Swing panel for a connected Mitsubishi ECU. It has two rows of toggle buttons that
 * each flip one bit of the record's ScanToolCtlMod field, and a table of trouble codes with Update
 * and Clear buttons. The constructor stores the MitsuControlRecord before build runs, because the
 * builders read a field and list models from it. The toggle buttons are bound to that field
 * through its ValueModel. The DTC buttons wrap clearDTCs or updateLists in a foxtrot Task and pass
 * it to MainActions.handleMainFrameTask. The table columns are bound to the record's DTC and
 * description list models.
 */
package com.daldeno.ecmlink.control.mitsu;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.mitsu.MitsuControlRecord;
import com.daldeno.ecmlink.device.mitsu.MitsuDTC;
import com.daldeno.ecmlink.device.records.BaseField;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.ListBasedTableModel;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import foxtrot.Task;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * The control panel that interacts with a MitsuControlRecord.
 */
public class MitsuControlPanel extends JPanel
{
    /**
     * Supplies the ScanToolCtlMod field and the DTC list models. It is set once in the constructor
     * and returned by getControlRecord, where the info tab compares its definition ID.
     */
    private final MitsuControlRecord controlRecord;

    private JButton btnUpdateDTC;
    private JButton btnClearDTC;
    /**
     * Package-visible DTC table; it is created in buildDTCPanel and stays null until build runs.
     */
    HandyJTable tblDTC;

    /**
     * Runs clearDTCTask through MainActions.handleMainFrameTask with true as the second argument;
     * its button text and tooltip are set later in buildDTCPanel.
     */
    AbstractAction clearDTCAction = new AbstractAction()
    {
        public void actionPerformed(ActionEvent ev)
        {
            MainActions.handleMainFrameTask(clearDTCTask, true);
        }
    };

    Task clearDTCTask = new Task()
    {
        public Object run() throws Exception
        {
            // The inner class reads controlRecord when the task runs, not when this field is
            // initialized, so by then the constructor has already set it.
            controlRecord.clearDTCs();
            return null;
        }
    };


    AbstractAction updateDTCAction = new AbstractAction()
    {
        public void actionPerformed(ActionEvent ev)
        {
            MainActions.handleMainFrameTask(updateDTCTask, true);
        }
    };

    Task updateDTCTask = new Task()
    {
        public Object run() throws Exception
        {
            // Refreshes the record's DTC lists, which are the sources of the two table columns
            // bound in buildDTCPanel.
            controlRecord.updateLists();
            return null;
        }
    };

    // For dispatching
    private final String SETMASK_ACTION_ID = "setMask";


    MitsuControlPanel(MitsuControlRecord controlRecord)
    {
        super();
        // Must be assigned before build, since buildSolenoidPanel, buildInjPanel and buildDTCPanel
        // all read from the record.
        this.controlRecord = controlRecord;
        build();
    }

    MitsuControlRecord getControlRecord()
    {
        return controlRecord;
    }

    protected void build()
    {
        setLayout(new BorderLayout());

        add(buildControlPanel(), BorderLayout.CENTER);
    }


    /**
     * Uses one growing column whose odd rows hold a separator or a sub-panel, with 2dlu under each
     * heading and 6dlu between sections, so content sits in rows 1, 3, 5, 7, 9 and 11.
     */
    private JPanel buildControlPanel()
    {
        // Construct a panel for output tests, injector tests, and error codes.
        FormLayout layout = new FormLayout("f:d:g", "p, 2dlu, p, 6dlu, p, 2dlu, p, 6dlu, p, 2dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        builder.addSeparator("Output tests", cc.xy(1,1));
        builder.add(buildSolenoidPanel(), cc.xy(1,3));
        builder.addSeparator("Injector tests", cc.xy(1,5));
        builder.add(buildInjPanel(), cc.xy(1,7));
        builder.addSeparator("Error codes (DTCs)", cc.xy(1,9));
        builder.add(buildDTCPanel(), cc.xy(1,11));

        return builder.getPanel();
    }

    private JPanel buildSolenoidPanel()
    {
        FormLayout layout = new FormLayout("f:d, 0dlu, f:d, 0dlu, f:d, 0dlu, f:d, 0dlu, f:d", "p");
        // Grouping the five button columns gives every button the width of the widest one, with no
        // gap between them.
        layout.setColumnGroups(new int[][] {{1, 3, 5, 7, 9}});
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        // Both button rows share this one field, so a toggle in either row changes the same mask;
        // the masks 4, 8, 1, 16 and 2 are bits 2, 3, 0, 4 and 1, so the button order does not
        // follow bit order.
        BaseField field = controlRecord.getField("ScanToolCtlMod");

        // Each button toggles one bit of the scan tool control mask
        builder.add(createToggleButton(field, 4, "FPS"), cc.xy(1,1));
        builder.add(createToggleButton(field, 8, "EGR"), cc.xy(3,1));
        builder.add(createToggleButton(field, 1, "Evap"), cc.xy(5,1));
        builder.add(createToggleButton(field, 16, "BCS"), cc.xy(7,1));
        builder.add(createToggleButton(field, 2, "Fuel pump"), cc.xy(9,1));

        return builder.getPanel();
    }

    private JPanel buildInjPanel()
    {
        FormLayout layout = new FormLayout("f:d, 0dlu, f:d, 0dlu, f:d, 0dlu, f:d", "p");
        layout.setColumnGroups(new int[][] {{1, 3, 5, 7}});
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        BaseField field = controlRecord.getField("ScanToolCtlMod");

        // The injectors use the next four bits, 32 through 256 (bits 5 to 8), above the five
        // output bits, so no two buttons share a bit.
        builder.add(createToggleButton(field, 32, "Inj 1"), cc.xy(1,1));
        builder.add(createToggleButton(field, 64, "Inj 2"), cc.xy(3,1));
        builder.add(createToggleButton(field, 128, "Inj 3"), cc.xy(5,1));
        builder.add(createToggleButton(field, 256, "Inj 4"), cc.xy(7,1));

        return builder.getPanel();
    }

    private JPanel buildDTCPanel()
    {
        ListBasedTableModel model =  new ListBasedTableModel();
        model.setMinimumRowCount(5);
        // Column 0 holds the codes and column 1 their descriptions, each bound to a list model
        // owned by the record, so updateLists changes what the table shows without this panel
        // touching it.
        model.addColumn("DTC", controlRecord.getListMdlDTCs());
        model.addColumn("Description", controlRecord.getListMdlDTCDescs());

        tblDTC = new HandyJTable();
        tblDTC.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        tblDTC.setUsePreferredSizeAsScrollSize(true);
        tblDTC.setModel(model);
        // The code column is sized to fit the sample text, and the description column to the
        // descriptions returned for this record's device and definition IDs.
        tblDTC.setColumnWidthFromProto(0, "0x00000");
        tblDTC.setColumnWidthFromProto(1, MitsuDTC.getDTCDescs(controlRecord.getDeviceId(), controlRecord.getDefinitionId()));
        // Alignments are given in column order: codes right-aligned, descriptions left-aligned.
        tblDTC.setColumnAlignments(new int[]{SwingConstants.RIGHT, SwingConstants.LEFT});

        JPanel pnlMain = new JPanel(new BorderLayout(3, 0));
        JScrollPane scroller = new JScrollPane(tblDTC);
        // In WEST the scroller keeps its preferred width, leaving the rest of the width to the
        // button area in CENTER.
        pnlMain.add(scroller, BorderLayout.WEST);

        clearDTCAction.putValue(Action.NAME, "Clear DTCs");
        clearDTCAction.putValue(Action.SHORT_DESCRIPTION, "Clears any pending DTCs in the ECU");

        updateDTCAction.putValue(Action.NAME, "Update DTCs");
        updateDTCAction.putValue(Action.SHORT_DESCRIPTION, "Updates the view with the latest DTC information from the ECU");

        btnClearDTC = new JButton(clearDTCAction);
        btnUpdateDTC = new JButton(updateDTCAction);

        ButtonStackBuilder btnBuilder = new ButtonStackBuilder();
        // Glue ahead of the buttons pushes them to the bottom of the vertical stack.
        btnBuilder.addGlue();
        btnBuilder.addGridded(btnUpdateDTC);
        btnBuilder.addGridded(btnClearDTC);

        JPanel pnlBtns = new JPanel(new BorderLayout());
        // Putting the stack in WEST keeps the buttons at their gridded width instead of stretching
        // them across the center.
        pnlBtns.add(btnBuilder.getPanel(), BorderLayout.WEST);
        pnlMain.add(pnlBtns, BorderLayout.CENTER);

        return pnlMain;
    }

    private JToggleButton createToggleButton(ValueModel model, int mask, String text)
    {
        // Passes DialogUtil the field's ValueModel with the bit mask and zero, both as Float; for
        // the Inj 3 button that is 128.0 and 0.0.
        return DialogUtil.createToggleButton(model, new Float(mask), new Float(0.0F), text);
    }

    void dispatchActionEvent(String id, int mask) throws Exception
    {
        if (id.equals(SETMASK_ACTION_ID))
            controlRecord.setScanToolMask(mask);
    }

    private final class DispatchingAction extends AbstractAction
    {
        private String id;
        private int mask;
        private boolean background;

        private DispatchingAction(String id, boolean background)
        {
            this.id = id;
            this.mask = 0;
            this.background = background;
        }

        private DispatchingAction(int mask, boolean background)
        {
            this.id = SETMASK_ACTION_ID;
            this.mask = mask;
            this.background = background;
        }

        public void actionPerformed(ActionEvent e)
        {
            MainActions.handleMainFrameTask(new BackgroundTask(id), background);
        }

        public class BackgroundTask extends Task
        {
            String id;

            BackgroundTask(String id)
            {
                this.id = id;
            }

            public Object run() throws Exception
            {
                dispatchActionEvent(id, mask);
                return null;
            }
        }

    }

}
