package com.daldeno.ecmlink.device.data;

import java.util.List;

/**
 * Interface between source of incoming device data packets and system that will receive that data.
 */
public interface DatastreamListener
{
	/**
	 * May be handed packets after streaming stops; receivers are expected to check their own
	 * state.
	 */
	void streamDataReceived(List dataReceived);
}
