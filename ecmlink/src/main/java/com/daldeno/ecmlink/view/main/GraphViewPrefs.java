/*
 * Keeps the graph view's settings in two layers. One is a static persisted store shared by every
 * instance. The others are per-instance in-memory caches: one for view-wide settings and one per
 * display item, each seeded as a copy of the persisted values. Typed getters read whichever layer
 * owns a setting, and edit-model builders bind dialog editors to the same layer. The persist
 * methods copy listed keys from a cache back into the persisted store. Any change to a cache fires
 * graphViewPrefsChanged to registered listeners: false for the legend-layout and display keys
 * listed in the change listener, true for every other key.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.DisplayChain;
import com.daldeno.ecmlink.device.data.DisplayChainDesc;
import com.daldeno.ecmlink.device.data.MemoryBackedPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.BooleanEditPref;
import com.daldeno.ecmlink.device.data.prefsedit.ColorEditPref;
import com.daldeno.ecmlink.device.data.prefsedit.EditPref;
import com.daldeno.ecmlink.device.data.prefsedit.FontEditPref;
import com.daldeno.ecmlink.device.data.prefsedit.TextEditPref;
import com.daldeno.ecmlink.util.BasicStrings;
import com.daldeno.ecmlink.util.GenericListenerAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

final class GraphViewPrefs {
	/**
	 * Keys read and written directly on the shared persisted store, so a change to any of them is
	 * seen by every instance at once.
	 */
	static final String PREFS_KEY_AUTO_ALL_ON_FILE_OPEN = "autoallonfileopen";
	static final String PREFS_KEY_AUTO_ALL_ON_STREAM = "autoallonstream";
	static final String PREFS_KEY_AUTO_ZOOM_ON_FILE_OPEN = "autozoomonfileopen";
	static final String PREFS_KEY_AUTO_ZOOM_ON_STREAM = "autozoomonstream";
	static final String PREFS_KEY_DEFAULT_WIDTH_SECS = "defaultwidthsecs";
	static final String PREFS_KEY_LEGEND_UPDATE_HZ = "legendupdatehz";
	static final String PREFS_KEY_DRAG_PAN_FACTOR = "dragpanfactor";
	static final String PREFS_KEY_DRAG_ZOOM_TRIGGER = "dragzoomtrigger";
	static final String PREFS_KEY_DEFAULT_CHAINS = "defaultchains";
	static final String PREFS_KEY_GRAPH_COLORS = "graphcolors";
	static final String PREFS_KEY_LAST_LIVE_SERIAL_NUM = "lastliveserialnum";
	static final String PREFS_KEY_LAST_LIVE_DEVICE_ID = "lastlivedeviceid";
	static final String PREFS_KEY_DEVICE_CHAINS = "devchains";
	
	/**
	 * View-wide keys held in each instance's cache; persistCachedViewPrefs copies exactly the keys
	 * in CACHED_VIEW_PREFS_KEYS back to the persisted store.
	 */
	static final String PREFS_KEY_LEGEND_FONT = "font";
	static final String PREFS_KEY_LEGEND_COLUMNS = "legendcols";
	static final String PREFS_KEY_ANTIALIASED_TEXT = "antialias";
	static final String PREFS_KEY_BACKGROUND_COLOR = "graphbackground";
	static final String[] CACHED_VIEW_PREFS_KEYS = {
		PREFS_KEY_LEGEND_FONT,
		PREFS_KEY_LEGEND_COLUMNS,
		PREFS_KEY_ANTIALIASED_TEXT,
		PREFS_KEY_BACKGROUND_COLOR
	};
	
	/**
	 * These two colours are read from the view cache but are not in CACHED_VIEW_PREFS_KEYS, so
	 * persistCachedViewPrefs does not copy them.
	 */
	static final String PREFS_KEY_SELECT_COLOR = "selectcolor";
	static final String PREFS_KEY_HASH_MARK_COLOR = "markcolor";
	
	/**
	 * Per-item keys held in each item's cache and copied back by persistCachedDescPrefs. The
	 * display-on-all key is edited on the persisted store instead, and is only read from there.
	 */
	static final String PREFS_KEY_DISPLAY_ON_ALL = "displayonall";
	static final String PREFS_KEY_FONT_SIZE_OVERRIDE = "fontsize";
	static final String PREFS_KEY_LINE_COLOR = "linecolor";
	static final String PREFS_KEY_LABEL_COLOR = "labelcolor";
	static final String PREFS_KEY_SHOW_IN_GRAPH = "showingraph";
	static final String PREFS_KEY_DASHED_LINE = "dashedline";
	static final String PREFS_KEY_THICK_LINE = "thickline";
	static final String[] CACHED_DESC_PREFS_KEYS = {
		PREFS_KEY_DISPLAY_ON_ALL,
		PREFS_KEY_FONT_SIZE_OVERRIDE,
		PREFS_KEY_LINE_COLOR,
		PREFS_KEY_LABEL_COLOR,
		PREFS_KEY_SHOW_IN_GRAPH,
		PREFS_KEY_DASHED_LINE,
		PREFS_KEY_THICK_LINE
	};
	
	// the following are used only if a setting isn't found in the prefs store or passed in by the caller
	static final double DEFAULT_WIDTH_SECS = 10.0;
	static final double DEFAULT_DRAG_PAN_FACTOR = 1.0;
	static final int DEFAULT_DRAG_ZOOM_TRIGGER = 10;
	/**
	 * Colours returned by getDefaultGraphColors when no colour list is stored under the
	 * graphcolors key.
	 */
	static Color[] DEFAULT_GRAPH_COLORS = {
		Color.red, Color.green, Color.blue, Color.orange, Color.magenta, Color.yellow, Color.cyan
	};
	static final Color DEFAULT_SELECT_COLOR = new Color(0.4f, 0.4f, 0.4f, 0.5f);
	static final Color DEFAULT_HASH_MARK_COLOR = new Color(0.3f, 0.3f, 0.3f);
	static final Color DEFAULT_BACKGROUND_COLOR = Color.black;
	static final int DEFAULT_LEGEND_COLUMNS = 4;
	static final int DEFAULT_LEGEND_UPDATE_HZ = 5;
	static final boolean DEFAULT_ANTIALIASED_TEXT = true;
	/**
	 * Value that getLegendFontSizeOverride returns when an item has no stored font size override.
	 */
	static final int UNDEFINED_FONT_SIZE = -1;
	/**
	 * Font.decode reads this as family Arial, plain style, size 16.
	 */
	static final Font DEFAULT_LEGEND_FONT = Font.decode("Arial-plain-16");
	/**
	 * Display names matched, in this order, when getDefaultDisplayChains has no stored chain list
	 * to fall back on.
	 */
	private static final String[] LAST_RESORT_DISPLAY_NAMES = {
		"RPM",
		"Airflow",
		"FrontO2",
		"Timing",
		"IntTemp",
		"CoolTemp",
		"KnockRet",
		"Speed",
		"ThrotPos"
	};
	
	/**
	 * Static, so every GraphViewPrefs instance reads and writes the same store.
	 */
	private final static DataPreferences persistedViewPrefs = DataPreferences.getViewPreferences("graphdisplay");
	/**
	 * Per-instance cache; it is filled from the persisted store when the instance is built.
	 */
	private final DataPreferences cachedViewPrefs = new DataPreferences(null, new MemoryBackedPreferences());
	/**
	 * Maps a desc's prefs key prefix to its cached DataPreferences; getCachedDescPrefs fills it
	 * lazily, one entry per prefix.
	 */
	private final HashMap cachedDescPrefs = new HashMap();
	
	/**
	 * Dispatches fire calls by method name to every added GraphViewPrefsListener.
	 */
	private final GenericListenerAdapter adapter = new GenericListenerAdapter(GraphViewPrefsListener.class);
	
	/**
	 * The listener is attached only after the copy, so loading the seed values cannot reach
	 * listeners as a change.
	 */
	GraphViewPrefs() {
		cachedViewPrefs.becomeCopyOf(getPersistedViewPrefs());		
		cachedViewPrefs.addPreferenceChangeListener(preferenceChangeListener);
	}
	
	void addGraphViewPrefsListener(GraphViewPrefsListener l) { adapter.addListener(l); }
	void removeGraphViewPrefsListener(GraphViewPrefsListener l) { adapter.removeListener(l); }
	/**
	 * A value of false means only the legend layout or an item's display text changed; true asks
	 * listeners for a full update.
	 */
	protected void firePrefsChanged(boolean all) { adapter.fire(GraphViewPrefsListener.METHODNAME_GRAPH_VIEW_PREFS_CHANGED, all); }

	final DataPreferences getPersistedViewPrefs() {
		return persistedViewPrefs;
	}
	
	final DataPreferences getCachedViewPrefs() {
		return cachedViewPrefs;
	}
	
	/**
	 * Only the four listed view keys are written back; any other key in the cache stays local to
	 * this instance.
	 */
	final void persistCachedViewPrefs() {
		persistedViewPrefs.copyValuesFrom(cachedViewPrefs, CACHED_VIEW_PREFS_KEYS);
	}
	
	/**
	 * Writes one item's cached settings back to the persisted store. The cache's display-on-all
	 * value is first replaced with the persisted one (default true). That key is edited on the
	 * persisted store, so the copy keeps the store's value instead of the one seeded when the
	 * cache was created.
	 */
	final void persistCachedDescPrefs(DisplayChainDesc desc) {
		DataPreferences persDesc = getPersistedDescPrefs(desc);
		DataPreferences cacheDesc = getCachedDescPrefs(desc);
		cacheDesc.putBoolean(PREFS_KEY_DISPLAY_ON_ALL, persDesc.getBoolean(PREFS_KEY_DISPLAY_ON_ALL, true));
		// Copies the keys DisplayChainDesc defines, then the graph's own per-item keys.
		persDesc.copyValuesFrom(cacheDesc, DisplayChainDesc.ALL_PREFS_KEYS);
		persDesc.copyValuesFrom(cacheDesc, CACHED_DESC_PREFS_KEYS);
	}
	
	/**
	 * Synchronized so concurrent callers cannot create two caches for one prefix. Descs that share
	 * a prefix share one cache, which is seeded from the persisted prefs and gets the change
	 * listener before it is published in the map.
	 */
	final synchronized DataPreferences getCachedDescPrefs(DisplayChainDesc desc) {
		DataPreferences prefs = (DataPreferences) cachedDescPrefs.get(desc.getPrefsKeyPrefix());
		if (prefs == null) {
			prefs = new DataPreferences(null, new MemoryBackedPreferences());
			prefs.becomeCopyOf(getPersistedDescPrefs(desc));
			prefs.addPreferenceChangeListener(preferenceChangeListener);
			cachedDescPrefs.put(desc.getPrefsKeyPrefix(), prefs);
		}
		return prefs;
	}
	
	final DataPreferences getPersistedDescPrefs(DisplayChainDesc desc) {
		return DataPreferences.getPreferences(desc);
	}
	
	/**
	 * Builds the editor models for one item, in the order the list is returned. All of them are
	 * bound to the item's cache except display-on-all, which writes straight to the persisted
	 * store.
	 */
	final List getViewDescEditPrefs(DisplayChainDesc desc, Component parent) {
		ArrayList models = new ArrayList();
		DataPreferences cachedPrefs = getCachedDescPrefs(desc);
		DataPreferences persPrefs = getPersistedDescPrefs(desc);
		BooleanEditPref disp = new BooleanEditPref(cachedPrefs, GraphViewPrefs.PREFS_KEY_SHOW_IN_GRAPH, true);
		models.add(disp);
		disp.configureLabelAndTooltip(MainResources.getActionBundle(), "graphview.showItem");

		BooleanEditPref displayOnAll = new BooleanEditPref(persPrefs, GraphViewPrefs.PREFS_KEY_DISPLAY_ON_ALL, true);
		models.add(displayOnAll);
		displayOnAll.configureLabelAndTooltip(MainResources.getActionBundle(), "graphview.showInDisplayAll");

		BooleanEditPref dashed = new BooleanEditPref(cachedPrefs, GraphViewPrefs.PREFS_KEY_DASHED_LINE, false);
		models.add(dashed);
		dashed.configureLabelAndTooltip(MainResources.getActionBundle(), "graphview.dashedLine");

		BooleanEditPref thick = new BooleanEditPref(cachedPrefs, GraphViewPrefs.PREFS_KEY_THICK_LINE, false);
		models.add(thick);
		thick.configureLabelAndTooltip(MainResources.getActionBundle(), "graphview.thickLine");
		
		// Integer-typed text editor shown as a spinner with step 1 and clipped to the range 1 to
		// 100.
		TextEditPref font = new TextEditPref(cachedPrefs, GraphViewPrefs.PREFS_KEY_FONT_SIZE_OVERRIDE, Integer.class);
		models.add(font);
		font.set("Font size override", "The font size to use for this one item instead of the default", null);
		// The view's legend font size becomes the default button's value. With the default
		// Arial-plain-16 font, the button sets "16".
		int defSize = getLegendFont().getSize();
		font.getFilteredModel().setFilterBypassValues(null, Integer.toString(defSize), new Integer(defSize));
		font.createAsSpinner(1.0);
		font.installFinalClipFilter(1f, 100f, 0);
		font.installDefaultBtn(Integer.toString(defSize));
		
		// The stored line colour, or red when none is set, is only the editor's initial value;
		// getLineColor still returns null for an unset colour.
		Color lc = cachedPrefs.getColor(GraphViewPrefs.PREFS_KEY_LINE_COLOR, Color.red);
		ColorEditPref line = new ColorEditPref(cachedPrefs, GraphViewPrefs.PREFS_KEY_LINE_COLOR, lc, parent);
		line.set("Line color", "The color to use when drawing this line", null);
		models.add(line);
		
		// Black here matches the default that getLabelColor uses.
		lc = cachedPrefs.getColor(GraphViewPrefs.PREFS_KEY_LABEL_COLOR, Color.black);
		ColorEditPref label = new ColorEditPref(cachedPrefs, GraphViewPrefs.PREFS_KEY_LABEL_COLOR, lc, parent);
		label.set("Label color", "The color to use when display this item in the graph legend", null);
		models.add(label);

		return models;
	}
	
	/**
	 * Editors for view-wide settings, bound to this instance's cache so changes stay local until
	 * persistCachedViewPrefs runs.
	 */
	final List getCachedViewEditPrefs(Component parent) {
		ArrayList models = new ArrayList();
		ColorEditPref back = new ColorEditPref(cachedViewPrefs, PREFS_KEY_BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR, parent);
		back.set("Background color", "The background color of the graph area", null);
		models.add(back);
		EditPref font = new FontEditPref(cachedViewPrefs, PREFS_KEY_LEGEND_FONT, DEFAULT_LEGEND_FONT, parent);
		font.set("Legend font", "The font to use for displaying legend text", null);
		models.add(font);
		TextEditPref cols = new TextEditPref(cachedViewPrefs, PREFS_KEY_LEGEND_COLUMNS, DEFAULT_LEGEND_COLUMNS);
		cols.set("Legend columns",  "The number of columns to display in the legend", null);
		cols.createAsSpinner(1.0);
		// Legend columns are clipped to 2 through 6; the default of 4 lies inside that range.
		cols.installFinalClipFilter(2f, 6f, 0);
		models.add(cols);
		BooleanEditPref anti = new BooleanEditPref(cachedViewPrefs, PREFS_KEY_ANTIALIASED_TEXT, DEFAULT_ANTIALIASED_TEXT);
		anti.set("Anti-alias legend text", "Performs anti-aliasing (smoothing) of legend text", null);
		models.add(anti);

		return models;
	}
	
	/**
	 * Editors bound straight to the shared persisted store, so an edit applies to every instance.
	 */
	final List getPersistedViewEditPrefs() {
		ArrayList models = new ArrayList();
		BooleanEditPref zoom = new BooleanEditPref(persistedViewPrefs, PREFS_KEY_AUTO_ZOOM_ON_FILE_OPEN, false);
		zoom.set("File auto-zoom-all", "Zooms graph to show all data when opening a new file", null);
		models.add(zoom);
		BooleanEditPref allfile = new BooleanEditPref(persistedViewPrefs, PREFS_KEY_AUTO_ALL_ON_FILE_OPEN, false);
		allfile.set("File auto-display-all", "Displays all possible values when opening a new file", null);
		models.add(allfile);
		BooleanEditPref allstream = new BooleanEditPref(persistedViewPrefs, PREFS_KEY_AUTO_ZOOM_ON_STREAM, false);
		allstream.set("Stream auto-zoom-all", "Zooms graph to show all data when a new stream is stopped", null);
		models.add(allstream);

		TextEditPref textPref = new TextEditPref(persistedViewPrefs, PREFS_KEY_DRAG_PAN_FACTOR, DEFAULT_DRAG_PAN_FACTOR);
		textPref.set("Drag pan-factor", "Factor to apply to pan movement while dragging", null);
		textPref.createAsSpinner(0.1);
		// Pan factor is a spinner with step 0.1, clipped to 1 through 5.
		textPref.installFinalClipFilter(1f, 5f, 1);
		models.add(textPref);
		textPref = new TextEditPref(persistedViewPrefs, PREFS_KEY_DRAG_ZOOM_TRIGGER, DEFAULT_DRAG_ZOOM_TRIGGER);
		textPref.set("Drag zoom-trigger", "Pixels of y-movement required to trigger a zoom while dragging", "pixels");
		textPref.createAsSpinner(1.0);
		textPref.installFinalClipFilter(1f, 100f, 0);
		models.add(textPref);
		textPref = new TextEditPref(persistedViewPrefs, PREFS_KEY_DEFAULT_WIDTH_SECS, DEFAULT_WIDTH_SECS);
		textPref.set("Default graph width", "The default width of the graph display when first opened or reset", "secs");
		textPref.createAsSpinner(0.5);
		// Default width has a lower clip of 1 second and no practical upper limit.
		textPref.installFinalClipFilter(1f, Float.MAX_VALUE, 1);
		models.add(textPref);
		textPref = new TextEditPref(persistedViewPrefs, PREFS_KEY_LEGEND_UPDATE_HZ, DEFAULT_LEGEND_UPDATE_HZ);
		textPref.set("Legend update rate", "The number of times per second to update graph legend while streaming data", "Hz");
		textPref.createAsSpinner(1.0);
		textPref.installFinalClipFilter(1f, 30f, 0);
		models.add(textPref);
		
		return models;
	}

	/**
	 * These flags are read from the persisted store on each call, so edits made through any
	 * instance take effect immediately.
	 */
	public final boolean getAutoAllOnFileOpen() {
		return getPersistedViewPrefs().getBoolean(PREFS_KEY_AUTO_ALL_ON_FILE_OPEN, false);
	}
	
	public final boolean getAutoAllOnStreamStart() {
		return getPersistedViewPrefs().getBoolean(PREFS_KEY_AUTO_ALL_ON_STREAM, false);
	}
	
	public final boolean getAutoZoomOnFileOpen() {
		return getPersistedViewPrefs().getBoolean(PREFS_KEY_AUTO_ZOOM_ON_FILE_OPEN, false);
	}
	
	public final boolean getAutoZoomOnStreamStop() {
		return getPersistedViewPrefs().getBoolean(PREFS_KEY_AUTO_ZOOM_ON_STREAM, false);
	}
	
	final double getDefaultDisplayWidthSecs() {
		return getPersistedViewPrefs().getDouble(PREFS_KEY_DEFAULT_WIDTH_SECS, DEFAULT_WIDTH_SECS);
	}
	
	final int getLegendUpdateHz() {
		return getPersistedViewPrefs().getInt(PREFS_KEY_LEGEND_UPDATE_HZ, DEFAULT_LEGEND_UPDATE_HZ);
	}
	
	final double getDragPanFactor() {
		return getPersistedViewPrefs().getDouble(PREFS_KEY_DRAG_PAN_FACTOR, DEFAULT_DRAG_PAN_FACTOR);
	}
	
	final int getDragZoomTrigger() {
		return getPersistedViewPrefs().getInt(PREFS_KEY_DRAG_ZOOM_TRIGGER, DEFAULT_DRAG_ZOOM_TRIGGER);
	}
	
	/**
	 * Returns the stored default chain list, or a fallback list built from a full generated TOC.
	 * Each call first removes every entry under the devchains key.
	 */
	final List getDefaultDisplayChains() {
		// clear out the old device chains
		getPersistedViewPrefs().removeAll(PREFS_KEY_DEVICE_CHAINS);
		List chains = getPersistedViewPrefs().getDisplayChains(PREFS_KEY_DEFAULT_CHAINS, null);
		if (chains == null) {
			// fall back to a fixed set of common items, in the order listed
			List allChains = DisplayChain.generateDisplayChains(DataManager.createCompleteTOC(3, 0, 65535));
			chains = new ArrayList();
			for (int i = 0; i < LAST_RESORT_DISPLAY_NAMES.length; ++i) {
				Iterator it = allChains.iterator();
				while (it.hasNext()) {
					DisplayChain dc = (DisplayChain) it.next();
					DisplayChainDesc desc = dc.getCurrentChainDesc();
					if (desc.getDisplayName().equals(LAST_RESORT_DISPLAY_NAMES[i])) {
						chains.add(dc);
					}
				}
			}
		}
		return chains;
	}
	
	/**
	 * Stored under defaultchains, which getDefaultDisplayChains reads back.
	 */
	final void setDefaultDisplayChains(List chains) {
		getPersistedViewPrefs().putDisplayChains(PREFS_KEY_DEFAULT_CHAINS, chains);
	}
	
	final Color[] getDefaultGraphColors() {
		return getPersistedViewPrefs().getColors(PREFS_KEY_GRAPH_COLORS, DEFAULT_GRAPH_COLORS);
	}
	
	/**
	 * Both the device id and the serial number read as 0 when nothing has been stored.
	 */
	final int getLastLiveDeviceId() {
		return getPersistedViewPrefs().getInt(PREFS_KEY_LAST_LIVE_DEVICE_ID, 0);
	}
	
	final int getLastLiveSerialNum() {
		return getPersistedViewPrefs().getInt(PREFS_KEY_LAST_LIVE_SERIAL_NUM, 0);
	}
	
	/**
	 * Written as two separate puts, one key after the other.
	 */
	final void setLastLiveDeviceIdAndSerialNum(int deviceId, int serialNum) {
		getPersistedViewPrefs().putInt(PREFS_KEY_LAST_LIVE_DEVICE_ID, deviceId);
		getPersistedViewPrefs().putInt(PREFS_KEY_LAST_LIVE_SERIAL_NUM, serialNum);
	}
	
	/**
	 * Read from this instance's cache, so each view can use its own legend font.
	 */
	final Font getLegendFont() {
		return cachedViewPrefs.getFont(PREFS_KEY_LEGEND_FONT, DEFAULT_LEGEND_FONT);
	}
	
	final boolean getAntialiasedText() {
		return cachedViewPrefs.getBoolean(PREFS_KEY_ANTIALIASED_TEXT, DEFAULT_ANTIALIASED_TEXT);
	}
	
	final int getLegendColumnCount() {
		return cachedViewPrefs.getInt(PREFS_KEY_LEGEND_COLUMNS, DEFAULT_LEGEND_COLUMNS);
	}
	
	final Color getGraphBackgroundColor() {
		return cachedViewPrefs.getColor(PREFS_KEY_BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR);
	}
	
	/**
	 * Select and hash-mark colours come from the cache, but no editor here sets them.
	 */
	final Color getSelectColor() {
		return cachedViewPrefs.getColor(PREFS_KEY_SELECT_COLOR, DEFAULT_SELECT_COLOR);
	}
	
	final Color getHashMarkColor() {
		return cachedViewPrefs.getColor(PREFS_KEY_HASH_MARK_COLOR, DEFAULT_HASH_MARK_COLOR);
	}
	
	/**
	 * Returns null when no colour is stored, so callers must supply their own colour, for example
	 * from getDefaultGraphColors.
	 */
	final Color getLineColor(DisplayChainDesc desc) {
		return getCachedDescPrefs(desc).getColor(PREFS_KEY_LINE_COLOR, null);
	}
	
	/**
	 * A null colour removes the key, so getLineColor returns null again.
	 */
	final void setLineColor(DisplayChainDesc desc, Color color) {
		DataPreferences prefs = getCachedDescPrefs(desc);
		if (color == null) {
			prefs.remove(GraphViewPrefs.PREFS_KEY_LINE_COLOR);
		} else {
			prefs.putColor(GraphViewPrefs.PREFS_KEY_LINE_COLOR, color);
		}
	}
	
	final int getLegendFontSizeOverride(DisplayChainDesc desc) {
		return getCachedDescPrefs(desc).getInt(PREFS_KEY_FONT_SIZE_OVERRIDE, UNDEFINED_FONT_SIZE);
	}
	
	final Color getLabelColor(DisplayChainDesc desc) {
		return getCachedDescPrefs(desc).getColor(PREFS_KEY_LABEL_COLOR, Color.BLACK);
	}
	
	/**
	 * A null colour removes the key, so getLabelColor falls back to black.
	 */
	final void setLableColor(DisplayChainDesc desc, Color color) {
		DataPreferences prefs = getCachedDescPrefs(desc);
		if (color == null) {
			prefs.remove(GraphViewPrefs.PREFS_KEY_LABEL_COLOR);
		} else {
			prefs.putColor(GraphViewPrefs.PREFS_KEY_LABEL_COLOR, color);
		}
	}
	
	final boolean getShowInGraph(DisplayChainDesc desc) {
		return getCachedDescPrefs(desc).getBoolean(PREFS_KEY_SHOW_IN_GRAPH, true);
	}
	
	/**
	 * Reads the persisted value, while getShowInGraph reads this instance's cached one.
	 */
	final boolean getDefaultShowInGraph(DisplayChainDesc desc) {
		return getPersistedDescPrefs(desc).getBoolean(PREFS_KEY_SHOW_IN_GRAPH, true);
	}
	
	final boolean getDisplayOnAll(DisplayChainDesc desc) {
		return getPersistedDescPrefs(desc).getBoolean(PREFS_KEY_DISPLAY_ON_ALL, true);
	}
	
	/**
	 * Showing removes the key rather than storing true, since a missing key already reads as true;
	 * hiding stores an explicit false.
	 */
	final void setShowInGraph(DisplayChainDesc desc, boolean show) {
		if (show) {
			getCachedDescPrefs(desc).remove(PREFS_KEY_SHOW_IN_GRAPH);
		} else {
			getCachedDescPrefs(desc).putBoolean(PREFS_KEY_SHOW_IN_GRAPH, show);
		}
	}
	
	final boolean getThickLine(DisplayChainDesc desc) {
		return getCachedDescPrefs(desc).getBoolean(PREFS_KEY_THICK_LINE, false);
	}
	
	final boolean getDashedLine(DisplayChainDesc desc) {
		return getCachedDescPrefs(desc).getBoolean(PREFS_KEY_DASHED_LINE, false);
	}
	
	/**
	 * Shared by the view cache and every item cache of this instance. The keys listed below fire a
	 * partial change (false); any other key fires a full one (true).
	 */
	private PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener() {
		public void preferenceChange(PreferenceChangeEvent evt) {
			if (BasicStrings.contains(new String[] { 
					PREFS_KEY_LEGEND_COLUMNS,
					PREFS_KEY_LEGEND_FONT,
					"displayname",
					"displaymax",
					"displaymin",
					"displayprec",
					"displayunits"
					}, evt.getKey())) {
				firePrefsChanged(false);
			} else {
				firePrefsChanged(true);
			}
		}
	};
}
