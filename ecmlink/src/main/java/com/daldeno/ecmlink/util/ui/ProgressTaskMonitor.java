package com.daldeno.ecmlink.util.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A ProgressMonitor that mirrors a ProgressTask by polling it every 500 ms.
 */
public class ProgressTaskMonitor extends ProgressMonitor {

	private static final int UPDATE_INTERVAL_MILLIS = 500;

	private ProgressTask task;

	private Timer timer;

	private int lastMin;

	private int lastMax;

	private int lastProgress;

	/**
	 * Holds the last note shown; a null note from the task never overwrites it.
	 */
	String lastNote;

	Object closeMutex = new Object();

	/**
	 * Guards close so the task stop and the monitor close run only once.
	 */
	boolean wasClosed = false;

	public ProgressTaskMonitor(Component parentComponent, ProgressTask task) {
		super(parentComponent, task.getMessage(), task.getNote(), task.getMinimumProgress(), task
				.getMaximumProgress());
		this.task = task;
		// initialize internal values and set progress monitor to them
		this.lastMin = task.getMinimumProgress();
		this.lastMax = task.getMaximumProgress();
		this.lastProgress = task.getProgress();
		this.lastNote = task.getNote();
		this.setMinimum(lastMin);
		this.setMaximum(lastMax);
		this.setProgress(lastProgress);
		this.setNote(lastNote);
		// set progress again because changing min/or max seems to reset it
		this.setProgress(lastProgress);
		// poll the task periodically and mirror its state in the monitor
		this.timer = new Timer(UPDATE_INTERVAL_MILLIS, new TimerListener());
		timer.start();
	}

	/**
	 * Does the work of creating a ProgressTaskMonitor on the EventQueue
	 * Thread and getting it back to the calling thread
	 * @param parentComponent the parent component 
	 * @param task a corresponding ProgressTask
	 * @return the created ProgressTaskMonitor
	 * @throws InterruptedException 
	 * @throws InvocationTargetException 
	 */
	public static ProgressTaskMonitor createProgressTaskMonitor(Component parentComponent,
			ProgressTask task) throws InterruptedException, InvocationTargetException {
		// The monitor is built on the event thread; invokeAndWait returns only after it is
		// created, so the result is ready.
		ProgressMonitorStartup pmtStartup = new ProgressMonitorStartup(parentComponent, task);
		if (SwingUtilities.isEventDispatchThread()) { // if already on
			// EventQueue thread
			pmtStartup.run();
		} else { // if not on Event Queue thread
			SwingUtilities.invokeAndWait(pmtStartup);
		}
		// get the previously created progress monitor
		return pmtStartup.getCreatedMonitor();
	}

	/**
	 * Override close and set a flag that the task was actually closed
	 */
	@Override
	public void close() {
		// return if we already called close
		if (wasClosed) {
			return;
		}
		// otherwise, get a lock on our object, and then set closed to true
		synchronized (closeMutex) {
			// just in case this got called again before we obtained the lock,
			if (wasClosed) {
				return;
			}
			// set the flag so that the first pass runs super.close(), and the
			// other is escaped
			wasClosed = true;
		}
		// stop the task and run the super close outside the synchronized section
		try {
			// Runs outside the lock so a slow stop cannot block other close callers.
			task.stop();
			super.close();
		} catch (Exception e) {
			// eat all exceptions super.close may throw
		}
	}

	// this runs inside a swing timer, so we know it happens on the Swing
	// thread. Hence,
	// we can go ahead make any needed updates to the progress monitor - we
	// don't need to wait
	class TimerListener implements ActionListener {
		/**
		 * When the task finishes or the user cancels, close, stop the task and stop polling;
		 * otherwise push only changed values to the monitor.
		 */
		public void actionPerformed(ActionEvent ae) {
			// see if task was cancelled or is done, and if so then kill the entire thing
			if (isCanceled() || task.isDone()) {
				close();
				// close already stops the task once, so this is a second stop call.
				task.stop();
				timer.stop();
			} else {
				// Check the min, max and progress on the task and see if they
				// need
				// updated
				int min = task.getMinimumProgress();
				if (min != lastMin) {
					ProgressTaskMonitor.this.setMinimum(min);
					lastMin = min;
				}
				int max = task.getMaximumProgress();
				if (max != lastMax) {
					ProgressTaskMonitor.this.setMaximum(max);
					lastMax = max;
				}
				int progress = task.getProgress();
				if (progress != lastProgress) {
					ProgressTaskMonitor.this.setProgress(progress);
					lastProgress = progress;
				}
				String note = task.getNote();
				// A null note is skipped, so the previous note stays visible.
				if (note != null && !note.equals(lastNote)) {
					ProgressTaskMonitor.this.setNote(note);
					lastNote = note;
				}
			}
		}
	}

	/**
	 * Carries the created monitor back from the event thread to the caller.
	 */
	static class ProgressMonitorStartup implements Runnable {

		Component parentComponent;

		ProgressTask task;

		ProgressTaskMonitor monitor;

		ProgressMonitorStartup(Component parentComponent, ProgressTask task) {
			this.parentComponent = parentComponent;
			this.task = task;
		}

		/**
		 * Run the runnable - execute on EventQueue thread
		 */
		public void run() {
			monitor = new ProgressTaskMonitor(parentComponent, task);
		}

		/**
		 * Get the created ProgressTaskMonitor
		 * @return the created ProgressTaskMonitor
		 */
		public ProgressTaskMonitor getCreatedMonitor() {
			return monitor;
		}

	}

}
