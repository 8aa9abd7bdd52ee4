package com.daldeno.ecmlink.util.ui;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class SwingInvokeUtils {

	/**
	 * Requests focus for a component on the Swing thread. This
	 * is usually done to set the focus correctly once a dialog has
	 * been made visible
	 * @param focusComponent the component to focus, ignored if null
	 */
	public static void requestFocusInWindowLater(final Component focusComponent) {
		if (focusComponent != null) {
			// Deferred so the request runs after pending events such as showing the dialog.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					focusComponent.requestFocusInWindow();
				}
			});
		}
	}


}
