/*
 * Watchdog that interrupts threads which overrun a deadline. A thread calls register with a
 * timeout before a blocking step and deregister after it. register stores the absolute deadline in
 * a list kept in deadline order and in a map keyed by thread, and both calls notify the monitor.
 * The monitor's own daemon thread, started by the constructor, sleeps until the earliest deadline.
 * It then interrupts that thread if it is still alive and drops its entry.
 */
package com.daldeno.ecmlink.util;

import java.util.HashMap;
import java.util.Vector;

public class ThreadMonitor extends Thread {
    static final long DEFAULT_SLEEP_MILLIS = 30000;

    class MonitoredEntry {
        long wakeTimeMillis;
        Thread thread;
    }

    /**
     * Sorted by ascending wakeTimeMillis, so element 0 is the next entry to expire.
     */
    Vector monitoredEntries;
    HashMap threadsMap;

    public ThreadMonitor() {
        monitoredEntries = new Vector();
        threadsMap = new HashMap();
        this.setName("ThreadMonitor");
        this.setDaemon(true);
        this.start();
    }

    public synchronized void register(long wakeTimeMillis) {
        Thread ct = Thread.currentThread();
        MonitoredEntry entry = new MonitoredEntry();
        entry.wakeTimeMillis = System.currentTimeMillis() + wakeTimeMillis;
        entry.thread = ct;
        threadsMap.put(ct, entry);

        int i=0;
        int len = monitoredEntries.size();
        for(i=0; i<len; i++) {
            MonitoredEntry me = (MonitoredEntry)monitoredEntries.elementAt(i);
            // The new entry goes before the first entry due at the same time or later. For
            // example, existing deadlines 3000 and 8000 and a new one at 6000 put it at index 1.
            if (me.wakeTimeMillis >= entry.wakeTimeMillis) {
                break;
            }
        }
        if (i == len) {
            // does not wake before any existing
            monitoredEntries.addElement(entry);
        } else {
            monitoredEntries.insertElementAt(entry, i);
        }
        // Wakes run so it recomputes its sleep against a head that may now expire sooner.
        this.notifyAll();   // this thread may need a faster wake
    }

    public synchronized void deregister() {
        Thread ct = Thread.currentThread();
        MonitoredEntry entry = (MonitoredEntry)threadsMap.remove(ct);
        if (entry != null) {
            monitoredEntries.removeElement(entry);
            this.notifyAll();
        }
    }

    /**
     * wait releases this lock, so register and deregister can run while the monitor sleeps even
     * though the whole loop is synchronized.
     */
    public synchronized void run() {
        while(true) {
            MonitoredEntry entry;
            long sleepTime = DEFAULT_SLEEP_MILLIS;
            if (monitoredEntries.size() > 0) {
                entry = (MonitoredEntry)monitoredEntries.elementAt(0);
                if (entry != null) {
                    sleepTime = entry.wakeTimeMillis - System.currentTimeMillis();
                    // Less than 10 ms left counts as expired. The head is removed and the loop
                    // repeats at once, so several due entries are handled before the next sleep.
                    if (sleepTime < 10) {
                        if (entry.thread != null) {
                            if (entry.thread.isAlive()) {
                                entry.thread.interrupt();
                            }
                            threadsMap.remove(entry.thread);
                        }

                        monitoredEntries.removeElementAt(0);
                        continue;
                    }
                }
            }

            try {
                // With an empty list the thread rechecks every 30 seconds; register and deregister
                // cut the wait short through notifyAll.
                this.wait(sleepTime);
            } catch(ThreadDeath td) {
                throw td;   // rethrow
            } catch(Exception e) {}
        }
    }

}
