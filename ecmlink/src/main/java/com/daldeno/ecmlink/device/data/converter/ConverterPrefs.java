/*
 * Holds the vehicle, fuel and smoothing settings that converters read, each stored as a float
 * under a string key in a DataPreferences. Every setting pairs a key constant and a default
 * constant with a static getter that calls getFloat, passing that default as the fallback. The
 * matching add...EditPrefs methods build TextEditPref editors from the same preferences, key and
 * default, then set a label, help text and unit, install range and number filters, and append the
 * editors to a list the caller supplies. Only displacement also has a setter that writes straight
 * back through putFloat.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.TextEditPref;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.model.UnitsModel;

import java.util.List;

/**
 * No instance is ever needed: every member is static, and each call is handed the DataPreferences
 * to read or edit.
 */
public final
class
ConverterPrefs
{
    /*
     * Used to keep track of the altitude for estimating atmospheric pressure.
     */

    public static
    final
    String PREFS_KEY_ALTITUDE_FEET
            = "altitude";

    /**
     * Zero feet, which is inside the editor's clip range of -500 to 20000.
     */
    public static
    final
    float DEFAULT_ALTITUDE_FEET
            = 0.0F;

    // Convenience method.
    public static final float getAltitudeFeet(DataPreferences aDefaultDataPrefs)
    {
        // Reads the same key the altitude editor is built on, with DEFAULT_ALTITUDE_FEET as the
        // fallback.
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_ALTITUDE_FEET,
                                          ConverterPrefs.DEFAULT_ALTITUDE_FEET);
    }

    /**
     * Appends exactly one editor to aEditPrefsSections; the list is changed in place and nothing
     * is returned.
     */
    public static final void addAltitudeEditPrefs(List aEditPrefsSections,
                                                         DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        // The editor gets the same preferences, key and default that getAltitudeFeet uses, so the
        // two stay tied to one stored value.
        now = new TextEditPref(aDefaultDataPrefs,
                               ConverterPrefs.PREFS_KEY_ALTITUDE_FEET,
                               ConverterPrefs.DEFAULT_ALTITUDE_FEET);

        // The unit argument is null here because the unit text is set later from UnitsHelper, once
        // the distance filter is attached.
        now.set("Altitude", "Current altitude for estimation of atmospheric pressure", null);
        // The clip range is installed before the units filter, so -500 and 20000 are in the same
        // terms as DEFAULT_ALTITUDE_FEET.
        now.installClipFilter(-500.0F, 20000.0F);
        // The type string typeDistanceFromFeet must match the one passed to getUnitsLabel below,
        // or the shown label would not fit the converted value.
        UnitsHelper.addFilter(now.getFilteredModel(), "typeDistanceFromFeet");
        // Altitude always gets 0 here, whatever distance unit is selected, unlike the injector and
        // pressure editors, which pick this argument from UnitsModel.
        now.installFinalNumberFilter(0);
        now.setUnitText(UnitsHelper.getUnitsLabel("typeDistanceFromFeet"));
        aEditPrefsSections.add(now);
    }



    /*
     * Used to keep track of the fuel-injector configuration.
     */

    public static
    final
    String PREFS_KEY_INJECTOR_SIZE_CC_PER_MIN
            = "injsize";

    /**
     * The flow-rate help text refers to 43.5 psi, which is also DEFAULT_FUELPRESSURE_PSIG, so the
     * two defaults describe the same operating point.
     */
    public static
    final
    float DEFAULT_INJECTOR_SIZE_CC_PER_MIN
            = 450.0F;

    /**
     * Falls back to 450 when the preferences supply the default; the editor for this key lets it
     * be entered between 260 and 2200.
     */
    public static final float getInjectorSizeCcPerMin(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_INJECTOR_SIZE_CC_PER_MIN,
                                          ConverterPrefs.DEFAULT_INJECTOR_SIZE_CC_PER_MIN);
    }



    /**
     * Edited in the same group as injector size, through addInjectorSizeEditPrefs, and not in an
     * editor of its own.
     */
    public static
    final
    String PREFS_KEY_INJECTOR_DEADTIME_ADJ_USECS
            = "injdeadtimeadj";

    /**
     * Zero means no change from stock deadtime, as the editor's help text puts it; the editor
     * allows -2000 to 2000.
     */
    public static
    final
    float DEFAULT_INJECTOR_DEADTIME_ADJ_USECS
            = 0.0F;

    /**
     * Returns the adjustment with 0 as the fallback, so an unset value adds nothing.
     */
    public static final float getInjectorDeadTimeAdjUsecs(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_INJECTOR_DEADTIME_ADJ_USECS,
                                          ConverterPrefs.DEFAULT_INJECTOR_DEADTIME_ADJ_USECS);
    }



    /**
     * Edited together with the injector settings inside addInjectorSizeEditPrefs.
     */
    public static
    final
    String PREFS_KEY_FUELPRESSURE_PSIG
            = "fuelpressure";

    /**
     * Matches the 43.5 psi reference quoted in the injector flow-rate help text; the editor allows
     * 25 to 60.
     */
    public static
    final
    float DEFAULT_FUELPRESSURE_PSIG
            = 43.5F;

    /**
     * Falls back to 43.5 when the preferences supply the default.
     */
    public static final float getFuelPressurePsig(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_FUELPRESSURE_PSIG,
                                          ConverterPrefs.DEFAULT_FUELPRESSURE_PSIG);
    }


    /**
     * Builds three editors and appends them in a fixed order: flow rate, deadtime adjustment, then
     * fuel pressure.
     */
    public static
    final
    void
    addInjectorSizeEditPrefs(List aEditPrefsSections,
                             DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs,
                               ConverterPrefs.PREFS_KEY_INJECTOR_SIZE_CC_PER_MIN,
                               ConverterPrefs.DEFAULT_INJECTOR_SIZE_CC_PER_MIN);

        now.set("Injector flow rate",
                "Effective injector flow rate at 43.5 psi; may not match injector size",
                null);
        // Installed before the fuel-flow units filter, so 260 to 2200 is in the same terms as the
        // 450 default, which it contains.
        now.installClipFilter(260.0F, 2200.0F);

        // The type string typeFuelFlowFromCCPM is used again for the unit label below; the two
        // must stay the same.
        UnitsHelper.addFilter(now.getFilteredModel(), "typeFuelFlowFromCCPM");
        // The singleton is read once, when the editor is built, so the argument picked below
        // reflects the injector unit selected at that moment, not one chosen later.
        final UnitsModel unitsModel
                = UnitsModel.getInstance();
        // With the cc/min injector index selected the final number filter gets 0; any other
        // injector size unit gives 1.
        now.installFinalNumberFilter((UnitsModel.INDEX_INJECTOR_SIZE_CCPMIN
                                              .equals(unitsModel.getInjectorSizeIndex())) ? 0 : 1);
        now.setUnitText(UnitsHelper.getUnitsLabel("typeFuelFlowFromCCPM"));
        aEditPrefsSections.add(now);


        // The deadtime editor has no units filter, so its unit text is the fixed microseconds
        // label passed to set.
        final TextEditPref activeNow;
        activeNow = new TextEditPref(aDefaultDataPrefs,
                                     ConverterPrefs.PREFS_KEY_INJECTOR_DEADTIME_ADJ_USECS,
                                     ConverterPrefs.DEFAULT_INJECTOR_DEADTIME_ADJ_USECS);

        activeNow.set("Deadtime adj",
                      "Deadtime adjustment used for these injectors (above stock)",
                      "\u00B5secs");
        // One call gives the range -2000 to 2000 and final argument 0; fields without unit
        // conversion use this single call in place of separate clip, units and number filters.
        activeNow.installFinalClipFilter(-2000.0F, 2000.0F, 0);
        aEditPrefsSections.add(activeNow);


        final TextEditPref fp_now;
        fp_now = new TextEditPref(aDefaultDataPrefs,
                                  ConverterPrefs.PREFS_KEY_FUELPRESSURE_PSIG,
                                  ConverterPrefs.DEFAULT_FUELPRESSURE_PSIG);

        fp_now.set("Fuel pressure", "Base fuel pressure", null);
        // Installed before the fluid-pressure units filter; 25 to 60 contains the 43.5 default.
        fp_now.installClipFilter(25.0F, 60.0F);
        UnitsHelper.addFilter(fp_now.getFilteredModel(), "typeFluidPressureFromPSIG");
        // The same singleton as unitsModel above, read again for the fluid-pressure selection at
        // build time.
        final UnitsModel unitsModel2
                = UnitsModel.getInstance();
        // With kPa selected the final number filter gets 0; any other fluid-pressure unit gives 1.
        fp_now.installFinalNumberFilter((UnitsModel.INDEX_FLUID_PRESSURE_KPA
                                                 .equals(unitsModel2.getFluidPressureIndex())) ? 0 : 1);
        fp_now.setUnitText(UnitsHelper.getUnitsLabel("typeFluidPressureFromPSIG"));
        aEditPrefsSections.add(fp_now);
    }



    /*
     * Used to account for discrepancy between computed and actual measured fuel flow.
     */

    public static
    final
    String PREFS_KEY_FUELFLOW_FACTOR
            = "fuelflowfactor";

    /**
     * 1.0 leaves the computed fuel flow unscaled, as the editor's help text says; the editor
     * allows 0 to 4.
     */
    public static
    final
    float DEFAULT_FUELFLOW_FACTOR
            = 1.0F;

    /**
     * Falls back to 1.0 when the preferences supply the default.
     */
    public static final float getFuelFlowFactor(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_FUELFLOW_FACTOR,
                                          ConverterPrefs.DEFAULT_FUELFLOW_FACTOR);
    }


    public static
    final
    String PREFS_KEY_INJECTOR_OFFSET_USECS
            = "injoffset";

    /**
     * Zero by default; the editor labels it as normally zero and allows -2000 to 2000.
     */
    public static
    final
    float DEFAULT_INJECTOR_OFFSET_USECS
            = 0.0F;

    /**
     * Falls back to 0 when the preferences supply the default.
     */
    public static final float getInjectorOffsetUsecs(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_INJECTOR_OFFSET_USECS,
                                          ConverterPrefs.DEFAULT_INJECTOR_OFFSET_USECS);
    }

    /**
     * Appends the flow factor editor, then the injector offset editor; neither uses a units
     * filter.
     */
    public static final void addFuelFlowEditPrefs(List aEditPrefsSections,
                                                         DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs,
                               ConverterPrefs.PREFS_KEY_FUELFLOW_FACTOR,
                               ConverterPrefs.DEFAULT_FUELFLOW_FACTOR);

        now.set("Fuel flow factor",
                "Scales fuel flow by the given factor.  A value of 1 means no scale.",
                null);
        // Range 0 to 4 with final argument 3; the 1.0 default sits well inside it.
        now.installFinalClipFilter(0.0F, 4.0F, 3);
        aEditPrefsSections.add(now);


        final TextEditPref now2;
        now2 = new TextEditPref(aDefaultDataPrefs,
                                ConverterPrefs.PREFS_KEY_INJECTOR_OFFSET_USECS,
                                ConverterPrefs.DEFAULT_INJECTOR_OFFSET_USECS);

        now2.set("Offset (normally zero)",
                 "Injector on-time offset.",
                 "\u00B5secs");
        // Same range and final argument as the deadtime adjustment editor.
        now2.installFinalClipFilter(-2000.0F, 2000.0F, 0);
        aEditPrefsSections.add(now2);
    }



    /*
     * Used to keep track of fuel-stoichiometric ratio.
     */

    public static
    final
    String PREFS_KEY_STOICH_RATIO
            = "stoichratio";

    /**
     * The ratio used for display; PREFS_KEY_FUEL_STOICH_RATIO is a separate key with the same 14.7
     * default, so the two can differ once either is edited.
     */
    public static
    final
    float DEFAULT_STOICH_RATIO
            = 14.7F;

    /**
     * Reads only the display ratio, never the actual fuel ratio kept under the other key.
     */
    public static final float getStoichRatio(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_STOICH_RATIO,
                                          ConverterPrefs.DEFAULT_STOICH_RATIO);
    }

    /**
     * Appends one editor whose unit text is ":1", so an entry of 14.7 reads as 14.7:1.
     */
    public static final void addStoichRatioEditPrefs(List aEditPrefsSections,
                                                            DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs,
                               ConverterPrefs.PREFS_KEY_STOICH_RATIO,
                               ConverterPrefs.DEFAULT_STOICH_RATIO);

        now.set("Displayed stoich ratio",
                "The stoichiometric ratio at which the A/F ratio is displayed; e.g., 14.7 for gasoline.",
                ":1");
        // Range 4 to 16, the same as the actual-ratio editor.
        now.installFinalClipFilter(4.0F, 16.0F, 1);
        aEditPrefsSections.add(now);
    }



    public static
    final
    String PREFS_KEY_FUEL_STOICH_RATIO
            = "fuelstoichratio";

    /**
     * Same default as DEFAULT_STOICH_RATIO, but stored under its own key.
     */
    public static
    final
    float DEFAULT_FUEL_STOICH_RATIO
            = 14.7F;

    /**
     * Reads the actual fuel ratio, with 14.7 as the fallback.
     */
    public static final float getFuelStoichRatio(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_FUEL_STOICH_RATIO,
                                          ConverterPrefs.DEFAULT_FUEL_STOICH_RATIO);
    }

    /**
     * Builds the editor for the actual fuel ratio; it is separate from addStoichRatioEditPrefs,
     * and a caller wanting both must call both.
     */
    public static final void addFuelStoichRatioEditPrefs(List aEditPrefsSections,
                                                                DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs,
                               ConverterPrefs.PREFS_KEY_FUEL_STOICH_RATIO,
                               ConverterPrefs.DEFAULT_FUEL_STOICH_RATIO);

        now.set("Actual stoich ratio",
                "The stoichiometric ratio for your fuel type; e.g., 14.7 for gasoline",
                ":1");
        now.installFinalClipFilter(4.0F, 16.0F, 1);
        aEditPrefsSections.add(now);
    }



    /*
     * Used to keep track of fuel-specific gravity.
     */

    public static
    final
    String PREFS_KEY_FUEL_SPECIFIC_GRAVITY
            = "fuelspecgrav";

    /**
     * 0.76 sits inside the editor's range of 0.1 to 1.0.
     */
    public static
    final
    float DEFAULT_FUEL_SPECIFIC_GRAVITY
            = 0.76F;

    /**
     * Falls back to 0.76 when the preferences supply the default.
     */
    public static final float getFuelSpecificGravity(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_FUEL_SPECIFIC_GRAVITY,
                                          ConverterPrefs.DEFAULT_FUEL_SPECIFIC_GRAVITY);
    }

    /**
     * Appends one editor for specific gravity, with a range of 0.1 to 1.0 and no unit text.
     */
    public static final void addFuelSpecificGravityPrefs(List aEditPrefsSections,
                                                                DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs,
                               ConverterPrefs.PREFS_KEY_FUEL_SPECIFIC_GRAVITY,
                               ConverterPrefs.DEFAULT_FUEL_SPECIFIC_GRAVITY);

        now.set("Specific gravity",
                "The specific gravity of the your fuel; e.g., 0.76 for gasoline",
                null);
        now.installFinalClipFilter(0.1F, 1.0F, 3);
        aEditPrefsSections.add(now);
    }



    /*
     * Used to keep track of the engine displacement, for estimating boost from airflow/rev
     */

    public static
    final
    String PREFS_KEY_DISPLACEMENT_LITERS
            = "displacement";

    /**
     * 2.0 liters, inside the editor's range of 1.6 to 3.0.
     */
    public static
    final
    float DEFAULT_DISPLACEMENT_LITERS
            = 2.0F;

    /**
     * Falls back to 2.0 when the preferences supply the default.
     */
    public static final float getDisplacementLiters(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_DISPLACEMENT_LITERS,
                                          ConverterPrefs.DEFAULT_DISPLACEMENT_LITERS);
    }

    /**
     * The only method in this class that writes a preference directly; it passes
     * newDisplacementLiters to putFloat as given, and the 1.6 to 3.0 range is applied only in the
     * editor.
     */
    public static final void setDisplacementLiters(DataPreferences aDefaultDataPrefs, float newDisplacementLiters)
    {
        aDefaultDataPrefs.putFloat(ConverterPrefs.PREFS_KEY_DISPLACEMENT_LITERS, newDisplacementLiters);
    }

    /**
     * Appends one editor for the same key that getDisplacementLiters and setDisplacementLiters
     * use.
     */
    public static final void addDisplacementEditPrefs(List aEditPrefsSections,
                                                             DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs,
                               ConverterPrefs.PREFS_KEY_DISPLACEMENT_LITERS,
                               ConverterPrefs.DEFAULT_DISPLACEMENT_LITERS);

        now.set("Displacement",
                "Engine displacement for estimation of boost from airflow/rev",
                "L");
        now.installFinalClipFilter(1.6F, 3.0F, 2);
        aEditPrefsSections.add(now);
    }



    /*
     * Used to keep track of the measured speedometer correction factor
     */

    public static
    final
    String PREFS_KEY_SPEED_CORRECTION
            = "speedocorrection";

    /**
     * 1.0 means no correction, as the editor's help text says; the editor allows 0.5 to 2.0.
     */
    public static
    final
    float DEFAULT_SPEED_CORRECTION
            = 1.0F;

    /**
     * Falls back to 1.0 when the preferences supply the default.
     */
    public static final float getSpeedCorrection(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_SPEED_CORRECTION,
                                          ConverterPrefs.DEFAULT_SPEED_CORRECTION);
    }

    /**
     * Appends one editor for the speed correction factor.
     */
    public static final void addSpeedCorrectionEditPrefs(List aEditPrefsSections,
                                                                DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_SPEED_CORRECTION,
                               ConverterPrefs.DEFAULT_SPEED_CORRECTION);

        now.set("Speed Correction", "Speed correction factor, 1.00 = no correction", "-");
        now.installFinalClipFilter(0.5F, 2.0F, 2);
        aEditPrefsSections.add(now);
    }



    /*
     * Used to keep track of the accelerometer longitudinal and lateral 'zero' corrections in g's
     */

    public static
    final
    String PREFS_KEY_GLON_CORRECTION
            = "gloncorrection";

    /**
     * The lateral key shares DEFAULT_G_CORRECTION with the longitudinal key.
     */
    public static
    final
    String PREFS_KEY_GLAT_CORRECTION
            = "glatcorrection";

    public static
    final
    float DEFAULT_G_CORRECTION
            = 0.0F;

    /**
     * Reads only the longitudinal key, with 0.0 as the fallback.
     */
    public static final float getGCorrection(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_GLON_CORRECTION,
                                          ConverterPrefs.DEFAULT_G_CORRECTION);
    }

    /**
     * The editor's help text asks for the reading taken with the car level; it is clipped to
     * between -0.5 and 0.5.
     */
    public static final void addGLonCorrectionEditPrefs(List aEditPrefsSections,
                                                               DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_GLON_CORRECTION,
                               ConverterPrefs.DEFAULT_G_CORRECTION);

        now.set("Longitudinal G Error", "Longitudinal G error, enter the level-car G reading", "-");
        now.installFinalClipFilter(-0.5F, 0.5F, 2);
        aEditPrefsSections.add(now);
    }

    /**
     * Built the same way as the longitudinal editor, but bound to the lateral key.
     */
    public static final void addGLatCorrectionEditPrefs(List aEditPrefsSections,
                                                               DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_GLAT_CORRECTION,
                               ConverterPrefs.DEFAULT_G_CORRECTION);

        now.set("Lateral G Error", "Lateral G error, enter the level-car G reading", "-");
        now.installFinalClipFilter(-0.5F, 0.5F, 2);
        aEditPrefsSections.add(now);
    }


    /*
     * Used to keep track of the user gear ratios (RPM/speed)
     */

    public static
    final
    String PREFS_KEY_GEAR1_RATIO
            = "gear1ratio";

    /**
     * Stored as RPM per unit of speed; with the default 215, a speed of 30 corresponds to 215 × 30
     * = 6450 RPM.
     */
    public static
    final
    float DEFAULT_GEAR1_RATIO
            = 215.0F;

    public static
    final
    String PREFS_KEY_GEAR2_RATIO
            = "gear2ratio";

    public static
    final
    float DEFAULT_GEAR2_RATIO
            = 116.0F;

    public static
    final
    String PREFS_KEY_GEAR3_RATIO
            = "gear3ratio";

    public static
    final
    float DEFAULT_GEAR3_RATIO
            = 76.0F;

    public static
    final
    String PREFS_KEY_GEAR4_RATIO
            = "gear4ratio";

    public static
    final
    float DEFAULT_GEAR4_RATIO
            = 57.0F;

    public static
    final
    String PREFS_KEY_GEAR5_RATIO
            = "gear5ratio";

    /**
     * The smallest default ratio; with 46, a speed of 60 corresponds to 46 × 60 = 2760 RPM.
     */
    public static
    final
    float DEFAULT_GEAR5_RATIO
            = 46.0F;

    /**
     * Each of the five gear getters reads its own key, with that gear's default as the fallback.
     */
    public static final float getGear1Ratio(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_GEAR1_RATIO,
                                          ConverterPrefs.DEFAULT_GEAR1_RATIO);
    }

    public static final float getGear2Ratio(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_GEAR2_RATIO,
                                          ConverterPrefs.DEFAULT_GEAR2_RATIO);
    }

    public static final float getGear3Ratio(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_GEAR3_RATIO,
                                          ConverterPrefs.DEFAULT_GEAR3_RATIO);
    }

    public static final float getGear4Ratio(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_GEAR4_RATIO,
                                          ConverterPrefs.DEFAULT_GEAR4_RATIO);
    }

    public static final float getGear5Ratio(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_GEAR5_RATIO,
                                          ConverterPrefs.DEFAULT_GEAR5_RATIO);
    }

    /**
     * Appends five editors, first through fifth gear, each clipped to 0 to 300; every default from
     * 46 to 215 falls inside that range.
     */
    public static final void addGearRatioEditPrefs(List aEditPrefsSections,
                                                          DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref gear1;
        gear1 = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_GEAR1_RATIO,
                                 ConverterPrefs.DEFAULT_GEAR1_RATIO);

        gear1.set("First Gear", "RPM/speed", "-");
        gear1.installFinalClipFilter(0.0F, 300.0F, 2);
        aEditPrefsSections.add(gear1);

        final TextEditPref gear2;
        gear2 = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_GEAR2_RATIO,
                                 ConverterPrefs.DEFAULT_GEAR2_RATIO);

        gear2.set("Second Gear", "RPM/speed", "-");
        gear2.installFinalClipFilter(0.0F, 300.0F, 2);
        aEditPrefsSections.add(gear2);

        final TextEditPref gear3;
        gear3 = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_GEAR3_RATIO,
                                 ConverterPrefs.DEFAULT_GEAR3_RATIO);

        gear3.set("Third Gear", "RPM/speed", "-");
        gear3.installFinalClipFilter(0.0F, 300.0F, 2);
        aEditPrefsSections.add(gear3);

        final TextEditPref gear4;
        gear4 = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_GEAR4_RATIO,
                                 ConverterPrefs.DEFAULT_GEAR4_RATIO);

        gear4.set("Fourth Gear", "RPM/speed", "-");
        gear4.installFinalClipFilter(0.0F, 300.0F, 2);
        aEditPrefsSections.add(gear4);

        final TextEditPref gear5;
        gear5 = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_GEAR5_RATIO,
                                 ConverterPrefs.DEFAULT_GEAR5_RATIO);

        gear5.set("Fifth Gear", "RPM/speed", "-");
        gear5.installFinalClipFilter(0.0F, 300.0F, 2);
        aEditPrefsSections.add(gear5);
    }


    /*
     * Vehicle mass and drivetrain loss
     */

    public static final String PREFS_KEY_VEHICLE_MASS_LBS
            = "vehiclemasslbs";

    /**
     * Mass with the driver included, as the editor's help text says; 3400 is inside the editor's
     * range of 2000 to 4000.
     */
    public static final float DEFAULT_VEHICLE_MASS_LBS
            = 3400.0F;

    /**
     * Falls back to 3400 when the preferences supply the default.
     */
    public static final float getVehicleMass(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_VEHICLE_MASS_LBS,
                                          ConverterPrefs.DEFAULT_VEHICLE_MASS_LBS);
    }

    /**
     * Appends one editor with lbs as its unit text and final argument 0.
     */
    public static final void addVehicleMassEditPrefs(List aEditPrefsSections,
                                                            DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_VEHICLE_MASS_LBS,
                               ConverterPrefs.DEFAULT_VEHICLE_MASS_LBS);

        now.set("Vehicle Mass", "with driver", "lbs");
        now.installFinalClipFilter(2000.0F, 4000.0F, 0);
        aEditPrefsSections.add(now);
    }


    public static final String PREFS_KEY_DRIVETRAIN_LOSS
            = "drivetrainloss";

    /**
     * A value of 0.2, inside the editor's range of 0 to 0.5.
     */
    public static final float DEFAULT_DRIVETRAIN_LOSS
            = 0.2F;

    /**
     * Falls back to 0.2 when the preferences supply the default.
     */
    public static final float getDrivetrainLoss(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_DRIVETRAIN_LOSS,
                                          ConverterPrefs.DEFAULT_DRIVETRAIN_LOSS);
    }

    public static final void addDrivetrainLossEditPrefs(List aEditPrefsSections,
                                                               DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_DRIVETRAIN_LOSS,
                               ConverterPrefs.DEFAULT_DRIVETRAIN_LOSS);

        now.set("Drivetrain Loss", "e.g. 0.20", "-");
        now.installFinalClipFilter(0.0F, 0.5F, 2);
        aEditPrefsSections.add(now);
    }


    /*
     * Input torque moving average filter
     */

    public static
    final
    String PREFS_KEY_TORQUE_INPUT_SMOOTHING
            = "torqueinputsmoothing";

    /**
     * 4 is inside the editor's range of 1 to 100; per the help text, 1 means no smoothing.
     */
    public static
    final
    float DEFAULT_TORQUE_INPUT_SMOOTHING
            = 4.0F;

    /**
     * Falls back to 4 when the preferences supply the default.
     */
    public static final float getTorqueInputSmoothing(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_TORQUE_INPUT_SMOOTHING,
                                          ConverterPrefs.DEFAULT_TORQUE_INPUT_SMOOTHING);
    }

    /**
     * The range starts at 1, so unlike output smoothing this setting cannot be set below 1.
     */
    public static final void addTorqueInputSmoothingEditPrefs(List aEditPrefsSections,
                                                                     DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_TORQUE_INPUT_SMOOTHING,
                               ConverterPrefs.DEFAULT_TORQUE_INPUT_SMOOTHING);

        now.set("Input Smoothing", "enter a number from 1 to 100, 1 = no smoothing", "-");
        now.installFinalClipFilter(1.0F, 100.0F, 0);
        aEditPrefsSections.add(now);
    }


    /*
     * Output torque digital filter
     */

    public static
    final
    String PREFS_KEY_TORQUE_OUTPUT_SMOOTHING
            = "torqueoutputsmoothing";

    /**
     * 3 is inside the editor's range of 0 to 100, whose lower part, below 1, the help text treats
     * as a decay factor.
     */
    public static
    final
    float DEFAULT_TORQUE_OUTPUT_SMOOTHING
            = 3.0F;

    /**
     * Falls back to 3 when the preferences supply the default.
     */
    public static final float getTorqueOutputSmoothing(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_TORQUE_OUTPUT_SMOOTHING,
                                          ConverterPrefs.DEFAULT_TORQUE_OUTPUT_SMOOTHING);
    }

    public static final void addTorqueOutputSmoothingEditPrefs(List aEditPrefsSections,
                                                                      DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_TORQUE_OUTPUT_SMOOTHING,
                               ConverterPrefs.DEFAULT_TORQUE_OUTPUT_SMOOTHING);

        now.set("Output Smoothing", "enter a number from 0 to 100, 1 = no smoothing, " +
                "< 1 = decay factor, > 1 = running average window length", "-");
        // Starts at 0 rather than 1, so the fractional decay-factor values described in the help
        // text can be entered.
        now.installFinalClipFilter(0.0F, 100.0F, 2);
        aEditPrefsSections.add(now);
    }


    /*
     * Input mileage moving average filter
     */

    public static
    final
    String PREFS_KEY_MILEAGE_INPUT_SMOOTHING
            = "mileageinputsmoothing";

    /**
     * 20 frames by default, inside the editor's range of 1 to 1000 frames.
     */
    public static
    final
    float DEFAULT_MILEAGE_INPUT_SMOOTHING
            = 20.0F;

    /**
     * Falls back to 20 when the preferences supply the default.
     */
    public static final float getMileageInputSmoothing(DataPreferences aDefaultDataPrefs)
    {
        return aDefaultDataPrefs.getFloat(ConverterPrefs.PREFS_KEY_MILEAGE_INPUT_SMOOTHING,
                                          ConverterPrefs.DEFAULT_MILEAGE_INPUT_SMOOTHING);
    }

    /**
     * Appends one editor for the mileage averaging window.
     */
    public static final void addMileageInputSmoothingEditPrefs(List aEditPrefsSections,
                                                                      DataPreferences aDefaultDataPrefs)
    {
        final TextEditPref now;
        now = new TextEditPref(aDefaultDataPrefs, ConverterPrefs.PREFS_KEY_MILEAGE_INPUT_SMOOTHING,
                               ConverterPrefs.DEFAULT_MILEAGE_INPUT_SMOOTHING);

        now.set("Averaging", "number of frames, from 1 to 1000, over which to average", "-");
        now.installFinalClipFilter(1.0F, 1000.0F, 0);
        aEditPrefsSections.add(now);
    }


}
