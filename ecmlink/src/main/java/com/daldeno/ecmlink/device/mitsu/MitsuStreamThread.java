/*
 * Polls the device for each location in a table of contents on a daemon thread, turning each read
 * into a float and batching the values into timestamped packets for the datastream interface. The
 * constructor flattens the TOC into parallel per-index arrays of address, width and alias flag,
 * and run reads them in that order. Batches are fired at most once per loop period, which comes
 * from the dataset manager's screen update rate. requestStop sets a flag that the loop checks,
 * then waits and interrupts until the thread ends.
 */
package com.daldeno.ecmlink.device.mitsu;

import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.data.DatasetManager;
import com.daldeno.ecmlink.device.data.LocationTOC;
import com.daldeno.ecmlink.device.data.LocationTOCEntry;
import com.daldeno.ecmlink.device.data.TSDataPacket;
import com.daldeno.ecmlink.util.model.WeakListeners;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Dedicated to a single dataset, this thread will forever loop pulling up data
 * values and sending out updates. Built to handle multiple addresses and
 * retrieve alias values.
 */
public class MitsuStreamThread extends Thread {

    private final MitsuDeviceManager deviceManager;
    private final MitsuDeviceDatastream datastreamInterface;
    private boolean stopRequested = false;
    private boolean stopped = false;
    private final boolean[] isAlias;
    private final boolean[] is2Byte;
    private final int[] address;
    /**
     * Milliseconds per screen update, e.g. 20 Hz gives round(1000/20) = 50. It is used as the fire
     * interval and as the wait step when stopping.
     */
    private long loopSleepMillis;
    private final int outputPacketSize;
    private static final Logger logger = Logger.getLogger(MitsuStreamThread.class.getName());

    /**
     * Recomputes loopSleepMillis whenever the dataset manager's screenupdatehz property changes,
     * so a running thread picks up the new rate.
     */
    PropertyChangeListener updateRateListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            updateLoopSleepMillis();
        }
    };

    MitsuStreamThread(LocationTOC toc, MitsuDeviceManager manager) {
        deviceManager = manager;
        datastreamInterface = (MitsuDeviceDatastream) deviceManager.getDatastreamInterface();
        updateLoopSleepMillis();
        DatasetManager datasetManager = DatasetManager.getInstance();
        WeakListeners.addPropertyChangeListener(updateRateListener, datasetManager, "screenupdatehz");
        setName("MitsuStreamThread");
        setDaemon(true);
        isAlias = new boolean[256];
        is2Byte = new boolean[256];
        address = new int[256];
        Arrays.fill(isAlias, false);
        Arrays.fill(is2Byte, false);
        Arrays.fill(address, 0);

        int i = 0;
        Iterator it = toc.getTOCEntries().iterator();
        while(it.hasNext()) {
            LocationTOCEntry entry = (LocationTOCEntry) it.next();
            int bitSize = entry.getRealLocation().getSize();
            boolean alias = entry.isAliased();
            // Sizes outside 8..16 bits are only logged and the entry is still added. Anything over
            // 8 bits is read as two bytes, e.g. 12 bits is two bytes and 8 bits is one.
            if ((bitSize < 8) || (bitSize > 16)) {
                logger.warning("Found invalid bit size of " + bitSize + " for realLocation = " + entry.getRealLocation().getAssignedName());
            }
            boolean is2byte = bitSize > 8;
            isAlias[i] = alias;
            is2Byte[i] = is2byte;
            address[i] = entry.getRealLocation().getAddress();
            i += 1;
        }

        // Indexes 0..size-1 of the arrays above line up with the TOC order.
        outputPacketSize = toc.getTOCEntries().size();
    }

    private void updateLoopSleepMillis() {
        loopSleepMillis = Math.round(1000.0f / DatasetManager.getInstance().getScreenUpdateHz());
    }

    void requestStop() {
        stopRequested = true;
        // First, let's try a little sleepy-wait-loop for 4 tries to see if that's gonna do it
        if (isAlive()) {
            try {
                // Gives the loop up to four periods to see the flag and finish, checking after
                // each sleep.
                for (int i = 0; i < 4; i++) {
                    Thread.sleep(loopSleepMillis);
                    if (!isAlive()) {
                        break;
                    }
                }
            } catch (Exception e) {}

            if (isAlive()) {
                // Damn. We have to poke someone with a stick.
                logger.info("Failed to stop streaming thread once.  Will try again.");
                // Interrupting cuts short a sleep in run. The InterruptedException is swallowed
                // there, and the loop carries on to its next flag check.
                interrupt();

                if (isAlive()) {
                    // Only one more shot
                    try {
                        for (int i = 0; i < 4; i++) {
                            Thread.sleep(loopSleepMillis);
                            if (!isAlive()) {
                                break;
                            }
                        }
                    } catch (Exception e) {}
                    if (isAlive()) {
                        logger.warning("Failed to cleanly stop streaming thread");
                    }
                }
            }
        }
    }

    public void run() {
        long firstCurrentTime = 0L;
        long lastDataFireTime = 0L;
        long currentTime = 0;
        long timeSinceStart = 0;

        float[] data = new float[outputPacketSize];
        List dataPackets = new ArrayList();

        while (! stopRequested) {
            // With no entries there is nothing to read, so the thread idles in 500 ms steps until
            // asked to stop.
            if (outputPacketSize == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
                continue;
            }

            for (int i = 0; i < outputPacketSize; i++) {
                boolean success = false;
                try {
                    float value = deviceManager.readData(address[i], is2Byte[i]);
                    if (isAlias[i]) {
                        // Alias values are scaled from 0..255 to 0..5, e.g. a raw 51 becomes
                        // 5*51/255 = 1.0.
                        value = (5 * value) / 255.0F;
                    }
                    data[i] = value;
                    success = true;
                } catch (DeviceException e) {
                    // dang it - we'll just have to try again...
                } catch (IOException e) {
                    // stinking oi stream...let's hope it starts working again soon
                }
                // On a failed read the slot keeps its last value (zero before any success). The
                // thread then pauses 100 ms and moves on to the next entry.
                if (!success) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        
                    }
                    continue;
                }
            }
            
            currentTime = System.currentTimeMillis();
            // The first packet is stamped 0, and later ones with the milliseconds since it.
            if (firstCurrentTime == 0) {
                firstCurrentTime = currentTime; timeSinceStart = 0;
            } else {
                timeSinceStart = currentTime - firstCurrentTime;
            }
            // The timestamp passed is elapsed milliseconds times 1000, e.g. 2.5 s after the first
            // packet gives 2,500,000.
            dataPackets.add(new TSDataPacket(timeSinceStart * 1000, data));

            // Packets collect until one loop period has passed since the last fire, then the batch
            // goes out and the same list is emptied. lastDataFireTime starts at 0, so the first
            // packet is sent at once.
            if (System.currentTimeMillis() - lastDataFireTime >= loopSleepMillis) {
                datastreamInterface.fireStreamDataReceived(dataPackets);
                dataPackets.clear();
                lastDataFireTime = System.currentTimeMillis();
            }
        }
    }
}
