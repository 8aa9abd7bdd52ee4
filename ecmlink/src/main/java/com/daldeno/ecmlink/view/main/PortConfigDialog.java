/*
 * Modal editor for a SerialPortManager's settings. A PresentationModel wraps the manager using the
 * dialog's trigger channel, so edits made in the PortConfigView are buffered until the dialog
 * fires that trigger. Closing the dialog detaches the model from the manager, and help is attached
 * to the help button and, when a broker exists, to the help key.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.device.SerialPortManager;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.view.preferences.PortConfigView;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.uif.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.help.HelpBroker;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class PortConfigDialog extends AbstractDialog
{
    private JButton helpButton;
    private static final String helpId = "portconfig";
    private PresentationModel model;
    
    public PortConfigDialog(Frame owner, SerialPortManager mgr)
    {
        super(owner);
		setTitle("Serial port configuration");
		
        // Passing the trigger channel makes the model buffer edits until the dialog commits or
        // flushes them.
        model = new PresentationModel(mgr, this.getTriggerChannel());
        
        HelpBroker hb = MainModel.getInstance().getHelpBroker();
        
    	if(hb != null)
    		hb.enableHelpKey(this.getRootPane(),"portconfig",null);
    }
    
	/* (non-Javadoc)
     * @see com.jgoodies.uif.AbstractDialog#close()
     */
    @Override
    public void close()
    {
        super.close();
        // Clearing the bean after closing releases the manager from the presentation model.
        model.setBean(null);
    }

    protected void setResizable()
    {
        setResizable(true);
    }

    protected JComponent buildContent()
    {
        // Created in buildContent rather than the constructor, so it exists only once the content
        // has been built.
        helpButton = DialogUtil.createDefaultHelpButton(helpId);
        
        PortConfigView pcv = new PortConfigView(model);
        
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(pcv.getPanel(),BorderLayout.CENTER);
		panel.add(buildButtonBarWithOKCancelAnd(helpButton),BorderLayout.SOUTH);
		return panel;
        
    }
        
}
