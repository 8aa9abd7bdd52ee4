/*
 * Builds the application's menu bar once, on demand, from shared actions looked up by name in
 * MainActions, grouped into File, Edit, View and Help menus with the JGoodies MenuBuilder.
 * getMenuBar caches the bar, and the per-menu getters return null until getMenuBar has run,
 * because the menus are only assigned while the bar is being built. Quit, preferences and about
 * items are left out when the OS X application menu has already registered them. The help item is
 * wired to the model's help broker when one exists.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.OptionalMessageDialog;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.looks.BorderStyle;
import com.jgoodies.looks.HeaderStyle;
import com.jgoodies.uif.action.ToggleAction;
import com.jgoodies.uif.builder.MenuBuilder;
import com.jgoodies.uif.osx.OSXApplicationMenu;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.help.HelpBroker;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class MenuBarView 
{
	/** reference to model */
	private final MainModel mainModel;
	
	/**
	 * Cached bar, null until the first getMenuBar call stores the result of buildMenuBar.
	 */
	private JMenuBar menuBar;
	/**
	 * Each menu field is assigned only inside buildMenuBar, so it stays null until the bar has
	 * been built.
	 */
	private JMenu fileMenu;
	private JMenu editMenu;
	private JMenu viewMenu;
	private JMenu helpMenu;
	
	MenuBarView(MainModel mainModel)
	{
		this.mainModel = mainModel;
	}
	
	public JMenuBar getMenuBar()
	{
		// Fast unsynchronized check; buildMenuBar repeats the check under its lock.
		if(menuBar == null)
			menuBar = buildMenuBar();
		
		return menuBar;
	}
	
	public JMenu getFileMenu()
	{
		return fileMenu;
	}
	
	public JMenu getEditMenu()
	{
		return editMenu;
	}
	
	public JMenu getViewMenu()
	{
		return viewMenu;
	}
	
	public JMenu getHelpMenu()
	{
		return helpMenu;
	}
	
	/**
	 * The local menuBar shadows the field, and only getMenuBar stores the result, so the recheck
	 * below returns an already stored bar instead of building a second one.
	 */
	private synchronized JMenuBar buildMenuBar() 
	{
		if(menuBar != null)
			return menuBar;
		
		//create the base menubar
		JMenuBar menuBar = new JMenuBar();
		
		// Leave the header style to Mac and Windows XP ...
		menuBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
		// ... and turn off the age-old Windows border (below the menubar)
		menuBar.putClientProperty("jgoodies.windows.borderStyle", BorderStyle.SEPARATOR);
		// The same for Plastic
		menuBar.putClientProperty("Plastic.borderStyle", BorderStyle.SEPARATOR);

		// Remove the action bound to F10 in the parent action map
		InputMap imap = menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap amap = menuBar.getActionMap();
		// Skips the F10 removal if either map is missing or the action map has no parent; if F10
		// has no binding, nothing is removed.
		if (imap != null && amap != null && amap.getParent() != null) {
			Object object = imap.get(KeyStroke.getKeyStroke("F10"));
			if (object != null)
				amap.getParent().remove(object);
		}
		
		//build individual menus
		fileMenu = buildFileMenu();
		// All four menus are built before any is added, and the add order below fixes the
		// left-to-right order File, Edit, View, Help.
		editMenu = buildEditMenu();
		viewMenu = buildViewMenu();
		helpMenu = buildHelpMenu();
		
		//add menus to menu bar
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		menuBar.add(helpMenu);
		
		return menuBar;
	}
	
	private JMenu buildFileMenu() 
	{
		// 'F' is the menu mnemonic, and the add order of the actions is the item order in the
		// menu.
		MenuBuilder builder = new MenuBuilder("File",'F');
		builder.add(MainActions.getAction("openFile"));
		builder.add(MainActions.getAction("exportFile"));
		builder.add(MainActions.getAction("saveFile"));
		builder.add(MainActions.getAction("saveFileAs"));
		builder.add(MainActions.getAction("closeFile"));
		// The separator is added only together with Exit, so the menu never ends in a lone
		// separator.
		if(!OSXApplicationMenu.isRegisteredQuit())
		{
			builder.addSeparator();
			builder.add(MainActions.getAction("exitApp"));
		}
		return builder.getMenu();
	}
	
	/**
	 * Builds the main device menu 
	 */
	private JMenu buildMainDeviceMenu()
	{
		MenuBuilder builder = new MenuBuilder(new JMenu("Main device"));
 
		// Observes mainDMId on the shared device manager factory. Each radio toggle is selected
		// when that property equals its value, and choosing a toggle writes the value back.
		PropertyAdapter pa = new PropertyAdapter(DeviceManagerFactory.getInstance(), "mainDMId",true);
		
		// Value 1 selects the ECMLink ECU and value 2 selects Mitsu/MUT-II.
		ToggleAction ta = ToggleAction.createRadio(pa,new Integer(1));
		ta.putValue(Action.NAME, "ECMLink ECU");
		ToggleAction ta2 = ToggleAction.createRadio(pa,new Integer(2));
		ta2.putValue(Action.NAME, "Mitsu/MUT-II");

		builder.addToggle(ta);
		builder.addToggle(ta2);
		
		// Fires on every change of mainDMId, including changes not made through this menu, and a
		// new listener is added each time this menu is built.
		DeviceManagerFactory.getInstance().addPropertyChangeListener("mainDMId",new PropertyChangeListener() 
        {

			public void propertyChange(PropertyChangeEvent event) 
			{
				displayDeviceRestartWarning();
			}
        });
		
		return builder.getMenu();
	}
	
	/**
	 * Opens an OK-only dialog only while OptionalMessageDialog still reports "devicerestart.msg"
	 * as showing; the dialog's "open" method is run through DialogUtil.safeDispatchThreadCall.
	 */
	void displayDeviceRestartWarning()
	{
		// Show a "You must restart" dialog the first time the user switches devices
		if (OptionalMessageDialog.isShowingMsg("devicerestart.msg"))
		{
			OptionalMessageDialog mdlg = new OptionalMessageDialog(MainModel.getDefaultParentFrame(),
					"devicerestart.msg", 
					MainResources.getResourceBundle());
			mdlg.setDoCancel(false);
			mdlg.setOkText("Ok");
			DialogUtil.safeDispatchThreadCall(mdlg, "open");
		}
	}
	
	private JMenu buildEditMenu() 
	{
		MenuBuilder builder = new MenuBuilder("Edit",'E');

		builder.add(MainActions.getAction("displayValues"));
		builder.add(MainActions.getAction("capturedValues"));
		builder.addSeparator();
		builder.add(MainActions.getAction("selectAll"));
		builder.add(MainActions.getAction("selectNone"));
		builder.add(MainActions.getAction("clipSelection"));
		builder.addSeparator();
		builder.add(MainActions.getAction("find"));
		builder.add(MainActions.getAction("findNext"));
		// Only add the preferences menuitem if the OS doesn't already include it
		if(!OSXApplicationMenu.isRegisteredPreferences())
		{
			builder.addSeparator();
			builder.add(MainActions.getAction("openPreferences"));
		}
		return builder.getMenu();
	}
		
	private JMenu buildViewMenu() 
	{
		MenuBuilder builder = new MenuBuilder("View",'V');
		// The cast requires that MainActions registers these view actions as ToggleAction; any
		// other type throws ClassCastException here.
		builder.addToggle((ToggleAction) MainActions.getAction("showMainDeviceTab"));
		// Checked once, when the menu is built, so an aux device manager that appears later does
		// not add this toggle.
		if (DeviceManagerFactory.getInstance().getAuxDeviceManager() != null)
			builder.addToggle((ToggleAction) MainActions.getAction("showAuxDeviceTab"));
		builder.addToggle((ToggleAction) MainActions.getAction("showLiveDatalogTab"));
		builder.addToggle((ToggleAction)MainActions.getAction("showToolbar"));
		builder.addSeparator();
		builder.add(MainActions.getAction("prevTab"));
		builder.add(MainActions.getAction("nextTab"));
		builder.add(MainActions.getAction("closeTab"));

		return builder.getMenu();
	}
	
	private JMenu buildHelpMenu()
	{
		MenuBuilder builder = new MenuBuilder("Help",'H');

		// The returned item is kept so that help can be attached to it below.
		JMenuItem item = builder.add(MainActions.getAction("openHelpContents"));
		HelpBroker hb = mainModel.getHelpBroker();
		// Without a help broker, the item stays a plain action with no help-on-button wiring.
		if(hb != null)
			hb.enableHelpOnButton(item,"helproot",null);
		
		// Only add the about menuitem if the OS doesn't already include it
		if(!OSXApplicationMenu.isRegisteredAbout())
		{
			builder.addSeparator();
			builder.add(MainActions.getAction("openAboutDialog"));
		}
		return builder.getMenu();
	}

	
}
