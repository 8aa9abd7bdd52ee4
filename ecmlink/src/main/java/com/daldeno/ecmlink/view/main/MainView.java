package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.TrackedTabbedPane;
import com.jgoodies.uif.AbstractView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Builds the Application's main content panel. Contains a Tool Bar, one main
 * Tabbed Pane and a Status Bar, and provides the Menu Bar.
 */
public class MainView extends AbstractView
{
	// Hold instance variables for the relevant components.
	private final MainModel  mainModel;

	private ToolBarView toolBarView;
	private MenuBarView menuBarView;
	private StatusBarView primaryStatusBarView;
	private TrackedTabbedPane mainTabPane;

	/**
	 * This is fixed once when the class loads, using the screen width at that moment: 730 by 523
	 * on screens at least 800 pixels wide, otherwise 632 by 443.
	 */
	private static final Dimension PREFERRED_SIZE = 
		Toolkit.getDefaultToolkit().getScreenSize().width >= 800 ?
			new Dimension(730, 523) : new Dimension(632, 443);

	// Instantiation
	// -----------------------------------------------------------------

	MainView(MainModel mainModel)
	{
		this.mainModel = mainModel;
		// The view registers itself with the model while it is being constructed, before its
		// components are built.
		this.mainModel.registerMainView(this);
	}

	// Accessors
	// --------------------------------------------------------------------

	/**
	 * Convenience method that allows access to the main menubar without making
	 * this class more complex.
	 * 
	 */
	JMenuBar getMenuBar()
	{
		// Returns null data until buildPanel has run, because menuBarView is only set in
		// initComponents.
		return menuBarView.getMenuBar();
	}

	
	/**
	 * Convenience to allow access to mainTabPane by Utilities.
	 * 
	 * @return the main tabbed pane
	 */
	public TrackedTabbedPane getTabbedPane() {
		return mainTabPane;
	}

	/**
	 * Answers the menu bar view that contains both the menu bar itself along
	 * with all the menu items.        
	 * 
	 * @return the application menu bar view instance. 
	 */
	public MenuBarView getMenuBarView() {
		return menuBarView;
	}

	/**
	 * Answers the tool bar view that contains both the tool bar itself along
	 * with all the buttons.        
	 * 
	 * @return the application tool bar view instance. 
	 */
	public ToolBarView getToolBarView() {
		return toolBarView;
	}

	// Component Initialization
	// --------------------------------------------------------------------

	private void initComponents()
	{
		toolBarView          = new ToolBarView(mainModel);
		menuBarView          = new MenuBarView(mainModel);
		primaryStatusBarView = new StatusBarView(mainModel.getPrimaryStatusBarModel());
	}

	// Building
	// --------------------------------------------------------------------

	protected JComponent buildPanel()
	{
		// The components must be created before any of them are added to the layout below.
		initComponents();
		
		JPanel     p    = new JPanel(new BorderLayout());
		p.add(toolBarView.getToolBar(),   		BorderLayout.NORTH);
		p.add(buildMainCenter(), 	      		BorderLayout.CENTER);
		p.add(buildStatusBar(), 	      		BorderLayout.SOUTH);
		p.setPreferredSize(PREFERRED_SIZE);
		return p;
	}
 
	private JComponent buildMainCenter()
	{
		mainTabPane = new TrackedTabbedPane(SwingConstants.TOP);
		// The tab selection lives in the model, so other code can change the selected tab through
		// the model.
		mainTabPane.setModel(mainModel.getTabPanelSelectionModel());
		return mainTabPane;
	}

    private JPanel buildStatusBar() {
        // The cast assumes the status bar view always returns a JPanel.
        return (JPanel) primaryStatusBarView.getPanel();
    }

	/**
	 * Convenience to allow access to tabs by Utilities.
	 * 
	 * @return the tabs of the main tabbed pane
	 */
	public ArrayList getTabs() {
		// Throws NullPointerException if called before the panel is built, because mainTabPane is
		// still null.
		return mainTabPane.getTabs();
	}
}
