/*
 * Describes how one plot series is drawn: its y values, whether it is shown, the sizes of its
 * line, outline and markers, and its line and marker fill colors. Each style property is a bean
 * property whose setter fires a change event with the old and new value. The y values are fixed at
 * construction, because no setter exists for them.
 */
package com.daldeno.ecmlink.gui.chart;

import com.jgoodies.binding.beans.Model;

import java.awt.Color;
import java.util.List;

public class ChartPlotDesc extends Model {
    public static final String PROPERTYNAME_DO_DISPLAY = "doDisplay";
    public static final String PROPERTYNAME_LINE_SIZE = "lineSize";
    public static final String PROPERTYNAME_LINE_COLOR = "lineColor";
    public static final String PROPERTYNAME_OUTLINE_SIZE = "outlineSize";
    public static final String PROPERTYNAME_MARKER_SIZE = "markerSize";
    public static final String PROPERTYNAME_MARKER_FILL_COLOR = "markerFillColor";

    /**
     * Sizes use -1 for the display default and 0 for none; the DEFAULT_ sizes equal the -1
     * sentinel. This class stores whichever value is set and does not interpret it.
     */
    public static final float LINE_SIZE_DISPLAY_DEFAULT = -1.0f;
    public static final float LINE_SIZE_NONE = 0;

    public static final float DEFAULT_LINE_SIZE = -1.0f;
    public static final float DEFAULT_OUTLINE_SIZE = -1.0f;
    public static final float MARKER_SIZE_DISPLAY_DEFAULT = -1.0f;
    public static final float MARKER_SIZE_NONE = 0;
    public static final float DEFAULT_MARKER_SIZE = -1.0f;

    /**
     * The darker shades are computed once, when the class loads, and shared by every instance that
     * keeps the defaults.
     */
    public static final Color DEFAULT_LINE_COLOR = Color.RED.darker();
    public static final Color DEFAULT_MARKER_COLOR = Color.YELLOW.darker();

    protected boolean doDisplay = false;
    protected java.util.List yValues = null;
    protected float lineSize = DEFAULT_LINE_SIZE;
    protected Color lineColor = DEFAULT_LINE_COLOR;
    protected float outlineSize = DEFAULT_OUTLINE_SIZE;
    protected float markerSize = DEFAULT_MARKER_SIZE;
    protected Color markerFillColor = DEFAULT_MARKER_COLOR;

    /**
     * Leaves every size at -1 and both colors at their darker defaults; only the y values and the
     * display flag are taken from the caller.
     */
    public ChartPlotDesc(java.util.List yValues, boolean doDisplay) {
        this.yValues = yValues;
        this.doDisplay = doDisplay;
    }

    /**
     * Stores every argument as given, with no range or null checks, so negative sizes or null
     * colors pass straight through.
     */
    public ChartPlotDesc(java.util.List yValues,
        boolean doDisplay,
        float lineSize,
        float outlineSize,
        float markerSize,
        Color lineColor,
        Color markerFillColor) {
        
        this.yValues = yValues;
        this.doDisplay = doDisplay;
        this.lineSize = lineSize;
        this.outlineSize = outlineSize;
        this.markerSize = markerSize;
        this.lineColor = lineColor;
        this.markerFillColor = markerFillColor;
    }

    public boolean getDoDisplay() { return(doDisplay); }
    public void setDoDisplay(boolean doDisplay) {
        boolean oldDoDisplay = this.doDisplay;
        this.doDisplay = doDisplay;
        firePropertyChange(PROPERTYNAME_DO_DISPLAY, oldDoDisplay, this.doDisplay);
    }
        
    /**
     * Returns the list reference passed to the constructor.
     */
    public java.util.List getYValues() { return(yValues); }

    public Color getLineColor() { return(lineColor); }
    /**
     * Accepts null and fires even when the color is unchanged; any filtering of equal values is
     * left to the Model superclass.
     */
    public void setLineColor(Color lineColor) {
        Color oldLineColor = this.lineColor;
        this.lineColor = lineColor;
        firePropertyChange(PROPERTYNAME_LINE_COLOR, oldLineColor, this.lineColor);
    }

    public float getLineSize() { return(lineSize); }
    public void setLineSize(float lineSize) {
        float oldlineSize = this.lineSize;
        this.lineSize = lineSize;
        firePropertyChange(PROPERTYNAME_LINE_SIZE, oldlineSize, this.lineSize);
    }

    public Color getMarkerFillColor() { return(markerFillColor); }
    public void setMarkerFillColor(Color markerFillColor) {
        Color oldMarkerFillColor = this.markerFillColor;
        this.markerFillColor = markerFillColor;
        firePropertyChange(PROPERTYNAME_MARKER_FILL_COLOR, oldMarkerFillColor, this.markerFillColor);
    }

    public float getMarkerSize() { return(markerSize); }
    public void setMarkerSize(float markerSize) {
        float oldMarkerSize = this.markerSize;
        this.markerSize = markerSize;
        firePropertyChange(PROPERTYNAME_MARKER_SIZE, oldMarkerSize, this.markerSize);
    }

    public float getOutlineSize() { return(outlineSize); }
    public void setOutlineSize(float outlineSize) {
        float oldOutlineSize = this.outlineSize;
        this.outlineSize = outlineSize;
        firePropertyChange(PROPERTYNAME_OUTLINE_SIZE, oldOutlineSize, this.outlineSize);
    }
}
