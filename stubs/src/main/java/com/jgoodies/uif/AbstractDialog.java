/* Stands in for com.jgoodies.uif.AbstractDialog of the JGoodies UIF framework (not served by any registry),
 * written from its callers in ecmlink: a dialog whose open() builds, shows and (when modal) waits;
 * OK commits the trigger channel and closes, Cancel/Escape/window close flush it and close. */
package com.jgoodies.uif;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.Trigger;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;

public abstract class AbstractDialog extends JDialog {

    private final Trigger triggerChannel = new Trigger();
    private boolean canceled;
    private Action okAction;

    public AbstractDialog(Frame owner) {
        this(owner, null);
    }

    public AbstractDialog(Frame owner, String title) {
        this(owner, title, true);
    }

    public AbstractDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        configureClosing();
    }

    public AbstractDialog(Dialog owner) {
        super(owner, true);
        configureClosing();
    }

    private void configureClosing() {
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });
        getRootPane().registerKeyboardAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    // Building ***************************************************************

    protected abstract JComponent buildContent();

    protected JComponent buildContentPane() {
        JComponent content = buildContent();
        if (content.getBorder() == null) {
            content.setBorder(Borders.DIALOG_BORDER);
        }
        return content;
    }

    protected void build() {
        JComponent content = buildContentPane();
        resizeHook(content);
        setContentPane(content);
        setResizable();
        pack();
    }

    protected void resizeHook(JComponent content) {
        // No resizing by default.
    }

    protected void setResizable() {
        setResizable(false);
    }

    protected void locateOnScreen() {
        setLocationRelativeTo(getOwner());
    }

    // Life cycle *************************************************************

    /** Builds and shows the dialog; a modal dialog returns only after it has been closed. */
    public void open() {
        canceled = false;
        build();
        locateOnScreen();
        setVisible(true);
    }

    public void close() {
        setVisible(false);
        dispose();
    }

    public boolean hasBeenCanceled() {
        return canceled;
    }

    public void doAccept() {
        doApply();
        close();
    }

    public void doApply() {
        triggerChannel.triggerCommit();
        canceled = false;
    }

    private void doCancel() {
        triggerChannel.triggerFlush();
        canceled = true;
        close();
    }

    public Trigger getTriggerChannel() {
        return triggerChannel;
    }

    protected ValueModel buffer(ValueModel model) {
        return new BufferedValueModel(model, triggerChannel);
    }

    // Buttons ****************************************************************

    public Action getOKAction() {
        if (okAction == null) {
            okAction = new AbstractAction("OK") {
                public void actionPerformed(ActionEvent e) {
                    doAccept();
                }
            };
        }
        return okAction;
    }

    protected JButton createOKButton(boolean isDefault) {
        return makeDefault(new JButton(getOKAction()), isDefault);
    }

    protected JButton createAcceptButton(String text, boolean isDefault) {
        return makeDefault(new JButton(new AbstractAction(text) {
            public void actionPerformed(ActionEvent e) {
                doAccept();
            }
        }), isDefault);
    }

    protected JButton createCancelButton() {
        return new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
    }

    private JButton createApplyButton() {
        return new JButton(new AbstractAction("Apply") {
            public void actionPerformed(ActionEvent e) {
                doApply();
            }
        });
    }

    private JButton makeDefault(JButton button, boolean isDefault) {
        if (isDefault) {
            setDefaultButton(button);
        }
        return button;
    }

    protected void setDefaultButton(JButton button) {
        getRootPane().setDefaultButton(button);
    }

    private static JComponent gap(JComponent bar) {
        bar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        return bar;
    }

    protected JComponent buildButtonBarWithOKCancel() {
        return gap(ButtonBarFactory.buildOKCancelBar(createOKButton(true), createCancelButton()));
    }

    protected JComponent buildButtonBarWithOKCancelApply() {
        return gap(ButtonBarFactory.buildOKCancelApplyBar(createOKButton(true), createCancelButton(),
                createApplyButton()));
    }

    protected JComponent buildButtonBarWithOKCancelAnd(JButton button) {
        return gap(ButtonBarFactory.buildOKCancelHelpBar(createOKButton(true), createCancelButton(), button));
    }

    protected JComponent buildButtonBarWithOKCancelApplyAnd(JButton button) {
        return gap(ButtonBarFactory.buildOKCancelApplyHelpBar(createOKButton(true), createCancelButton(),
                createApplyButton(), button));
    }
}
