package com.daldeno.ecmlink.util.ui;

import com.daldeno.ecmlink.util.ReflectionUtils;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Attach to components that receive focus that you want to auto-select.
 * This works with JTextFields by going into the text and selecting all
 * text and this will also work with JLists and other items whished to have
 * their first element auto-highlighted when receiving focus
 */
public class SelectionFocusListener implements FocusListener {

	/**
	 * Instances come only from ensureSelectOnFocus.
	 */
	private SelectionFocusListener() {
	}

	/**
	 * Ensure that the component selects its contents when receiving focus.
	 * If a component does not respond, just add a SelectionFocusListener
	 * to its focusListener list.
	 */
	public static void ensureSelectOnFocus(Component component) {
		component.addFocusListener(new SelectionFocusListener());
	}

	public void focusGained(FocusEvent e) {
		Object obj = e.getSource();
		if (obj instanceof JTextComponent) {
			final JTextComponent tf = (JTextComponent) obj;
			// Deferred because selecting right away on focus gain may be undone by later focus
			// handling.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					tf.selectAll();
				}
			});
		} else {
			// Any component exposing getSelectionModel is handled through reflection, not only
			// JList.
			Object selectionModelObj = ReflectionUtils.invokeMethod(obj,
					"getSelectionModel");
			if (selectionModelObj != null && selectionModelObj instanceof ListSelectionModel) {
				ListSelectionModel lsm = (ListSelectionModel ) selectionModelObj;
				// Selects the first row only when nothing is selected and no selection change is
				// in progress, so a user's selection is kept.
				if (lsm.isSelectionEmpty() && !lsm.getValueIsAdjusting() && hasRows(obj)) {
					lsm.setSelectionInterval(0, 0);
				}
			}
		}
	}

	private static boolean hasRows(Object obj) {
		if (obj instanceof JList) {
			return ((JList) obj).getModel().getSize() > 0;
		}
		if (obj instanceof JTable) {
			return ((JTable) obj).getRowCount() > 0;
		}
		return true;
	}

	public void focusLost(FocusEvent e) {

	}

}
