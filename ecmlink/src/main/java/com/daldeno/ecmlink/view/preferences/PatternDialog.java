/*
 * Lets the user edit a SimpleDateFormat pattern and see it applied to one fixed date before
 * accepting it. The text field writes into a BufferedValueModel over patternModel, so typed text
 * stays in the buffer until the dialog's trigger channel commits it, and getPattern reads only the
 * committed patternModel. A listener on the buffer re-renders the Result label on every change. A
 * read-only reference table shows sample patterns formatted with the same formatter and date. The
 * label exists only after buildContent has built the components, so updateResult needs that build
 * to have happened first.
 */
package com.daldeno.ecmlink.view.preferences;

import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractDialog;
import com.jgoodies.uifextras.util.UIFactory;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Dialog for editting and previewing date-based filename patterns
 *
 */
public class PatternDialog extends AbstractDialog {

  private JTextField tfPattern;

  private JLabel lblResultContent;

  private JScrollPane spReference;

  private JTable tblReference;

  private final String initialPattern;

  /**
   * Holds the committed pattern; only a commit on the trigger channel copies the buffer into it,
   * and getPattern reads from here.
   */
  private ValueHolder patternModel;

  private ValueModel bufferedPattern;
  
  /**
   * Shared by the preview label and the reference table; each use calls applyPattern first, so its
   * current pattern is whichever one was applied last.
   */
  private SimpleDateFormat formatter = new SimpleDateFormat();
  
  /**
   * Captured once when the dialog is created, so every preview and table result shows the same
   * instant and does not tick while the dialog is open.
   */
  private Date formatterDate = new Date();
  


  /**
   * reference table information
   */
  static String[][] refTableData = {
      { "'text'", "Literal" },
      { "'log.'yyyy.MM.dd", "Example" },
      { "'logs.'yyyy.MM", "Example" },
      { "yyyy", "Year" },
      { "yy", "Year" },
      { "MMMMM", "Month" },
      { "MMM", "Month" },
      { "MM", "Month" },
      { "dd", "Day" },
      { "HH", "Hour" },
      { "mm", "Minute" },
      { "ss", "Second" },
      { "SSS", "Millisecond" },
      { "EEE", "Week day" }
  };

  public PatternDialog(Frame owner, String pattern) {
    super(owner);
    initialPattern = pattern;
    setTitle("Pattern editor");
    patternModel = new ValueHolder(pattern);
    // Bound to the dialog's trigger channel: a commit writes the buffered text into patternModel,
    // and a flush discards it so the buffer again reflects patternModel.
    bufferedPattern = new BufferedValueModel(patternModel, getTriggerChannel());
    
    // refresh the result label whenever the edited pattern changes
    bufferedPattern.addValueChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        updateResult();
      }
    });
  }
  
  /**
   * Returns the committed value, so text that was typed but never committed is not returned.
   */
  public String getPattern() {
    return patternModel.getString();
  }
  
  protected void updateResult() {
    try {
      // applyPattern throws IllegalArgumentException for a malformed pattern, e.g. an unterminated
      // quote such as 'log, which sends control to the catch below.
      formatter.applyPattern((String)bufferedPattern.getValue());
      lblResultContent.setText(formatter.format(formatterDate));
    } catch(IllegalArgumentException ia) {
      // show the raw string when not parseable
      lblResultContent.setText((String)bufferedPattern.getValue());
    }
  }

  
  /**
   * On OK or cancel, keep "previous" pattern as previews
   */
  @Override
  public void close() {
    // Closes first, then re-renders the label from the committed patternModel rather than the
    // buffer, so the label matches the pattern that was kept.
    super.close();
    
    try {
      formatter.applyPattern((String) patternModel.getValue());
      lblResultContent.setText(formatter.format(formatterDate));
    } catch(Exception e) {
      // nop
    }
  }
  




  // ui building
  // /////////////////




  protected JComponent buildContent() {
    JPanel panel = new JPanel(new BorderLayout());
    JComponent contentPanel = buildCenterPanel();
    panel.add(contentPanel, BorderLayout.CENTER);
    JComponent buttonBar = buildButtonBarWithOKCancel();
    panel.add(buttonBar, BorderLayout.SOUTH);

    // Runs after buildCenterPanel because the label is created there; it also reapplies the edited
    // pattern, since initComponents left the shared formatter on the last reference row's pattern.
    updateResult();
    
    return panel;
  }

  protected JComponent buildCenterPanel() {
    initComponents();

    final RowSpec PREF = FormFactory.PREF_ROWSPEC;
    final RowSpec LINE_GAP = FormFactory.LINE_GAP_ROWSPEC;
    
    // Seven columns: outer gap, right-aligned labels, gap, a 100dlu field column, gap, a second
    // 100dlu column, and glue that takes any extra width.
    List colspecs = new ArrayList();
    colspecs.add(FormFactory.UNRELATED_GAP_COLSPEC);
    colspecs.add(new ColumnSpec("right:pref"));
    colspecs.add(FormFactory.LABEL_COMPONENT_GAP_COLSPEC);
    colspecs.add(new ColumnSpec("100dlu"));
    colspecs.add(FormFactory.LABEL_COMPONENT_GAP_COLSPEC);
    colspecs.add(new ColumnSpec("100dlu"));
    colspecs.add(FormFactory.GLUE_COLSPEC);

    // Four content rows each followed by a line gap, then a fixed 100dlu row for the table;
    // content sits on rows 1, 3, 5, 7 and 9, which is why y steps by 2.
    List rowspecs = new ArrayList();
    ListUtil.add(rowspecs, PREF, LINE_GAP);
    ListUtil.add(rowspecs, PREF, LINE_GAP);
    ListUtil.add(rowspecs, PREF, LINE_GAP);
    ListUtil.add(rowspecs, PREF, LINE_GAP);
    ListUtil.add(rowspecs, new RowSpec("100dlu"));

    FormLayout layout = DialogUtil.createFormLayout(colspecs, rowspecs);
    PanelBuilder builder = new PanelBuilder(layout);
    builder.getPanel().setOpaque(false);
    CellConstraints cc = new CellConstraints();

    int y = 1;

    // Separators span all seven columns; the table below spans columns 2 to 6, which covers both
    // 100dlu columns.
    builder.addSeparator("Filename Pattern", cc.xyw(1, y, 7));
    y+=2;

    builder.addLabel("Pattern:", cc.xy(2, y));
    builder.add(tfPattern, cc.xy(4, y));
    y+=2;

    builder.addLabel("Result:", cc.xy(2, y));
    builder.add(lblResultContent, cc.xy(4, y));
    y+=2;

    builder.addSeparator("Reference", cc.xyw(1, y, 7));
    y+=2;

    builder.add(spReference, cc.xyw(2, y, 5));
    
    
    return builder.getPanel();
  }

  private void initComponents() {
    // the field edits the buffered model, so the result can be previewed
    // before the change is committed
    tfPattern = BasicComponentFactory.createTextField(bufferedPattern, false);

    lblResultContent = UIFactory.createBoldLabel("");

    // table
    // build a string[][] for the ref table (extra is the number of added result columns)
    int extra = 1;
    int refTableDataLen = refTableData.length;
    // Each row gets the pattern, its description and one result cell per extra column; with extra
    // = 1 the result lands at index 2, e.g. the yyyy row gets the four-digit year of
    // formatterDate.
    String[][] refTableInitData = new String[refTableDataLen][];
    for (int i = 0; i < refTableDataLen; i++) {
      refTableInitData[i] = new String[2+extra];
      refTableInitData[i][0] = refTableData[i][0];
      refTableInitData[i][1] = refTableData[i][1];
      
      // result column: the pattern applied to the current date
      formatter.applyPattern(refTableData[i][0]);
      refTableInitData[i][1+extra] = formatter.format(formatterDate);
    }
    
    // non-editable table
    DefaultTableModel refTableModel = new DefaultTableModel(
        refTableInitData, new String[] { "Pattern", "Description", "Result" });
    // Overriding isCellEditable makes every cell read-only, whatever DefaultTableModel would
    // allow.
    tblReference = new JTable(refTableModel) {
      @Override
      public boolean isCellEditable(int row, int column) {
        return false;
      };
    };
    // Selection and focus are switched off and columns cannot be dragged, so the table only
    // displays the reference rows.
    tblReference.setColumnSelectionAllowed(false);
    tblReference.setRowSelectionAllowed(false);
    tblReference.setCellSelectionEnabled(false);
    tblReference.setFocusable(false);
    tblReference.getTableHeader().setReorderingAllowed(false);
    
    spReference = new JScrollPane();
    spReference.setViewportView(tblReference);
  }
  




}
