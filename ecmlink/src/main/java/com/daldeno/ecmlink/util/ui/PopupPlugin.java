package com.daldeno.ecmlink.util.ui;

import com.jgoodies.uif.builder.PopupMenuBuilder;

import java.awt.event.MouseEvent;

/**
 * A plugin for dynamically populating popup menus
 * 
 */
public interface PopupPlugin {

	/**
	 * Called on each popup with the triggering mouse event; add items for that event to the
	 * builder.
	 */
	public abstract void addMenuItemsForEvent(MouseEvent e, PopupMenuBuilder builder);

}
