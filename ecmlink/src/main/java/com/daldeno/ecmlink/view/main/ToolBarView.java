package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.model.MainModel;
import com.jgoodies.looks.BorderStyle;
import com.jgoodies.looks.HeaderStyle;
import com.jgoodies.uif.builder.ToolBarBuilder;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Builds the toolbar lazily and follows the model's showToolbar property.
 */
public class ToolBarView implements PropertyChangeListener
{
	/** reference to model */
	private final MainModel mainModel;
	private JToolBar toolBar;
	
	private JButton openButton;
	private JButton saveButton;
	private JButton saveAsButton;
	private JButton closeTabButton;
	
	private Component lastToolbarComponent;
	
	ToolBarView(MainModel mainModel)
	{
		this.mainModel = mainModel;
		// The listener is registered before the toolbar is built, so a showToolbar change before
		// getToolBar is ignored and taken from the model when the toolbar is built.
		mainModel.addPropertyChangeListener("showToolbar",this);
	}
	
	public JToolBar getToolBar()
	{
		if(toolBar == null)
		{
			toolBar = buildToolBar();
			// The first build takes its visibility from the model; later changes come through
			// propertyChange.
			toolBar.setVisible(mainModel.getShowToolbar());
		}
		return toolBar;
	}
	
	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Not built yet; getToolBar reads the current value from the model.
		if(toolBar == null)
			return;
		// Any value other than Boolean.TRUE, including null, hides the toolbar.
		if(Boolean.TRUE.equals(evt.getNewValue()))
			toolBar.setVisible(true);
		else
			toolBar.setVisible(false);
	}
	
	public JButton getOpenButton()
	{
		return openButton;
	}
	
	public JButton getSaveButton()
	{
		return saveButton;
	}
	
	public JButton getSaveAsButton()
	{
		return saveAsButton;
	}
	
	public Component getLastToolbarComponent()
	{
	    return lastToolbarComponent;
	}

	/**
	 * 
	 * @return JToolBar - complete tool bar
	 */
	private JToolBar buildToolBar() 
	{
		ToolBarBuilder builder = new ToolBarBuilder("ToolBar",HeaderStyle.BOTH);
		//Turn off Win border
		builder.getToolBar().putClientProperty("jgoodies.windows.borderStyle",BorderStyle.SEPARATOR);
		//Turn off Plastic border
		builder.getToolBar().putClientProperty("Plastic.borderStyle",BorderStyle.SEPARATOR);

		builder.addSeparator();
		openButton = builder.add(MainActions.getAction("openFile"));
		saveButton = builder.add(MainActions.getAction("saveFile"));
		saveAsButton = builder.add(MainActions.getAction("saveFileAs"));
		
		builder.addSeparator();
		
		builder.add(MainActions.getAction("openPreferences"));
		
		builder.addSeparator();
		
		builder.add(MainActions.getAction("startStream"));
		builder.add(MainActions.getAction("startCapture"));
		
		builder.addSeparator();

		closeTabButton = builder.add(MainActions.getAction("closeTab"));
		// Kept so callers can insert extra components after the last built-in button.
		lastToolbarComponent = closeTabButton;
		
		return builder.getToolBar();
	}	
	
}
