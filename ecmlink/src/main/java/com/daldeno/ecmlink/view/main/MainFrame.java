package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.model.MainModel;
import com.jgoodies.uif.AbstractFrame;
import com.jgoodies.uif.application.Application;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.help.HelpBroker;
import javax.swing.JComponent;
import javax.swing.JRootPane;

/**
 * The base frame in the ECMLink UI. Contains the main ECMLink interface
 * components.
 */
public class MainFrame extends AbstractFrame
{
	private static final float DEFAULT_WIDTH_TO_HEIGHT_RATIO = 1.58f;
	
	private static final Dimension MINIMUM_SIZE = new Dimension(600, 400);
	
	private MainModel mainModel;
	private MainView  mainView;

	// Building *****************************************************

	public MainFrame()
	{
		// The window title is read from the application description, so that description must
		// already be set up before this frame is created.
		super(Application.getDescription().getWindowTitle());
		
		mainModel = MainModel.getInstance();
	}
	
	public void build()
	{
		// The parent build calls buildContentPane, which creates mainView; the menu bar can only
		// be fetched after that.
		super.build();

		setJMenuBar(mainView.getMenuBar());

		// Use the root HelpBroker to enable the F1 help key
		JRootPane rp = getRootPane();
		HelpBroker helpBroker = mainModel.getHelpBroker();
		if (helpBroker != null) {
			// Help is bound to the root pane, so pressing F1 anywhere in the frame opens the root
			// help topic.
			helpBroker.enableHelpKey(rp, MainResources.ROOT_HELP_ID, null);
		}
	}

	protected JComponent buildContentPane()
	{
		mainView = new MainView(mainModel);

		return mainView.getPanel();
	}

	// Overriding Window Settings ************************************

	public Dimension getWindowMinimumSize()
	{
		return MINIMUM_SIZE;
	}

	// Overriding Exit Behavior **************************************

	/**
	 * Sets the <code>JFrame</code>'s default close operation and registers a
	 * <code>WindowListener</code> that lets the application handle closing.
	 */
	protected void configureCloseOperation()
	{
		// The frame itself does nothing on close; the application's
		// close handler takes care of shutting down.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Closing is routed through the application handler, so the application can shut down or
		// cancel the close instead of the frame closing itself.
		addWindowListener(Application.getApplicationCloseOnWindowClosingHandler());
	}

	public String getWindowID()
	{
		return "main";
	}
	
	/**
	 * Stores the window state, ignoring any failure while doing so.
	 */
	protected void storeState() {
		// A failure while storing state is swallowed so that it never stops the window from
		// closing.
		try {
			super.storeState();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Overridden to be sure the size is ok. If no state was stored, a default
	 * size derived from the screen size is used and the frame is centered;
	 * otherwise the stored state is restored.
	 */
	protected void restoreState()
	{
		Rectangle   bounds;
		Dimension   screenSize;

		if ( ! hasStoredState() ) {
			// Default layout
			// set the height, compute the width from the height, then center on the screen
			bounds = new Rectangle();
			screenSize = getToolkit().getScreenSize();
			
			// Example on a 1080 pixel high screen: height is round(756) = 756, capped to 700;
			// width is int(700 * 1.58) = 1106; height becomes int(1106 / 1.58) = 700.
			bounds.height = Math.round(screenSize.height * .70f);
			bounds.height = Math.min(700, bounds.height);
			bounds.width = (int) ((float) bounds.height * DEFAULT_WIDTH_TO_HEIGHT_RATIO);
			bounds.width = Math.min(screenSize.width, bounds.width);
			// Height is recomputed after the width cap so that a narrow screen still keeps the
			// 1.58 ratio.
			bounds.height = (int) ((float) bounds.width / DEFAULT_WIDTH_TO_HEIGHT_RATIO);

			bounds.x = (screenSize.width - bounds.width) / 2;
			bounds.y = (screenSize.height - bounds.height) / 2;
			setBounds(bounds);
		}
		else {
			super.restoreState();
		}
		
		// Also adapt the Help frame to the desktop: set its height to 85%
		// of the main frame height (limited by the screen) and place it
		// towards the right
		HelpBroker helpBroker = mainModel.getHelpBroker();
		if (helpBroker != null) {
			screenSize = getToolkit().getScreenSize();
			Dimension mainFrameSize = getSize();
			
			// The size is taken from a second getSize call so that changing helpFrameSize does not
			// change mainFrameSize.
			Dimension helpFrameSize = getSize();
			helpFrameSize.height = (int) (mainFrameSize.height * .85f);
			// Keeps a 50 pixel vertical margin, and the width below keeps a 20 pixel horizontal
			// margin.
			if (helpFrameSize.height > (screenSize.height - 50)) {
				helpFrameSize.height = screenSize.height - 50;
			}
			helpFrameSize.width = (int) ((float) helpFrameSize.height * DEFAULT_WIDTH_TO_HEIGHT_RATIO);
			if (helpFrameSize.width > (screenSize.width - 20)) {
				helpFrameSize.width = screenSize.width - 20;
			}
			
			helpBroker.setSize(helpFrameSize);
			int x = (screenSize.width - helpFrameSize.width);
			Point mainFrameLocation = getLocation();
			// The help frame starts at the screen's right edge, but its left edge is never placed
			// further right than the middle of the main frame.
			if (x > mainFrameLocation.x + (mainFrameSize.width / 2)) {
				// main is slid to the right so don't put it on top
				x = mainFrameLocation.x + (mainFrameSize.width / 2);
			}
			helpBroker.setLocation(new Point(x, mainFrameLocation.y + 15));
		}
	}
}
