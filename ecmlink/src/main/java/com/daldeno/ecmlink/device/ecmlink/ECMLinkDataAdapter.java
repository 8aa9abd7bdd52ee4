/*
 * Supplies the ECMLink answers a DataAdapter needs: which captured locations a device always
 * reports, which alias candidates each device code gets, how device id strings in a file spec
 * become numeric codes, and the names of its converter package and device area. A location name
 * paired with a display name makes one alias candidate. Work that touches the live device, such as
 * checking device ids and pushing new alias assignments into the TOC, is handed to the
 * ECMLinkDeviceManager given at construction. The codes 1, 2, 3, 8, 16, 17, 24 and 32 appear both
 * in deviceIdFileSpecMap and in installAliasCandidates, so the two have to be kept in step.
 */
package com.daldeno.ecmlink.device.ecmlink;

import com.daldeno.ecmlink.device.data.DataAdapter;
import com.daldeno.ecmlink.device.data.Location;
import com.daldeno.ecmlink.util.BasicStrings;
import com.daldeno.ecmlink.util.ListUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ECMLinkDataAdapter extends DataAdapter {

    /**
     * Assigned location names; isAlwaysPresent matches them against Location.getAssignedName()
     * without regard to case, and the alias candidate arrays below pair some of them with display
     * names.
     */
    public static final String LOC_RawMPR = "RawMPR";
    public static final String LOC_InjOnTime = "InjOnTime";
    public static final String LOC_InjOnTimeReal = "InjOnTimeReal";
    public static final String LOC_InjOnTime640 = "InjOnTime640";
    public static final String LOC_LatestSpeed = "LatestSpeed";
    public static final String LOC_RawAirLoad= "RawAirLoad";
	public static final String LOC_AdjToolIgnDelay = "AdjToolIgnDelay";
    public static final String LOC_RawCoolantTemp = "RawCoolantTemp";
    public static final String LOC_RawIntakeTemp = "RawIntakeTemp";
    public static final String LOC_AvgAirVolPerRev = "AvgAirVolPerRev";
    public static final String LOC_TBMASFreqCorrection = "TBMASFreqCorrection";
    public static final String LOC_LogBits = "LogBits";
    public static final String LOC_LogLoad = "LogLoad";
    public static final String LOC_RawFrO2Volts = "RawFrO2Volts";

    public static final String LOC_ByteAirVolPerRev = "ByteAirVolPerRev";
    public static final String LOC_OBDCoolantTemp = "OBDCoolantTemp";
    public static final String LOC_RawBatVolts = "RawBatVolts";
    public static final String LOC_OBDFrontO2 = "OBDFrontO2";
    public static final String LOC_OBDRearO2 = "OBDRearO2";
    public static final String LOC_SelectedLTFTVal = "SelectedLTFTVal";
    public static final String LOC_RawKnock = "RawKnock";
    public static final String LOC_RawThrotPos = "RawThrotPos";
    public static final String LOC_OBDTimingAdv = "OBDTimingAdv";
    public static final String LOC_IdleSetting = "IdleSetting";
    public static final String LOC_OBDReadiness = "OBDReadiness";
    public static final String LOC_LTFT1 = "LTFuelTrim1";
    public static final String LOC_LTFT2 = "LTFuelTrim2";
    public static final String LOC_LTFT3 = "LTFuelTrim3";
	public static final String LOC_RawBaroPressInput = "RawBaroPressInput";
	public static final String LOC_RawEGRTemp = "RawEGRTemp"; // egr temp sensor on 93 v2 devices
    public static final String LOC_RawEGRTempInput = "RawEGRTempInput"; // egr temp sensor on 93 v3 and E3 devices
	public static final String LOC_RawIntakeTempInput = "RawIntakeTempInput";
    public static final String LOC_RawMDPSensor = "RawMDPSensor"; // MDP sensor on v1/v2 95 devices
    public static final String LOC_RawMDPSensorInput = "RawMDPSensorInput"; // MDP sensor on v3 95 devices
    public static final String LOC_RawFrO2VoltsInput = "RawFrO2VoltsInput";
    public static final String LOC_RawRrO2Volts = "RawRrO2Volts";    // only available on 95 v1-v2 devices
    public static final String LOC_RawRrO2VoltsInput = "RawRrO2VoltsInput";    // only available on 95 v3 devices
    public static final String LOC_RawCoolantTempInput = "RawCoolantTempInput"; // only on v3 devices


    public static final String DARECID_BaseGlobalInjScale = "inj-global-scale-e3-tbl";
    public static final String DARECID_BaseGlobalInjScale1GLite = "inj-global-scale-1glite-tbl";
    public static final String DARECID_OldInjScale = "inj-scale-e3-tbl";
    public static final String DARECID_InjBatteryAdjE3 = "inj-battery-adj-e3-lst";
    public static final String DARECID_InjBatteryAdj = "inj-battery-adj-lst";
    public static final String DARECID_InjBatteryAdjUsecs = "inj-battery-adj-usecs-lst";
    public static final String DARECID_AirVolConv = "air-vol-conv-e3-tbl";
    public static final String DARECID_AirVolCorr = "air-vol-corr-e3-tbl";
    public static final String DARECID_AirVolOffset = "air-vol-offset-e3-tbl";
    public static final String DARECID_AirVolFactor = "air-vol-factor-e3-tbl";
    public static final String DARECID_AirDensComp = "air-dens-comp-e3-tbl";
    public static final String DARECID_LoadScale = "load-scale-tbl";
    public static final String DARECID_LoadScaleShifted = "load-scale-shifted-tbl";
    public static final String DARECID_TimingMinOctLite = "timing-min-octane-e3-lite-tbl";
    public static final String DARECID_TimingMaxOctLite = "timing-max-octane-e3-lite-tbl";
    public static final String DARECID_OpenLoopMinOctLite = "openloop-min-octane-fuel-e3-lite-tbl";
    public static final String DARECID_OpenLoopMaxOctLite = "openloop-max-octane-fuel-e3-lite-tbl";
    public static final String DARECID_TimingMinOct = "timing-min-octane-tbl";
    public static final String DARECID_TimingMaxOct = "timing-max-octane-tbl";
    public static final String DARECID_OpenLoopMinOct = "openloop-min-octane-fuel-dsm-tbl";
    public static final String DARECID_OpenLoopMaxOct = "openloop-max-octane-fuel-dsm-tbl";

    /**
     * Converter keys; each carries the same "ecmx" segment that getDeviceAreaName returns.
     */
    public static final String CONV_MAFRaw = "conv.ecmx.mafraw";
    public static final String CONV_ClosedLoop = "conv.ecmx.closedloop";
    public static final String CONV_TPSVolts = "conv.ecmx.tpsvolts";

    /**
     * Names a V3 device is treated as always reporting; the E3 list is chosen when
     * ECMLinkDeviceMap.isEVO3Device is true. Both lists hold the same sixteen names, so a name
     * added to only one changes the answer for only that family.
     */
    public static final String[] ALWAYS_PRESENT_E3_V3_LOCNAMES = {
        LOC_RawMPR, LOC_InjOnTime, LOC_InjOnTimeReal, LOC_InjOnTime640, LOC_LatestSpeed,
        LOC_RawAirLoad, LOC_AdjToolIgnDelay, LOC_RawKnock, LOC_RawFrO2Volts, LOC_RawIntakeTemp,
        LOC_RawCoolantTemp, LOC_RawThrotPos, LOC_AvgAirVolPerRev, LOC_TBMASFreqCorrection,
        LOC_LogBits, LOC_LogLoad
    };

    public static final String[] ALWAYS_PRESENT_V3_LOCNAMES = {
        LOC_RawMPR, LOC_InjOnTime, LOC_InjOnTimeReal, LOC_InjOnTime640, LOC_LatestSpeed,
        LOC_RawAirLoad, LOC_AdjToolIgnDelay, LOC_RawKnock, LOC_RawFrO2Volts, LOC_RawIntakeTemp,
        LOC_RawCoolantTemp, LOC_RawThrotPos, LOC_AvgAirVolPerRev, LOC_TBMASFreqCorrection,
        LOC_LogBits, LOC_LogLoad
    };

    /**
     * Display names paired with locations in the alias candidate arrays; the same location,
     * RawEGRTempInput, is shown as EGR Temp for codes 17 and 24 and as Exh Temp for code 32.
     */
    public static final String DISPLAY_NAME_EGR_TEMP = "EGR Temp"; // applies to 93 v2-v3 devices
    public static final String DISPLAY_NAME_EXH_TEMP = "Exh Temp"; // applies to E3 devices
    public static final String DISPLAY_NAME_FRONT_O2 = "Front O2";
    public static final String DISPLAY_NAME_INTAKE_TEMP = "Intake temp";
    public static final String DISPLAY_NAME_BARO = "Baro";
    public static final String DISPLAY_NAME_REAR_O2 = "Rear O2"; // reported on 95 v1-v3 devices
    public static final String DISPLAY_NAME_MDP = "MDP";
    public static final String DISPLAY_NAME_COOLANT_TEMP = "Coolant temp";

    private final ECMLinkDeviceManager deviceManager;

    //
    // maps the deviceIds returned to the device file spec:
    //
    static final Map deviceIdFileSpecMap =
        new HashMap();
    static {
        // Keys are the device id strings that may appear in a file spec and values are the decimal
        // device codes, so "93v3lite" maps to "24"; the map is filled once when the class loads.
        deviceIdFileSpecMap.put("95v1", Integer.toString(1));
        deviceIdFileSpecMap.put("95v2", Integer.toString(2));
        deviceIdFileSpecMap.put("95v3", Integer.toString(3));
        deviceIdFileSpecMap.put("95v3lite", Integer.toString(8));
        deviceIdFileSpecMap.put("93v2", Integer.toString(16));
        deviceIdFileSpecMap.put("93v3", Integer.toString(17));
        deviceIdFileSpecMap.put("93v3lite", Integer.toString(24));
        deviceIdFileSpecMap.put("evo3", Integer.toString(32));
    }

    /**
     * Each candidate array alternates a location name with its display name, so an entry is added
     * by adding both halves of a pair to keep the alternation.
     */
    private static final String[] DSMLINK_95_V1_ALIAS_CANDIDATES = {
        LOC_RawMDPSensor, DISPLAY_NAME_MDP,
        LOC_RawRrO2Volts, DISPLAY_NAME_REAR_O2
    };
    /**
     * Extends the first list with the baro and intake temp inputs.
     */
    private static final String[] DSMLINK_95_V2_ALIAS_CANDIDATES = {
        LOC_RawMDPSensor, DISPLAY_NAME_MDP,
        LOC_RawRrO2Volts, DISPLAY_NAME_REAR_O2,
		LOC_RawBaroPressInput, DISPLAY_NAME_BARO,
		LOC_RawIntakeTempInput, DISPLAY_NAME_INTAKE_TEMP

    };
    /**
     * Uses the Input locations in place of RawMDPSensor and RawRrO2Volts and adds front O2 and
     * coolant temp; installed for both code 3 and code 8.
     */
    private static final String[] DSMLINK_95_V3_ALIAS_CANDIDATES = {
        LOC_RawMDPSensorInput, DISPLAY_NAME_MDP,
        LOC_RawFrO2VoltsInput, DISPLAY_NAME_FRONT_O2,
        LOC_RawRrO2VoltsInput, DISPLAY_NAME_REAR_O2,
		LOC_RawBaroPressInput, DISPLAY_NAME_BARO,
		LOC_RawIntakeTempInput, DISPLAY_NAME_INTAKE_TEMP,
        LOC_RawCoolantTempInput, DISPLAY_NAME_COOLANT_TEMP
    };
    /**
     * The only list here that pairs RawFrO2Volts rather than RawFrO2VoltsInput with Front O2.
     */
    private static final String[] DSMLINK_93_V2_ALIAS_CANDIDATES = {
        LOC_RawEGRTemp, DISPLAY_NAME_EGR_TEMP,
        LOC_RawFrO2Volts, DISPLAY_NAME_FRONT_O2,
		LOC_RawBaroPressInput, DISPLAY_NAME_BARO,
		LOC_RawIntakeTempInput, DISPLAY_NAME_INTAKE_TEMP
    };
    /**
     * Shared by codes 17 and 24.
     */
    private static final String[] DSMLINK_93_V3_ALIAS_CANDIDATES = {
        LOC_RawEGRTempInput, DISPLAY_NAME_EGR_TEMP,
        LOC_RawFrO2VoltsInput, DISPLAY_NAME_FRONT_O2,
        LOC_RawBaroPressInput, DISPLAY_NAME_BARO,
        LOC_RawIntakeTempInput, DISPLAY_NAME_INTAKE_TEMP,
        LOC_RawCoolantTempInput, DISPLAY_NAME_COOLANT_TEMP
    };
    /**
     * Same locations as the 93 v3 list; only the EGR input's display name differs.
     */
    private static final String[] DSMLINK_E3_ALIAS_CANDIDATES = {
        LOC_RawEGRTempInput, DISPLAY_NAME_EXH_TEMP,
        LOC_RawFrO2VoltsInput, DISPLAY_NAME_FRONT_O2,
        LOC_RawBaroPressInput, DISPLAY_NAME_BARO,
        LOC_RawIntakeTempInput, DISPLAY_NAME_INTAKE_TEMP,
        LOC_RawCoolantTempInput, DISPLAY_NAME_COOLANT_TEMP
    };

    /**
     * The manager is kept for the delegating calls below and, being final, is never replaced.
     */
    ECMLinkDataAdapter(ECMLinkDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * Devices that are not V3 get true for every location. For a V3 device the location's assigned
     * name has to appear, ignoring case, in the list for its family: a V3 location named
     * "rawknock" counts as always present, while "RawBatVolts" does not.
     */
    public boolean isAlwaysPresent(int deviceId, Location location) {
        boolean result = true;
        boolean isV3Device = ECMLinkDeviceMap.isV3Device(deviceId);
        if (isV3Device) {
            boolean isE3Device = ECMLinkDeviceMap.isEVO3Device(deviceId);
            final String[] namesToCheck =
                isE3Device ? ALWAYS_PRESENT_E3_V3_LOCNAMES : ALWAYS_PRESENT_V3_LOCNAMES;
            result = ListUtil.isInListNoCase(location.getAssignedName(), namesToCheck);
        }
        return result;
    }

    /**
     * The device id, the id of the TOC the assignments came from and the assignments list all pass
     * unchanged to the manager.
     */
    protected void newAliasAssignments(
        int deviceId,
        int sourceTOCId,
        List aliasAssignments) {
        //  Tell the device manager about the newly assigned
        //  aliases.

        deviceManager.updateTOCWithNewAliasAssignments(
            deviceId, sourceTOCId, aliasAssignments);
    }

    /**
     * Built from the runtime class, so for this class it yields
     * com.daldeno.ecmlink.device.ecmlink.converter, while a subclass in another package would get
     * its own package's converter subpackage.
     */
    public String getConverterPackageName() {
        return getClass().getPackage().getName() + ".converter";
    }

    public String getDeviceAreaName() {
        return "ecmx";
    }

    public String getDeviceFullName() {
        return "ECMLink";
    }

    /**
     * Support is decided by the manager, not by the codes in deviceIdFileSpecMap.
     */
    public boolean supportsDeviceId(int deviceId) {
        return deviceManager.supportsDeviceId(deviceId);
    }

    /**
     * Hands the spec to BasicStrings.replaceAll together with deviceIdFileSpecMap, whose keys are
     * device id strings and whose values are decimal codes.
     */
    public String adjustFileSpec(String fileSpec) {
        return BasicStrings.replaceAll(fileSpec, deviceIdFileSpecMap);
    }


    //  Install the known alias candidates for ECMLink devices:
    protected synchronized void installAliasCandidates(Map aliasMap) {
        // Runs synchronized on this adapter while all eight codes are installed into aliasMap
        // through the inherited three-argument overload; codes 8 and 24 reuse the 95 v3 and 93 v3
        // lists.
        installAliasCandidates(
            1,
            aliasMap,
            DSMLINK_95_V1_ALIAS_CANDIDATES);
        installAliasCandidates(
            2,
            aliasMap,
            DSMLINK_95_V2_ALIAS_CANDIDATES);
        installAliasCandidates(
            3,
            aliasMap,
            DSMLINK_95_V3_ALIAS_CANDIDATES);
        installAliasCandidates(
            8,
            aliasMap,
            DSMLINK_95_V3_ALIAS_CANDIDATES);
        installAliasCandidates(
            16,
            aliasMap,
            DSMLINK_93_V2_ALIAS_CANDIDATES);
        installAliasCandidates(
            17,
            aliasMap,
            DSMLINK_93_V3_ALIAS_CANDIDATES);
        installAliasCandidates(
            24,
            aliasMap,
            DSMLINK_93_V3_ALIAS_CANDIDATES);
        installAliasCandidates(
            32,
            aliasMap,
            DSMLINK_E3_ALIAS_CANDIDATES);
    }
}
