/*
 * Builds the DTC settings panel from a DTC2GRecordModel and the actions of its DTC2GTab.
 * initComponents binds seven check boxes to the model's enable-bit value models and two tables to
 * its list models. buildPanel then lays out three titled sections: reported codes, enabled checks
 * and OBD II readiness. The buttons carry the tab's actions, so their enabled state follows the
 * tab's live flag.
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class DTC2GRecordView extends AbstractView {
    private JCheckBox cbEvapEGR;
    private JCheckBox cbO2;
    private JCheckBox cbMisfire;
    private JCheckBox cbFuelTrim;
    private JCheckBox cbAT;
    private JCheckBox cbClosedLoop;
    private JCheckBox cbIdle;

    private JButton btnUpdateDTC;
    private JButton btnUpdateReadiness;
    private JButton btnClearDTC;

    /**
     * Shows the code and description lists, one row per reported DTC.
     */
    HandyJTable tblDTC;
    /**
     * Shows one name and state row per readiness flag.
     */
    HandyJTable tblReadiness;

    private final DTC2GRecordModel dtcModel;
    private final DTC2GTab parentDTCTab;

    public DTC2GRecordView(final DTC2GRecordModel dtcModel, final DTC2GTab parentDTCTab) {
        this.dtcModel = dtcModel;
        this.parentDTCTab = parentDTCTab;
    }

    /**
     * Binds the check boxes to the value models held in the model's fields at this point, so
     * initAndTrackModels must have set them before the panel is built. Ends with updateLists so
     * the tables start with the current record contents rather than waiting for a field change.
     */
    private void initComponents() {
        cbEvapEGR = BasicComponentFactory.createCheckBox(dtcModel.mdlEvapEGR, "Evap/EGR/MDP");
        cbEvapEGR.setToolTipText("If checked, will enable diagnostics for various emissions controls");
        cbO2 = BasicComponentFactory.createCheckBox(dtcModel.mdlO2, "Cat efficiency/O2");
        cbO2.setToolTipText("If checked, will enable diagnostics related to front and rear O2 sensor operation");
        cbMisfire = BasicComponentFactory.createCheckBox(dtcModel.mdlMisfire, "Cylinder misfire");
        cbMisfire.setToolTipText("If checked, will enable misfire detection");
        cbFuelTrim = BasicComponentFactory.createCheckBox(dtcModel.mdlFuelTrim, "Fuel trim");
        cbFuelTrim.setToolTipText("If checked, will enable checks for fuel trim adjustment range");
        cbAT = BasicComponentFactory.createCheckBox(dtcModel.mdlAT, "Automatic Transmission");
        cbAT.setToolTipText("If checked, will turn on the check engine light if the A/T computer indicates an error");
        cbClosedLoop = BasicComponentFactory.createCheckBox(dtcModel.mdlClosedLoop, "Closed loop");
        cbClosedLoop.setToolTipText("If checked, will enable checks against time to enter closed loop");
        cbIdle = BasicComponentFactory.createCheckBox(dtcModel.mdlIdle, "Idle control");
        cbIdle.setToolTipText("If checked, will enable diagnostics related to idle control");

        btnClearDTC = new JButton(parentDTCTab.clearDTCAction);
        btnUpdateDTC = new JButton(parentDTCTab.updateDTCAction);
        // Both update buttons share updateDTCAction, so either button runs the same device update
        // and both enable or disable together.
        btnUpdateReadiness = new JButton(parentDTCTab.updateDTCAction);

        ListBasedTableModel dtcTableModel = new ListBasedTableModel();
        // Asks for at least three rows, so the table keeps some height when few or no codes are
        // reported.
        dtcTableModel.setMinimumRowCount(3);
        dtcTableModel.addColumn("DTC", dtcModel.listMdlDTCs);
        dtcTableModel.addColumn("Description", dtcModel.listMdlDTCDescs);
        tblDTC = new HandyJTable();
        tblDTC.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        tblDTC.setUsePreferredSizeAsScrollSize(true);
        tblDTC.setModel(dtcTableModel);
        // Column 0 is sized from a five-character sample, and column 1 from every known
        // description, so the widest description fits without resizing.
        tblDTC.setColumnWidthFromProto(0, "00000");
        tblDTC.setColumnWidthFromProto(1, ECMLinkDTC.getAllDTCDescs());
        // The code column is right-aligned and the description column left-aligned, one entry per
        // column in order.
        tblDTC.setColumnAlignments(new int[] { SwingConstants.RIGHT, SwingConstants.LEFT });

        ListBasedTableModel readinessTableModel = new ListBasedTableModel();
        readinessTableModel.addColumn("Name", dtcModel.listMdlReadinessName);
        readinessTableModel.addColumn("State", dtcModel.listMdlReadinessState);
        tblReadiness = new HandyJTable();
        tblReadiness.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        tblReadiness.setUsePreferredSizeAsScrollSize(true);
        tblReadiness.setModel(readinessTableModel);

        dtcModel.updateLists();
    }

    /**
     * Calls initComponents first because the section builders add components it creates.
     */
    protected JComponent buildPanel() {
        initComponents();

        // Three columns: an indent, the content column and a glue column; separators span all
        // three, while content sits in column 2.
        ArrayList colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.INDENT_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.GLUE_COLSPEC);

        RowSpec rowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec separatorGap = DialogUtil.SEPARATOR_GAP_ROWSPEC;
        RowSpec relatedGap = DialogUtil.RELATED_GAP_ROWSPEC;
        RowSpec intersectGap = DialogUtil.INTER_SECT_GAP_ROWSPEC;
        // Six row/gap pairs give twelve rows. Separators land on rows 1, 5 and 9 and content on
        // rows 3, 7 and 11, matching the "row += 2" steps below.
        ArrayList tmp = new ArrayList();
        ListUtil.add(tmp, rowSpec, separatorGap);
        ListUtil.add(tmp, rowSpec, intersectGap);
        ListUtil.add(tmp, rowSpec, separatorGap);
        ListUtil.add(tmp, rowSpec, intersectGap);
        ListUtil.add(tmp, rowSpec, separatorGap);
        ListUtil.add(tmp, rowSpec, intersectGap);

        FormLayout formLayout = DialogUtil.createFormLayout(colSpecs, tmp);

        PanelBuilder pb = new PanelBuilder(formLayout);
        CellConstraints cc = new CellConstraints();

        int row = 1;
        pb.addSeparator("Reported DTCs", cc.xyw(1, row, 3));
        row += 2;
        pb.add(buildDTCTblPanel(), cc.xy(2, row));
        row += 2;
        pb.addSeparator("Enabled DTC Checks", cc.xyw(1, row, 3));
        row += 2;
        pb.add(buildDTCCheckPanel(), cc.xy(2, row));
        row += 2;

        pb.addSeparator("OBD II Readiness", cc.xyw(1, row, 3));
        row += 2;
        pb.add(buildReadinessPanel(), cc.xy(2, row));

        return pb.getPanel();
    }

    private JComponent buildDTCTblPanel() {
        // The table fills the center and a vertical button stack sits to its right, 3 pixels
        // apart.
        JPanel dtcPanel = new JPanel(new BorderLayout(3, 0));
        JScrollPane scrollPane = new JScrollPane(tblDTC);
        dtcPanel.add(scrollPane, BorderLayout.CENTER);

        ButtonStackBuilder bsb = new ButtonStackBuilder();
        // Glue first pushes the buttons to the bottom of the stack.
        bsb.addGlue();
        bsb.addGridded(btnUpdateDTC);
        bsb.addGridded(btnClearDTC);
        dtcPanel.add(bsb.getPanel(), BorderLayout.EAST);
        return dtcPanel;
    }
    private JComponent buildReadinessPanel() {
        JPanel readinessPanel = new JPanel(new BorderLayout(3, 0));
        // Both scroll bars are turned off, so the table is shown at its preferred size with no
        // scrolling.
        JScrollPane scrollPane = new JScrollPane(tblReadiness,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        readinessPanel.add(scrollPane, BorderLayout.CENTER);

        ButtonStackBuilder bsb = new ButtonStackBuilder();
        bsb.addGlue();
        bsb.addGridded(btnUpdateReadiness);
        readinessPanel.add(bsb.getPanel(), BorderLayout.EAST);
        return readinessPanel;
    }

    /**
     * Lays the seven check boxes out in two rows of up to four.
     */
    private JComponent buildDTCCheckPanel() {
        ArrayList colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        // Columns 2, 4 and 6 are fixed 10 dlu gaps, so check boxes go only in columns 1, 3, 5 and
        // 7.
        colSpecs.add(new ColumnSpec(Sizes.dluX(10)));
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(new ColumnSpec(Sizes.dluX(10)));
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(new ColumnSpec(Sizes.dluX(10)));
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);

        RowSpec rowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec gap = DialogUtil.RELATED_GAP_ROWSPEC;

        ArrayList tmp = new ArrayList();
        // Row 1 holds the first line of check boxes, row 2 is a related gap and row 3 holds the
        // second line.
        ListUtil.add(tmp, rowSpec, gap);
        ListUtil.add(tmp, rowSpec);

        FormLayout formLayout = DialogUtil.createFormLayout(colSpecs, tmp);
        // Columns 1 and 3 are grouped so they take the same width.
        formLayout.setColumnGroups(new int[][] { { 1, 3 } });

        PanelBuilder pb = new PanelBuilder(formLayout);
        CellConstraints cc = new CellConstraints();

        int row = 1;
        pb.add(cbEvapEGR, cc.xy(1, row));
        pb.add(cbMisfire, cc.xy(3, row));
        pb.add(cbAT, cc.xy(5, row));
        pb.add(cbIdle, cc.xy(7, row));
        row += 2;
        pb.add(cbO2, cc.xy(1, row));
        pb.add(cbFuelTrim, cc.xy(3, row));
        pb.add(cbClosedLoop, cc.xy(5, row));
        row += 2;

        return pb.getPanel();
    }
}
