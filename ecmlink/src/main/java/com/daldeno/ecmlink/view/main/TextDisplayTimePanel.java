/*
 * Label showing a time in seconds, and optionally a width, from two TimeSelectionModels, where an
 * active selection overrides the display time. connect detaches any earlier models, attaches
 * listeners and seeds the label. disconnect removes the listeners and resets the label to "-". Raw
 * times are divided by 1,000,000 to match the "secs" units label.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.device.data.TimeSelectionListener;
import com.daldeno.ecmlink.device.data.TimeSelectionModel;
import com.daldeno.ecmlink.util.XFormatter;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TextDisplayTimePanel extends JPanel
{
	private final JLabel    timeLabel  = new JLabel();
	private final JLabel	unitsLabel	= new JLabel();
	TimeSelectionModel	displayTimeModel;	
	TimeSelectionModel	selectionModel;
	
	public TextDisplayTimePanel()
	{
	    this.setLayout(new BorderLayout(4,0));
	    timeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		add(timeLabel, BorderLayout.CENTER);
		unitsLabel.setText("secs");
		add(unitsLabel,BorderLayout.EAST);
	}
	
	synchronized public void connect(TimeSelectionModel displayTimeModel, TimeSelectionModel selectionModel)
	{
		// Detaching first keeps listeners from piling up on models from an earlier connect, and
		// resets the label to "-".
		disconnect();
		
		displayTimeModel.addTimeSelectionListener(displayTSL);
		selectionModel.addTimeSelectionListener(selectionTSL);
		this.displayTimeModel = displayTimeModel;
		this.selectionModel = selectionModel;
		
		// The initial text prefers an active selection, then the display time; if neither is
		// active, the label stays "-".
		if(selectionModel.isSelectionActive())
		    _selectionChanged(true, selectionModel.getAnchorTime(),selectionModel.getExtentTime());
		else if(displayTimeModel.isSelectionActive())
		    _selectionChanged(false, displayTimeModel.getAnchorTime(),displayTimeModel.getExtentTime());
	}
	
	synchronized public void disconnect()
	{
		if(displayTimeModel != null)
			displayTimeModel.removeTimeSelectionListener(displayTSL);
		if(selectionModel != null)
			selectionModel.removeTimeSelectionListener(selectionTSL);
		
		selectionModel = null;
		displayTimeModel = null;
		
		timeLabel.setText("-");
	}
	
	public void setLabelFont(Font timeLabelFont, Font unitLabelFont)
	{
	    timeLabel.setFont(timeLabelFont);
	    unitsLabel.setFont(unitLabelFont);
	}
	
	TimeSelectionListener	displayTSL = new TimeSelectionListener()
	{
		public void selectionChanged(double anchor, double extent)
		{
		    // Reads the field once, so the null check and the activity check use the same model;
		    // display updates are ignored while a selection is active.
		    TimeSelectionModel sm = selectionModel;
		    if(sm == null || !sm.isSelectionActive())
		        _selectionChanged(false,anchor,extent);
		}
	};
	TimeSelectionListener 	selectionTSL = new TimeSelectionListener()
	{
		public void selectionChanged(double anchor, double extent)
		{
		    _selectionChanged(true,anchor,extent);
		}
	};
	
	synchronized void _selectionChanged(boolean isSelection, double anchor, double extent)
	{
	    // Double.MIN_VALUE marks "no time". The display listener then shows "-", while a selection
	    // event leaves the current text unchanged.
	    if(anchor ==  Double.MIN_VALUE)
	    {
	        if(!isSelection)
	            timeLabel.setText("-");
	    }
	    else
	    {
	        // The time is converted to seconds before formatting; for example, an anchor of
	        // 2,500,000 is formatted as 2.5 by XFormatter with argument 3.
	        StringBuffer tm = new StringBuffer(XFormatter.format((float)(anchor/1000000),3));
	        if(extent != Double.MIN_VALUE)
	        {
	            double w = Math.abs(extent-anchor);
	            // The width is appended only above 0.0004 raw units. For example, anchor 1,000,000
	            // and extent 3,000,000 give w = 2,000,000, shown as ", w=" followed by 2, while
	            // equal anchor and extent show no width.
	            if(w > 0.0004)
	            {
	                tm.append(", w=");
	                tm.append(XFormatter.format((float)(w/1000000),3));
	            }
	        }
	        timeLabel.setText(tm.toString());
	    }
	    
	}
		
}
