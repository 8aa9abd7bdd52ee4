/*
 * Dialog for changing the global MAF scalar, showing the current value read-only beside an
 * editable spinner bound to the caller's SpinnerModel. Spinner values are handled as strings:
 * doApply copies the edited string when the user applies, and the caller then reads it back as a
 * float through getNewScalar. An Auto Adj button sets the editable spinner to the centerScalar
 * value given at construction.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

class MAFScaleDialog extends AbstractDialog {

    private final SpinnerModel newScalarModel;
    private final String initialScalar;
    private final String centerScalar;
    /**
     * Set only in doApply; until then getNewScalar has no stored string to parse.
     */
    private String newScalar;

    public MAFScaleDialog(JFrame parent, String initScalar, String centerScalar, SpinnerModel newScalar) {
        super(parent);
        setTitle(ECMLinkResources.getString("ecmlink.globalmafdialog.title"));
        this.initialScalar = initScalar;
        this.centerScalar = centerScalar;
        this.newScalarModel = newScalar;
    }

    /**
     * Meaningful only after doApply, since it parses with XFormatter the string that doApply
     * stored.
     */
    float getNewScalar() {
        return XFormatter.parse(newScalar);
    }

    @Override
    public void doApply() {
        // The value is captured before super.doApply so it is already stored when the dialog's own
        // apply handling runs.
        newScalar = (String)newScalarModel.getValue();
        super.doApply();
    }

    /**
     * Built once and cached, so repeated buildContent calls return the same panel.
     */
    JComponent contentPanel;
    protected JComponent buildContent() {
        if (contentPanel == null) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(buildCenterPanel(), BorderLayout.CENTER);
            panel.add(buildButtonBarWithOKCancel(), BorderLayout.SOUTH);
            contentPanel = panel;
        }
        return contentPanel;
    }

    protected JComponent buildCenterPanel() {
        List<ColumnSpec> colSpec = new ArrayList<ColumnSpec>();
        colSpec.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpec.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpec.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpec.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpec.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);

        // Three content rows at 1, 3 and 5 with related gaps between them; column 5 holds the
        // percent unit labels.
        RowSpec row = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec gapRow = DialogUtil.RELATED_GAP_ROWSPEC;

        List<RowSpec> rowSpec = new ArrayList<RowSpec>();
        rowSpec.add(row);  rowSpec.add(gapRow);
        rowSpec.add(row);  rowSpec.add(gapRow);
        rowSpec.add(row);

        FormLayout layout = DialogUtil.createFormLayout(colSpec, rowSpec);

        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();

        // The current value sits in its own ValueHolder rather than the caller's model, and the
        // spinner is disabled, so it only displays the starting scalar.
        JSpinner spnrInitialScalar = DialogUtil.createSpinnerTextField(new ValueModelPlug(new ValueHolder(initialScalar), null),
                                                    "Current global scalar value");
        spnrInitialScalar.setEnabled(false);
        builder.addLabel("Current global scalar:", cc.xy(1, 1));
        builder.add(spnrInitialScalar, cc.xy(3, 1));
        builder.addLabel("%", cc.xy(5, 1));

        JSpinner nullble = DialogUtil.createSpinngerTextField(newScalarModel, "New global scalar value");
        builder.addLabel("New global scalar:", cc.xy(1, 3));
        builder.add(nullble, cc.xy(3, 3));
        builder.addLabel("%", cc.xy(5, 3));

        JButton btnAutoAdjust = new JButton("Auto Adj");
        btnAutoAdjust.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Writes centerScalar into the shared model, so the new-scalar spinner shows it
                // and a later doApply picks it up.
                newScalarModel.setValue(centerScalar);
            }
        });
        builder.add(btnAutoAdjust, cc.xy(3, 5));

        return builder.getPanel();
    }
}
