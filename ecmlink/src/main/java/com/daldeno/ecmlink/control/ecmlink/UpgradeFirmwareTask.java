package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.device.ecmlink.firmware.FirmwareDataBlock;
import com.daldeno.ecmlink.device.ecmlink.firmware.FirmwareHeader;
import com.daldeno.ecmlink.device.exception.DeviceIncompatibleException;
import com.daldeno.ecmlink.device.exception.DeviceInterruptedException;
import com.daldeno.ecmlink.device.exception.DeviceInvalidStateException;
import com.daldeno.ecmlink.device.exception.DeviceUnsupportedOperationException;
import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.OptionalMessageDialog;
import com.daldeno.ecmlink.view.ecmlink.ECMLinkResources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Firmware reprogram operation, which takes the firmware data from a file and reprograms the inactive bank with it,
 * then reboots the ECU with the inactive bank selected.
 * 
 */
class UpgradeFirmwareTask extends BaseFirmwareTask {

	private static final String STATUS_INITIAL_CRC = "Downloading initial data";
	private static final String STATUS_ERASING = "Erasing";
	private static final String STATUS_REPROGRAMMING_PREFIX = "Upgrade done: ";
	private static final String STATUS_FINAL_CRC = "Verifying new data";
	/**
	 * Four erase steps of 6 units each, matching the erase loop's increment.
	 */
	private static final int PROGRESS_ERASE = 6 * 4;
	private static final int PROGRESS_CHECKSUM = 48;
	/**
	 * One unit per block written or copied, so 256 blocks add 256.
	 */
	private static final int PROGRESS_REFLASH = 256;
	private static final Logger logger = Logger.getLogger(UpgradeFirmwareTask.class.getName());
	private static final String FIRMWARE_PACKAGE_PREFIX = FirmwareHeader.class.getPackage().getName() + ".";

	/**
	 * Opens an object stream over firmware file data that only resolves the firmware data classes and the
	 * basic value types they are built from.
	 */
	static ObjectInputStream openFirmwareStream(InputStream in) throws IOException {
		// Every class named in the stream passes through this check before it is loaded, so a file
		// naming any other class fails with InvalidClassException instead of building that object.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!isFirmwareClassName(name))
					throw new InvalidClassException(name, "Unexpected class in firmware file");
				return super.resolveClass(desc);
			}
		};
	}

	private static boolean isFirmwareClassName(String name) {
		return name.startsWith(FIRMWARE_PACKAGE_PREFIX)
				|| name.matches("\\[+[ZBCSIJFD]")
				|| name.equals("java.lang.String")
				|| name.equals("java.lang.Enum")
				|| name.equals("java.lang.Number")
				|| name.equals("java.lang.Boolean")
				|| name.equals("java.lang.Byte")
				|| name.equals("java.lang.Character")
				|| name.equals("java.lang.Short")
				|| name.equals("java.lang.Integer")
				|| name.equals("java.lang.Long")
				|| name.equals("java.lang.Float")
				|| name.equals("java.lang.Double");
	}

	/**
	 * Inner class that handles the user either choosing or canceling a file from the dialog.
	 * 
	 */
	class FileChooserRunner implements Runnable {
		boolean wasCanceled = false;
		File chosenFile;

		@Override
		public void run() {
			String lastDir = mainModel.getFilenameModel().getLastUserFirmwareDirectory();
			JFileChooser fileChooser = new JFileChooser(lastDir);
			fileChooser.addChoosableFileFilter(fileChooser.getAcceptAllFileFilter());  // always on
			FileFilter filter = FilenameModel.getFirmwareFileFilter();
			fileChooser.addChoosableFileFilter(filter);
			fileChooser.setDialogTitle("Load ECMLink Firmware File");
			wasCanceled = fileChooser.showOpenDialog(MainModel.getDefaultParentFrame()) != JFileChooser.APPROVE_OPTION;
			if (!wasCanceled)
				chosenFile = fileChooser.getSelectedFile();
		}
	}	
	
	UpgradeFirmwareTask(ECMLinkDeviceManager deviceManager) {
		super(deviceManager);
	}

	/**
	 * Run the upgrade process to reprogram from a user-selected file.
	 * @throws Exception
	 */
	void doReflash() throws Exception {
		FileChooserRunner chooserRunner = new FileChooserRunner();
		// The chooser must run on the Swing dispatch thread; invokeAndWait blocks until the user
		// has chosen or canceled, so the fields read below are already set.
		SwingUtilities.invokeAndWait(chooserRunner);
		if (chooserRunner.wasCanceled)
			return;
		doReflash(chooserRunner.chosenFile);
	}
	
	/**
	 * Upgrades the ECM firmware according to the inputs. Firmware data is supplied in a gzipped file of serialized
	 * objects: a header followed by 256 data blocks. The upgrade procedure flows through a number of steps:
	 * 
	 * 1. Ensure the user knows the importance of the operation.
	 * 2. Load up the file and make sure it is a good re-program file for the ECU in question.
	 * 3. Show a dialog with the ECU and file versions and ask the user if they really want to continue reflash.
	 * 4. Enter ECU reflash mode.
	 * 5. Erase the old data out of the inactive bank.
	 * 6. Grab the active bank checksums and match them up with the checksums of the file. Blocks whose checksums match
	 * 		are copied in runs from the active bank (when fast upgrade is enabled), the rest are written from the file.
	 * 7. Get reflashed bank checksums and verify that they now match with the file.
	 * 8. Reboot the ECU into the reprogrammed bank, reconnect and check the firmware ID against the file.
	 *
	 * 		
	 * @param romFile the object for the ROM file that will provide ourselves with the firmware data.
	 * @throws Exception
	 */
	void doReflash(File romFile) throws Exception {

		// first control check should probably be to see if user is OK with us doing the flash
		if (OptionalMessageDialog.isShowingMsg("ecmlink.initial.firmware.msg")) {
			OptionalMessageDialog dialog = new OptionalMessageDialog(MainModel.getDefaultParentFrame(),"ecmlink.initial.firmware.msg",
					ECMLinkResources.getResourceBundle());
			dialog.setDoCancel(true);
			dialog.setOkText("Continue");
			DialogUtil.safeDispatchThreadCall(dialog, "open");
			if (dialog.hasBeenCanceled())
				return;
		}
		
		// we open the file and read out the header first. prepare for disaster, because this thing might be bad.
		logger.fine("Loading firmware data from "+romFile.getAbsolutePath());
		int ecuDeviceId = deviceManager.getConnectedDeviceId();
		// The device check comes before the file is opened, so an unsupported ECU is rejected
		// without reading any firmware data.
		if (!ECMLinkDeviceMap.isV3Device(ecuDeviceId))
			throw new DeviceUnsupportedOperationException("This ECU does not support firmware upgrades.");
		ObjectInputStream is = null;
		FirmwareHeader header = null;
		FirmwareDataBlock[] dataBlocks = null;
		// Cleared only after all 257 objects have been read, so the finally block logs a failure
		// for every path that throws.
		boolean hadError = true; // we start at "error"
		try {
			is = openFirmwareStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(romFile))));
			header = (FirmwareHeader)is.readObject();
			dataBlocks = new FirmwareDataBlock[256];
			// the header is followed by a fixed count of 256 data blocks
			for (int i = 0; i < dataBlocks.length; i++)
				try {
					dataBlocks[i] = (FirmwareDataBlock)is.readObject();
				} catch (Exception e) {
					logger.log(Level.INFO, "Firmware file data exception", e);
					// This IOException is caught again by the outer IOException handler below, so
					// the caller sees the "Failed to open" message.
					throw new IOException("Unable to read firmware data from specified file.");
				}
			hadError = false;
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException("Failed to locate firmware file named "+romFile.getName());
		} catch (IOException e) {
			logger.log(Level.INFO, "Firmware file IO exception", e);
			throw new IOException("Failed to open "+romFile.getName());
		} catch (Exception e) {
			// actually could happen as a result of header decode
			logger.log(Level.INFO, "Firmware file header exception", e);
			throw new IOException("Unable to read firmware header from specified file.");
		} finally {
			if (is != null)
				is.close();
			if (hadError)
				logger.info("Failed to load firmware data from "+romFile.getAbsolutePath());
			else
				logger.fine("Firmware data loaded successfully");
		}
		// we succeeded in loading the file and ensuring it isn't totally devoid of data (not that we're guarding
		// against that very well, though).
		mainModel.getFilenameModel().setLastUserFirmwareDirectory(romFile.getParent());
		int ecuFirmwareId = deviceManager.getConnectedFirmwareId();
		int fileFirmwareId = header.firmwareId;
		String ecuVersionString = ECMLinkDeviceMap.getDeviceVersionString(ecuDeviceId, ecuFirmwareId);
		String fileVersionString = ECMLinkDeviceMap.getDeviceVersionString(header.deviceId, fileFirmwareId);
		logger.fine("Device firmware ID: "+ecuVersionString);
		logger.fine("File firmware ID: "+fileVersionString);
		// The family check runs before the confirmation dialog, so the user is never offered an
		// incompatible file.
		if (!ECMLinkDeviceMap.isSameFamilyDevice(header.deviceId, ecuDeviceId)) {
			logger.info("Loaded deviceId = "+header.deviceId+", ECU deviceId = "+ecuDeviceId);
			throw new DeviceIncompatibleException("Chosen file is not compatible with your ECU.");
		}
		
		// draw up a confirmation dialog with both versions, let the user decide if he wants to continue
		OptionalMessageDialog dialog = new OptionalMessageDialog(MainModel.getDefaultParentFrame(),"ecmlink.confirm.firmware.msg",
				ECMLinkResources.getResourceBundle());
		dialog.setDoCancel(true);
		dialog.setOkText("Continue");
		dialog.setOptionDisplayed(false);
		dialog.setMessageArgs(new Object[] {fileVersionString, ecuVersionString});
		DialogUtil.safeDispatchThreadCall(dialog, "open");
		if (dialog.hasBeenCanceled()) {
			logger.fine("User canceled firmware upgrade in confirm phase");
			return;
		}

		// we're starting operation. rev things up.
		totalProgress = getDefaultProgressAmount();
		totalProgress += PROGRESS_ERASE;
		totalProgress += PROGRESS_CHECKSUM;
		totalProgress += PROGRESS_REFLASH;
		totalProgress += PROGRESS_CHECKSUM;
		boolean reflashCompleted = false;
		initializeProgress();
		try {

			// fine, so we're about to reprogram. play dirty and run the operation thru here. certain fatal errors
			// will cause us to bomb out
			
			enterReflashMode();
			progressStatusText = STATUS_ERASING;

			logger.fine("Erasing old data");
			// Steps i = 0, 4, 8 and 12 give four erase calls covering 16 sectors from the inactive
			// bank start.
			for (int i = 0; i < 16 && !stopRequested; i += 4) {	// we erase 16 sectors in 4 sector chunks
				int eraseAddress = sectorAddr_inactiveBankStart+i;
				logger.fine("Erasing sector 0x"+XFormatter.toHex2(eraseAddress));
				flashOps.eraseInactiveSector(eraseAddress);
				currentProgress += 6;
			}
			
			progressStatusText = STATUS_INITIAL_CRC;
			
			logger.fine("Grabbing initial CRC data");
			int[] origChecksums = new int[256];
			// These checksums of the active bank decide which blocks can be copied instead of
			// written from the file.
			fillCRCArray(sectorAddr_activeBankStart, origChecksums, PROGRESS_CHECKSUM);
			progressStatusText = STATUS_REPROGRAMMING_PREFIX+"0%";
			// Holds the inactive block address where the current run of matching blocks starts, or
			// -1 when no run is open.
			int orBlockStart = -1;

			// write data to the inactive bank
			// we use doFastUpgrade to determine whether to just copy the original block or to use the file data.

			logger.fine("Starting reprogram operation");
			for (int blockIndex = 0; blockIndex < 256 && !stopRequested; blockIndex++) {

				int inactBlockIndex = blockAddr_inactiveBankStart+blockIndex;

				if (deviceManager.doFastUpgrade() && origChecksums[blockIndex] == dataBlocks[blockIndex].crc) {
					
					// this block yields an original opportunity for doing the fast path, because the CRCs match
					if (orBlockStart == -1)
						orBlockStart = inactBlockIndex;
					// the run includes this block; copy it out at the last block or once it reaches 16 blocks
					int copyLen = ((inactBlockIndex - orBlockStart) + 1);
					// The last block must flush any open run, since no later block is left to
					// close it.
					if (blockIndex == (256 - 1) || copyLen >= 16) {
						logger.fine("copyToInactiveBlock(blockAddress = 0x"+XFormatter.toHex4(orBlockStart)+", blockLen = 0x"+XFormatter.toHex2(copyLen));
						flashOps.copyToInactiveBlock(orBlockStart, copyLen);
						orBlockStart = -1;
					}
				} else {
					if (orBlockStart != -1) {
						// for the copyLen, must be careful to account for "this" block not being included
						int copyLen = (inactBlockIndex - orBlockStart);
						logger.fine("copyToInactiveBlock(blockAddress = 0x"+XFormatter.toHex4(orBlockStart)+", blockLen = 0x"+XFormatter.toHex2(copyLen));
						flashOps.copyToInactiveBlock(orBlockStart, copyLen);
						orBlockStart = -1;
					}
					logger.fine("flashBlock(blockAddress = 0x"+XFormatter.toHex4(inactBlockIndex));
					flashOps.flashBlock(true, inactBlockIndex, dataBlocks[blockIndex].data, dataBlocks[blockIndex].crc);
				}
				// Uses the index before it is incremented, so block 0 shows 0% and block 255
				// rounds 99.6 to 100%.
				progressStatusText = STATUS_REPROGRAMMING_PREFIX+Math.round((((float)blockIndex/(float)256)*100f))+"%";
				currentProgress++;
			}
			
			// we yet again pull the CRC data and check it before doing the final transition.
			progressStatusText = STATUS_FINAL_CRC;
			logger.fine("Grabbing final CRC data");
			int[] rbChecksums = new int[256];
			// Re-reading the inactive bank verifies both copied and written blocks against the
			// file checksums.
			fillCRCArray(sectorAddr_inactiveBankStart, rbChecksums, PROGRESS_CHECKSUM);
			for (int blockIndex = 0; blockIndex < 256 && !stopRequested; blockIndex++)
				if (rbChecksums[blockIndex] != dataBlocks[blockIndex].crc) {
					logger.info("Failed verification of block "+blockIndex+" (0-255).");
					logger.info("ECU claimed CRC of 0x"+XFormatter.toHex4(rbChecksums[blockIndex])+", while file had CRC of 0x"+XFormatter.toHex4(dataBlocks[blockIndex].crc));
					throw new DeviceInvalidStateException("Final verification failed!");
				}
			// A stop request leaves this false, so the finally block tears the connection down
			// just as it does after an error.
			reflashCompleted = !stopRequested;
			if (stopRequested)
				throw new DeviceInterruptedException("Operation canceled by request!");
			// boot into the freshly reprogrammed bank
			rebootBank = inactiveBank;
		} finally {
			// Any exception or cancellation during erase, write or verify ends here; the device is
			// marked disconnected, since the inactive bank is in an unknown state.
			if (!reflashCompleted) {
				logger.info("Reprogramming operation has been stopped due either to error or cancellation request from user");
				taskDone = true;	// KILL THE WORLD
				monitor.close();
				// this is an extremely bad thing...
				deviceManager.setConnected(false);
			}
		}

		// reboot into the reprogrammed bank and reconnect. when this is finished, we should have our new firmware ID.
		// if it doesn't match the file, we inform our user of this and quit the current reflash operation.
		
		try {
			// After this the connected firmware ID should be the one from the file header.
			rebootAndReconnect(false);
			int newFirmwareId = deviceManager.getConnectedFirmwareId();
			if (newFirmwareId != fileFirmwareId) {
				// we have a problem. firmwares don't match. inform the user.
				taskDone = true;	// KILL THE WORLD
				monitor.close();
				String newVersionString = ECMLinkDeviceMap.getDeviceVersionString(ecuDeviceId, newFirmwareId);
				logger.info("FirmwareId mismatch after reflash operation, new device ID="+newVersionString+", ID from file="+fileVersionString+", original device ID="+ecuVersionString);
				dialog = new OptionalMessageDialog(MainModel.getDefaultParentFrame(),"ecmlink.final.firmware.id.mismatch.msg",
						ECMLinkResources.getResourceBundle());
				dialog.setDoCancel(false);
				dialog.setOkText("Bummer");
				dialog.setOptionDisplayed(false);
				dialog.setMessageArgs(new Object[] {fileVersionString, newVersionString, ecuVersionString});
				DialogUtil.safeDispatchThreadCall(dialog, "open");
				return; // leave. nothing else to do, really.
			}
			// Accounts for the final reboot and reconnect step in the progress total.
			currentProgress += 16;
		} finally {
			
			// if we aren't done yet, a device in test mode also gets a direct access update before the task is closed.
			if (!taskDone) {
				try {
					if (deviceManager.isTestMode()) {
						DirectAccessUpdateTask.doReflash(this, null);
					}
				} finally {
					// The inner finally guarantees the monitor is closed even if the direct access
					// update throws.
					if (!taskDone) {
						taskDone = true; // DESTROY EVERYTHING
						monitor.close();
					}
				}
			}
		}
		// at this point, we're sitting on the final id reflash. it is likely, but not guaranteed, that we actually succeeded with our changes.
		if (OptionalMessageDialog.isShowingMsg("ecmlink.final.firmware.msg")) {
			dialog = new OptionalMessageDialog(MainModel.getDefaultParentFrame(),"ecmlink.final.firmware.msg",
					ECMLinkResources.getResourceBundle());
			dialog.setDoCancel(false);
			DialogUtil.safeDispatchThreadCall(dialog, "open");
		}
	}
	
}
