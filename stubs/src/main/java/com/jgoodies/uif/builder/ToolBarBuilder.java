/* Stands in for com.jgoodies.uif.builder.ToolBarBuilder of the JGoodies UIF framework (not served by any
 * registry), written from its callers: fills a JToolBar with tool-bar buttons, toggle buttons and separators.
 * The buttons it returns may be moved into another tool bar. */
package com.jgoodies.uif.builder;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import com.jgoodies.looks.HeaderStyle;
import com.jgoodies.looks.Options;
import com.jgoodies.uif.action.ToggleAction;
import com.jgoodies.uif.component.ToolBarButton;

public class ToolBarBuilder {

    private final JToolBar toolBar;

    public ToolBarBuilder() {
        this("ToolBar", null);
    }

    /** @param style the Looks header style of the tool bar, may be null */
    public ToolBarBuilder(String name, HeaderStyle style) {
        toolBar = new JToolBar(name);
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.putClientProperty(Options.HEADER_STYLE_KEY, style);
    }

    public JButton add(Action action) {
        JButton button = new ToolBarButton(action);
        toolBar.add(button);
        return button;
    }

    public AbstractButton addToggle(ToggleAction action) {
        JToggleButton button = new JToggleButton(action);
        button.setFocusable(false);
        button.setHideActionText(button.getIcon() != null);
        toolBar.add(button);
        return button;
    }

    public void addSeparator() {
        toolBar.addSeparator();
    }

    public JToolBar getToolBar() {
        return toolBar;
    }
}
