/* Stands in for com.jgoodies.uifextras.laf.LafChoiceView of the JGoodies UIF extras (not served by any registry),
 * written from its subclass SmallerLafChoiceView in ecmlink: the Look & Feel page - a preview, and choosers
 * for look and Plastic theme bound to a LafChoiceModel. Rows 1/3/5/7 and columns 1/3 of createPanelLayout() hold
 * the preview title, the preview, the chooser labels and the choosers. */
package com.jgoodies.uifextras.laf;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;

import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.PlasticTheme;
import com.jgoodies.uif.AbstractView;

public abstract class LafChoiceView extends AbstractView {

    private final LafChoiceModel model;

    public LafChoiceView(LafChoiceModel model) {
        this.model = model;
    }

    protected abstract LafChoicePreviewPanel createPreviewPanel();

    protected abstract FormLayout createPanelLayout();

    protected JComponent buildPanel() {
        final LafChoicePreviewPanel preview = createPreviewPanel();
        JComboBox lookBox = new JComboBox(new ComboBoxAdapter(model.getLookClassNames(), model.getLookChoice()));
        lookBox.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
                    boolean focused) {
                return super.getListCellRendererComponent(list, model.getLookName((String) value), index, selected,
                        focused);
            }
        });
        final JComboBox themeBox = new JComboBox(new ComboBoxAdapter(model.getThemes(), model.getThemeChoice()));
        themeBox.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
                    boolean focused) {
                return super.getListCellRendererComponent(list, value == null ? "" : ((PlasticTheme) value).getName(),
                        index, selected, focused);
            }
        });
        themeBox.setEnabled(LafChoiceModel.isPlastic((String) model.getLookChoice().getValue()));
        PropertyChangeListener updater = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String lookClassName = (String) model.getLookChoice().getValue();
                themeBox.setEnabled(LafChoiceModel.isPlastic(lookClassName));
                preview.showLook(lookClassName, (PlasticTheme) model.getThemeChoice().getValue());
            }
        };
        model.getLookChoice().addValueChangeListener(updater);
        model.getThemeChoice().addValueChangeListener(updater);

        PanelBuilder builder = new PanelBuilder(createPanelLayout());
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        builder.addSeparator("Preview", cc.xyw(1, 1, 3));
        builder.add(preview, cc.xyw(1, 3, 3));
        builder.add(new JLabel("Look & Feel"), cc.xy(1, 5));
        builder.add(new JLabel("Theme"), cc.xy(3, 5));
        builder.add(lookBox, cc.xy(1, 7));
        builder.add(themeBox, cc.xy(3, 7));
        return builder.getPanel();
    }
}
