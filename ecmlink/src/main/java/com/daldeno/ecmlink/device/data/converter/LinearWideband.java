/*
 * Maps a single voltage input to lambda along a straight line through two user-set points.
 * loopReset first moves values stored under the older key names to the current ones. It then reads
 * both (volts, lambda) points and derives slope m and intercept b, and convert evaluates m times
 * the latest input plus b. addEditPrefsSections edits the four current keys, so changes apply at
 * the next loopReset.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;
import com.daldeno.ecmlink.device.data.prefsedit.TextEditPref;

import java.util.ArrayList;
import java.util.List;

public class LinearWideband extends Converter
{
   //
   // A linear 2-point wideband converter. Converts volts to lambda.
   //
   float minVolts;
   float minLambda;
   float maxVolts;
   float maxLambda;

   //
   // Key names and defaults.
   //
   static final String PREFS_KEY_MIN_VOLTS = "linwbminvolts";
   static final float DEFAULT_MIN_VOLTS = 0f;
   static final String PREFS_KEY_MIN_LAMBDA = "linwbminlambda";
   static final float DEFAULT_MIN_LAMBDA = 0.6122449f;
   static final String PREFS_KEY_MAX_VOLTS = "linwbmaxvolts";
   static final float DEFAULT_MAX_VOLTS = 5;
   static final String PREFS_KEY_MAX_LAMBDA = "linwbmaxlambda";
   static final float DEFAULT_MAX_LAMBDA = 1.2925171f;

   //
   // Old preferences keynames.
   //
   static final String OLD_PREFS_KEY_MIN_VOLTS = "minVolts";
   static final String OLD_PREFS_KEY_MIN_LAMBDA = "minLambda";
   static final String OLD_PREFS_KEY_MAX_VOLTS = "maxVolts";
   static final String OLD_PREFS_KEY_MAX_LAMBDA = "maxLambda";

   //
   // Slope and intercept.
   //
   float m;
   float b;


   public LinearWideband(DataObject dataObject)
   {
      super(dataObject.getNodeKey(), 1);
   }


   /**
    * Copies the four calibration points but not m and b, so a copy outputs 0 until its own
    * loopReset derives them.
    */
   protected LinearWideband(LinearWideband other)
   {
      super(other);
      minVolts = other.minVolts;
      minLambda = other.minLambda;
      maxVolts = other.maxVolts;
      maxLambda = other.maxLambda;
   }


   protected float convert(double millis)
   {
      // The time argument is ignored. With the defaults, m = (1.2925171 - 0.6122449) / 5 =
      // 0.13605444 and b = 0.6122449, so 2.5 V gives about 0.952381.
      return m * inputBin[0] + b;
   }


   public void loopReset(DataPreferences pref)
   {
      //
      // Migrate old prefs.
      //
      pref.renameKey(OLD_PREFS_KEY_MIN_VOLTS, PREFS_KEY_MIN_VOLTS);
      pref.renameKey(OLD_PREFS_KEY_MAX_VOLTS, PREFS_KEY_MAX_VOLTS);
      pref.renameKey(OLD_PREFS_KEY_MIN_LAMBDA, PREFS_KEY_MIN_LAMBDA);
      pref.renameKey(OLD_PREFS_KEY_MAX_LAMBDA, PREFS_KEY_MAX_LAMBDA);

      minVolts = pref.getFloat(PREFS_KEY_MIN_VOLTS, DEFAULT_MIN_VOLTS);
      minLambda = pref.getFloat(PREFS_KEY_MIN_LAMBDA, DEFAULT_MIN_LAMBDA);
      maxVolts = pref.getFloat(PREFS_KEY_MAX_VOLTS, DEFAULT_MAX_VOLTS);
      maxLambda = pref.getFloat(PREFS_KEY_MAX_LAMBDA, DEFAULT_MAX_LAMBDA);

      // Equal voltage points would leave the slope undefined, so m and b are both set to 1e8
      // instead, and every output becomes 1e8 * (v + 1), far outside the lambda range the edit
      // fields allow.
      if (maxVolts - minVolts == 0d)
      {
         // Math error, can't divide by zero.
         m = b = 100000000f;
      }
      else
      {
         m = (maxLambda - minLambda) / (maxVolts - minVolts);
         // Solving y = m * x + b at the min point puts the line through (minVolts, minLambda).
         b = minLambda - m * minVolts;
      }
   }


   public Converter createCopy()
   {
      return new LinearWideband(this);
   }


   public void addEditPrefsSections(List prefsSections, DataPreferences prefs)
   {
      //
      // '1' Edit preferences section.
      //
      List strings = new ArrayList();
      TextEditPref editPref;
      // Each field is bound to the same key and default that loopReset reads; the volt fields get
      // clip bounds -5 and 10, and the lambda fields get 0 and 2.
      strings.add(editPref = new TextEditPref(prefs, PREFS_KEY_MIN_VOLTS, DEFAULT_MIN_VOLTS));
      editPref.set("Min volts", "Lower voltage point for linear wideband estimation", "v");
      editPref.installFinalClipFilter(-5, 10, 2);
      strings.add(editPref = new TextEditPref(prefs, PREFS_KEY_MIN_LAMBDA, DEFAULT_MIN_LAMBDA));
      editPref.set("Min lambda", "Lower wideband lambda value corresponding to lower voltage point", "λ");
      editPref.installFinalClipFilter(0, 2, 2);
      strings.add(editPref = new TextEditPref(prefs, PREFS_KEY_MAX_VOLTS, DEFAULT_MAX_VOLTS));
      editPref.set("Max volts", "Higher voltage point for linear wideband estimation", "v");
      editPref.installFinalClipFilter(-5, 10, 2);
      strings.add(editPref = new TextEditPref(prefs, PREFS_KEY_MAX_LAMBDA, DEFAULT_MAX_LAMBDA));
      editPref.set("Max lambda", "Higher wideband lambda value corresponding to higher voltage point", "λ");
      editPref.installFinalClipFilter(0, 2, 2);
      prefsSections.add(new EditPrefsSection("Linear wideband", strings));
   }
}
