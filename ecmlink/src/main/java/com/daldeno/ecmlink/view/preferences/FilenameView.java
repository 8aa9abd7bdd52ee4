/*
 * Preference panel for where new datalog and device data files go: base directory, an optional
 * auto-created subdirectory pattern, and save-as filename patterns. buildPanel first calls
 * initComponents, which binds each field and checkbox to a buffered model of the
 * PresentationModel, then places them in a seven-column form. Each text field shares its buffer
 * with a Browse or Edit button action, so a value picked in the chooser or pattern dialog shows in
 * the field at once. Edits reach the bean only when the buffers are committed.
 */
package com.daldeno.ecmlink.view.preferences;

import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractView;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class FilenameView extends AbstractView {
    private JCheckBox cbRememberLastAutoOpen;
    private JCheckBox cbAutoCreateSubDir;
    private JTextField tfSaveToDir;
    private JTextField tfAutoCreateSpec;
    private JTextField tfSaveAsSpec;
    private JTextField tfDeviceSaveAsSpec;
    private JTextField tfDirectAccessSaveAsSpec;
    private JButton btnSaveToDir;
    private JButton btnAutoCreateSpec;
    private JButton btnSaveAsSpec;
    private JButton btnDeviceSaveAsSpec;
    private JButton btnDirectAccessSaveAsSpec;

    /**
     * Its buffered models hold edits until the PresentationModel's trigger commits or flushes
     * them; this panel does not commit them itself.
     */
    private final PresentationModel model;

    public FilenameView(PresentationModel presentationModel) {
        super();
        this.model = presentationModel;
    }

    @Override
    protected JComponent buildPanel() {
        // Must come first, because the layout below places components that initComponents creates.
        initComponents();

        // Columns: 1 indent, 2 right-aligned label, 3 gap, 4 text field fixed at 200dlu, 5 gap, 6
        // button, and 7 glue that takes the spare width.
        List<ColumnSpec> cols = new ArrayList<ColumnSpec>();
        cols.add(DialogUtil.INDENT_COLSPEC);
        cols.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        cols.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        cols.add(new ColumnSpec("200dlu"));
        cols.add(DialogUtil.RELATED_GAP_COLSPEC);
        cols.add(DialogUtil.PREF_SHRINK_COLSPEC);
        cols.add(DialogUtil.GLUE_COLSPEC);

        RowSpec defaultRowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec sepGapRowSpec = DialogUtil.SEPARATOR_GAP_ROWSPEC;
        RowSpec relatedGapRowSpec = DialogUtil.RELATED_GAP_ROWSPEC;
        RowSpec intersectRowSpec = DialogUtil.INTER_SECT_GAP_ROWSPEC;

        // Seventeen rows: a default row followed by a gap, eight times, then one last row with no
        // gap. Row 12 is the wider inter-section gap.
        List<RowSpec> rows = new ArrayList<RowSpec>();

        ListUtil.add(rows, defaultRowSpec, sepGapRowSpec);
        ListUtil.add(rows, defaultRowSpec, relatedGapRowSpec);
        ListUtil.add(rows, defaultRowSpec, relatedGapRowSpec);
        ListUtil.add(rows, defaultRowSpec, relatedGapRowSpec);
        ListUtil.add(rows, defaultRowSpec, relatedGapRowSpec);
        ListUtil.add(rows, defaultRowSpec, intersectRowSpec);
        ListUtil.add(rows, defaultRowSpec, sepGapRowSpec);
        ListUtil.add(rows, defaultRowSpec, relatedGapRowSpec);
        ListUtil.add(rows, defaultRowSpec);

        FormLayout layout = DialogUtil.createFormLayout(cols, rows);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        builder.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();
        int row = 1;
        // Separators span all seven columns, starting at column 1 to the left of the indent.
        builder.addSeparator("New Datalog Files", cc.xyw(1, row, 7));

        row += 2;
        // addTriplet's result becomes the next row, so the checkbox below lands on the row it
        // returns, not on the base directory row.
        row = DialogUtil.addTriplet(builder, "Base directory:", tfSaveToDir, btnSaveToDir, cc.xy(2, row));

        // Spans columns 4 to 7 so that it lines up under the text field, with no label of its own.
        builder.add(cbAutoCreateSubDir, cc.xyw(4, row, 4));

        row += 2;
        // The empty label leaves this row without label text, so its field lines up under the base
        // directory field.
        row = DialogUtil.addTriplet(builder, "", tfAutoCreateSpec, btnAutoCreateSpec, cc.xy(2, row));

        // No row += 2 here; the row returned by the previous addTriplet is used directly.
        row = DialogUtil.addTriplet(builder, "Filename pattern:", tfSaveAsSpec, btnSaveAsSpec, cc.xy(2, row));

        // Spans columns 2 to 7 because it has no separate label cell.
        builder.add(cbRememberLastAutoOpen, cc.xyw(2, row, 6));

        row += 2;
        builder.addSeparator("New Device Data Files", cc.xyw(1, row, 7));

        row += 2;
        row = DialogUtil.addTriplet(builder, "ECU settings:", tfDeviceSaveAsSpec, btnDeviceSaveAsSpec, cc.xy(2, row));

        // The return value is dropped because nothing follows this row.
        DialogUtil.addTriplet(builder, "Direct access:", tfDirectAccessSaveAsSpec, btnDirectAccessSaveAsSpec, cc.xy(2, row));

        return builder.getPanel();
    }

    private void initComponents() {
        String txt = "Remember last auto-opened directory";
        // Each BasicComponentFactory binding reads and writes the buffer, not the bean. The name
        // passed to getBufferedModel must be a property of the bean behind the PresentationModel.
        cbRememberLastAutoOpen = BasicComponentFactory.createCheckBox(model.getBufferedModel("rememberLastAutoOpen"), txt);

        // Kept in a local because installComponentEnabler below needs the same buffer.
        BufferedValueModel buffAutoCreate = model.getBufferedModel("datalogCreateDirectory");
        txt = "Auto create subdirectory";
        cbAutoCreateSubDir = BasicComponentFactory.createCheckBox(buffAutoCreate, txt);

        BufferedValueModel buffBaseDir = model.getBufferedModel("datalogBaseDirectory");
        // true is commitOnFocusLost: typed text reaches the buffer when the field loses focus, not
        // on each keystroke.
        tfSaveToDir = BasicComponentFactory.createTextField(buffBaseDir, true);
        // Field and button share buffBaseDir, so a directory the action stores shows up in the
        // field.
        btnSaveToDir = new JButton(new SelectDirectoryAction(buffBaseDir));

        BufferedValueModel buffAutoDirSpec = model.getBufferedModel("datalogCreateDirectorySpec");
        tfAutoCreateSpec = BasicComponentFactory.createTextField(buffAutoDirSpec, true);
        btnAutoCreateSpec = new JButton(new EditPatternAction(buffAutoDirSpec));

        BufferedValueModel buffFileSpec = model.getBufferedModel("datalogSaveAsFileSpec");
        tfSaveAsSpec = BasicComponentFactory.createTextField(buffFileSpec, true);
        btnSaveAsSpec = new JButton(new EditPatternAction(buffFileSpec));

        BufferedValueModel bufferedDeviceFileSpec = model.getBufferedModel("deviceSettingsSaveAsFileSpec");
        tfDeviceSaveAsSpec = BasicComponentFactory.createTextField(bufferedDeviceFileSpec, true);
        btnDeviceSaveAsSpec = new JButton(new EditPatternAction(bufferedDeviceFileSpec));

        BufferedValueModel bufferedDAFileSpec = model.getBufferedModel("directAccessSaveAsFileSpec");
        tfDirectAccessSaveAsSpec = BasicComponentFactory.createTextField(bufferedDAFileSpec, true);
        btnDirectAccessSaveAsSpec = new JButton(new EditPatternAction(bufferedDAFileSpec));

        // Handed to installComponentEnabler together with buffAutoCreate, the buffer behind
        // cbAutoCreateSubDir.
        Component[] members = new Component[]{tfAutoCreateSpec, btnAutoCreateSpec};
        DialogUtil.installComponentEnabler(buffAutoCreate, members);
    }

    /**
     * Static nested class, so it holds only the ValueModel it writes to and no reference to the
     * view.
     */
    static class SelectDirectoryAction extends AbstractAction {
        ValueModel dataModel;

        SelectDirectoryAction(ValueModel dataModel) {
            this.dataModel = dataModel;
            putValue(AbstractAction.NAME, "Browse\u2026");
        }

        public void actionPerformed(ActionEvent e) {
            String defDirectory = (String) dataModel.getValue();

            // The chooser opens at the stored directory when ensureDirectoryExists accepts it;
            // otherwise it opens at whatever findGoodDirectory returns for that path.
            if (!FilenameModel.ensureDirectoryExists(defDirectory)) {
                // directory doesn't exist, fall back to a usable one
                defDirectory = FilenameModel.findGoodDirectory(defDirectory);
            }

            JFileChooser chooser = new JFileChooser(defDirectory);
            chooser.setDialogTitle("Select a Base Directory");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            // Modal dialog owned by the default parent frame; the return code tells approve apart
            // from cancel or error.
            int ret = chooser.showOpenDialog(MainModel.getDefaultParentFrame());

            // Cancel, error, or a missing selected file leave the buffer unchanged.
            if (ret == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
                // getCanonicalPath resolves parts such as ".." before the path is stored; if it
                // throws IOException, the old value stays.
                try {
                    // save the directory
                    dataModel.setValue(chooser.getSelectedFile().getCanonicalPath());
                } catch (IOException e1) {
                    // keep the previous directory
                }
            }
        }
    }

    /**
     * Same shape as SelectDirectoryAction, but for pattern strings edited in a PatternDialog.
     */
    static class EditPatternAction extends AbstractAction {
        ValueModel dataModel;

        EditPatternAction(ValueModel dataModel) {
            this.dataModel = dataModel;
            putValue(AbstractAction.NAME, "Edit\u2026");
        }

        public void actionPerformed(ActionEvent e) {
            // The dialog starts from the current buffered pattern. hasBeenCanceled is checked
            // after open() returns, and only a dialog that was not canceled has its pattern
            // written back.
            PatternDialog dialog = new PatternDialog(MainModel.getDefaultParentFrame(), (String) dataModel.getValue());

            dialog.open();
            if (!dialog.hasBeenCanceled()) {
                dataModel.setValue(dialog.getPattern());
            }
        }
    }
}
