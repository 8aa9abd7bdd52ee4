/*
 * Shared base for record views. It provides the common column and row specs taken from DialogUtil
 * and a helper that starts a new section in a PanelBuilder.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractView;

/**
 * The abstract superclass for all record views
 */
public abstract class AbstractRecordView extends AbstractView {

  static final ColumnSpec indentColSpec = DialogUtil.INDENT_COLSPEC;
  static final RowSpec prefRowSpec = DialogUtil.CENTER_PREF_NOGROW_ROWSPEC;
  static final RowSpec postSepGap = DialogUtil.SEPARATOR_GAP_ROWSPEC;
  static final RowSpec interCompGap = DialogUtil.RELATED_GAP_ROWSPEC;
  static final RowSpec interSectGap = DialogUtil.INTER_SECT_GAP_ROWSPEC;

  /**
   * Appends a section-gap row and moves the builder to the next line, so components added
   * afterwards are placed after that gap.
   */
  protected static void nextSection(PanelBuilder builder) {
    builder.appendRow(interSectGap);
    builder.nextLine();
  }

}
