package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.device.ecmlink.firmware.CRCCCITT;
import com.daldeno.ecmlink.device.exception.DeviceInterruptedException;
import com.daldeno.ecmlink.device.exception.DeviceInvalidStateException;
import com.daldeno.ecmlink.device.exception.DeviceUnsupportedOperationException;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.OptionalMessageDialog;
import com.daldeno.ecmlink.view.ecmlink.ECMLinkResources;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rewrites a 64 KB image block by block into the inactive bank, then has the ECU boot from that
 * bank. It never writes the active bank.
 */
public class DirectAccessUpdateTask extends BaseFirmwareTask {
  /**
   * Tags a memory map entry as holding a known byte. A tagged zero byte (0x8000) is still
   * non-zero, so 0 can mean "nothing known".
   */
  private static final int WRITE_INDICATOR = 0x8000;

  private static final String STATUS_INITIAL_CRC = "Downloading initial data";
  private static final String STATUS_MAIN        = "Reprogramming device";
  private static final String STATUS_FINAL_CRC   = "Verifying new data";

  private static final int PROGRESS_CHECKSUM = 0x30;
  private static final int PROGRESS_MAIN     = 144;

  private List dataToSend;
  private static final Logger logger = Logger.getLogger(DirectAccessUpdateTask.class.getName());


  public DirectAccessUpdateTask(ECMLinkDeviceManager deviceManager, List dataToSend)
  {
    super(deviceManager);
    this.dataToSend = dataToSend;
  }

  public void doReflash() throws IOException, DeviceException
  {
    if(OptionalMessageDialog.isShowingMsg("ecmlink.direct.access.process.msg")) {
      OptionalMessageDialog dlg = new OptionalMessageDialog(MainModel.getDefaultParentFrame(),
          "ecmlink.direct.access.process.msg", ECMLinkResources.getResourceBundle());
      dlg.setDoCancel(true);
      dlg.setOkText("Continue");
      DialogUtil.safeDispatchThreadCall(dlg, "open");
      if(dlg.hasBeenCanceled()) {
        return ;
      }
    }

    // only proceed if the ecu is supported
    if(!ECMLinkDeviceMap.isV3Device(deviceManager.getConnectedDeviceId()))
      throw new DeviceUnsupportedOperationException("This ECU does not support direct access updates.");

    // write the data
    doReflash(this, dataToSend);

    // show the closing message
    if(OptionalMessageDialog.isShowingMsg("ecmlink.direct.access.final.msg")) {
      OptionalMessageDialog dlg = new OptionalMessageDialog(MainModel.getDefaultParentFrame(),
          "ecmlink.direct.access.final.msg", ECMLinkResources.getResourceBundle());
      dlg.setDoCancel(false);
      DialogUtil.safeDispatchThreadCall(dlg, "open");
    }
  }


  /** data holds alternating address and byte value entries */
  static void doReflash(BaseFirmwareTask task, List data) throws IOException, DeviceException
  {
    // The total is the default amount plus the initial CRC pass, the main pass and the final CRC
    // pass. PROGRESS_MAIN is 144 because each of the four 16 KB sectors adds 9 four times: 4 * 36
    // = 144.
    task.totalProgress  = task.getDefaultProgressAmount();
    task.totalProgress += PROGRESS_CHECKSUM;
    task.totalProgress += PROGRESS_MAIN;
    task.totalProgress += PROGRESS_CHECKSUM;

    boolean success = false;
    task.initializeProgress();
    try
    {
      task.enterReflashMode();

      task.progressStatusText = STATUS_INITIAL_CRC;
      logger.fine("Grabbing initial CRC data");

      int[] initialCRCs = new int[256];
      task.fillCRCArray(task.sectorAddr_activeBankStart, initialCRCs, PROGRESS_CHECKSUM);
      int[] correctCRCs = new int[256];
      // Expected CRCs start as the current active bank. Only blocks that get new data are
      // recalculated below, so unchanged blocks must verify against their old CRC.
      System.arraycopy(initialCRCs, 0, correctCRCs, 0, 256);

      task.progressStatusText = STATUS_MAIN;

      logger.fine("Initializing memory map");
      // each entry holds a byte value tagged with WRITE_INDICATOR, or 0 if nothing is known for that address
      int[] memoryMap = new int[256 * 256];
      Arrays.fill(memoryMap, 0);
      if(data != null) {
        // Entries are read in pairs, so an odd-length list throws NoSuchElementException. An
        // address outside 0..0xFFFF throws ArrayIndexOutOfBoundsException. If an address repeats,
        // the last value wins.
        for(Iterator it = data.iterator(); it.hasNext();) {
          int addr1 = ((Number) it.next()).intValue();
          int value = ((Number) it.next()).intValue();
          memoryMap[addr1] = WRITE_INDICATOR + (value & 0xFF);
          if(logger.isLoggable(Level.FINE)) {
            logger.fine("Putting 0x" + XFormatter.toHex2(value) + " at 0x" + XFormatter.toHex4(addr1));
          }
        }
      }

      // true while no block in the current sector has data to write
      boolean readFromECUAlready = true;

      // The loop visits 256 blocks of 256 bytes. Cancellation is checked between blocks and after
      // each slow device call.
      for(int i = 0; i < 0x10000 && !task.stopRequested; i += 256)
        {
// Get the block addresses for this block.
//

          int nSegmentBase           = i & 0xC000;
          // Example for i = 0x4300: block offset 0x43, segment base 0x4000, sector offset 4, base
          // block offset 0x40.
          int nBlockAddrActive       = (i & 0xFF00) / 0x100 + task.blockAddr_activeBankStart;
          int nBlockAddrInactive     = (i & 0xFF00) / 0x100 + task.blockAddr_inactiveBankStart;
          int nSectorAddrActive      = nSegmentBase / 0x1000 + task.sectorAddr_activeBankStart;
          int nSectorAddrInactive    = nSegmentBase / 0x1000 + task.sectorAddr_inactiveBankStart;
          int nBlockAddrActiveBase   = nSegmentBase / 0x100 + task.blockAddr_activeBankStart;
          int nBlockAddrInactiveBase = nSegmentBase / 0x100 + task.blockAddr_inactiveBankStart;


// The ECU data for this block does not need to be read if we're going to write to all
// 256 bytes.  So check for that and skip the read if not required.
//

          int numBytesToBeSet = 0;  // number of bytes in this block that already have data
          for(int j = 0; j < 256; ++j) {
            if(memoryMap[i + j] != 0)
              ++numBytesToBeSet;
          }
          // if we have any data in this block then complete it and record its CRC
          if(numBytesToBeSet > 0)
            {
// we have some data to put in the buffer; set the variable to false
//
              readFromECUAlready = false;
  // If we're not writing to all bytes in the block, the remaining bytes are
  // filled with the current contents of the active block.
  //
            if(numBytesToBeSet == 256) {
                if(logger.isLoggable(Level.FINE)) {
                  logger.fine("No need to read data from ECU for block 0x" + XFormatter.toHex4(nBlockAddrActive));
                }
              }
              else {
              if(logger.isLoggable(Level.FINE)) {
                logger.fine("Reading data for active block 0x" + XFormatter.toHex4(nBlockAddrActive));
              }
              // The remaining bytes are filled from the active block so that the whole block is
              // tagged. flashChangedBlocks and calcSectorCopyMap rely on this, because they test
              // only the first byte of a block.
              int[] newData = task.flashOps.readBlock(nBlockAddrActive);
  // Check to see if we've been canceled.
  //

              if(task.stopRequested)
                break;
              for(int j = 0; j < 256; ++j) {
                if((memoryMap[i + j] & WRITE_INDICATOR) == 0) {
                  memoryMap[i + j] = WRITE_INDICATOR + newData[j];
                }
              }
            }

// Calculate the CRC for this block.
//
            int crc;
            crc = CRCCCITT.calcCRC(memoryMap, i, 256);
            correctCRCs[nBlockAddrActive & 0xFF] = crc;
          }

// If we just completed a sector, then reprogram the inactive sector.
//
          if(i + 256 == ((i + 256) & 0x1C000))
            {
              // Every branch below adds 9 four times, so each sector contributes exactly 36 to
              // progress.
              task.currentProgress += 9;

// If nothing in this sector changed.
              if(readFromECUAlready) {
                // does the inactive version match active?
                boolean areSectorsIdentical = task.flashOps.compareSector(nSectorAddrActive);
  // Check to see if we've been canceled.
  //

                if(task.stopRequested)
                  break;
                task.currentProgress += 9;

  // If the inactive and active sectors are identical, then we have nothing to do.
  //

                if(areSectorsIdentical) {
                  logger.fine("Inactive and active sectors are equal; nothing to do.");
                  task.currentProgress += 9;
                  task.currentProgress += 9;
                }
                else {
  // Copy the contents of the active sector into the inactive sector.
  //

                  logger.fine("Inactive and active sectors are not equal.  Copying active to inactive.");
                  task.flashOps.eraseInactiveSector(nSectorAddrInactive);
                  task.currentProgress += 9;

  // Check to see if we've been canceled.
  //

                  if(task.stopRequested)
                    break;

                  // 64 blocks of 256 bytes make one 16 KB sector.
                  task.flashOps.copyToInactiveBlock(nBlockAddrInactiveBase, 64);
                  task.currentProgress += 9;
                }
              }
              else {
                logger.fine("We have data to put into this sector.");
                // something has changed, so we should erase it and then restore with unchanged, and write the changed blocks
                task.flashOps.eraseInactiveSector(nSectorAddrInactive);
                task.currentProgress += 9;

// Check to see if we've been canceled.
//
                if(task.stopRequested)
                  break;

// For all unchanged 256 byte blocks, copy the data from active to inactive.
//

                boolean[] bCopyMap = calcSectorCopyMap(memoryMap, nSegmentBase);
                task.copyUnchangedBlocks(bCopyMap, nBlockAddrInactiveBase);
                task.currentProgress += 9;

// Check to see if we've been canceled.
//
                if(task.stopRequested)
                  break;

                // now flash the changed blocks
                flashChangedBlocks(task, memoryMap, nSegmentBase, nBlockAddrInactiveBase);
                task.currentProgress += 9;
              }
// Don't forget to reset this to true!
              readFromECUAlready = true;
            }
        }

      task.progressStatusText = STATUS_FINAL_CRC;
      logger.fine("Grabbing final CRC data");

      int[] finalCRCs = new int[256];

      if(!task.stopRequested)
        {
          // Reads the CRCs of the inactive bank, which must now match the active-bank CRCs patched
          // with the new blocks.
          task.fillCRCArray(task.sectorAddr_inactiveBankStart, finalCRCs, PROGRESS_CHECKSUM);

          for(int i = 0; i < 256 && !task.stopRequested; ++i)
            if(finalCRCs[i] != correctCRCs[i])
              {
                logger.info("Failed verification of block " + i + " (0-255).");
                logger.info("ECU claimed CRC of 0x" + XFormatter.toHex4(finalCRCs[i]) + ", while expected had CRC of 0x" + XFormatter.toHex4(correctCRCs[i]));
                throw new DeviceInvalidStateException("Final verification failed!");
              }
        }

      // Reaching this point without a stop request counts as success, because any verification
      // mismatch has already thrown.
      success = !task.stopRequested;
      if(task.stopRequested)
        throw new DeviceInterruptedException("Operation canceled by request!");

      // The ECU is booted from the freshly written bank.
      task.rebootBank = task.inactiveBank;
    }
    finally {
      // On an error or cancellation the exception propagates after this, so the reboot below is
      // reached only on success.
      if(!success) {
        logger.info("Reprogramming operation has been stopped due either to error or cancellation request from user");
        task.taskDone = true;
        task.monitor.close();
        task.deviceManager.setConnected(false);
      }
    }

    boolean rebooted = false;
    try {
      // Always try to reboot
      task.rebootAndReconnect(true);
      rebooted = true;
    }
    finally {
      // if we were successfully rebooted and we flashed sent data
      if(rebooted && data != null) {
        // let the device manager know which bytes were written
        task.deviceManager.applyUpdatedBytes(data);
      }
      // taskDone guards against closing the monitor twice.
      if(!task.taskDone) {
        task.taskDone = true;
        task.monitor.close();
      }
    }
  }


  /**
   * Flashes every block of the 64-block sector whose first entry is tagged. Such blocks are fully
   * tagged, because partially set blocks were completed from the active block. Each entry is
   * masked back to its byte before the CRC is computed and the block is sent.
   */
  private static void flashChangedBlocks(BaseFirmwareTask task, int[] memoryMap, int nSegmentBase, int nBlockAddrInactiveBase) throws IOException, DeviceException
  {
    int i = nSegmentBase;
    for(int index = 0; index < 64; ++index, i += 256) {
      // blocks tagged for writing
      if((memoryMap[i] & WRITE_INDICATOR) != 0) {
        int[] data = new int[256];

        for(int j = 0; j < 256; ++j) {
          data[j] = memoryMap[i + j] & 0xFF;
        }

        int crc = CRCCCITT.calcCRC(data);
        task.flashOps.flashBlock(false, nBlockAddrInactiveBase + index, data, crc);
      }
    }
  }


  /**
   * Marks a block true (copy from active) when its first entry is untagged. A block with any data
   * is fully tagged, so testing index 0 is enough.
   */
  private static final boolean[] calcSectorCopyMap(int[] memoryMap, int nSegmentBase)
  {
// Build up a boolean array which indicates which 256 byte blocks in the sector are
// unchanged.  We'll copy the unchanged ones outright, which is much more efficient
// than reading and re-writing one at a time.
//
    boolean[] result = new boolean[64];
    Arrays.fill(result, true);

    int i = nSegmentBase;
    for(int index = 0; index < 64; ++index, i += 256) {
      result[index] = (memoryMap[i] & WRITE_INDICATOR) == 0;
    }

    return result;
  }
}
