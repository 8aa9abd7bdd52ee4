/*
 * Turns the stored diagnostic trouble codes (DTCs) of a connected Mitsu ECM into numeric codes and
 * text descriptions, and clears them. The static block builds three tables once. One table maps
 * codes to descriptions and is shared by both ECM families. Two tables map single-bit masks to
 * codes, one for each family. The family is taken from the top byte of the device id: 0x7F selects
 * the E931 table and 0x7E selects the EB23 table. getDTCList reads status bytes through the
 * manager, packs them into one int and hands it to the private overload, which tests each mask in
 * the family's table.
 */
package com.daldeno.ecmlink.device.mitsu;

import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.exception.DeviceIncompatibleException;
import com.daldeno.ecmlink.device.exception.DeviceInvalidStateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MitsuDTC {
	/**
	 * Returned by getDTCDesc when the device family is not recognised or the code has no entry in
	 * the description table.
	 */
	public static final String NOT_FOUND_DESC = "DTC not found in lookup table"; 

	/**
	 * These codes are the keys of mutDescTbl and the values of both mask tables; codes 21 and 85
	 * carry the same description text.
	 */
	private static final int MUT_FAILURE_O2S_FRONT = 17;
	private static final int MUT_FAILURE_AIR_FLOW = 18;
	private static final int MUT_FAILURE_INTAKE_AIR_TEMP = 19;
	private static final int MUT_FAILURE_THROTTLE_POS = 20;
	private static final int MUT_FAILURE_IDLE_AIR_CONTROL_ALT = 21;
	private static final int MUT_FAILURE_ENGINE_COOLANT_TEMP = 33;
	private static final int MUT_FAILURE_CRANKSHAFT_POS = 34;
	private static final int MUT_FAILURE_CAMSHAFT_POS = 35;
	private static final int MUT_FAILURE_VEHICLE_SPEED = 36;
	private static final int MUT_FAILURE_BAROMETRIC_PRESSURE = 37;
	private static final int MUT_FAILURE_KNOCK_SENSOR = 49;
	private static final int MUT_FAILURE_BASE_IGN_TIMING = 54;
	private static final int MUT_FAILURE_INJECTOR = 65;
	private static final int MUT_FAILURE_FUEL_PUMP = 66;
	private static final int MUT_FAILURE_EGR_VALVE = 67;
	private static final int MUT_FAILURE_IGNITION_COIL = 68;
	private static final int MUT_FAILURE_IDLE_AIR_CONTROL = 85;
	private static final int MUT_FAILURE_O2S_REAR = 89;
	private static final int MUT_FAILURE_ATT_TORQUE_REDUCT = 97;
	private static final int MUT_FAILURE_CATALYTIC_CONVERTER = 100;
	private static final int MUT_FAILURE_TC_VACUUM_SOLENOID = 113;
	private static final int MUT_FAILURE_TC_VENT_SOLENOID = 114;
	
	/**
	 * Maps an Integer code to its String description.
	 */
	private static final Hashtable mutDescTbl = new Hashtable();
	/**
	 * Maps an Integer single-bit mask to an Integer code; these masks only cover the low 16 bits
	 * of the packed value, which are the two bytes read for 0x7F devices.
	 */
	private static final Hashtable e931MutMaskTbl = new Hashtable();
	/**
	 * Masks here reach bit 23 because three bytes are read for 0x7E devices.
	 */
	private static final Hashtable eb23MutMaskTbl = new Hashtable();

	static {
		// descriptions shared by both ECM types

		mutDescTbl.put(new Integer(MUT_FAILURE_O2S_FRONT),
				"02 sensor circuit malfunction (front)");
		mutDescTbl.put(new Integer(MUT_FAILURE_AIR_FLOW),
				"Volume air flow circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_INTAKE_AIR_TEMP),
				"Intake air temperature circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_THROTTLE_POS),
				"Throttle position circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_IDLE_AIR_CONTROL_ALT),
				"Idle air control malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_ENGINE_COOLANT_TEMP),
				"Engine coolant temperature circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_CRANKSHAFT_POS),
				"Crankshaft position sensor circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_CAMSHAFT_POS),
				"Camshaft position sensor circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_VEHICLE_SPEED),
				"Vehicle speed sensor malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_BAROMETRIC_PRESSURE),
				"Barometric pressure circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_KNOCK_SENSOR),
				"Knock sensor 1 circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_BASE_IGN_TIMING),
				"Base ignition timing signal malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_INJECTOR),
				"Injector circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_FUEL_PUMP),
				"Fuel pump circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_EGR_VALVE),
				"EGR circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_IGNITION_COIL),
				"Ignition circuit malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_IDLE_AIR_CONTROL),
				"Idle air control malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_O2S_REAR),
				"02 sensor circuit malfunction (rear)");
		mutDescTbl.put(new Integer(MUT_FAILURE_ATT_TORQUE_REDUCT),
				"A/T torque reduction signal malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_CATALYTIC_CONVERTER),
				"Catalytic converter efficiency malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_TC_VACUUM_SOLENOID),
				"Traction control vacuum solenoid malfunction");
		mutDescTbl.put(new Integer(MUT_FAILURE_TC_VENT_SOLENOID),
				"Traction control ventilation solenoid malfunction");
		
		// bit mask lookups for E931 ECMs

		e931MutMaskTbl.put(new Integer(0x100), new Integer(MUT_FAILURE_O2S_FRONT));
		e931MutMaskTbl.put(new Integer(0x200), new Integer(MUT_FAILURE_AIR_FLOW));
		e931MutMaskTbl.put(new Integer(0x400), new Integer(MUT_FAILURE_INTAKE_AIR_TEMP));
		e931MutMaskTbl.put(new Integer(0x800), new Integer(MUT_FAILURE_THROTTLE_POS));
		e931MutMaskTbl.put(new Integer(0x2000), new Integer(MUT_FAILURE_ENGINE_COOLANT_TEMP));
		e931MutMaskTbl.put(new Integer(0x4000), new Integer(MUT_FAILURE_CRANKSHAFT_POS));
		e931MutMaskTbl.put(new Integer(0x8000), new Integer(MUT_FAILURE_CAMSHAFT_POS));
		e931MutMaskTbl.put(new Integer(0x1), new Integer(MUT_FAILURE_VEHICLE_SPEED));
		e931MutMaskTbl.put(new Integer(0x2), new Integer(MUT_FAILURE_BAROMETRIC_PRESSURE));
		e931MutMaskTbl.put(new Integer(0x4), new Integer(MUT_FAILURE_KNOCK_SENSOR));
		e931MutMaskTbl.put(new Integer(0x8), new Integer(MUT_FAILURE_INJECTOR));
		e931MutMaskTbl.put(new Integer(0x10), new Integer(MUT_FAILURE_FUEL_PUMP));
		e931MutMaskTbl.put(new Integer(0x20), new Integer(MUT_FAILURE_EGR_VALVE));
		e931MutMaskTbl.put(new Integer(0x40), new Integer(MUT_FAILURE_IGNITION_COIL));
		
		// bit mask lookups for EB23 ECMs

		eb23MutMaskTbl.put(new Integer(0x10000), new Integer(MUT_FAILURE_O2S_FRONT));
		eb23MutMaskTbl.put(new Integer(0x20000), new Integer(MUT_FAILURE_AIR_FLOW));
		eb23MutMaskTbl.put(new Integer(0x40000), new Integer(MUT_FAILURE_INTAKE_AIR_TEMP));
		eb23MutMaskTbl.put(new Integer(0x80000), new Integer(MUT_FAILURE_THROTTLE_POS));
		eb23MutMaskTbl.put(new Integer(0x100000), new Integer(MUT_FAILURE_IDLE_AIR_CONTROL));
		eb23MutMaskTbl.put(new Integer(0x200000), new Integer(MUT_FAILURE_ENGINE_COOLANT_TEMP));
		eb23MutMaskTbl.put(new Integer(0x400000), new Integer(MUT_FAILURE_CRANKSHAFT_POS));
		eb23MutMaskTbl.put(new Integer(0x800000), new Integer(MUT_FAILURE_CAMSHAFT_POS));
		eb23MutMaskTbl.put(new Integer(0x100), new Integer(MUT_FAILURE_VEHICLE_SPEED));
		eb23MutMaskTbl.put(new Integer(0x200), new Integer(MUT_FAILURE_BAROMETRIC_PRESSURE));
		eb23MutMaskTbl.put(new Integer(0x400), new Integer(MUT_FAILURE_KNOCK_SENSOR));
		eb23MutMaskTbl.put(new Integer(0x800), new Integer(MUT_FAILURE_INJECTOR));
		eb23MutMaskTbl.put(new Integer(0x2000), new Integer(MUT_FAILURE_EGR_VALVE));
		eb23MutMaskTbl.put(new Integer(0x4000), new Integer(MUT_FAILURE_IGNITION_COIL));
		eb23MutMaskTbl.put(new Integer(0x8000), new Integer(MUT_FAILURE_BASE_IGN_TIMING));
		eb23MutMaskTbl.put(new Integer(0x4), new Integer(MUT_FAILURE_ATT_TORQUE_REDUCT));
		eb23MutMaskTbl.put(new Integer(0x80), new Integer(MUT_FAILURE_O2S_REAR));
	}
	
	/**
	 * Gets list of enabled stored DTCs for the specified device.
	 * @param mgr an active device manager with a connected device
	 */
	public static List getDTCList(MitsuDeviceManager mgr)
	 	throws IOException, DeviceException {
		
		// read bytes of data that represent the DTCs

		int dtcOffsets[] = new int[4]; Arrays.fill(dtcOffsets, -1);
		
		int cDevId = mgr.getConnectedDeviceId();
		// Keeps only the top byte, so 0x7F123456 becomes 0x7F000000 and the lower bytes play no
		// part in choosing offsets or tables.
		int baseDevId = cDevId & ~0xFFFFFF;
		int cDefId = mgr.getConnectedDefinitionID();
		
		// Index 0 becomes the lowest byte of the packed value, so for this family the byte at 0x3C
		// fills bits 0-7 and the byte at 0x3B fills bits 8-15.
		if (baseDevId == 0x7F000000) {
			dtcOffsets[1] = 0x3B;
			dtcOffsets[0] = 0x3C;
		} else if (baseDevId == 0x7E000000) {
			dtcOffsets[2] = 0x3B;
			dtcOffsets[1] = 0x3C;
			dtcOffsets[0] = 0x3D;
		}
		
		int dtcBits = 0;
		
		// m runs 1, 0x100, 0x10000, 0x1000000, which places each byte in its own byte of dtcBits;
		// offsets left at -1 are skipped, so an unknown family reads nothing and ends with an
		// empty list. Example for 0x7F: 0x3C gives 0x05 and 0x3B gives 0x01, so dtcBits is 0x0105
		// and the codes found are 36, 49 and 17.
		for (int b = 0, m = 1; b < 4; b++, m = m * 0x100) {
			if (dtcOffsets[b] != -1) {
				dtcBits |= m * mgr.readData(dtcOffsets[b], false);
			}
		}

		// lookup and return stored DTCs
		
		return getDTCList(baseDevId, cDefId, dtcBits);
	}
	
	/**
	 * Clears the current DTCs for the specified device.
	 * @param mgr a device manager with a connected device
	 */
	public static void clearDTCs(MitsuDeviceManager mgr)
		throws IOException, DeviceException {
		
		// A null result means there is no clear command for this device id and leads to the
		// incompatibility exception below.
		MitsuCommand cmd = MitsuCommandMgr.createDTCClearCommand(
				mgr.getConnectedDeviceId());
		
		if (cmd != null) {
			// Only a response byte of 0xFF counts as failure; any other response value is taken as
			// success.
			if (mgr.sendCommand(cmd).getResponseData() == 0xFF) {
				throw new DeviceInvalidStateException(
						"Clear codes failed.  Perhaps engine is running?");
			}
		} else {
			throw new DeviceIncompatibleException(
					"Undefined clear DTC command for connected device");
		}
	}

	/**
	 * Gets a description for the provided DTC code.
	 * @param devId the connected device's ID
	 * @param defId the connected device's active definition ID
	 * @param code the DTC code
	 */
	public static String getDTCDesc(int devId, int defId, Integer code) {

		String desc = NOT_FOUND_DESC;
		
		// Reduces the id to its top byte, the same way getDTCList does, before choosing a table.
		Hashtable descTbl = lookupDescTbl(
				devId & ~0xFFFFFF, 
				defId);
		
		// Hashtable.get throws NullPointerException for a null key, so code must be non-null
		// whenever the family is recognised.
		if (descTbl != null) desc = (String) descTbl.get(code);
		// Covers codes that have no description, for example a code from neither family's table.
		if (desc == null) desc = NOT_FOUND_DESC; 
		
		return desc;
	}

	/**
	 * Gets array of all possible DTC descriptions for the 
	 * specified connected device id and definition id.
	 * @param devId a connected device ID
	 * @param defId a connected device definition ID
	 * @return an array of descriptions
	 */
	public static Object[] getDTCDescs(int devId, int defId) {
		// The device id's top byte must be 0x7F or 0x7E; for any other value descTbl is null and
		// the next line throws NullPointerException.
		Hashtable descTbl = lookupDescTbl(
				devId & ~0xFFFFFF, 
				defId);
		// Both families share one table, so they get the same array. Its order follows Hashtable
		// iteration rather than code order, and the shared idle air control text appears twice.
		return new ArrayList(descTbl.values()).toArray();
	}
	
	/**
	 * Both recognised families return the same shared description table.
	 */
	private static Hashtable lookupDescTbl(int cDevId, int cDefId) {
		
		Hashtable descTbl = null;
		
		if (cDevId == 0x7F000000
				|| cDevId == 0x7E000000) {
			descTbl = mutDescTbl;
		}
		
		return descTbl;		
	}

	/**
	 * Returns codes in Hashtable key iteration order, not sorted by bit or code; with bits 0 or an
	 * unknown family the list is empty.
	 */
	private static List getDTCList(int baseDevId, int defId, int bits) {

		// lookup stored DTCs based on bit masks 
		
		List dtcs = new ArrayList();
		Hashtable maskTbl = null;
		
		if (baseDevId == 0x7F000000) {
			maskTbl = e931MutMaskTbl;
		} else
		if (baseDevId == 0x7E000000) {
			maskTbl = eb23MutMaskTbl;
		}
		
		if (maskTbl != null) {
			for (Iterator tblIter = maskTbl.keySet().iterator();
				tblIter.hasNext();) {

				int mask = ((Integer) tblIter.next()).intValue();
				// Every mask has exactly one bit set, so this test is true when that status bit is
				// set.
				if ((bits & mask) == mask) {
					dtcs.add(maskTbl.get(new Integer(mask)));
				}
			}
		}
		
		return dtcs;
	}
}
