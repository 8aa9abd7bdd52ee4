package com.daldeno.ecmlink.device.ecmlink;

import com.daldeno.ecmlink.device.data.DatasetManager;
import com.daldeno.ecmlink.device.data.LocationTOC;
import com.daldeno.ecmlink.device.data.LocationTOCEntry;
import com.daldeno.ecmlink.device.data.TSDataPacket;
import com.daldeno.ecmlink.util.CircularQueue;
import com.daldeno.ecmlink.util.model.WeakListeners;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages a queue of raw streamed data, periodically waking up to process
 * the data and send to the fireStreamDataReceived method in 
 * <code>ECMLinkDeviceDatastream</code>.
 */
class ECMLinkStreamThread extends Thread {
	/**
	 * Every read and replacement of queue happens while holding this lock. The rate listener swaps
	 * the queue under the same lock, so a push cannot land in a queue that is being replaced.
	 */
	protected final Object queueMutex = new Object();
	protected CircularQueue queue;
	protected final ECMLinkDeviceDatastream datastreamInterface;
	
	// Following are used during processing, set them inside the constructor and treat as
	// final for performance
	private final boolean highbaudOverride;
	private final int deviceId;
	private final boolean isV3Device;
	private final boolean[] isAlias;
	private final boolean[] is2Byte;
	private final float[] maxValueDivisor;
	private final int expectedPayloadSize;
	private final int outputPacketSize;
	
	private boolean stopRequested = false;
	private long loopSleepMillis;
	
	private final static Logger logger = Logger.getLogger(ECMLinkStreamThread.class.getName());
	private final static boolean loggingFinest = logger.isLoggable(Level.FINEST);
	private final static boolean loggingFine = logger.isLoggable(Level.FINE);
	
	
	/**
	 * TOC entries outside 8 to 16 bits take up no payload bytes and are skipped. outputPacketSize
	 * still counts them, so outboundDataPayloadValues can end up with unused trailing slots.
	 */
	ECMLinkStreamThread(LocationTOC locationTOC, ECMLinkDeviceDatastream datastreamInterface, boolean highbaudOverride){
		this.datastreamInterface = datastreamInterface;
		this.deviceId = locationTOC.getDeviceId();
		this.isV3Device = ECMLinkDeviceMap.isV3Device(deviceId);
		this.highbaudOverride = highbaudOverride;
		
		updateLoopSleepMillis();
		queue = createNewQueue(deviceId,loopSleepMillis,null);

		// Update on changes to DatasetManager-provided screen update speed
		DatasetManager dm = DatasetManager.getInstance();
		// Registered as a weak listener, so the strong reference held by the updateRateListener
		// field is what keeps this callback alive.
		WeakListeners.addPropertyChangeListener(updateRateListener, dm, "screenupdatehz");
		
		// Set up some fast lookup arrays, indexed by payload byte position.
		// A TOC entry may be composed of two ECU raw bytes
		isAlias = new boolean[256];
		is2Byte = new boolean[256];
		Arrays.fill(isAlias, false);
		Arrays.fill(is2Byte, false);

		// Maximum divisor value for each TOC entry, used with aliases
		maxValueDivisor = new float[256];
		Arrays.fill(maxValueDivisor, 1.0f);
		
		// Payload layout example: counter bytes 0 and 1, then an 8-bit entry at 2 and a 12-bit
		// entry at 3 and 4, which gives expectedPayloadSize = 5.
		int count=2; // Always account for 1 two-byte tsrawcounter entry (first two payload bytes)
		for(LocationTOCEntry entry:locationTOC.getTOCEntries()){
			int realLocSize = entry.getRealLocation().getSize();
			boolean isAliasEntry = entry.isAliased();
			if(realLocSize<8 || realLocSize>16){
				logger.warning("Found invalid bit size of "+realLocSize+" for realLocation = "+entry.getRealLocation().getAssignedName());
				continue;  // Only 8 to 16 bit entries are part of the payload
			}			
			final boolean is2ByteEntry = realLocSize>8;
			isAlias[count] = isAliasEntry;
			is2Byte[count] = is2ByteEntry;
			// This is the full-scale raw value. For example, 10 bits gives 1023 and 16 bits gives
			// 65535.
			maxValueDivisor[count] = (float) (Math.pow(2, realLocSize) - 1);
			count++;
			if(is2ByteEntry){
				// For two-bytes, array entries are both the same for all arrays
				count++;
				isAlias[count] = isAlias[count-1];
				is2Byte[count] = is2Byte[count-1];
				maxValueDivisor[count] = maxValueDivisor[count-1];
			}
		}
		this.expectedPayloadSize = count;
		this.outputPacketSize = locationTOC.getTOCEntries().size();
		setName("ECMLinkStreamThread");
		setDaemon(true);
	}
	
	
	private CircularQueue createNewQueue(int deviceId, long loopSleepMillis, CircularQueue prevQueue){
		// We expect a rate of X packets per second from ECU.  Use the
		// update rate (i.e. loopSleepMillis) to figure out how many items
		//  would be on queue.  We'll also multiply this by 10 to
		//  give us some extra padding room
		final int ecuPacketsPerSecond = ECMLinkDeviceMap.isV3Device(deviceId) ? 
				         30 : 
				         ECMLinkDeviceMap.is1GDSMDevice(deviceId) ? 
				    (highbaudOverride ? 30 : 10) :
				    20;
		// Example: at 10 Hz the loop sleeps 100 ms. A 20 packet/s ECU gives 100/50 = 2 entries,
		// times the multiplier of 10 for a capacity of 20.
		int queueSize = (int)loopSleepMillis/(1000/ecuPacketsPerSecond);
		if(queueSize<1){
			queueSize = 1;  // We should't even be in this case, but have at least 1
		}
		int queueMultiplier = 10;
		StreamQueueEntry[] queueCapacityArray = new StreamQueueEntry[queueSize*queueMultiplier];
		for(int i=0; i<queueCapacityArray.length; i++){
			queueCapacityArray[i] = new StreamQueueEntry();
		}
		CircularQueue queue = new CircularQueue(queueCapacityArray);
		if(loggingFine){
			logger.fine("Created queue with capacity of "+queueCapacityArray.length);
		}
		// Carries over entries not yet processed when the update rate changes, so none are dropped
		// at the swap.
		if(prevQueue!=null){
			queue.copyQueueDataFrom(prevQueue);
		}
		return queue;
	}
	
	private void updateLoopSleepMillis(){
		// Example: 4 Hz gives 250 ms. A rate above 2000 Hz rounds down to 0, and wait(0) then
		// blocks until notified.
		loopSleepMillis = Math.round(1000f/DatasetManager.getInstance().getScreenUpdateHz());
	}
	
	void queueCmdData(ECMLinkCommand cmd, long receiveTimeMillis){
		synchronized(queueMutex){
			// push() reuses a preallocated entry. When the queue is full, what happens depends on
			// CircularQueue, which this class does not check.
			StreamQueueEntry entry = (StreamQueueEntry) queue.push();
			entry.setContents(cmd, receiveTimeMillis);
		}
	}
	
	/**
	 * Waits for up to 4 loop periods, interrupts, then waits up to 4 more. stopRequested is not
	 * volatile, so the run loop may not see the change quickly.
	 */
	void requestStop(){
		stopRequested = true;
		if(this.isAlive()){
			try{
				int count;
				for(count=0; count<4; count++){
					Thread.sleep(loopSleepMillis);
					if(!this.isAlive()){
						break;
					}
				}
			}
			catch(Exception ignore){
			}
			if(this.isAlive()){
				logger.info("Failed to stop streaming thread once.  Will try again.");
				this.interrupt();
				if(this.isAlive()){
					try{
						int count;
						for(count=0; count<4; count++){
							Thread.sleep(loopSleepMillis);
							if(!this.isAlive()){
								break;
							}
						}
					}
					catch(Exception ignore){
					}
					if(this.isAlive()){
						logger.warning("Failed to cleanly stop streaming thread");
					}
				}
			}
		}
	}
	
	@Override
	public void run(){
		int  packetUnexpectedErrorCount = 0;  // Keeps count of number packet unexpected errors, use to limit log messages
		long firstReceivedMillis = 0;
		long prevReceivedMillis = 0;
		int prevTsRawCounter = 0;
		long runningPCMillis = 0;
		double runningECUMillis = 0;
		final float[] outboundDataPayloadValues = new float[outputPacketSize]; // Reused to keep garbage collection down
		final List<TSDataPacket> packets = new ArrayList<TSDataPacket>();  // Reused to keep garbage collection down
	
		while(!stopRequested){;
			synchronized(queueMutex){
				try{
					// Wakes at least once per loop period. Nothing in this class calls notify, so
					// the timeout is what drives processing.
					queueMutex.wait(loopSleepMillis);
				}
				catch(InterruptedException ie){
					logger.info("Stream thread interrupted");
				}
				int queueSize = queue.size();
				if(queueSize==0){
					// The continue skips fireStreamDataReceived, so nothing is sent when the queue
					// is empty.
					continue;
				}
				// The size is read once, so packets pushed during this pass wait for the next
				// loop.
				for(int q=0; q<queueSize; q++){
					StreamQueueEntry entry = (StreamQueueEntry) queue.pop(true);
					
					final int[] dataPayload = entry.payloadData;
					final int rawDataPayloadSize = entry.payloadLength;
					final long receiveTimeMillis = entry.receiveTimeMillis;
					// For V3 ECU's the payload size must match the size expected from the TOC entries.
					// For V1 and V2 ECU's it may be larger; only the expected part is processed.
					if((isV3Device && rawDataPayloadSize!=expectedPayloadSize) || (!isV3Device && rawDataPayloadSize<expectedPayloadSize)){
						// Logs the first 4 errors one by one. The count of 5 prints the cutoff
						// message, and after that only multiples of 50 are logged. The count of 4
						// logs nothing.
						if(packetUnexpectedErrorCount < 4){
							logger.warning("Unexpected payload size received!  Expected "+expectedPayloadSize+", got "+rawDataPayloadSize);
						}
						else if(packetUnexpectedErrorCount == 5){
							logger.warning("Received too many payload size errors.  Individual logging of this error stopped.");
						}
						else if(packetUnexpectedErrorCount % 50 == 0){
							logger.warning("Received another 50 packets with invalid payload size");
						}
						packetUnexpectedErrorCount++;
						continue;
					}
					// This is a big-endian 16-bit counter from payload bytes 0 and 1, with a range
					// of 0 to 65535.
					final int ecuTsRawCounter = (dataPayload[0]*256) + dataPayload[1];
					double millisSinceProcessed = 0;
					if(firstReceivedMillis==0){
						firstReceivedMillis = receiveTimeMillis;
						prevReceivedMillis = receiveTimeMillis;
						prevTsRawCounter = ecuTsRawCounter;
					}
					else{
						final long millisSinceReceived = receiveTimeMillis - prevReceivedMillis;
						prevReceivedMillis = receiveTimeMillis;
						millisSinceProcessed = 0;
						// A large gap between received packets indicates missed packets;
						//  the estimate is computed but not added to the ECU time
    					if(millisSinceReceived>272){
    						final long estimatedMissedPackets = millisSinceReceived/262;
    					}
    					// The ECU counter advances in steps of 4 milliseconds
    					if(ecuTsRawCounter>prevTsRawCounter){  // In general, the ECU counter should always be going up
    						millisSinceProcessed += 4*(ecuTsRawCounter-prevTsRawCounter);
    					}
    					else{
    						// Wrap example: previous 65530 and now 2 gives 4*(6+2) = 32 ms. An
    						// equal counter also lands here and is treated as a full wrap of
    						// 262144 ms.
    						millisSinceProcessed += 4*((65536-prevTsRawCounter)+ecuTsRawCounter); // Example, if 0 below last counter, we've wrapped at 65536
    					}
    					prevTsRawCounter = ecuTsRawCounter;
					runningPCMillis = receiveTimeMillis-firstReceivedMillis;
					runningECUMillis += millisSinceProcessed;
					
					if(loggingFine && millisSinceReceived>1000){
						logger.fine("Stream gap of "+millisSinceReceived+" millis detected at running time "+runningPCMillis);
					}
					
					if(loggingFinest){
						StringBuilder msg = new StringBuilder();
						msg.append("PC stream millis ");
						msg.append(runningPCMillis);
						msg.append(", ECU ");
						msg.append(runningECUMillis/1000);
						logger.finest(msg.toString());
					}
					}
					int packetCount = 0;
					// A two-byte entry moves i past its low byte. The alias and divisor flags are
					// duplicated on both bytes, so reading them at the advanced i is still
					// correct.
					for(int i=2; i<expectedPayloadSize; i++){  // Bytes 0 and 1 hold the ECU timestamp counter
						float dval = dataPayload[i];
						if(is2Byte[i]){
							dval = (dval*256)+dataPayload[++i];						
						}
						if(isAlias[i]){
							// Scales the raw value to 0 to 5. For example, a 10-bit reading of
							// 1023 gives 5.0.
							dval = (dval*5)/maxValueDivisor[i];

						}							
						outboundDataPayloadValues[packetCount++] = dval;
					}
					// The same float array is passed for every packet. Whether TSDataPacket copies
					// it decides whether earlier packets in this batch get overwritten.
					packets.add(new TSDataPacket(runningECUMillis * 1000, outboundDataPayloadValues));
				}
			}
			// This is called outside the lock, so producers are not blocked while listeners run.
			datastreamInterface.fireStreamDataReceived(packets);
			packets.clear(); // Remove our packets so we don't run into memory issues
		}
	}
	
	PropertyChangeListener updateRateListener = new PropertyChangeListener(){
		@Override
		public void propertyChange(PropertyChangeEvent evt){
			updateLoopSleepMillis();
			synchronized(queueMutex){
				// The capacity is rebuilt from the new rate while holding the lock that producers
				// use.
				queue = createNewQueue(deviceId,loopSleepMillis,queue);
			}
		}
	};
}
