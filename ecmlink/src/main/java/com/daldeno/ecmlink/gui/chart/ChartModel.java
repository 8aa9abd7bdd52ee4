/*
 * Holds the state of one chart as bean properties: a shared list of x values, a list of plot
 * descriptions, the index being edited, a grid rectangle and a maximum viewport rectangle. Every
 * setter replaces the value and fires a property change with the old and new values, and each
 * constructor simply runs the matching setters.
 */
package com.daldeno.ecmlink.gui.chart;

import com.daldeno.ecmlink.gui.FloatRect;
import com.jgoodies.binding.beans.Model;

import java.util.List;

public class ChartModel extends Model {
    public static final String PROPERTYNAME_XVALUES = "xValues";
    public static final String PROPERTYNAME_PLOT_DESCS = "plotDescs";
    public static final String PROPERTYNAME_EDIT_INDEX = "editIndex";
    public static final String PROPERTYNAME_GRID = "grid";
    public static final String PROPERTYNAME_MAXIMUM_VIEWPORT = "maximumViewport";

    /**
     * Both constants are -1, meaning that no plot is being edited.
     */
    public static final int EDIT_INDEX_NONE = -1;
    public static final int DEFAULT_EDIT_INDEX = -1;

    List xValues;
    List plotDescs;
    int editIndex = EDIT_INDEX_NONE;
    FloatRect grid;
    FloatRect maximumViewport;

    /**
     * Properties not set by a constructor keep their defaults: edit index -1, grid and maximum
     * viewport null.
     */
    public ChartModel(List xValues, List plotDescs) {
        setPlotData(xValues, plotDescs);
    }

    public ChartModel(List xValues, List plotDescs, int editIndex) {
        setPlotData(xValues, plotDescs);
        setEditIndex(editIndex);
    }

    public ChartModel(List xValues, List plotDescs, int editIndex, FloatRect grid, FloatRect maximumViewport) {
        setPlotData(xValues, plotDescs);
        setEditIndex(editIndex);
        setGrid(grid);
        setMaximumViewport(maximumViewport);
    }

    /**
     * A null list counts as empty, so both counts return 0 rather than throwing.
     */
    public int getPlotCount() { return(plotDescs != null ? plotDescs.size() : 0); }
    public int getXCount() { return(xValues != null ? xValues.size() : 0); }

    public List getXValues() { return(xValues); }
    public List getPlotDescs() { return(plotDescs); }

    /**
     * Both fields are assigned before either event fires, so a listener for the xValues event
     * already sees the new plotDescs; the xValues event fires first.
     */
    public void setPlotData(List xValues, List plotDescs) {
        List oldXValues = this.xValues;
        List oldPlotDescs = this.plotDescs;

        this.xValues = xValues;
        this.plotDescs = plotDescs;

        firePropertyChange(PROPERTYNAME_XVALUES, oldXValues, this.xValues);
        firePropertyChange(PROPERTYNAME_PLOT_DESCS, oldPlotDescs, this.plotDescs);
    }

    /**
     * Returns the value stored by setEditIndex.
     */
    public int getEditDescIndex() { return(editIndex); }

    public void setEditIndex(int editIndex) {
        int oldEditIndex = this.editIndex;
        this.editIndex = editIndex;
        firePropertyChange(PROPERTYNAME_EDIT_INDEX, oldEditIndex, editIndex);
    }

    public FloatRect getGrid() { return(grid); }
    public void setGrid(FloatRect grid) {
        FloatRect oldGrid = this.grid;
        this.grid = grid;
        firePropertyChange(PROPERTYNAME_GRID, oldGrid, grid);
    }

    public FloatRect getMaximumViewport() { return(maximumViewport); }
    public void setMaximumViewport(FloatRect maximumViewport) {
        FloatRect oldMaximumViewport = this.maximumViewport;
        this.maximumViewport = maximumViewport;
        firePropertyChange(PROPERTYNAME_MAXIMUM_VIEWPORT, oldMaximumViewport, maximumViewport);
    }
}
