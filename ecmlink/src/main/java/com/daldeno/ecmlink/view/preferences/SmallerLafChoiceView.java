/*
 * Shrinks the inherited look-and-feel chooser by supplying a smaller preview panel and a tighter
 * form layout.
 */
package com.daldeno.ecmlink.view.preferences;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uifextras.laf.LafChoiceModel;
import com.jgoodies.uifextras.laf.LafChoicePreviewPanel;
import com.jgoodies.uifextras.laf.LafChoiceView;

/**
 * LAF chooser view; smaller form of LafChoiceView
 *
 */
public class SmallerLafChoiceView extends LafChoiceView {

  public SmallerLafChoiceView(LafChoiceModel model) {
    super(model);
  }

  /**
   * Create a preview panel.
   */
  protected LafChoicePreviewPanel createPreviewPanel() {
    return new SmallerLafChoicePreviewPanel();
  }

  /**
   * Create a form layout.
   */
  protected FormLayout createPanelLayout() {
    // Two grouped, equal-width columns with a 4dlu gap; the third row has a fixed 60dlu height
    // that its component fills, and the other content rows take preferred heights.
    FormLayout layout = new FormLayout(
        "fill:min:grow, 4dlu, fill:min:grow",
        "pref, 1dlu, fill:60dlu, 9dlu, pref, 1dlu, pref");
    layout.setColumnGroups(new int[][]{{1,3}});
    return layout;
  }

  
}
