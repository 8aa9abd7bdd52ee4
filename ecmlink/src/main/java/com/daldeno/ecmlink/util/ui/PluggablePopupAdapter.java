/*
 * Rebuilds one reused popup menu for each mouse event by asking every registered plugin, in the
 * order it was added, to add its items. Null entries in the plugin list become separators.
 */
package com.daldeno.ecmlink.util.ui;

import com.jgoodies.uif.builder.PopupMenuBuilder;
import com.jgoodies.uifextras.util.PopupAdapter;

import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPopupMenu;

public class PluggablePopupAdapter extends PopupAdapter {

	protected JPopupMenu popupMenu;

	protected LinkedList plugins = new LinkedList();

	public PluggablePopupAdapter() {
		this((String) null);
	}

	public PluggablePopupAdapter(String tag) {
		this(new JPopupMenu(tag));
	}

	public PluggablePopupAdapter(JPopupMenu popupMenu) {
		super();
		this.popupMenu = popupMenu;
	}

	public void addPlugin(PopupPlugin plugin) {
		plugins.add(plugin);
	}

	public void addSeparator() {
		// Null stands for a separator, and buildPopupMenu tests for it.
		plugins.add(null);
	}

	/**
	 * call the registered plugins to build the popup menu
	 */
	protected JPopupMenu buildPopupMenu(MouseEvent e) {
		// The menu object is reused, so the previous event's items must be cleared first.
		popupMenu.removeAll();
		PopupMenuBuilder builder = new PopupMenuBuilder(popupMenu);
		Iterator iter = plugins.iterator();
		while (iter.hasNext()) {
			PopupPlugin plugin = (PopupPlugin) iter.next();
			if (plugin != null) {
				plugin.addMenuItemsForEvent(e, builder);
			} else {
				builder.addSeparator();
			}
		}
		return builder.getPopupMenu();
	}
}
