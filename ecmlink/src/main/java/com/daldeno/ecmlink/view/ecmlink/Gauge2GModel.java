/*
 * Supplies AbstractGaugeModel with a fixed table of twelve gauge choices along with the record.
 * Each entry pairs a label with a record field name and two numbers. The table matches
 * Gauge1GModel's except for the RearO2 entry after FrontO2, and here the numbers are mostly
 * written as float literals.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.BaseRecord;

public class Gauge2GModel extends AbstractGaugeModel
{

    /**
     * OBDTimingAdv backs both Timing and WOTTiming, with different numbers.
     */
    static final ComboEntry[] baseComboEntries =
    {
	new ComboEntry(
				  "Stock",
				  "ByteAirVolPerRev",
				  0f,
				  256f),

	new ComboEntry(
				  "Coolant",
				  "OBDCoolantTemp",
			  30208,
				  2176f),

	new ComboEntry(
				  "HiCoolant",
				  "OBDCoolantTemp",
				  35072f,
				  3517.44f),

	new ComboEntry(
				  "Battery",
				  "RawBatVolts",
				  40960f,
				  1024f),

	new ComboEntry(
				  "FrontO2",
				  "OBDFrontO2",
				  0f,
				  312f),

	new ComboEntry(
				  "RearO2",
				  "OBDRearO2",
				  0f,
				  312f),

	new ComboEntry(
				  "LTFT",
				  "SelectedLTFTVal",
				  16384f,
				  512f),

	new ComboEntry(
				  "Knock",
				  "RawKnock",
				  0f,
				  1843.2f),

	new ComboEntry(
				  "TPS",
				  "RawThrotPos",
				  0f,
				  256f),

	new ComboEntry(
				  "Timing",
				  "OBDTimingAdv",
				  32768f,
				  640f),

	new ComboEntry(
				  "WOTTiming",
				  "OBDTimingAdv",
				  35328f,
				  1632f),

	new ComboEntry(
				  "ISCPosition",
				  "IdleSetting",
				  0,
				  512)
    };

    public Gauge2GModel(BaseRecord bassRecordTable)
    {
        super(bassRecordTable, baseComboEntries);
    }
}
