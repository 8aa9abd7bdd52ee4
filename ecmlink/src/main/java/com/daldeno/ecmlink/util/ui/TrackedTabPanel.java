package com.daldeno.ecmlink.util.ui;

import com.jgoodies.binding.beans.Observable;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * An abstract panel class that keeps track of whether it is shown in a tabbed
 * pane, hidden or added or removed. Extend this class and you can use the tab's
 * PropertyChangeListener interface to listen for addition, removal, showing and
 * hiding. The class it built such that the tab will always know if it is active
 * or not. After being added, the panel will be shown/hidden depending on
 * whether or not it is selected.
 */
public abstract class TrackedTabPanel extends JPanel implements Observable {

	/** Property name fired when the tab state changes */
	public static final String PROPERTYNAME_STATE = "state";

	public static final String PROPERTYNAME_TAB_NAME = "tabName";

	public static final String PROPERTYNAME_TOOL_TIP = "toolTip";
	
	public static final String PROPERTYNAME_ICON = "icon";

	public static final Integer STATE_TAB_ADDED = new Integer(1);

	public static final Integer STATE_TAB_SHOWN = new Integer(2);

	public static final Integer STATE_TAB_HIDDEN = new Integer(3);

	public static final Integer STATE_TAB_REMOVED = new Integer(4);

	private String tabName = "noname";

	private String toolTip = "";

	private Icon icon = null;

	private Integer state = null;

	private TrackedTabbedPane parent;

	private boolean active;

	void setParent(TrackedTabbedPane parent) {
		this.parent = parent;
	}

	protected void tabAdded() {
		setState(STATE_TAB_ADDED);
	}

	protected void tabRemoved() {
		setState(STATE_TAB_REMOVED);
	}

	public void tabShown() {
		setState(STATE_TAB_SHOWN);
	}

	public void tabHidden() {
		setState(STATE_TAB_HIDDEN);
	}

	/**
	 * Get the state, either STATE_TAB_ADDED, STATE_TAB_SHOWN, STATE_TAB_HIDDEN,
	 * or STATE_TAB_REMOVED
	 * 
	 * @return the state
	 */
	public Integer getState() {
		return state;
	}

	/**
	 * Set the state and fire a property event
	 * 
	 * @param state
	 *            the state to set to
	 */
	private void setState(Integer state) {
		Integer oldValue = this.state;
		this.state = state;
		firePropertyChange(PROPERTYNAME_STATE, oldValue, state);
	}

	protected String getUniqueTabName(String tabName) {
		if (!hasTabNamed(tabName))
			return tabName;
		// Tries name-1 up to name-99; if all are taken the duplicate name is returned.
		for (int i = 1; i < 100; ++i) {
			String newName = tabName + "-" + Integer.toString(i);
			if (!hasTabNamed(newName))
				return newName;
		}
		return tabName;
	}

	protected boolean hasTabNamed(String tabName) {
		// Needs setParent to have been called first.
		int count = parent.getTabCount();
		for (int i = 0; i < count; ++i) {
			if (parent.getTitleAt(i).equals(tabName))
				return true;
		}
		return false;
	}

	protected void _activateIfNotActive() {
		try {
			// active is set even if a listener throws, so a shown event fires only on a real
			// change.
			if (!active)
				tabShown();
		} finally {
			active = true;
		}
	}

	protected void _deactivateIfActive() {
		try {
			// Same as activation: the flag is cleared even if a listener throws.
			if (active)
				tabHidden();
		} finally {
			active = false;
		}
	}

	public Icon getTabIcon() {
		return icon;
	}

	/**
	 * Set the icon for the tab in the tabbed pane. We supply
	 * individual icons for tabs here
	 * @param icon the icon
	 */
	public void setTabIcon(Icon icon) {
		Icon oldValue = this.icon;
		this.icon = icon;
		firePropertyChange(PROPERTYNAME_ICON, oldValue, icon);
	}

	/**
	 * Get the tab name
	 * @return the tab name
	 */
	public String getTabName() {
		return tabName;
	}

	/**
	 * Set the tab name
	 * @param tabName the tab name
	 */
	public void setTabName(String tabName) {
		String oldValue = this.tabName;
		this.tabName = tabName;
		firePropertyChange(PROPERTYNAME_TAB_NAME, oldValue, tabName);
	}
	
	/**
	 * Get the tab tooltip
	 * @return the tab tooltip
	 */
	public String getToolTip() {
		return toolTip;
	}

	/**
	 * Set the tooltip
	 * @param toolTip the tooltip
	 */
	public void setToolTip(String toolTip) {
		String oldValue = this.toolTip;
		this.toolTip = toolTip;
		firePropertyChange(PROPERTYNAME_TOOL_TIP, oldValue, toolTip);
	}


}
