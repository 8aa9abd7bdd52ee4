/*
 * Supplies AbstractGaugeModel with a fixed table of eleven gauge choices along with the record.
 * Each ComboEntry pairs a label with a record field name and two numbers. A field can back more
 * than one entry with different numbers, as OBDCoolantTemp does for Coolant and HiCoolant.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.BaseRecord;

public class Gauge1GModel extends AbstractGaugeModel
{

    /**
     * Shared by every instance; entries are passed in this array order.
     */
    static final ComboEntry[] baseComboEntries =
    {
	new ComboEntry(
				  "Stock",
				  "ByteAirVolPerRev",
				  0,
				  256),

	new ComboEntry(
				  "Coolant",
				  "OBDCoolantTemp",
			  30208,
				  2176f),

	new ComboEntry(
				  "HiCoolant",
				  "OBDCoolantTemp",
				  35072,
				  3517.44f),

	new ComboEntry(
				  "Battery",
				  "RawBatVolts",
				  40960,
				  1024),

	new ComboEntry(
				  "FrontO2",
				  "OBDFrontO2",
				  0,
				  312),

	new ComboEntry(
				  "LTFT",
				  "SelectedLTFTVal",
				  16384,
				  512),

	new ComboEntry(
				  "Knock",
				  "RawKnock",
				  0,
				  1843.2f),

	new ComboEntry(
				  "TPS",
				  "RawThrotPos",
				  0,
				  256),

	new ComboEntry(
				  "Timing",
				  "OBDTimingAdv",
				  32768,
				  640f),

	new ComboEntry(
				  "WOTTiming",
				  "OBDTimingAdv",
				  35328,
				  1632),

	new ComboEntry(
				  "ISCPosition",
				  "IdleSetting",
				  0,
				  512)
    };

    Gauge1GModel(BaseRecord bassRecordTable)
    {
        super(bassRecordTable, baseComboEntries);
    }
}
