/*
 * Preference panel with three checkboxes under a "Main Screen" separator: device info tabs at
 * startup, background status in the status bar, and the toolbar. buildPanel runs initComponents
 * first, then places the checkboxes in a three-column form on rows 3, 5 and 7. Each checkbox is
 * bound to a buffered model of the shared PresentationModel, so a toggle is held until that model
 * is committed.
 */
package com.daldeno.ecmlink.view.preferences;

import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class GeneralTabView extends AbstractView {
    private final PresentationModel model;

    private JCheckBox cbShowDeviceTabs;
    private JCheckBox cbShowAutoStatus;
    private JCheckBox cbShowToolbar;

    public GeneralTabView(PresentationModel presentationModel) {
        super();
        this.model = presentationModel;
    }

    @Override
    protected JComponent buildPanel() {
        initComponents();

        RowSpec defaultRowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec sepGapRowSpec = DialogUtil.SEPARATOR_GAP_ROWSPEC;
        RowSpec relatedGapRowSpec = DialogUtil.RELATED_GAP_ROWSPEC;
        RowSpec intersectRowSpec = DialogUtil.INTER_SECT_GAP_ROWSPEC;

        // Column 1 is the indent, column 2 holds the checkboxes at their preferred width, and glue
        // column 3 takes the spare space.
        List<ColumnSpec> cols = new ArrayList<ColumnSpec>();
        cols.add(DialogUtil.INDENT_COLSPEC);
        cols.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        cols.add(DialogUtil.GLUE_COLSPEC);

        // Seven rows: the separator on row 1 with its gap on row 2, checkboxes on rows 3, 5 and 7,
        // and related gaps on rows 4 and 6. The last row has no trailing gap.
        List<RowSpec> rows = new ArrayList<RowSpec>();
        // main screen
        ListUtil.add(rows, defaultRowSpec, sepGapRowSpec);
        ListUtil.add(rows, defaultRowSpec, relatedGapRowSpec);
        ListUtil.add(rows, defaultRowSpec, relatedGapRowSpec);
        ListUtil.add(rows, defaultRowSpec);

        FormLayout layout = DialogUtil.createFormLayout(cols, rows);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        builder.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();
        // The separator spans all three columns, starting to the left of the indent that the
        // checkboxes sit behind.
        builder.addSeparator("Main Screen", cc.xyw(1, 1, 3));
        int row = 3;
        builder.add(cbShowDeviceTabs, cc.xy(2, row));
        row += 2;
        builder.add(cbShowAutoStatus, cc.xy(2, row));
        row += 2;
        builder.add(cbShowToolbar, cc.xy(2, row));

        return builder.getPanel();
    }

    private void initComponents() {
        // Property names must match properties of the bean behind the PresentationModel; each
        // checkbox writes only to its buffer.
        BufferedValueModel buffShowDeviceTabs = model.getBufferedModel("showDeviceTabsAtStartup");
        cbShowDeviceTabs = BasicComponentFactory.createCheckBox(buffShowDeviceTabs,"Show device info tab(s) on startup");

        BufferedValueModel buffShowAutoStatus = model.getBufferedModel("showBackgroundStatus");
        cbShowAutoStatus = BasicComponentFactory.createCheckBox(buffShowAutoStatus,"Show background status in status bar");

        BufferedValueModel buffShowToolbar = model.getBufferedModel("showToolbar");
        cbShowToolbar = BasicComponentFactory.createCheckBox(buffShowToolbar,"Show toolbar");
    }
}
