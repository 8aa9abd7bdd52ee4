/*
 * Shows a table or chart that was taken out of the main window in its own non-modal dialog, and
 * keeps that dialog in step with the main window. createPopoutDialog builds the dialog and its
 * owner frame, and setPopoutControls must follow before the content is built, because buildContent
 * and pushName use the component and models it stores. The title is the prefix model's value plus
 * a fixed suffix, and it is refreshed whenever the prefix changes. Minimizing the main window
 * hides the dialog and restoring it shows the dialog again. A controls row above the component
 * offers always-on-top and opacity, and each is wired up only if the running JVM can do it, which
 * is checked through reflection.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.util.ReflectionUtils;
import com.daldeno.ecmlink.util.model.WeakListeners;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.adapter.BoundedRangeAdapter;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *	Implements the Dialog object created when the user 'detaches' one of the
 *	Tables or Charts from the main window.
 *
 */
public class DetachedTableDialog extends AbstractDialog {

	/**
	 * Its value is the first part of the title, and tabNameListener retitles the dialog when it
	 * changes.
	 */
	ValueModel		mdlTitlePrefix;
	String			titleSuffix;
	/**
	 * close() writes FALSE here instead of closing the dialog.
	 */
	ValueModel		mdlDetached;
	JComponent		detachedComponent;
	/**
	 * The main window: its minimize and restore events drive this dialog's visibility, and
	 * locateOnScreen places the dialog relative to it.
	 */
	Frame			parentFrame;

	/**
	 * After the dialog is shown again, the main frame is brought to the front so that restoring it
	 * leaves the main window on top.
	 */
	WindowListener	parentFrameListener = new WindowAdapter() {
		public void windowDeiconified(WindowEvent where) {
			show();
			parentFrame.toFront();
		}
		public void windowIconified(WindowEvent where) {	hide();  }
	};

	/**
	 * Kept in a field so the same listener object handed to WeakListeners stays reachable for the
	 * dialog's lifetime.
	 */
	PropertyChangeListener	tabNameListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent where) {  pushName();  }
	};

	/**
	 * The owner is a new JFrame carrying the main window's icon, not the main window itself; the
	 * main window is kept only as the frame to follow.
	 */
	public static DetachedTableDialog createPopoutDialog(Frame p_frApplMain) {
		JFrame	frPopoutFrame = new JFrame();

		frPopoutFrame.setIconImage(p_frApplMain.getIconImage());
		return new DetachedTableDialog(frPopoutFrame, p_frApplMain);
	}
	/**
	 * The title is set at once by pushName, because the listener reacts only to later changes of
	 * the prefix.
	 */
	public void setPopoutControls(	ValueModel mdlTitlePrefix,
									String titleSuffix,
									ValueModel mdlDetached,
									JComponent detachedComponent) {
		this.mdlTitlePrefix = mdlTitlePrefix;
		this.titleSuffix = titleSuffix;

		this.mdlDetached = mdlDetached;
		this.detachedComponent = detachedComponent;

		WeakListeners.addValueChangeListener(tabNameListener, mdlTitlePrefix);

		pushName();
	}

	/**
	 * The dialog is non-modal and starts with an empty title. Because the listener is registered
	 * here, minimizing the main window affects the dialog from creation until close or reallyClose
	 * removes the listener.
	 */
	private DetachedTableDialog(Frame popoutFrame, Frame parentFrame) {
		super(popoutFrame, "", false);
		this.parentFrame = parentFrame;

		this.parentFrame.addWindowListener(parentFrameListener);
	}

	/**
	 * For example, a prefix value of "Fuel" and a suffix of "Table" give the title "Fuel - Table".
	 */
	void pushName() {
		setTitle(mdlTitlePrefix.getValue() + " - " + titleSuffix);
	}

	// Detaches the component and closes the dialog for good; close() only
	//	signals that the component should be re-attached.
	public void reallyClose() {
		getContentPane().remove(detachedComponent);
		parentFrame.removeWindowListener(parentFrameListener);

		super.close();
	}
	/**
	 * After this, minimizing the main window no longer hides or shows the dialog.
	 */
	public void close() {
		mdlDetached.setValue(Boolean.FALSE);
		parentFrame.removeWindowListener(parentFrameListener);
	}

	/**
	 * Lets the user resize the detached dialog.
	 */
	protected void setResizable() { setResizable(true); }

	/**
	 * The whole panel, controls row included, gets the component's current size as its preferred
	 * size, so the dialog opens at the size the component had before it was detached.
	 */
	protected JComponent buildContent() {
		JPanel	pnlContent = new JPanel(new BorderLayout(0,3));

		pnlContent.add(buildNorthPanel(), BorderLayout.NORTH);
		pnlContent.add(detachedComponent, BorderLayout.CENTER);
		pnlContent.setPreferredSize(detachedComponent.getSize());
		
		return pnlContent;
	}

	/**
	 * Columns: indent, checkbox, gap, right-aligned label, label gap, control, glue. setColumn(2)
	 * starts at the checkbox column because column 1 is the indent, and each nextColumn(2) skips a
	 * gap, going 2→4 for the label and 4→6 for the control.
	 */
	protected JComponent buildNorthPanel() {
		ArrayList	colSpecs = new ArrayList();
		ArrayList	rowSpecs = new ArrayList();
		
		colSpecs.add(DialogUtil.INDENT_COLSPEC);
		colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.UNRELATED_COLUMN_GAP_COLSPEC);
		colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
		colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.GLUE_COLSPEC);
	
		FormLayout			layout1 = DialogUtil.createFormLayout(colSpecs, rowSpecs);
		PanelBuilder		panelbuilder = new PanelBuilder(layout1);

		panelbuilder.appendRow(DialogUtil.CENTER_PREF_NOGROW_ROWSPEC);
		panelbuilder.setColumn(2);
	
		
		JCheckBox	chkAlwaysOnTop = new JCheckBox("Always on top");
		boolean	bAOTSupported = false;
		// The method is called by name so the code still runs where it is absent; any result that
		// is not a Boolean counts as unsupported.
		Object	oAOT = ReflectionUtils.invokeMethodIfThere(Toolkit.getDefaultToolkit(), 
															"isAlwaysOnTopSupported");
		if (oAOT != null && oAOT instanceof Boolean)
			bAOTSupported = ((Boolean) oAOT).booleanValue();
		
		// The checkbox is bound to the dialog's own alwaysOnTop bean property, so ticking it goes
		// through setAlwaysOnTop.
		if (bAOTSupported)
			Bindings.bind(	chkAlwaysOnTop, 
							new PropertyAdapter(this, "alwaysOnTop", true));
		else {
			chkAlwaysOnTop.setText(chkAlwaysOnTop.getText() + " - <unsupported by JVM>");
			chkAlwaysOnTop.setEnabled(false);
		}
		panelbuilder.add(chkAlwaysOnTop);

		panelbuilder.nextColumn(2);
		panelbuilder.addLabel("Opacity:");

		panelbuilder.nextColumn(2);
		// Opacity is kept as a percentage, starting at 99 to match the initial window opacity set
		// below.
		ValueModel	mdlOpacity = new ValueHolder();
		mdlOpacity.setValue(new Integer(99));
		
		Class	clsAWTUtils = findAWTUtilities();
		JComponent	controlOpacity1 = null;
		// Opacity is only offered when an AWTUtilities class is found and it has
		// setWindowOpacity(Window, float).
		boolean	bOpacitySupported = 
			clsAWTUtils != null && 
			ReflectionUtils.hasMethod(	clsAWTUtils, 
										"setWindowOpacity",
										setWindowOpacityParmTypes);

		if (bOpacitySupported) {
			// The slider has an extent of 0 and runs from 50 to 99, so the window can never be
			// made less than half opaque.
			BoundedRangeAdapter	adapterOpacity = new BoundedRangeAdapter(mdlOpacity, 
																		  0, 
																		  50, 
																		  99);
			controlOpacity1 = new JSlider(adapterOpacity);
					
			// If the initial opacity can't be set, the slider is left
			//	without a listener.
			try {
				// 99f/100f gives 0.99, matching the slider's starting value of 99.
				ReflectionUtils.invokeMethod(clsAWTUtils, 
											 "setWindowOpacity", 
											 setWindowOpacityParmTypes,
											 new Object[] {this, 
														   new Float(99f/100f)});

				adapterOpacity.addChangeListener(new OpacityChangeListener(adapterOpacity));
			} catch (Exception ignore) {
			}
		}
		else {
			// A disabled label takes the slider's place in the same column.
			controlOpacity1 = new JLabel("<unsupported by JVM>");
			controlOpacity1.setEnabled(false);
		}
		panelbuilder.add(controlOpacity1);

		return panelbuilder.getPanel();
	}
	
	/**
	 * Used both to look up and to invoke setWindowOpacity; float.class is the primitive type.
	 */
	final static Class	setWindowOpacityParmTypes[] = {Window.class, float.class};
	// AWTUtilities may live in either com.sun.awt or java.awt.
	//	Look for both, and use one if found.
	static Class findAWTUtilities() {
		Class	clsAWTUtils = null;
		
		try { clsAWTUtils = ReflectionUtils.resolveClass("com.sun.awt.AWTUtilities"); }
		catch (ClassNotFoundException ignore) {/* can't find it */;}
		
		// Tried only when the first lookup failed; null comes back if neither class resolves.
		if (clsAWTUtils == null) {
			try { clsAWTUtils = ReflectionUtils.resolveClass("java.awt.AWTUtilities"); }
			catch (ClassNotFoundException ignore) {/* can't find it */;}
		}
		
		return clsAWTUtils;
	}
	
	/**
	 * Turns the slider's percentage into a fraction, for example 75 into 0.75f, and applies it to
	 * the dialog on every change, resolving the class again each time.
	 */
	class OpacityChangeListener implements ChangeListener {
		final BoundedRangeAdapter	boundedRangeAdapter;
		
		public OpacityChangeListener(BoundedRangeAdapter boundedRangeAdapter) {
			this.boundedRangeAdapter = boundedRangeAdapter;
		}
		public void stateChanged(ChangeEvent where) {
			float fOpacity = (float) (boundedRangeAdapter.getValue()/100f);
			
			ReflectionUtils.invokeMethod(findAWTUtilities(), 
										 "setWindowOpacity", 
										 setWindowOpacityParmTypes, 
										 new Object[] {DetachedTableDialog.this, 
													   new Float(fOpacity)});
		}
	}

	/**
	 * Centres the dialog on the main window rather than on its owner frame.
	 */
	protected void locateOnScreen() {
		setLocationRelativeTo(parentFrame);
	}

}
