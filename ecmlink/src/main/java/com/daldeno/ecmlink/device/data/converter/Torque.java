package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Torque extends Converter
{
   //
   // In:
   //      0: RPM
   //      1: Crank Time
   //      2: Speed, KPH
   //
   // Ft/Lbs
   //
   protected final Averager avg = new Averager();
   protected float outputSmoothing;
   protected int inputSmoothing;
   protected float gear1Ratio;
   protected float gear2Ratio;
   protected float gear3Ratio;
   protected float gear4Ratio;
   protected float gear5Ratio;
   protected float drivetrainLoss;
   protected float vehicleMassKg;

   boolean firstTime= true;

   float previousAccelmps2;
   float previousRpmPermps;

   float[] prevVelocitymps;
   float[] prevCrankTimeSec;
   int index;


   public Torque(DataObject dataObject)
   {
      super(dataObject.getNodeKey(), 3);
   }


   protected Torque(Torque other)
   {
      super(other);
   }


   /**
    * Guesses the current gear from the rpm to speed ratio, derives velocity and its change over
    * crank time, then turns the force for acceleration, drag and rolling resistance into engine
    * torque in ft/lbs.
    */
   protected float convert(double millis)
   {
      float rpm = inputBin[0];
      float crankSec = inputBin[1] / 1000f;
      float speed = inputBin[2];

      // Determine user's apparent current gear.
      float gear;

      // Vehicle not moving: assume a ratio above first gear.
      if (speed == 0f)
      {
         gear = gear1Ratio * 1.5f;
      }
      else
      {
         float r = 2f * rpm / speed;

         // Each threshold is the sum of two adjacent ratios, a midpoint times two, matching r = 2
         // * rpm / speed; ratios must be set in descending order from first to fifth for this to
         // pick the nearest gear.
         if (r < gear4Ratio + gear5Ratio) gear = gear5Ratio;
         else if (r < gear3Ratio + gear4Ratio) gear = gear4Ratio;
         else if (r < gear2Ratio + gear3Ratio) gear = gear3Ratio;
         else if (r < gear1Ratio + gear2Ratio) gear = gear2Ratio;
         else if (r < gear1Ratio * 2.3f) gear = gear1Ratio;
         else
         gear = rpm / speed;
      }

      float gearConvert = gear / 1.609344f;
      
      // Vehicle velocity from rpm and gear.
      float kphPerRpm = 3.6f * gearConvert;
      float meterPerRpm = 60f / kphPerRpm;

      float velocitymps = rpm / kphPerRpm;


      //
      // Calculate "accel" (in reality, change in velocity).
      // Or, I should say, change in crankshaft velocity.
      //
      float accelmps2;
      if (firstTime)
      {
         accelmps2 = 0f;
         firstTime = false;
      }
      else
      {
         // Compares with the sample inputSmoothing calls back, so acceleration is taken over that
         // window.
         float crankDelta = (crankSec - prevCrankTimeSec[index]);

         // No crank time elapsed: repeat previous result, else calculate
         // current value.
         if (crankDelta <= 0f)
         {
            accelmps2 = previousAccelmps2;
         }
         else
         accelmps2 = (velocitymps - prevVelocitymps[index]) / (crankSec - prevCrankTimeSec[index]);

         prevVelocitymps[index] = velocitymps;
         prevCrankTimeSec[index++] = crankSec;
         if (index >= inputSmoothing) index = 0;
      }

      // If we just changed gears.. reset.
      // Also we only generate +'ve power.
      if (accelmps2 <= 0f || previousRpmPermps != kphPerRpm)
      {
         accelmps2 = 0f;
         Arrays.fill(prevVelocitymps, velocitymps);
         Arrays.fill(prevCrankTimeSec, crankSec);
         index = 0;
      }

      previousAccelmps2 = accelmps2;
      previousRpmPermps = kphPerRpm;

      //
      // Independent of RPM, calculate the power necessary to
      // accelerate the vehicle and overcome air drag.
      //

      // Air drag: drag factor * air density * velocity^2
      float dc = 0.2146f;
      float ad = 1.24f;
      float resistPwr = dc * velocitymps * velocitymps * ad;

      // Rolling resistance:  coeff_rr * vehicle_weight
      float rollingResist = 0.14709975f * vehicleMassKg;


      float dAccmps2 = vehicleMassKg * accelmps2;

      float turncalc = dAccmps2 + resistPwr + rollingResist;

      // Convert to wheel torque.
      float div = 61.616997f;
      float wheelTorque = (turncalc * meterPerRpm) / div;

      // Convert drivetrain loss to a factor.
      float slip;
      // A loss of exactly 1 would divide by zero, so it is treated as no loss.
      if (drivetrainLoss == 1.00f) slip = 1f;
      else slip = 1f - drivetrainLoss;

      float torque = wheelTorque / slip;

      // Convert to ft/lbs.
      return avg.next(torque * 7.2330136f);
   }


   public void loopReset(DataPreferences pref)
   {
      firstTime = true;

      // Get gear ratios.
      gear1Ratio = ConverterPrefs.getGear1Ratio(pref);
      gear2Ratio = ConverterPrefs.getGear2Ratio(pref);
      gear3Ratio = ConverterPrefs.getGear3Ratio(pref);
      gear4Ratio = ConverterPrefs.getGear4Ratio(pref);
      gear5Ratio = ConverterPrefs.getGear5Ratio(pref);

      drivetrainLoss = ConverterPrefs.getDrivetrainLoss(pref);

      // Convert lbs to kg.
      float pmKg = 0.45359236f;
      vehicleMassKg = ConverterPrefs.getVehicleMass(pref) * pmKg;

      // The ring size comes from prefs; reset discards all history with firstTime.
      inputSmoothing = (int) ConverterPrefs.getTorqueInputSmoothing(pref);
      prevVelocitymps = new float[inputSmoothing];
      prevCrankTimeSec = new float[inputSmoothing];

      outputSmoothing = ConverterPrefs.getTorqueOutputSmoothing(pref);
      avg.reset(outputSmoothing);
   }


   public Converter createCopy()
   {
      return new Torque(this);
   }


   public void addEditPrefsSections(List prefsSections, DataPreferences prefs)
   {
      //
      // '1' Edit preferences section.
      //
      List strings = new ArrayList();
      ConverterPrefs.addGearRatioEditPrefs(strings, prefs);
      ConverterPrefs.addDrivetrainLossEditPrefs(strings, prefs);
      prefsSections.add(new EditPrefsSection("Drivetrain", strings));

      //
      // '2' Edit preferences section.
      //
      List strings2 = new ArrayList();
      ConverterPrefs.addVehicleMassEditPrefs(strings2, prefs);
      prefsSections.add(new EditPrefsSection("Vehicle mass", strings2));

      //
      // '3' Edit preferences section.
      //
      List strings3 = new ArrayList();
      ConverterPrefs.addTorqueInputSmoothingEditPrefs(strings3, prefs);
      ConverterPrefs.addTorqueOutputSmoothingEditPrefs(strings3, prefs);
      prefsSections.add(new EditPrefsSection("HP/Torque", strings3));
   }
}
