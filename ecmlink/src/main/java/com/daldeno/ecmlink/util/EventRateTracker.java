/*
 * Counts events from the first one and reports when the average time per batch of maxCount events
 * reaches maxMillis, then restarts. E.g. maxCount 10, maxMillis 1000: a 10th event 1200 ms after
 * the first gives 1200 per batch and returns true.
 */
package com.daldeno.ecmlink.util;

public class EventRateTracker {

	private int maxCount;
	private long maxMillis;

	private int currentCount;
	private long firstMillis;

	public EventRateTracker(int maxCount, long maxMillis) {
		super();
		this.maxCount = maxCount;
		this.maxMillis = maxMillis;
		reset();
	}

	public void reset() {
		currentCount = 0;
		firstMillis = -1;
	}

	public boolean recordEvent() {
		boolean maxExceeded = false;
		if(firstMillis == -1) {
			firstMillis = System.currentTimeMillis();
			currentCount = 1;
		} else {
			currentCount++;
			int batchCount = currentCount / maxCount;
			if(batchCount >= 1) {
				long batchMillis = System.currentTimeMillis() - firstMillis;
				long millisPerBatch = batchMillis / batchCount;
				if(millisPerBatch >= maxMillis) {
					maxExceeded = true;
					reset();
				}
			}
		}
		return maxExceeded;
	}

}
