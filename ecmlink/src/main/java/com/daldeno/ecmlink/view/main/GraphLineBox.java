/*
 * Draws a small focusable swatch for a legend cell that previews a graph line's color, thickness
 * and dash over the graph background, and frames itself to show focus, mouse hover and press. Each
 * setter repaints only when its value actually changes. paintComponent combines all the flags into
 * one look, and a disabled box draws only a frame in a darker shade of the background. The static
 * helpers build the strokes for a width and optional dash pattern.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.BindingUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.JComponent;

public final class GraphLineBox extends JComponent {

	public static final float[] DASHED_LINE_ARRAY = new float[] { 4f, 2f };
	public static final float THICK_LINE_WIDTH = 2.6f;
	public static final float THIN_LINE_WIDTH = 1.0f;
	
	public static final Stroke createLineStroke(float width,float[] array) {
		// Butt caps and bevel joins; a null array gives a solid line, and DASHED_LINE_ARRAY draws
		// 4 units on and 2 off.
		return new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL,5.0f/**miterlimit*/,array,0.0f/**dash_phase*/);
	}
	public static final Stroke createLineStroke(boolean thick,boolean dash) {
		return createLineStroke(thick?THICK_LINE_WIDTH:THIN_LINE_WIDTH,dash?DASHED_LINE_ARRAY:null);
	}
	
	private Color graphBGColor;
	private Color lineColor;
	private boolean thickLine;
	private boolean dashedLine;
	/**
	 * Package-private so the legend can read it directly when flipping the state.
	 */
	boolean showInGraph;
	boolean drawAsFocused;
	boolean drawAsPressed;
	
	public GraphLineBox() {
		setFocusable(true);
		DialogUtil.addRepaintFocusListener(this);
	}
	
	public void setLineColor(Color color) {
		if(!BindingUtils.equals(this.lineColor,color)) {
			this.lineColor = color;
			repaint();
		}
	}

	public void setGraphBGColor(Color color) {
		if(!BindingUtils.equals(graphBGColor,color)) {
			this.graphBGColor = color;
			repaint();
		}
	}
	
	public void setThickLine(boolean thick) {
		if(thickLine!=thick) {
			thickLine = thick;
			repaint();
		}
	}
	
	public void setDashedLine(boolean dashed) {
		if(dashedLine!=dashed) {
			dashedLine = dashed;
			repaint();
		}
	}
	
	public void setShowInGraph(boolean show) {
		if(show != this.showInGraph) {
			this.showInGraph = show;
			repaint();
		}
	}
	
	public void setDrawAsFocused(boolean drawAsFocused) {
		if(drawAsFocused!=this.drawAsFocused) {
			this.drawAsFocused = drawAsFocused;
			repaint();
		}
	}
	
	public void setDrawAsPressed(boolean drawAsPressed) {
		if(drawAsPressed!=this.drawAsPressed) {
			this.drawAsPressed = drawAsPressed;
			repaint();
		}
	}
	
	public final void paintComponent(Graphics graphics) {
		Graphics2D g2 = (Graphics2D) graphics;

		Dimension d = getSize();
		int width = d.width;
		int height = d.height;

		// Mouse hover is drawn the same way as keyboard focus.
		boolean focused = isFocusOwner()|drawAsFocused;
		if(isEnabled()) {
			g2.setColor(graphBGColor);
			g2.fillRect(0,0,d.width,d.height);
			
			if(showInGraph) {
				g2.setColor(lineColor);
				Stroke oldStroke = g2.getStroke();
				g2.setStroke(createLineStroke(thickLine?3.0f:2.0f,dashedLine?DASHED_LINE_ARRAY:null));
				// Insets the line by width/6.5 at each end, e.g. a 32-pixel box draws from x=5 to
				// x=27 at mid-height.
				float linePad = width / 6.5f;
				int lineY = Math.round(height /2.0f);
				g2.drawLine(Math.round(linePad),lineY,Math.round(width-linePad),lineY);
				g2.setStroke(oldStroke);
			}
			
			// Focused and not pressed gives a single bright frame. Focused and pressed gives a
			// dark outer and a bright inner frame. Unfocused gives a dark frame only, pressed or
			// not.
			if(!(focused&!drawAsPressed)) {
				g2.setColor(getBackground().darker());
				g2.drawRect(0,0,width-1,height-1);
				if(focused&drawAsPressed) {
					g2.setColor(getBackground().brighter());
					g2.drawRect(1,1,width-3,height-3);
				}
			} else {
				g2.setColor(getBackground().brighter());
				g2.drawRect(0,0,width-1,height-1);
			}
		} else {
			// Disabled: no background color and no line, only a 2-pixel frame in a darker shade of
			// the component background.
			g2.setColor(getBackground());
			g2.fillRect(0,0,d.width,d.height);
			Stroke oldStroke = g2.getStroke();
			g2.setStroke(new BasicStroke(2.0f));
			
			g2.setColor(getBackground().darker());
			g2.drawRect(1,1,d.width-3,d.height-3);
			g2.setStroke(oldStroke);
		}
	}
	
}
