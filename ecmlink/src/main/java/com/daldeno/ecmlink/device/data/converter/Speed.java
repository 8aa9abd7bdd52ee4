/*
 * Scales a single speed input by a correction factor from preferences; the factor is 1 until the
 * first loopReset.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.List;

public class Speed extends Base
{
   //
   // Out: input speed scaled by the correction factor from prefs.
   //
   float correction;


   public Speed(DataObject dataObject)
   {
      super(dataObject);
      correction = 1f;
   }


   protected Speed(Speed other)
   {
      super(other);
      correction = other.correction;
   }


   protected float _convert(double millis, float v)
   {
      // A correction of 1.05 turns an input of 100 into 105.
      return v * correction;
   }


   public void loopReset(DataPreferences pref)
   {
      correction = ConverterPrefs.getSpeedCorrection(pref);
   }


   public Converter createCopy()
   {
      return new Speed(this);
   }


   /**
    * Exposes the same correction preference that loopReset reads, so an edited value takes effect
    * at the next loopReset.
    */
   public void addEditPrefsSections(List prefsSections, DataPreferences prefs)
   {
      List strings = new ArrayList();
      ConverterPrefs.addSpeedCorrectionEditPrefs(strings, prefs);
      prefsSections.add(new EditPrefsSection("Speed", strings));
   }
}
