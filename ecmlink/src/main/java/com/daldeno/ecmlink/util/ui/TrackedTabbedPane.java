package com.daldeno.ecmlink.util.ui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tabbed pane that keeps its TrackedTabPanels informed: they are told when they are added and
 * removed, and the selected one is active while the others are not. The title, icon and tool tip
 * of each tab come from its panel and follow the panel's changes.
 */
public class TrackedTabbedPane extends JTabbedPane {

	/** The panel that was last activated, null if none. */
	private TrackedTabPanel activeTab;

	/**
	 * JTabbedPane selects the first tab added and fires a change event from inside
	 * super.insertTab; this flag stops that event from activating the tab before tabAdded.
	 */
	private boolean inserting;

	private final PropertyChangeListener tabPropertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// The cast holds because this listener is registered only on TrackedTabPanels, in
			// insertTab.
			TrackedTabPanel tab = (TrackedTabPanel) evt.getSource();
			int index = indexOfTab(tab);
			// An event that arrives after the panel has left the pane is ignored.
			if (index == -1)
				return;
			if (TrackedTabPanel.PROPERTYNAME_TAB_NAME.equals(evt.getPropertyName()))
				setTitleAt(index, tab.getTabName());
			else if (TrackedTabPanel.PROPERTYNAME_ICON.equals(evt.getPropertyName()))
				setIconAt(index, tab.getTabIcon());
			else if (TrackedTabPanel.PROPERTYNAME_TOOL_TIP.equals(evt.getPropertyName()))
				setToolTipTextAt(index, tab.getToolTip());
		}
	};

	public TrackedTabbedPane(int tabPlacement) {
		super(tabPlacement);
		// Listens on the pane, not on the model, so this survives setModel.
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				trackSelection();
			}
		});
	}

	/**
	 * All add and insert calls end here. A TrackedTabPanel supplies its own title, icon and tool
	 * tip, and is told it was added before it is activated.
	 */
	public void insertTab(String title, Icon icon, Component component, String tip, int index) {
		TrackedTabPanel tab = null;
		if (component instanceof TrackedTabPanel) {
			tab = (TrackedTabPanel) component;
			// The parent is set before the name, icon and tool tip are read from the panel.
			tab.setParent(this);
			title = tab.getTabName();
			icon = tab.getTabIcon();
			tip = tab.getToolTip();
		}
		// Selection events during the insert must not activate the new tab before tabAdded.
		inserting = true;
		try {
			super.insertTab(title, icon, component, tip, index);
		} finally {
			inserting = false;
		}
		if (tab != null) {
			tab.addPropertyChangeListener(tabPropertyListener);
			tab.tabAdded();
		}
		// Applies the selection change suppressed during the insert, so activation always follows
		// tabAdded.
		trackSelection();
	}

	/**
	 * All remove calls end here. The removed panel is deactivated if it was the selected one, and
	 * then told it was removed.
	 */
	public void removeTabAt(int index) {
		// Read before removal, because index no longer names this component afterwards.
		Component component = getComponentAt(index);
		super.removeTabAt(index);
		// Runs before tabRemoved. A removed panel that was active is therefore deactivated first,
		// since it can no longer be the selected component.
		trackSelection();
		if (component instanceof TrackedTabPanel) {
			TrackedTabPanel tab = (TrackedTabPanel) component;
			tab.removePropertyChangeListener(tabPropertyListener);
			tab.tabRemoved();
		}
	}

	/**
	 * Returns -1 when the panel is not in this pane.
	 */
	public int indexOfTab(TrackedTabPanel tab) {
		return indexOfComponent(tab);
	}

	/**
	 * @return the TrackedTabPanels in tab order
	 */
	public ArrayList getTabs() {
		ArrayList tabs = new ArrayList();
		for (int i = 0; i < getTabCount(); i++) {
			if (getComponentAt(i) instanceof TrackedTabPanel)
				tabs.add(getComponentAt(i));
		}
		return tabs;
	}

	public void addSelectedTab(TrackedTabPanel tab, boolean select) {
		// add ends in insertTab. Selecting afterwards fires the change event that activates the
		// panel.
		add(tab);
		if (select)
			setSelectedComponent(tab);
	}

	/**
	 * Deactivates the panel that was active and activates the one now selected, if they differ.
	 */
	private void trackSelection() {
		if (inserting)
			return;
		Component selected = getSelectedComponent();
		TrackedTabPanel newTab = (selected instanceof TrackedTabPanel) ? (TrackedTabPanel) selected : null;
		// Reselecting the same panel, or moving from one non-tracked tab to another, calls
		// nothing.
		if (newTab == activeTab)
			return;
		TrackedTabPanel oldTab = activeTab;
		// activeTab is updated before the callbacks run, so a trackSelection they trigger sees the
		// new state and returns early.
		activeTab = newTab;
		if (oldTab != null)
			oldTab._deactivateIfActive();
		if (newTab != null)
			newTab._activateIfNotActive();
	}
}
