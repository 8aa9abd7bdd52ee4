package com.daldeno.ecmlink.util.ui;

/**
 * A task polled by ProgressTaskMonitor; values are read from the Swing thread.
 */
public interface ProgressTask {

	abstract int getMinimumProgress();

	abstract int getMaximumProgress();

	abstract int getProgress();

	abstract String getNote();

	abstract String getMessage();

	/**
	 * whether the underlying task has completed
	 * @return true if task has completed
	 */
	abstract boolean isDone();

	/**
	 * May be called more than once by the monitor.
	 */
	abstract void stop();

}
