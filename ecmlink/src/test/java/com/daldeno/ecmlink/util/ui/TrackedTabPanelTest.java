/*
 * A Tab subclass records every new value of its own state property in order. The test adds two
 * tabs to a TrackedTabbedPane, gives the second a unique name, then selects it and removes it.
 * Finally it compares each tab's recorded state sequence and the pane's remaining tabs.
 */
package com.daldeno.ecmlink.util.ui;

import static org.junit.Assert.assertEquals;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingConstants;

import org.junit.Test;

/**
 * The life of a tab as TrackedTabPanel documents it: added, shown while selected, hidden when
 * another tab is selected, removed; names stay unique and title changes reach the pane.
 */
public class TrackedTabPanelTest {

    static class Tab extends TrackedTabPanel implements PropertyChangeListener {
        final List states = new ArrayList();

        Tab() {
            // Each tab listens only to its own state property, so its list holds just its own
            // transitions.
            addPropertyChangeListener(PROPERTYNAME_STATE, this);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            states.add(evt.getNewValue());
        }
    }

    @Test
    public void tabsFollowTheirPane() {
        TrackedTabbedPane pane = new TrackedTabbedPane(SwingConstants.TOP);
        Tab first = new Tab();
        Tab second = new Tab();
        pane.add(first);
        pane.add(second);
        // Both tabs start with the same default name, so the unique name gets a "-1" suffix, and
        // the pane's title follows setTabName.
        second.setTabName(second.getUniqueTabName(second.getTabName()));
        assertEquals("noname-1", pane.getTitleAt(1));

        // Selecting the second tab hides the first. Removing the selected tab hides it and removes
        // it, and the first tab is shown again.
        pane.setSelectedIndex(1);
        pane.removeTabAt(1);

        // The first tab becomes SHOWN on being added because it is the first tab, and so the
        // selected one.
        assertEquals(Arrays.asList(TrackedTabPanel.STATE_TAB_ADDED, TrackedTabPanel.STATE_TAB_SHOWN,
            TrackedTabPanel.STATE_TAB_HIDDEN, TrackedTabPanel.STATE_TAB_SHOWN), first.states);
        assertEquals(Arrays.asList(TrackedTabPanel.STATE_TAB_ADDED, TrackedTabPanel.STATE_TAB_SHOWN,
            TrackedTabPanel.STATE_TAB_HIDDEN, TrackedTabPanel.STATE_TAB_REMOVED), second.states);
        assertEquals(Arrays.asList(first), pane.getTabs());
    }
}
