package com.daldeno.ecmlink.util.ui;

import com.jgoodies.uif.AbstractDialog;

import java.awt.Frame;

import javax.swing.JComponent;

/**
 * A dialog whose frame and content pane are built once and reused on every opening.
 */
public abstract class SingleInstanceDialog extends AbstractDialog {

	boolean haveBuilt;
	
	JComponent builtContentPane;
	
	protected SingleInstanceDialog(Frame parent) {
		super(parent);
	}

	/**
	 * this is a bit of a hack for encapsulation. Description boxes tend to want to
	 * be built already sized before they are pack()'ed. Since they are created
	 * deep within a component hierarchy this is difficult, and this method
	 * permits us to build the content pane before the dialog is opened
	 */
	public void initPresentation() {
		// Builds the content pane early; the cache below makes the later build reuse it.
		this.buildContentPane();
	}
	
	/**
	 * this method usually constructs a new entire clean instance of itself
	 * each time it is created. In this case, it will only be built once, on
	 * the first opening of the dialog, then it will be reused. So, in it's
	 * place, look at buildContentPane and buildAndLayoutContent to create your
	 * body.
	 */
	@Override
	synchronized protected void build() {
		// The flag makes repeated opens skip rebuilding, so dialog state is kept.
		if (!haveBuilt) {
			super.build();
			haveBuilt = true;
		}
	}
	
	/**
	 * builds the content pane only once and then reuses it
	 */
	@Override
	synchronized protected JComponent buildContentPane() {
		// Cached so initPresentation and build share one content pane.
		if (builtContentPane == null) {
			builtContentPane = super.buildContentPane();
		}
		return builtContentPane;
	}

}
