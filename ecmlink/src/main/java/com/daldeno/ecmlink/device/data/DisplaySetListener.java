package com.daldeno.ecmlink.device.data;

/**
 * Used for listening to the events that may occur on the display set
 */
public interface DisplaySetListener {
	/**
	 * These strings are passed to GenericListenerAdapter.fire and must equal the interface method
	 * names exactly, or the event reaches no method.
	 */
	public static final String METHODNAME_DISPLAY_CHAINS_OR_VALUES_CHANGED =
		"displayChainsOrValuesChanged";
	public static final String METHODNAME_DISPLAY_TIME_CHANGED =
		"displayTimeChanged";
	public static final String METHODNAME_DISPLAY_VALUES_ADDED =
			"displayValuesAdded";	
	public static final String METHODNAME_DISPLAY_RESET =
			"displayReset";
	
	/**
	 * The list of DisplayChain[]s or the displayed values have changed
	 */
	public void displayChainsOrValuesChanged();
	
	/**
	 * The data has been reinitialized
	 */
	public void displayReset();
	
	/**
	 * The time of the dataset has changed
	 */
	public void displayTimeChanged();
	
	/**
	 * New display values are available
	 */
	public void displayValuesAdded();
}
