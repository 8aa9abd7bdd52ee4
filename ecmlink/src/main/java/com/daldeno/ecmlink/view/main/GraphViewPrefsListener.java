/*
 * Callback fired when graph view settings change; full asks for complete refresh.
 */
package com.daldeno.ecmlink.view.main;

public interface GraphViewPrefsListener {
	String METHODNAME_GRAPH_VIEW_PREFS_CHANGED = "graphViewPrefsChanged";
	void graphViewPrefsChanged(boolean full);
}
