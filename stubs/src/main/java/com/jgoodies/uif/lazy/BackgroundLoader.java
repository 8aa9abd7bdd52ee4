/* Stands in for com.jgoodies.uif.lazy.BackgroundLoader of the JGoodies UIF framework (not served by any
 * registry), written from its callers: runs the added tasks one after another on a background thread,
 * never on the event thread. A failing task is logged and the next one runs. */
package com.jgoodies.uif.lazy;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackgroundLoader {

    private final List<Preparable> preparables = new ArrayList<Preparable>();

    public synchronized void add(Preparable preparable) {
        preparables.add(preparable);
    }

    /** Starts the background thread and returns at once. */
    public void start() {
        final Preparable[] tasks;
        synchronized (this) {
            tasks = preparables.toArray(new Preparable[preparables.size()]);
        }
        Thread thread = new Thread("BackgroundLoader") {
            public void run() {
                for (Preparable task : tasks) {
                    try {
                        task.prepare();
                    } catch (RuntimeException e) {
                        Logger.getLogger(BackgroundLoader.class.getName()).log(Level.WARNING,
                                "Background preparation failed: " + task, e);
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
