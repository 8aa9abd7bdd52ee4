/*
 * Shows the caller's table-of-contents items in a resizable list and records the user's selection.
 * The JList displays the given ArrayListModel directly. doApply copies the list's current
 * selection into selectedTOCItems, which the owner reads back through getSelectedTOCItems.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class ManualAddDialog extends AbstractDialog {
	final ArrayListModel tocItems;
	JList		  list;
	/**
	 * Empty until doApply runs, and cleared on each run so earlier picks are not kept.
	 */
	final ArrayList selectedTOCItems = new ArrayList();
	
	JComponent contentPanel;
	
	public ManualAddDialog(JDialog owner, ArrayListModel tocItems) {
		super(owner);
		setTitle(MainResources.getString(MainResources.MANUALADD_TITLE));
		this.tocItems = tocItems;
	}

	protected void setResizable() {
		setResizable(true);
	}
	
	List getSelectedTOCItems() {
		return selectedTOCItems;
	}

	public void doApply() {
		selectedTOCItems.clear();
		// The list is created in buildCenterPanel, so the content must be built before this runs;
		// the selected items come back in index order.
		Object items[] = list.getSelectedValues();
		for (int i=0;i<items.length;i++) {
			selectedTOCItems.add(items[i]);
		}
		super.doApply();
	}
	
	protected JComponent buildContent() {
		// The content is built once and cached, so later calls return the same panel without
		// recreating the list.
		if (contentPanel == null) {
			JPanel panel = new JPanel(new BorderLayout());
			
			panel.add(buildCenterPanel(), BorderLayout.CENTER);
			panel.add(buildButtonBarWithOKCancel(), BorderLayout.SOUTH);

			contentPanel = panel;
		}
		return contentPanel;
	}

	protected JComponent buildCenterPanel()
	{
		List cols = new ArrayList();
		// The column grows with the dialog but never narrows below 140 dialog units.
		cols.add(new ColumnSpec("fill:max(min;140dlu):grow"));
		
		List rows = new ArrayList();
		rows.add(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
		rows.add(DialogUtil.RELATED_GAP_ROWSPEC);
		// Row 1 holds the separator, row 2 is a gap, and this growing row holds the list, at least
		// 150 dialog units tall.
		rows.add(new RowSpec("fill:max(min;150dlu):grow"));

		FormLayout layout = DialogUtil.createFormLayout(cols, rows);
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();

		builder.addSeparator(MainResources.getString(MainResources.MANUALADD_LIST_TITLE), cc.xy(1, 1));

		list = new JList(tocItems);
		builder.add(new JScrollPane(list), cc.xy(1, 3));
		list.addMouseListener(new MouseAdapter() {
			/**
			 * Accepts the dialog on a double click in the TOC item list.
			 * @param me the mouse event
			 */
			public void mouseClicked(MouseEvent me) {
				// Only a double click accepts; single clicks just change the selection.
				if (me.getClickCount() == 2) {
					doAccept();
				}
			}
		});
		
		return builder.getPanel();
	}
}
