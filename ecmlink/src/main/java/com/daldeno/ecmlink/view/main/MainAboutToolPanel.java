package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.model.MainModel;
import com.jgoodies.animation.old.AnimatedPanel;
import com.jgoodies.uif.AbstractDialog;
import com.jgoodies.uifextras.convenience.DefaultAboutToolPanel;
import com.jgoodies.uifextras.panel.GradientBackgroundPanel;
import com.jgoodies.uifextras.util.ThinBevelBorder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.help.HelpBroker;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Displays the <em>About</em> dialog; adds the Show License button.
 */
public class MainAboutToolPanel extends DefaultAboutToolPanel
{
	// -------------------------------------------------------------------------
	// Binding
	// -------------------------------------------------------------------------

	private final AnimatedPanel animatedPanel;
	private final MainModel     mainModel;

	/**
	 * Instantiates an About dialog panel with the about animation.
	 * 
	 * @param model                 the ECMLink main model
	 */
	public MainAboutToolPanel(MainModel model)
	{
		this.mainModel = model;

		// The animated panel is created here so that buildAnimationPanel and stopAnimation can
		// both use this one field.
		animatedPanel = new AnimatedPanel(
			Animations.aboutAnimation(),
			true);
	}

	// -------------------------------------------------------------------------
	// Overall Layout and Component Initialization
	// -------------------------------------------------------------------------

	public void build()
	{
		// The parent build must run first so the panel exists before the listener that starts and
		// stops the animation is attached.
		super.build();

		// The animation starts when the panel is shown and stops when it is hidden, so it does not
		// run while the dialog is closed.
		addComponentListener(animatedPanel.createStartStopListener());
	}

	/**
	 * Overridden to position the animated panel below the acknowledgements
	 * panel.
	 */
	protected JComponent buildAcknowledgementsPanel()
	{
		JComponent acks = super.buildAcknowledgementsPanel();
		// The 2 pixel vertical gap separates the acknowledgements from the animation below them.
		JPanel     p    = new JPanel(new BorderLayout(0, 2));
		p.setOpaque(false);
		p.add(acks, "North");
		p.add(buildAnimationPanel(), BorderLayout.CENTER);
		return p;
	}

	/**
	 * Builds and answers the animation panel.
	 */
	private JComponent buildAnimationPanel()
	{
		JPanel c = new JPanel(new BorderLayout());
		// The preferred and minimum sizes are both 140 by 40, so the layout will not shrink the
		// animation below that size.
		Dimension d = new Dimension(140, 40);
		animatedPanel.setPreferredSize(d);
		animatedPanel.setMinimumSize(d);
		c.add(new GradientBackgroundPanel(animatedPanel, true));
		c.setBorder(new ThinBevelBorder(1));
		return c;
	}

	/**
	 * Stops the about animation, if any.
	 */
	public void stopAnimation()
	{
		// The field is final and set in the constructor, so this check only matters if the panel
		// constructor failed partway through.
		if (animatedPanel != null) {
			animatedPanel.stop();
		}
	}

	/**
	 * Creates a button that closes the About dialog and shows the License
	 * Agreement in the HelpBroker.
	 */
	protected JButton createShowLicenseButton()
	{
		JButton button = new JButton("Show License");
		button.setMnemonic('S');
		button.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					HelpBroker helpBroker = mainModel.getHelpBroker();
					// With no help broker the button does nothing.
					if (helpBroker != null) {
						// This cast assumes the panel is shown inside an AbstractDialog; in any
						// other window it throws ClassCastException, and with no window ancestor
						// dialog is null.
						AbstractDialog dialog =
							(AbstractDialog) SwingUtilities.getWindowAncestor(
								MainAboutToolPanel.this);
						// The About dialog is closed first so the help window does not open behind
						// it.
						dialog.close();
						helpBroker.setCurrentURL(getLicenseAgreementURL());
						helpBroker.setDisplayed(true);
					}
				}
			});
		return button;
	}
}
