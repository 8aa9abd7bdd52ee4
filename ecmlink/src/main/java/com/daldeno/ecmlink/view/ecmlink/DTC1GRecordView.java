/*
 * Swing view for the DTC sub-tab. buildPanel first calls initComponents, which creates checkboxes
 * bound to the model's enable-bit models, buttons backed by the parent tab's clear and update
 * actions, and a two-column table fed by the model's parallel code and description lists, then
 * fills those lists through updateLists. The panel has two FormLayout sections: the table with
 * stacked buttons under "Reported DTCs" and a two-column checkbox grid under "Enabled DTC Checks".
 * Because the buttons share the tab's action objects, their enabled state follows the tab's
 * setLiveView.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDTC;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.ListBasedTableModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.uif.AbstractView;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class DTC1GRecordView extends AbstractView {

    private JButton btnHelp;
    private JCheckBox cbEGR;
    private JCheckBox cbO2;
    private JCheckBox cbTPS;
    private JCheckBox cbFuelPump;
    private JCheckBox cbSpeed;
    private JCheckBox cbKnock;
    private JButton btnUpdateDTC;
    private JButton btnClearDTC;

    HandyJTable tblDTC;

    private final DTC1GRecordModel dtcModel;
    private final DTC1GTab parentDTCTab;

    /**
     * Only stores references; components are created in buildPanel, so the model's enable-bit
     * models must already be tracked by then or the checkboxes bind to null.
     */
    public DTC1GRecordView(final DTC1GRecordModel dtcModel, final DTC1GTab parentDTCTab) {
        this.dtcModel = dtcModel;
        this.parentDTCTab = parentDTCTab;
    }

    private void initComponents() {

        cbEGR = BasicComponentFactory.createCheckBox(dtcModel.mdlEGR, "EGR");
        cbEGR.setToolTipText("If checked, will enable diagnostics for the exhaust gas recirc (EGR) valve");

        cbO2 = BasicComponentFactory.createCheckBox(dtcModel.mdlO2, "Oxygen sensor");
        cbO2.setToolTipText("If checked, will enable diagnostics related to front O2 sensor operation");

        cbTPS = BasicComponentFactory.createCheckBox(dtcModel.mdlTPS, "Throttle position sensor");
        cbTPS.setToolTipText("If checked, will enable checks for valid throttle position data");

        cbFuelPump = BasicComponentFactory.createCheckBox(dtcModel.mdlFuelPump, "Fuel pump");
        cbFuelPump.setToolTipText("If checked, will enable checks for fuel pump operation");

        cbSpeed = BasicComponentFactory.createCheckBox(dtcModel.mdlSpeed, "Speed sensor");
        cbSpeed.setToolTipText("If checked, will enable checks of the speed sensor");

        cbKnock = BasicComponentFactory.createCheckBox(dtcModel.mdlKnock, "Knock sensor");
        cbKnock.setToolTipText("If checked, will enable diagnostic checks of knock sensor operation");

        // The buttons take the tab's Action instances, so their label, tooltip and enabled state
        // come from the tab and change with it.
        btnClearDTC = new JButton(parentDTCTab.clearDTCAction);
        btnUpdateDTC = new JButton(parentDTCTab.updateDTCAction);

        // DTC table
        ListBasedTableModel stmDTC = new ListBasedTableModel();
        stmDTC.setMinimumRowCount(3);
        // The two columns read from separate lists that stay the same length only because
        // updateLists always adds to both together.
        stmDTC.addColumn("DTC", dtcModel.listMdlDTCs);
        stmDTC.addColumn("Description", dtcModel.listMdlDTCDescs);

        tblDTC = new HandyJTable();
        tblDTC.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        tblDTC.setUsePreferredSizeAsScrollSize(true);
        tblDTC.setModel(stmDTC);
        // Widths are fixed once here from prototype text, not recomputed as rows change; column 1
        // is sized from all descriptions that getAllDTCDescs returns.
        tblDTC.setColumnWidthFromProto(0, "0x00000");
        tblDTC.setColumnWidthFromProto(1, ECMLinkDTC.getAllDTCDescs());
        tblDTC.setColumnAlignments(new int[]{4, 2}); // column 0, 4=right; column 1, 2=left

        // fill the lists with the current DTCs
        dtcModel.updateLists();
    }

    /**
     * initComponents has to run before the layout helpers, which add the fields it creates.
     */
    protected JComponent buildPanel() {
        initComponents();

        // FormLayout parameters
        // Col
        ArrayList listColSpecs = new ArrayList();
        // Three columns: an indent, the content and a trailing glue; separators span all three,
        // and content sits in column 2.
        listColSpecs.add(DialogUtil.INDENT_COLSPEC);
        listColSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        listColSpecs.add(DialogUtil.GLUE_COLSPEC);
        // Row
        RowSpec rowFillPref = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec rowSect = DialogUtil.SEPARATOR_GAP_ROWSPEC;
        RowSpec rowFillRel = DialogUtil.RELATED_GAP_ROWSPEC;
        RowSpec rowSectInter = DialogUtil.INTER_SECT_GAP_ROWSPEC;
        // Eight rows, alternating content and gap. Stepping nRow by 2 lands on the odd content
        // rows: 1 separator, 3 table, 5 separator, 7 checkboxes.
        ArrayList listRowSpecs = new ArrayList();
        ListUtil.add(listRowSpecs, rowFillPref, rowSect);
        ListUtil.add(listRowSpecs, rowFillPref, rowSectInter);
        ListUtil.add(listRowSpecs, rowFillPref, rowSect);
        ListUtil.add(listRowSpecs, rowFillPref, rowSectInter);

        FormLayout fLayout = DialogUtil.createFormLayout(listColSpecs, listRowSpecs);

        // Build form
        PanelBuilder builder = new PanelBuilder(fLayout);
        CellConstraints cc = new CellConstraints();

        int nRow = 1;
        builder.addSeparator("Reported DTCs", cc.xyw(1, nRow, 3));
        nRow = nRow + 2;
        builder.add(buildDTCTblPanel(), cc.xy(2, nRow));
        nRow = nRow + 2;
        builder.addSeparator("Enabled DTC Checks", cc.xyw(1, nRow, 3));
        nRow = nRow + 2;
        builder.add(buildDTCCheckPanel(), cc.xy(2, nRow));

        return builder.getPanel();
    }

    private JComponent buildDTCTblPanel() {
        // The 3-pixel horizontal gap separates the scrolling table in the centre from the button
        // stack on the east side.
        JPanel tempPanel = new JPanel(new BorderLayout(3, 0));
        tempPanel.add(new JScrollPane(tblDTC), BorderLayout.CENTER);
        // build stacked buttons panel
        ButtonStackBuilder bldrBtn = new ButtonStackBuilder();
        // Glue placed before the buttons pushes them to the bottom of the stack.
        bldrBtn.addGlue();
        bldrBtn.addGridded(btnUpdateDTC);
        bldrBtn.addGridded(btnClearDTC);

        tempPanel.add(bldrBtn.getPanel(), BorderLayout.EAST);
        return tempPanel;
    }

    private JComponent buildDTCCheckPanel() {
        // Col
        ArrayList listColSpecs = new ArrayList();
        // Column 1 and column 3 hold the checkboxes, with a fixed 10-dialog-unit spacer between
        // them.
        listColSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        listColSpecs.add(new ColumnSpec(Sizes.dluX(10)));
        listColSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        // Row
        RowSpec rowFillPref = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec rowFillRel = DialogUtil.RELATED_GAP_ROWSPEC;
        ArrayList listRowSpecs = new ArrayList();
        ListUtil.add(listRowSpecs, rowFillPref, rowFillRel);
        ListUtil.add(listRowSpecs, rowFillPref, rowFillRel);
        // Five rows: checkbox rows 1, 3 and 5, with related gaps between them, each holding one
        // pair.
        ListUtil.add(listRowSpecs, rowFillPref);

        FormLayout fLayout = DialogUtil.createFormLayout(listColSpecs, listRowSpecs);
        // group checkboxes so they appear aligned after stretch
        fLayout.setColumnGroups(new int[][] { { 1, 3 }});
        // build formlayout panel
        PanelBuilder builder = new PanelBuilder(fLayout);
        CellConstraints cc = new CellConstraints();
        int nRow = 1;
        builder.add(cbEGR, cc.xy(1, nRow));
        builder.add(cbO2, cc.xy(3, nRow));
        nRow = nRow + 2;
        builder.add(cbTPS, cc.xy(1, nRow));
        builder.add(cbSpeed, cc.xy(3, nRow));
        nRow = nRow + 2;
        builder.add(cbFuelPump, cc.xy(1, nRow));
        builder.add(cbKnock, cc.xy(3, nRow));
        nRow = nRow + 2;
        return builder.getPanel();
    } // buildDTCCheckPanel

}
