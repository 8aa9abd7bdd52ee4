/*
 * Estimates fuel economy from a fuel-flow input and a speed input, smoothed over a window of
 * recent intervals. Each convert call turns both rates into amounts for the elapsed interval and
 * keeps the last inputSmoothing of each in ring buffers with running sums. It returns summed
 * distance over summed fuel. loopReset sizes the buffers and arms the first-sample fill, so it
 * must run before convert.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MilesPerGallon extends Converter
{
   //
   // In:  Cc/Min
   //      KPH
   // Out: MPG
   //
   protected int inputSmoothing;

   /**
    * Ring buffers of recent interval amounts; index is the slot that the next sample overwrites.
    */
   float[] prevMiles;
   float[] prevGallons;

   /**
    * Running totals of the buffers: each sample subtracts the slot it overwrites and adds its own
    * amount.
    */
   float sumMiles;
   float sumGal;

   int index;

   boolean firstTime;


   public MilesPerGallon(DataObject dataObject)
   {
      super(dataObject.getNodeKey(), 2);
   }


   /**
    * Copies no state; the buffers stay null until loopReset allocates them.
    */
   protected MilesPerGallon(MilesPerGallon other)
   {
      super(other);
   }


   protected float convert(double millis)
   {
      float ccPerMin = inputBin[0];
      float kph = inputBin[1];

      // Fuel used and distance covered during this interval.
      float gal = (float) (ccPerMin * millis / 1000000d / 60d) * 0.00026417206f;
      float miles = (float) (kph * millis / 1000000 / 3600d) * 0.62137119f;

      float mpg;
      if (firstTime)
      {
         // Filling every slot with the first sample starts the window full. With inputSmoothing 4,
         // a first miles of 0.01 gives sumMiles 0.04; a next 0.02 replaces slot 0, giving 0.05.
         Arrays.fill(prevGallons, gal);
         Arrays.fill(prevMiles, miles);
         sumMiles = inputSmoothing * miles;
         sumGal = inputSmoothing * gal;
         index = 0;
         firstTime = false;
      }
      else
      {
         sumMiles += miles - prevMiles[index];
         sumGal += gal - prevGallons[index];

         prevGallons[index] = gal;
         prevMiles[index++] = miles;
         if (index >= inputSmoothing) index = 0;
      }

      // Fail safe check.
      if (sumGal <= 0f)
      {
         // With no fuel in the window the result is 0 if there was also no distance, else a fixed
         // 1000.
         if (sumMiles <= 0f) mpg = 0f;
         else mpg = 1000f;
      }
      else
      // Apply the ol' mpg calculation.
      mpg = sumMiles / sumGal;
      return mpg;
   }


   public void loopReset(DataPreferences pref)
   {
      // The preference value is truncated to an int, and that int sets the window length.
      inputSmoothing = (int) ConverterPrefs.getMileageInputSmoothing(pref);
      prevMiles = new float[inputSmoothing];
      prevGallons = new float[inputSmoothing];
      firstTime = true;
   }


   public Converter createCopy()
   {
      return new MilesPerGallon(this);
   }


   public void addEditPrefsSections(List prefsSections, DataPreferences prefs)
   {
      //
      // '1' Edit preferences section.
      //
      List strings = new ArrayList();
      ConverterPrefs.addMileageInputSmoothingEditPrefs(strings, prefs);
      prefsSections.add(new EditPrefsSection("Mileage", strings));
   }
}
