/*
 * Base Swing tab that shows one device manager's connection. The constructor subscribes a device
 * listener. build lays out a centre area of button stack, datalog controls and a faded icon, plus
 * a south area with a scrolling status log and a device status panel. Subclasses supply the tab
 * name, tooltip, button stack, status panel and label refresh. Device events feed the log and
 * trigger populateStatusLabels on connection changes and at full connect progress. A filename
 * model listener keeps the next-datalog path current, and tabRemoved unsubscribes the device
 * listener and clears the matching shown flag on the main model.
 */
package com.daldeno.ecmlink.control;

import com.daldeno.ecmlink.device.DeviceListener;
import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.SwingInvokeUtils;
import com.daldeno.ecmlink.view.main.tabs.MainTabPanel;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.uif.util.ResourceUtils;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public abstract class AbstractDeviceInfoTab extends MainTabPanel {

	/**
	 * Pixel width of two horizontal dialog units for this component, used as inner padding inside
	 * both etched borders.
	 */
	protected int dluX2Pixels;

	protected JTextArea taStatusLog;
	protected JScrollPane spStatusLog;

	protected JTextField tfDatalogDirectory;
	protected JButton connectBtn;

	/**
	 * Selects which shown flag tabRemoved clears; defaults to the main device.
	 */
	protected boolean isMainDevice = true;

	protected final DeviceManager deviceManager;

	PropertyChangeListener filenameModelListener =
	new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			updateDatalogFilename();
		}
	};

	/**
	 * Only connection progress, connection status and status text are acted on; the command and
	 * request callbacks do nothing here.
	 */
	DeviceListener deviceListener = new DeviceListener() {

		public void commandSendStart() {
		}

		public void commandSendEnd() {
		}

		public void commandSendEndError() {			
		}

		public void userRequestStart() {
		}

		public void userRequestEnd() {
		}

		public void connectAttemptStart() {
		}

		// Labels are refreshed only when progress is exactly 100; intermediate values such as 50
		// are ignored.
		public void connectProgress(int perc) {
			if (perc == 100) {
				populateStatusLabels();
			}
		}

		public void connectAttemptEnd() {
		}

		public void connectStatus(boolean isStatus) {
			connectStatusChanged(isStatus);
		}

		public void statusTextUpdate(String text) {
			// The listener is registered in the constructor, before build creates the text area,
			// so text arriving earlier is dropped. After appending, the caret moves to the
			// document end so the newest line scrolls into view.
			if (taStatusLog != null) {
				synchronized(taStatusLog) {
					taStatusLog.append(text+"\n");
					taStatusLog.setCaretPosition(taStatusLog.getDocument().getLength());
				}
			}
		}
	};

	public AbstractDeviceInfoTab(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;

		// The tab name and tooltip methods are called during superclass construction. Subclass
		// implementations therefore run before the subclass's own field initializers and must not
		// rely on them.
		dluX2Pixels = Sizes.DLUX2.getPixelSize(this);
		setTabName(getDeviceTabName());
		setToolTip(getDeviceTabToolTip());

		deviceManager.addDeviceListener(deviceListener);
	}

	protected abstract String getDeviceTabName();

	protected abstract String getDeviceTabToolTip();

	protected abstract JComponent buildBtnStackPanel();

	protected abstract JComponent buildDeviceStatusPanel();

	protected abstract void populateStatusLabels();

	protected void connectStatusChanged(boolean isStatus) {
		populateStatusLabels();
	}

	/**
	 * Set on the first call that shows the tab, so the connect button gets focus only that once.
	 */
	boolean wasVisibleBefore = false;
	public void setVisible(boolean togl) {
		if (!wasVisibleBefore && togl) {
			wasVisibleBefore = true;
			// Tab was just made visible -- give initial focus to connect button:
			SwingInvokeUtils.requestFocusInWindowLater(connectBtn);
		}
		super.setVisible(togl);
	}


	public void tabRemoved() {
		super.tabRemoved();
		if(isMainDevice) {
			mainModel.setMainDeviceTabShown(false);
		} else {
			mainModel.setAuxDeviceTabShown(false);
		}

		// Once removed, the tab no longer receives device events.
		deviceManager.removeDeviceListener(deviceListener);
	}

	protected void build() {
		setLayout(new BorderLayout(0,0));
		setBorder(Borders.TABBED_DIALOG_BORDER);

		add(buildTopLevelCenterPanel(), BorderLayout.CENTER);
		add(buildTopLevelSouthPanel(), BorderLayout.SOUTH);

		// The filename listener is added last, after the centre panel has created the datalog text
		// field it updates.
		MainModel.getInstance().getFilenameModel().addPropertyChangeListener(filenameModelListener);
	}


	protected JComponent buildTopLevelSouthPanel() {
		FormLayout fl = new FormLayout(
			"f:d:g, 3dlu, p",
			"p, 2dlu, f:d:g");

		PanelBuilder pb = new PanelBuilder(fl);
		CellConstraints cc = new CellConstraints();
		// The separator spans all three columns. The log fills the growing first column, and the
		// status panel takes its preferred width in the third.
		pb.addSeparator("Device Status", cc.xyw(1, 1, 3));

		taStatusLog = new JTextArea();
		taStatusLog.setRows(8);
		taStatusLog.setTabSize(4);
		taStatusLog.setAutoscrolls(true);
		taStatusLog.setEditable(false);
		spStatusLog = new JScrollPane(taStatusLog);
		pb.add(spStatusLog, cc.xy(1, 3));

		// Echo warnings and worse from the root logger into the status log:
		Logger.getLogger("").addHandler(new Handler() {
			public void close() throws SecurityException {
			}
			public void flush() {
			}
			public void publish(LogRecord record) {
				// Records below WARNING are skipped, so WARNING and SEVERE messages are appended
				// with a LOG MSG prefix.
				if (record.getLevel().intValue() < Level.WARNING.intValue()) {
					return;
				}
				synchronized(taStatusLog) {
					taStatusLog.append("LOG MSG: "+record.getMessage()+"\n");
				}
			}
		});

		JComponent statusPanel = buildDeviceStatusPanel();

		statusPanel.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(dluX2Pixels, dluX2Pixels,dluX2Pixels,dluX2Pixels)));
		pb.add(statusPanel, cc.xy(3, 3));

		return pb.getPanel();
	}


	protected JComponent buildTopLevelCenterPanel() {
		JPanel rpn = new JPanel(new BorderLayout());
		rpn.add(buildButtonAndDatalogPanel(), BorderLayout.CENTER);

		return DialogUtil.createLayeredPane(buildIconPanel(), rpn);
	}


	/**
	 * Hook for subclasses to replace what sits beside the button column; by default it is the
	 * datalog panel.
	 */
	protected JComponent buildMainCenterPanel() {
		return buildDatalogPanel();
	}

	protected JComponent buildDatalogPanel() {

		FormLayout fl = new FormLayout(
			"f:d:g",
			"p, 2dlu, p"
		);
		PanelBuilder pb = new PanelBuilder(fl);
		CellConstraints cc = new CellConstraints();
		pb.addSeparator("Datalogs", cc.xy(1,1));
		pb.add(buildDatalogSubpanel(), cc.xy(1,3));
		return pb.getPanel();
	}


	protected JComponent buildDatalogSubpanel() {
		FormLayout fl = new FormLayout(
				"r:d, 3dlu, f:d:g", // columns
				"d, 2dlu, f:d" // rows
		);

		PanelBuilder pb2 = new PanelBuilder(fl);
		CellConstraints cc2 = new CellConstraints();
		pb2.addLabel("Next file:", cc2.xy(1, 1));

		tfDatalogDirectory = new JTextField();
		// Disabled, so the next datalog path is shown without being editable.
		tfDatalogDirectory.setEnabled(false);
		pb2.add(tfDatalogDirectory, cc2.xy(3, 1));
		updateDatalogFilename();

		ButtonBarBuilder bb2 = new ButtonBarBuilder();
		// The button bar row is set to fill, so the buttons stretch to the row height.
		bb2.getLayout().setRowSpec(1, new RowSpec("f:d"));

		bb2.addGridded(DialogUtil.createListButton("openFilenamePreferences", false));
		bb2.addGridded(DialogUtil.createListButton("startStream", false));
		bb2.addGridded(DialogUtil.createListButton("startCapture", false));
		bb2.addGridded(DialogUtil.createListButton("openFile", true));

		pb2.add(bb2.getPanel(), cc2.xy(3, 3));

		return pb2.getPanel();
	}


	protected void updateDatalogFilename() {
		// Asks the filename model for the next automatic datalog file with extension elg and shows
		// its absolute path. This runs once while the subpanel is built and again on every
		// filename model property change.
		File lastFile = MainModel.getInstance().getFilenameModel().createNewAutoDatalogFile(false, "elg");
		tfDatalogDirectory.setText(lastFile.getAbsolutePath());
	}


	protected JComponent buildButtonAndDatalogPanel() {
		// The centre panel takes the remaining space, and the button column sits to the west,
		// eight horizontal dialog units away.
		JPanel buttonRow = new JPanel(new BorderLayout(Sizes.DLUX8.getPixelSize(this), 0));

		buttonRow.add(buildMainCenterPanel(), BorderLayout.CENTER);

		JComponent btnCol = buildBtnColumn();

		buttonRow.add(btnCol, BorderLayout.WEST);
		return buttonRow;
	}


	private JComponent buildBtnColumn() {
		JPanel column = new JPanel(new BorderLayout(0, Sizes.DLUX8.getPixelSize(this)));

		JComponent btnStack = buildBtnStackPanel();

		btnStack.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(dluX2Pixels, dluX2Pixels,dluX2Pixels,dluX2Pixels)));
		column.add(btnStack, BorderLayout.WEST);
		return column;
	}

	private JPanel buildIconPanel() {
		JPanel panel = new JPanel(new FormLayout("f:d:g", "f:d:g"));
		panel.setOpaque(false);

		try {
			// The icon is redrawn into an ARGB image at 20 percent opacity and anchored
			// bottom-right. Any exception while loading or drawing puts the text label iconerr in
			// its place.
			ImageIcon icon = ResourceUtils.getIcon("aboutDialog.icon");

			BufferedImage img = new BufferedImage(
				icon.getIconWidth(), icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB
			);

			Graphics2D g2 = img.createGraphics();

			g2.setComposite(AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, 0.20f));
			g2.drawImage(icon.getImage(), 0, 0, null);
			g2.dispose();

			panel.add(
				new JLabel(new ImageIcon(img)),
				new CellConstraints(1, 1, CellConstraints.RIGHT, CellConstraints.BOTTOM));
		} catch (Exception e) {
			panel.add(new JLabel("iconerr"), new CellConstraints(1, 1, CellConstraints.RIGHT, CellConstraints.BOTTOM));
		}

		return panel;
	}

}
