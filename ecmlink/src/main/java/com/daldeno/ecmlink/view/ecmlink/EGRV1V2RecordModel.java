/*
 * Binds the EGR settings of the EGR v1/v2 record to value models. Four flags come from single bits
 * of the EGRCtl field, and the thresholds are string or integer models. Speed, coolant and boost
 * thresholds get a units filter before tracking. The coolant and boost pairs are bound only when
 * the record has an EGRCoolLo field.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkRecordAdapter;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

class EGRV1V2RecordModel extends RecordModel {
    ValueModel mdlEnable, mdlNormal, mdlDisableOnClutch, mdlDisableOnRev;
    ValueModelPlug mdlRPMLo, mdlRPMHi, mdlLoadFactorLo, mdlLoadFactorHi;
    ValueModelPlug mdlTPSLo, mdlTPSHi, mdlKnckLo, mdlKnckHi;
    ValueModelPlug mdlSpdLo, mdlSpdHi, mdlCoolLo, mdlCoolHi;
    ValueModelPlug mdlBoostLo, mdlBoostHi;
    ValueModelPlug mdlStateChangeMillis;

	EGRV1V2RecordModel(RecordSet rs) {
        initialize( rs);
	}

	@Override
	protected void initAndTrackModels( Map rsMap) {
		BaseRecord rec = RecordSet.getRecord( ECMLinkRecordAdapter.EGR_V1V2RECORD_IDS, rsMap);

        // Each flag reads one of the top four bits of EGRCtl; with EGRCtl of 0xA0, bits 0x80 and
        // 0x20 are set, so enable and disable-on-clutch are true and the other two are false.
        mdlEnable = track( mdlEnable, rec.numberFieldAsBoolean("EGRCtl", 0x80));
        mdlNormal = track( mdlNormal, rec.numberFieldAsBoolean("EGRCtl", 0x40));
        mdlDisableOnClutch = track( mdlDisableOnClutch, rec.numberFieldAsBoolean("EGRCtl", 0x20));
        mdlDisableOnRev = track( mdlDisableOnRev, rec.numberFieldAsBoolean("EGRCtl", 0x10));
        
		mdlRPMLo = track( mdlRPMLo, rec.numberFieldAsIntegerString("EGRPrecRPMLo", 50));
		mdlRPMHi = track( mdlRPMHi, rec.numberFieldAsIntegerString("EGRPrecRPMHi", 50));
		mdlLoadFactorLo = track( mdlLoadFactorLo, rec.numberFieldAsString("EGRTBAVPRLo", 1));
		mdlLoadFactorHi = track( mdlLoadFactorHi, rec.numberFieldAsString("EGRTBAVPRHi", 1));
		mdlTPSLo = track( mdlTPSLo, rec.numberFieldAsString("EGRTPSLo"));
		mdlTPSHi = track( mdlTPSHi, rec.numberFieldAsString("EGRTPSHi"));
		// Unlike the fields above, the plug is stored directly, its units filter is installed, and
		// only then is it tracked with null as the previous model, the returned value being
		// ignored.
		mdlSpdLo = rec.numberFieldAsString("EGRSpeedLo");
		mdlSpdHi = rec.numberFieldAsString("EGRSpeedHi");
		UnitsHelper.installFilter(mdlSpdLo, "typeSpeedFromMPH");
		track(null, mdlSpdLo);
		UnitsHelper.installFilter(mdlSpdHi, "typeSpeedFromMPH");
		track(null, mdlSpdHi);
		mdlKnckLo = track( mdlKnckLo, rec.numberFieldAsString("EGRKnockLo"));
		mdlKnckHi = track( mdlKnckHi, rec.numberFieldAsString("EGRKnockHi"));
	
		// these fields don't always exist
		if(  rec.getField("EGRCoolLo") != null) {
			// Only EGRCoolLo is checked; EGRCoolHi and the two boost fields are expected to come
			// with it, and when it is absent all four models keep their earlier value, null on a
			// first build.
			mdlCoolLo = rec.numberFieldAsString("EGRCoolLo");
			mdlCoolHi = rec.numberFieldAsString("EGRCoolHi");
			UnitsHelper.installFilter(mdlCoolLo, "typeTemperatureFromF");
			track(null, mdlCoolLo);
			UnitsHelper.installFilter(mdlCoolHi, "typeTemperatureFromF");
			track(null, mdlCoolHi);
			mdlBoostLo = rec.numberFieldAsString("EGRBoostLo");
			mdlBoostHi = rec.numberFieldAsString("EGRBoostHi");
			UnitsHelper.installFilter(mdlBoostLo, "typeAirPressureFromPSIA");
			track(null, mdlBoostLo);
			UnitsHelper.installFilter(mdlBoostHi, "typeAirPressureFromPSIA");
			track(null, mdlBoostHi);
		}
		mdlStateChangeMillis = track( mdlStateChangeMillis, rec.numberFieldAsInteger( "EGRStateMillis", 5));
	}

	public static boolean canDisplay( Map rsMap) {
		return RecordSet.containsAnyRecordId( ECMLinkRecordAdapter.EGR_V1V2RECORD_IDS, rsMap);
	}
	
	@Override
	protected boolean isCompatibleWith( Map rsMap) {
		// Compatible whenever any EGR v1/v2 record id is present; unlike ECUIORecordModel, no
		// earlier record id is remembered or compared.
		return canDisplay(rsMap);
	}
}
