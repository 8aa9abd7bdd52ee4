/*
 * Status bar showing a text, a progress bar and a small colored state button, all mirrored from a
 * StatusBarModel. The view listens to every property of the model, and each change rereads
 * progress, text and state on the event thread. Clicking the button runs the connection
 * configuration action of the main or the aux device adapter, depending on whether the model is
 * primary. buildPanel must run before model changes arrive, because propertyChange writes to the
 * components it creates.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.control.DeviceUIAdapterInterface;
import com.daldeno.ecmlink.control.DeviceUIController;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.model.StatusBarModel;
import com.jgoodies.uif.AbstractView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

public class StatusBarView extends AbstractView implements PropertyChangeListener
{
    private StatusBarModel statusBarModel;
    private JPanel statusBarPanel;
    private JLabel statusText;
    private JButton statusStateButton;
    private JProgressBar statusProgressBar;

    public StatusBarView(StatusBarModel statusBarModel)
    {
        this.statusBarModel = statusBarModel;
        // Registers for all properties, so any model change refreshes all three parts of the bar.
        statusBarModel.addPropertyChangeListener(this);
        
    }

    protected JComponent buildPanel()
    {
        statusBarPanel = new JPanel();
        statusText = new JLabel();
        statusStateButton = new JButton();
        JPanel statusProgressPanel = new JPanel();
        statusProgressBar = new JProgressBar();
        statusBarPanel.setLayout(new BorderLayout());
        statusBarPanel.add(statusText, BorderLayout.WEST);
        // Preferred, minimum and maximum sizes are all set to keep the state button a fixed 16x16
        // square.
        statusStateButton.setPreferredSize(new Dimension(16, 16));
        statusStateButton.setMinimumSize(new Dimension(16, 16));
        statusStateButton.setMaximumSize(new Dimension(16, 16));
        statusStateButton.setBorder(new BevelBorder(BevelBorder.LOWERED,
                SystemColor.controlLtHighlight,
                SystemColor.controlLtHighlight,
                SystemColor.controlShadow,
                SystemColor.controlShadow));
        // The button is not focusable, so clicking it does not take focus from the main window.
        statusStateButton.setFocusable(false);
        statusStateButton.setRequestFocusEnabled(false);
        statusBarPanel.add(statusStateButton, BorderLayout.EAST);
        // The action has no NAME, so the button shows no text, only the color set in
        // propertyChange and this tooltip.
        Action connAction = new StateButtonAction();
        connAction.putValue(Action.SHORT_DESCRIPTION, "Configure device connection settings");
        statusStateButton.setAction(connAction);
        statusProgressPanel.setLayout(new BorderLayout());
        statusProgressBar.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        statusProgressBar.setFocusable(false);
        statusProgressBar.setBorder(new BevelBorder(BevelBorder.LOWERED,
                SystemColor.controlLtHighlight,
                SystemColor.controlLtHighlight,
                SystemColor.controlShadow,
                SystemColor.controlShadow));
        statusProgressBar.setForeground(SystemColor.textHighlight);
        // The progress panel fills the center, and the bar sits at its east edge, so the bar is
        // drawn at its preferred width just left of the state button while the text stays at the
        // west edge.
        statusProgressPanel.add(statusProgressBar, BorderLayout.EAST);
        statusBarPanel.add(statusProgressPanel, BorderLayout.CENTER);
        
        return statusBarPanel;
    }
    
    public void propertyChange(PropertyChangeEvent evt) 
    {
        // The model may fire from any thread, so the components are updated on the event thread.
        // The runnable reads the model's values at run time, not the event's values, so a burst of
        // events shows the latest state.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                statusProgressBar.setValue(statusBarModel.getStatusProgress());
                statusText.setText(statusBarModel.getStatusText());
                // States map to colors: 0 green, 1 the look and feel's button background, 2
                // orange, 3 red. Any other value leaves the previous color.
                switch(statusBarModel.getStatusState())
                {
					case 1:
					{
					    statusStateButton.setBackground(UIManager.getColor("Button.background"));
					    break;
					}
					case 2:
					{
					    statusStateButton.setBackground(Color.ORANGE.darker());
					    //Orange
					    break;
					}
					case 0:
					{
					    statusStateButton.setBackground(Color.GREEN.darker());
					    //Green
					    break;
					}
					case 3:
					{
					    statusStateButton.setBackground(Color.RED.darker());
					    //Red
					    break;
					}
                }
            }
        });
    } 
    
    /**
     * Action behind the state button; it delegates to the connection configuration action of the
     * matching device adapter.
     */
    class StateButtonAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            DeviceUIController duic = MainModel.getInstance().getDeviceUIController();
            DeviceUIAdapterInterface adapter = null;
            // A primary status bar uses the main device adapter and any other uses the aux
            // adapter.
            if(statusBarModel.isPrimary())
                adapter = duic.getMainAdapter();
            else
                adapter = duic.getAuxAdapter();
            
            // The adapter may offer no configuration action; a click then does nothing. The click
            // event is passed on unchanged.
            Action connAction =  adapter.getConnectionConfigurationAction();
            if(connAction != null)
            	connAction.actionPerformed(e);
        }
    }
    
}
