/*
 * Collects shared JGoodies FormLayout row and column specs and static factories that build Swing
 * components bound to JGoodies ValueModels: combo boxes, text fields, spinners, toggle buttons,
 * help buttons and list buttons. Each factory wraps the model in an adapter or spinner model,
 * builds the component on it, then applies a common finish such as right alignment, five columns
 * and an optional tooltip. Nested listener and action classes tie enabled state, repainting and
 * actions to model values, list selections, focus and double clicks, and move items between lists.
 * Other helpers block input with a wait cursor, run a named method on the event dispatch thread,
 * stack components in a layered pane and run a save dialog that enforces a file extension. The
 * only shared state is the static spec fields and the two static input-consuming listeners, which
 * disableAllInput and reenableAllInput add and remove as a pair.
 */
package com.daldeno.ecmlink.util.ui;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.adapter.ToggleButtonAdapter;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.LayoutStyle;
import com.jgoodies.looks.LookUtils;
import com.jgoodies.uif.action.ActionManager;
import com.jgoodies.uif.component.ToolBarButton;
import com.jgoodies.uif.util.Modes;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Logger;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.OverlayLayout;
import javax.swing.SpinnerModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A helper class for standard layout constants and factory methods used in ECMLink Dialogs.
 * 
 */
public class DialogUtil {
    
    /**
     * Row specs pair a vertical alignment with a size and a grow weight. A weight of 0 keeps the
     * row at its size, and a weight of 1 lets it share spare height with other growing rows in
     * proportion to their weights. The specs are shared by every layout that uses them.
     */
    public static RowSpec DEFAULT_PREF_NOGROW_ROWSPEC = new RowSpec(RowSpec.DEFAULT, Sizes.PREFERRED, 0);
    public static RowSpec DEFAULT_PREF_GROW_ROWSPEC = new RowSpec(RowSpec.DEFAULT, Sizes.PREFERRED, 1);
    public static RowSpec TOP_PREF_NOGROW_ROWSPEC = new RowSpec(RowSpec.TOP, Sizes.PREFERRED, 0);
    public static RowSpec CENTER_PREF_NOGROW_ROWSPEC = new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0);
    public static RowSpec BOTTOM_PREF_NOGROW_ROWSPEC = new RowSpec(RowSpec.BOTTOM, Sizes.PREFERRED, 0);
    public static RowSpec TOP_PREF_GROW_ROWSPEC = new RowSpec(RowSpec.TOP, Sizes.PREFERRED, 1);
    public static RowSpec FILL_PREF_GROW_ROWSPEC = new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 1);
    public static RowSpec FILL_PREF_NOGROW_ROWSPEC = new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0);
    public static RowSpec FILL_MIN_GROW_ROWSPEC = new RowSpec(RowSpec.FILL, Sizes.MINIMUM, 1);
    public static RowSpec FILL_MIN_NOGROW_ROWSPEC = new RowSpec(RowSpec.FILL, Sizes.MINIMUM, 0);
    public static RowSpec FILL_ZERO_GROW_ROWSPEC = new RowSpec(RowSpec.FILL, Sizes.ZERO, 1);
    public static RowSpec FILL_DEFAULT_GROW_ROWSPEC = new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1);
    public static RowSpec FILL_DEFAULT_NOGROW_ROWSPEC = new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0);
    /**
     * Gap rows reuse FormFactory gaps. RELATED_GAP_ROWSPEC and LABEL_COMPONENT_GAP_ROWSPEC both
     * map to the same narrow line gap, so they have the same height.
     */
    public static RowSpec SEPARATOR_GAP_ROWSPEC = FormFactory.LINE_GAP_ROWSPEC;
    public static RowSpec RELATED_GAP_ROWSPEC = FormFactory.NARROW_LINE_GAP_ROWSPEC;
    public static RowSpec UNRELATED_GAP_ROWSPEC = FormFactory.UNRELATED_GAP_ROWSPEC;
    public static RowSpec LABEL_COMPONENT_GAP_ROWSPEC = FormFactory.NARROW_LINE_GAP_ROWSPEC;
    public static RowSpec INTER_SECT_GAP_ROWSPEC = FormFactory.PARAGRAPH_GAP_ROWSPEC;
    public static RowSpec GLUE_ROWSPEC = FormFactory.GLUE_ROWSPEC;

    /**
     * Evaluated once, at class load, from the LayoutStyle current at that moment, so a later
     * change of layout style does not change this indent.
     */
    public static ColumnSpec INDENT_COLSPEC = FormFactory.createGapColumnSpec(LayoutStyle.getCurrent().getDialogMarginX());
    public static ColumnSpec LEFT_PREF_NOGROW_COLSPEC = new ColumnSpec(ColumnSpec.LEFT, Sizes.PREFERRED, 0);
    public static ColumnSpec LEFT_PREF_GROW_COLSPEC = new ColumnSpec(ColumnSpec.LEFT, Sizes.PREFERRED, 1);
    public static ColumnSpec CENTERED_PREF_NOGROW_COLSPEC = new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0);
    public static ColumnSpec RIGHT_PREF_NOGROW_COLSPEC = new ColumnSpec(ColumnSpec.RIGHT, Sizes.PREFERRED, 0);
    public static ColumnSpec RIGHT_PREF_GROW_COLSPEC = new ColumnSpec(ColumnSpec.RIGHT, Sizes.PREFERRED, 1);
    public static ColumnSpec PREF_SHRINK_COLSPEC = FormFactory.DEFAULT_COLSPEC;
    public static ColumnSpec FILL_DEFAULT_GROW_COLSPEC = new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1);
    public static ColumnSpec FILL_MIN_GROW_COLSPEC = new ColumnSpec(ColumnSpec.FILL, Sizes.MINIMUM, 1);
    public static ColumnSpec FILL_ZERO_GROW_COLSPEC = new ColumnSpec(ColumnSpec.FILL, Sizes.ZERO, 1);
    public static ColumnSpec FILL_PREF_GROW_COLSPEC = new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1);
    public static ColumnSpec FILL_PREF_NOGROW_COLSPEC = new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 0);

    public static ColumnSpec LABEL_COMPONENT_GAP_COLSPEC = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
    /**
     * Dialog-unit widths scale with the dialog font, so the 40 dlu unrelated gap stays twice the
     * 20 dlu related gap at any font size.
     */
    public static ColumnSpec UNRELATED_COLUMN_GAP_COLSPEC = new ColumnSpec(Sizes.dluX(40));
    public static ColumnSpec RELATED_COLUMN_GAP_COLSPEC = new ColumnSpec(Sizes.dluX(20));
    public static ColumnSpec RELATED_GAP_COLSPEC = FormFactory.RELATED_GAP_COLSPEC;
    public static ColumnSpec UNRELATED_GAP_COLSPEC = FormFactory.UNRELATED_GAP_COLSPEC;
    public static ColumnSpec GLUE_COLSPEC = FormFactory.GLUE_COLSPEC;

    public static JComponent makeBold(final JComponent jc) {
        // deriveFont(int) replaces the style rather than adding to it. Calling makeBold and then
        // makeItalic therefore leaves plain italic, not bold italic. The same component is
        // returned for chaining.
        jc.setFont(jc.getFont().deriveFont(Font.BOLD));
        return jc;
    }

    public static JComponent makeItalic(final JComponent jc) {
        jc.setFont(jc.getFont().deriveFont(Font.ITALIC));
        return jc;
    }

    public static FormLayout createFormLayout(List colSpecs, List rowSpecs) {
        // Columns and rows follow list order. An element of the wrong spec type makes toArray
        // throw ArrayStoreException.
        return new FormLayout((ColumnSpec[]) colSpecs.toArray(new ColumnSpec[0]), (RowSpec[]) rowSpecs.toArray(new RowSpec[0]));
    }

    /*
     * Returns a Default Help Button (use for single topic links)
     * The button opens the given help topic if the model can find a HelpBroker
     */
    public static JButton createDefaultHelpButton(String helpKey) {
        MainModel model = MainModel.getInstance();
        // The button always carries the shared help contents action. The topic-specific handling
        // is added only when a HelpBroker exists; without one, a click runs just that general
        // action.
        Action helpContentsAction = MainActions.getAction("openHelpContents");
        ToolBarButton defKeyBtn = new ToolBarButton(helpContentsAction);
        // The border starts unpainted. The mouse adapter added below paints it only while the
        // pointer is over the button.
        defKeyBtn.setBorderPaintedMode(Modes.NEVER);
        defKeyBtn.setWideMarginMode(Modes.ALWAYS);
        HelpBroker helpBroker = model.getHelpBroker();
        if (helpBroker != null)
            helpBroker.enableHelpOnButton((AbstractButton) defKeyBtn, helpKey, null);

        defKeyBtn.addMouseListener(new AbstractButtonMouseBorderAdapter(defKeyBtn));
        return defKeyBtn;
    }

    public static JComboBox createComboBox(List items, ValueModel valueModel, boolean compact, String toolTip) {
        // ComboBoxAdapter supplies the list items and ties the combo selection to valueModel.
        JComboBox combo = new JComboBox(new ComboBoxAdapter(items, valueModel));
        // Setting compact makes the box editable, so a value can be typed instead of chosen from
        // items.
        combo.setEditable(compact);
        configureComboBoxRightAlign(combo);
        // The tooltip is set only when it has text other than whitespace; null or blank leaves
        // none. The other factories below repeat this rule.
        if ((toolTip != null) && (toolTip.trim().length() > 0)) {
            combo.setToolTipText(toolTip);
        }
        return combo;    
    }
    
    private static void configureComboBoxRightAlign(JComboBox target) {
        // Right-aligns the editor's text field when one exists. It then sets a renderer that
        // right-aligns each drop-down cell, so typed and listed values line up on the right.
        if (target.getEditor() != null && target.getEditor().getEditorComponent() != null) {
            Component child = target.getEditor().getEditorComponent();
            if (child instanceof JTextField) {
                ((JTextField) child).setHorizontalAlignment(SwingConstants.RIGHT);
            }
        }
        target.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                Component dc = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (dc instanceof JLabel) {
                    ((JLabel) dc).setHorizontalAlignment(SwingConstants.RIGHT);
                }
                return dc;
            }
        });
    }

    public static JComboBox createNearestNumberComboBox(List items, ValueModel valueModel, boolean compact,
            String toolTip) {
        // Same setup as createComboBox; only the combo box class built around the adapter differs.
        JComboBox combo = new NearestNumberComboBox(new ComboBoxAdapter(items, valueModel));
        combo.setEditable(compact);
        configureComboBoxRightAlign(combo);
        if ((toolTip != null) && (toolTip.trim().length() > 0)) {
            combo.setToolTipText(toolTip);
        }
        return combo;
    }

    /*
     * Adds a leading label, a component and a trailing label in columns x, x + 2 and x + 4 of the
     * constraints' row. The labels may be given as Strings or as Components.
     * Returns the next row index (row + 2).
     */
    public static int addTriplet(PanelBuilder builder, Object label1, Component component, Object label2, CellConstraints constraints) {
        // Each label slot is used as a String label, or else cast to Component. Example: with
        // constraints at column 1, row 3, the parts go to columns 1, 3 and 5 of row 3 and 5 is
        // returned, leaving the even columns and rows for gaps. xy updates constraints in place,
        // so afterwards its gridX is x + 4.
        int x = constraints.gridX, row = constraints.gridY;

        if (label1 instanceof String) {
            builder.addLabel((String) label1, constraints.xy(x, row));
        }
        else {
            builder.add((Component) label1, constraints.xy(x, row));
        }
        builder.add(component, constraints.xy(x + 2, row));
        if (label2 instanceof String) {
            builder.addLabel((String) label2, constraints.xy(x + 4, row));
        }
        else {
            builder.add((Component) label2, constraints.xy(x + 4, row));
        }
        return row + 2;
    }

    /*
     * Creates a JTextField defaulting to 5 columns, right aligned and editable
     */
    public static JTextField createTextField(ValueModel vm, String toolTip) {
        JTextField textComponent = BasicComponentFactory.createTextField(vm, true);
        textComponent.setColumns(5);
        textComponent.setHorizontalAlignment(SwingConstants.RIGHT);
        if ((toolTip != null) && (toolTip.trim().length() > 0)) {
            textComponent.setToolTipText(toolTip);
        }
        SelectionFocusListener.ensureSelectOnFocus(textComponent);
        return textComponent;
    }

    public static JToggleButton createToggleButton(ValueModel vm, String text) {
        // Binds the button to Boolean.TRUE when selected and Boolean.FALSE when not, so vm should
        // hold Booleans.
        return createToggleButton(vm, Boolean.TRUE, Boolean.FALSE, text);
    }

    public static JToggleButton createToggleButton(ValueModel vm, Object selectedValue, Object deselectedValue, String text) {
        JToggleButton toggleButton = new JToggleButton(text);
        // The adapter shows the button selected when the model's value equals selectedValue. On
        // each toggle it writes selectedValue or deselectedValue back to the model.
        toggleButton.setModel(new ToggleButtonAdapter(vm, selectedValue, deselectedValue));
        return toggleButton;
    }

    /*
     * Create a SpinnerTextField defaulting to 5 columns, right aligned and editable
     */
    public static JSpinner createSpinnerTextField(ValueModelPlug valueModel, String toolTip) {
        // Without a step, a Float8SpinnerModel wraps valueModel. The overloads below use
        // NumberSpinnerModel with either a fixed step or a step supplied by a model.
        SpinnerModel sm = new Float8SpinnerModel(valueModel);
        return configureSpinner(new JSpinner(sm), toolTip);
    }

    /**
     * Takes a ready-made SpinnerModel and applies only the common text-field setup.
     */
    public static JSpinner createSpinngerTextField(SpinnerModel sm, String toolTip) {
        return configureSpinner(new JSpinner(sm), toolTip);
    }

    public static JSpinner createSpinnerTextField(ValueModelPlug valueModel, String toolTip, double step) {
        SpinnerModel sm = new NumberSpinnerModel(valueModel, step);
        return configureSpinner(new JSpinner(sm), toolTip);
    }

    public static JSpinner createSpinnerTextField(ValueModelPlug valueModel, String toolTip, ValueModel step) {
        SpinnerModel sm = new NumberSpinnerModel(valueModel, step);
        return configureSpinner(new JSpinner(sm), toolTip);
    }
    
    // The tooltip goes on the editor's text field; JSpinner.DateEditor is checked first, then JSpinner.DefaultEditor.
    private static JSpinner configureSpinner(JSpinner spinner, String toolTip) {
        // The editor's first child is taken to be its JFormattedTextField, which holds for
        // JSpinner's built-in editors. An editor whose first child is another type fails here with
        // ClassCastException.
        JFormattedTextField tf = (JFormattedTextField) spinner.getEditor().getComponent(0);
        tf.setHorizontalAlignment(SwingConstants.RIGHT);
        tf.setColumns(5);
        tf.setEditable(true);
        SelectionFocusListener.ensureSelectOnFocus(tf);
        if ((toolTip != null) && (toolTip.trim().length() > 0)) {
            JComponent fEditor = spinner.getEditor();
            if(fEditor instanceof JSpinner.DateEditor)
                ((JSpinner.DateEditor)fEditor).getTextField().setToolTipText(toolTip);
            else if(fEditor instanceof JSpinner.DefaultEditor)
                ((JSpinner.DefaultEditor)fEditor).getTextField().setToolTipText(toolTip);
            else if(fEditor instanceof JSpinner.ListEditor)
                ((JSpinner.ListEditor)fEditor).getTextField().setToolTipText(toolTip);
            else if(fEditor instanceof JSpinner.NumberEditor)
                ((JSpinner.NumberEditor)fEditor).getTextField().setToolTipText(toolTip);
            else
                spinner.setToolTipText(toolTip);
        }

        return spinner;
    }

    /**
     * This single shared instance consumes every key event it receives. Because the same object is
     * both added and removed, reenableAllInput removes exactly the listener that disableAllInput
     * added.
     */
    public static final KeyListener hungryKeyListener = new KeyListener() {
        public void keyPressed(KeyEvent evt) {
            evt.consume();
        }

        public void keyReleased(KeyEvent evt) {
            evt.consume();
        }

        public void keyTyped(KeyEvent evt) {
            evt.consume();
        }
    };

    /**
     * Mouse counterpart of hungryKeyListener, consuming all five MouseListener callbacks. Motion
     * and wheel events are not covered, since only MouseListener is implemented.
     */
    public static final MouseListener hungryMouseListener = new MouseListener() {
        public void mouseClicked(MouseEvent e) {
            e.consume();
        }

        public void mouseEntered(MouseEvent e) {
            e.consume();
        }

        public void mouseExited(MouseEvent e) {
            e.consume();
        }

        public void mousePressed(MouseEvent e) {
            e.consume();
        }

        public void mouseReleased(MouseEvent e) {
            e.consume();
        }
    };

    /* Blocks all user input on the component by consuming key and mouse events,
     * shows it and sets the wait cursor.
     */
    public static void disableAllInput(Component component) {
        // Pair each call with reenableAllInput on the same component. Each call adds one more
        // registration of each listener.
        component.setVisible(true);
        component.addKeyListener(hungryKeyListener);
        component.addMouseListener(hungryMouseListener);
        component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    // Turns off the Hungry input listeners, resets the cursor and hides the component
    public static void reenableAllInput(Component component) {
        // A null cursor makes the component inherit its parent's cursor again.
        component.setCursor(null);
        component.removeKeyListener(hungryKeyListener);
        component.removeMouseListener(hungryMouseListener);
        component.setVisible(false);
    }

    public static void installComponentEnabler(ValueModel sourceModel, Component... controlled)
    {
        // No handle to the enabler is returned. It stays active through the model's listener list
        // for as long as the model keeps it.
        new ModelComponentEnabler(sourceModel, controlled, false);
    }
    
    public static void installComponentDisabler(ValueModel sourceModel, Component... controlled)
    {
        // With invert set, a true model value disables the components and a false value enables
        // them.
        new ModelComponentEnabler(sourceModel, controlled, true);
    }
    
    public static void addRepaintFocusListener(Component  component)
    {
        component.addFocusListener(new RepaintFocusListener(component));
    }
    
    public static void registerListSelectionEnabler( ListSelectionModel lsModel, Action enablee) {
        // The action's enabled state is updated only when the selection changes, not at
        // registration, so it keeps its current state until the first change.
        lsModel.addListSelectionListener(new ListSelectionEnabler(lsModel, enablee));
    }
    
    public static AbstractAction createListMoverAction(JList srcList, JList destList)
    {
        return new JListItemMoveAction(srcList, destList);
    }
    
    public static void registerDoubleClickHandler(Component  component, Action enablee) {
        // The action fires on every even click count; see DoubleClickActionHandler.
        component.addMouseListener(new DoubleClickActionHandler(enablee));
    }
    
    public static Action createForwardAction(Action target)
    {
        return new ForwardAction(target);
    }
    
    public static Action createForwardAction(String targetId)
    {
        // The target is looked up once, at this call. Whatever ActionManager returns for targetId
        // is kept, and later calls are forwarded to it.
        Action target = ActionManager.get(targetId);
        return new ForwardAction(target);
    }
    
    /* Executes Method as a zero argument call on the dispatch thread */
    public static void safeDispatchThreadCall(final Object thiz, final String methodName) {
        try {
            // getMethod finds only public methods with no parameters, inherited ones included.
            final Method method = thiz.getClass().getMethod(methodName, (Class[]) null );

            // On the dispatch thread the method is called directly. Otherwise invokeAndWait blocks
            // the calling thread until the dispatch thread has run it.
            if (SwingUtilities.isEventDispatchThread())
                method.invoke(thiz, (Object[]) null);
            else
                SwingUtilities.invokeAndWait(new DispatchThreadRunner(thiz, method));
        }
        catch (Exception e) {
            // Every failure becomes a RuntimeException carrying only the original's text, not its
            // cause. This covers a missing method, an exception thrown by the method and an
            // interrupted wait.
            throw new RuntimeException(e.toString());
        }
    }
    
    public static JLayeredPane createLayeredPane(JComponent overlay, JComponent base) {
        JLayeredPane lpane = new JLayeredPane();
        // OverlayLayout stacks both components in the same area, and the 0.5 alignments center
        // each one on the other.
        lpane.setLayout(new OverlayLayout(lpane));
        overlay.setAlignmentX(0.5f);
        overlay.setAlignmentY(0.5f);
        base.setAlignmentX(0.5f);
        base.setAlignmentY(0.5f);
        // Integer objects are needed because JLayeredPane reads an Integer constraint as the
        // layer. The overlay on layer 1 paints above the base on layer 0; a plain int would select
        // the add-by-index overload instead.
        lpane.add(overlay, new Integer(1));
        lpane.add(base, new Integer(0));
        return lpane;
    }
    
    /*
     * Shows the save dialog of the FileChooser and returns the chosen file, appending defExtension to the
     * filename if it is missing. Returns null if the dialog was not approved.
     */
    public static File invokeSaveAsChooser(JFileChooser fileChooser, Component parent, String defExtension) {
        int result;

        // If showing the chooser fails, retry once after a short delay.
        try {
            // The dialog is parented to the frame that contains parent, or to no frame when there
            // is none.
            result = fileChooser.showSaveDialog(locateFrame(parent));
        }
        catch (Exception e) {
            Logger.getLogger(DialogUtil.class.getName())
                .info("Failed once to display FileChooser: " + e.getLocalizedMessage());
            try {
                // An interrupt during the 750 ms wait is ignored and the second attempt still
                // runs. An exception from that second attempt reaches the caller.
                Thread.sleep(750);
            }
            catch (InterruptedException e2) {
            }
            result = fileChooser.showSaveDialog(locateFrame(parent));
        }

        if (result == JFileChooser.APPROVE_OPTION) {
            File fileSelected = fileChooser.getSelectedFile();

            String fileName = fileSelected.getName();
            // The check is case sensitive. With defExtension "csv", "log" becomes "log.csv" and
            // "log.CSV" becomes "log.CSV.csv". The new File keeps the chosen directory.
            if (!fileName.endsWith("." + defExtension)) {
                fileName += "." + defExtension;
                fileSelected = new File(fileSelected.getParentFile(), fileName);
            }
            return fileSelected;
        }
        // Cancelling, closing the dialog or an error result all return null.
        return null;
    }
    
    public static Frame locateFrame(Component comp) {
        if (comp == null)
            return null;
        if (comp instanceof Frame)
            return (Frame) comp;

        // The search starts at the parent because comp itself was already checked. null is
        // returned when no enclosing Frame exists.
        return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, comp.getParent());
    }
    
    /* Creates a vertical JToolBar.Separator */
    public static JComponent createToolbarSeparator()
    {
        // A null size lets the separator use its look-and-feel default size.
        JToolBar.Separator sep = new JToolBar.Separator(null);
        sep.setOrientation(SwingConstants.VERTICAL);
        return sep;
    }
    
    public static JButton createListButton(String actionName, boolean useIcon)
    {
        // Looks the action up by name and keeps the action's own name.
        return createListButton(ActionManager.get(actionName), null, useIcon);
    }

    public static JButton createListButton(String actionName, String buttonName)
    {
        // Looks the action up by name and never shows its icon.
        return createListButton(ActionManager.get(actionName), buttonName, false);
    }

    /**
     * Creates a leading-aligned button for the action without mnemonic; the icon is shown only if
     * useIcon is set and not on Mac, and buttonName, if given, replaces the action's name. */
    public static JButton createListButton(Action action, String buttonName, boolean useIcon) {
        JButton button = new JButton(action);

        button.setHorizontalAlignment(SwingConstants.LEADING);
        button.setHorizontalTextPosition(SwingConstants.LEADING);

        // The wrapper replaces the action given to the constructor, so the button's properties
        // come from the wrapper. The icon and name adjustments below are made on the wrapper.
        ActionWrapper wrapper = ActionWrapper.createNoMnemonicAction(action);
        button.setAction(wrapper);
        if (!useIcon || LookUtils.IS_OS_MAC) {
            wrapper.ignoreValue("SmallIcon");
        }
        if (buttonName != null) {
            wrapper.overrideValue(Action.NAME, buttonName);
        }
        return button;
    }
    
    public static class AbstractButtonMouseBorderAdapter extends MouseAdapter
    {
        /**
         * The button whose border is toggled; the package-private constructor sets it.
         */
        AbstractButton button;
        AbstractButtonMouseBorderAdapter(AbstractButton button)
        {
            this.button = button;
        }
        
        @Override
        public void mouseEntered(MouseEvent e) {
            // Entering paints the border and leaving hides it, which gives a hover outline.
            button.setBorderPainted(true);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            button.setBorderPainted(false);
        }
    }
    
    public static class DoubleClickActionHandler extends MouseAdapter
    {
        final Action action;
        public  DoubleClickActionHandler(Action action)
        {
            this.action = action;
        }
        
        @Override
        public void mouseClicked(MouseEvent e) {
             // Fires on click counts 2, 4, 6 and so on. A triple click runs the action once, at
             // its second click; a quadruple click runs it twice. The action always receives a
             // null event.
             if( (e.getClickCount() > 0) && (e.getClickCount() % 2 == 0) )
                 action.actionPerformed(null);
        }
    }
    
    public static class ForwardAction extends AbstractAction {
        Action actionToCall;
        
        /**
         * Stores the target as given and sets no name or icon of its own. Each actionPerformed
         * passes the event straight to the target.
         */
        public ForwardAction(Action actionToCall ) {
            this.actionToCall = actionToCall;
        }

        public void actionPerformed(ActionEvent ae) {
            actionToCall.actionPerformed(ae);
        }
    }
    
    public static class JListItemMoveAction extends AbstractAction {
        JList srcList;
        JList destList;
        
        public JListItemMoveAction(JList srcList, JList destList) {
            this.srcList = srcList;
            this.destList = destList;
        }

        public void actionPerformed(ActionEvent ae) {

            // With nothing selected the index is -1. remove then fails, and the exception is
            // caught and logged, so nothing moves.
            int selectedItemIndex = srcList.getSelectedIndex();
            ListModel dModel = srcList.getModel();
            ListModel aModel = destList.getModel();

            try {
                // The models are reached by reflection. The source model needs a public
                // remove(int) that returns the removed element, and the destination needs a public
                // addElement(Object), as DefaultListModel has.
                Method findRemoveMethod = dModel.getClass().getMethod("remove", new Class[]{int.class});
                Method findAddMethod = aModel.getClass().getMethod("addElement", new Class[]{Object.class});
                Object returned = findRemoveMethod.invoke(dModel, new Object[] { new Integer(selectedItemIndex) });
                // A null removed element is not added, and both selections stay as they were.
                if (returned != null) {
                    findAddMethod.invoke(aModel, new Object[] { returned });
                    // The moved item is selected in the destination and scrolled into view, and
                    // the source selection is cleared.
                    destList.setSelectedValue(returned, true);
                    srcList.setSelectedIndex(-1);
                }
            }
            catch (Exception e) {
                Logger.getLogger(DialogUtil.class.getName()).info("Failed to move JList item: " + e.toString());
            }
        }
    }
    
    public static class RepaintFocusListener implements FocusListener
    {
        final Component component;
        public  RepaintFocusListener(Component component)
        {
            this.component = component;
        }

        public void focusGained(FocusEvent e) {
            // Repaints the stored component. addRepaintFocusListener makes this the same component
            // that gains or loses focus.
            component.repaint();
        }

        public void focusLost(FocusEvent e) {
            component.repaint();
        }
    }
    
    public static class ModelComponentEnabler implements PropertyChangeListener {
            boolean invert;
            Component[] components;

            public  ModelComponentEnabler(ValueModel sourceModel, Component[] controlled, boolean invert) {
                sourceModel.addValueChangeListener(this);
                this.components = controlled;
                this.invert = invert;
                // The initial state is applied at once, so the model's value must be a non-null
                // Boolean here or unboxing it throws. Example: installComponentDisabler on a model
                // holding true gives true ^ true = false, so the components start disabled.
                enableComponents(invert ^ (Boolean) sourceModel.getValue());
            }
            
            private void enableComponents(boolean enabled)
            {
                for(int i=0; i < components.length; i++)
                    components[i].setEnabled( enabled );
            }

            public void propertyChange(final PropertyChangeEvent evt) {
                Boolean enable = (Boolean) evt.getNewValue();
                // A null new value is ignored, so the components keep their last state.
                if (enable != null) {
                    boolean dEnable = ((boolean) enable);
                    enableComponents( invert ^ dEnable );
                }
            }
        }
    
    /**
     * Enables the action while the list selection is non-empty and disables it otherwise.
     */
    public static class ListSelectionEnabler implements ListSelectionListener {
        final Action action;
        final ListSelectionModel model;

        /**
         * When built without a selection model, only the JList check below can update the action.
         */
        ListSelectionEnabler(Action action) {
            this(null, action);
        }

        ListSelectionEnabler(ListSelectionModel model, Action action) {
            this.model = model;
            this.action = action;
        }

        public void valueChanged(ListSelectionEvent e) {
            // When both checks apply, the JList's own selection is applied last and decides the
            // result. A DefaultListSelectionModel reports itself as the event source, so for
            // listeners registered there only this model check runs.
            if (model != null) {
                action.setEnabled(!model.isSelectionEmpty());
            }

            if (e.getSource() instanceof JList) {
                JList list = (JList) e.getSource();
                action.setEnabled(!list.isSelectionEmpty());
            }
        }
    };

    /**
     * Invokes a zero argument method on an object; used to run the call on the dispatch thread.
     */
    private static class DispatchThreadRunner implements Runnable {
        final Object obj;
        final Method method;

        public DispatchThreadRunner(Object obj, Method method) {
            this.obj = obj;
            this.method = method;
        }

        public void run() {
            try {
                // An exception here is rethrown as a RuntimeException. invokeAndWait hands it back
                // wrapped, and safeDispatchThreadCall wraps it once more.
                method.invoke(obj, (Object[]) null);
            }
            catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
    }
}
