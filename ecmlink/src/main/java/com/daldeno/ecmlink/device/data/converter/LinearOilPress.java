/*
 * Maps a single voltage input to oil pressure along a straight line through two user-set points.
 * loopReset reads the two (volts, psi) points from preferences and turns them into slope m and
 * intercept b. convert then evaluates m times the latest input plus b, so loopReset must run
 * before the output means anything. addEditPrefsSections edits the same four keys, so changed
 * values apply at the next loopReset.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;
import com.daldeno.ecmlink.device.data.prefsedit.TextEditPref;

import java.util.ArrayList;
import java.util.List;

public class LinearOilPress extends Converter
{
   //
   // A linear 2-point converter. Converts volts to PSI.
   //
   float minVolts;
   float minPSIG;
   float maxVolts;
   float maxPSIG;


   //
   // Key names and defaults.
   //
   static final String PREFS_KEY_MIN_VOLTS = "linopminvolts";
   static final float DEFAULT_MIN_VOLTS = 0f;
   static final String PREFS_KEY_MIN_PSIG = "linopminpsig";
   static final float DEFAULT_MIN_PSIG = -12.5f;
   static final String PREFS_KEY_MAX_VOLTS = "linopmaxvolts";
   static final float DEFAULT_MAX_VOLTS = 5f;
   static final String PREFS_KEY_MAX_PSIG = "linopmaxpsig";
   static final float DEFAULT_MAX_PSIG = 137.5f;


   //
   // Slope and intercept.
   //
   float m;
   float b;


   public LinearOilPress(DataObject dataObject)
    {
      super(dataObject.getNodeKey(), 1);
    }


   /**
    * Copies the four calibration points but not m and b, so a copy outputs 0 until its own
    * loopReset recomputes them.
    */
   protected LinearOilPress(LinearOilPress other)
   {
      super(other);
      minVolts = other.minVolts;
      minPSIG = other.minPSIG;
      maxVolts = other.maxVolts;
      maxPSIG = other.maxPSIG;
   }


   protected float convert(double millis)
   {
      // The time argument is ignored. With the defaults, m = (137.5 - -12.5) / (5 - 0) = 30 and b
      // = -12.5, so 2.5 V gives 30 * 2.5 - 12.5 = 62.5 psi.
      return m * inputBin[0] + b;
   }


   public void loopReset(DataPreferences pref)
   {
      minVolts = pref.getFloat(PREFS_KEY_MIN_VOLTS, DEFAULT_MIN_VOLTS);
      minPSIG = pref.getFloat(PREFS_KEY_MIN_PSIG, DEFAULT_MIN_PSIG);
      maxVolts = pref.getFloat(PREFS_KEY_MAX_VOLTS, DEFAULT_MAX_VOLTS);
      maxPSIG = pref.getFloat(PREFS_KEY_MAX_PSIG, DEFAULT_MAX_PSIG);

      // Equal voltage points would leave the slope undefined, so m and b are both set to 1e8
      // instead, and every output becomes 1e8 * (v + 1), far outside any pressure the points could
      // give.
      if (maxVolts - minVolts == 0d)
      {
         // Math error, can't divide by zero.
         m = b = 100000000f;
      }
      else
      {
         m = (maxPSIG - minPSIG) / (maxVolts - minVolts);
         // Solving y = m * x + b at the min point puts the line through (minVolts, minPSIG), and
         // the slope carries it through the max point.
         b = minPSIG - m * minVolts;
      }
   }


   public Converter createCopy()
   {
      return new LinearOilPress(this);
   }


   public void addEditPrefsSections(List prefsSections, DataPreferences prefs)
   {
      //
      // '1' Edit preferences section.
      //
      List strings = new ArrayList();
      TextEditPref editPref;
      // Each field is bound to the same key and default that loopReset reads; the volt fields get
      // clip bounds -5 and 10, and the pressure fields get -1000 and 1000.
      strings.add(editPref = new TextEditPref(prefs, PREFS_KEY_MIN_VOLTS, DEFAULT_MIN_VOLTS));
      editPref.set("Min volts", "Lower voltage point for linear oil pressure estimation", "v");
      editPref.installFinalClipFilter(-5, 10, 2);
      strings.add(editPref = new TextEditPref(prefs, PREFS_KEY_MIN_PSIG, DEFAULT_MIN_PSIG));
      editPref.set("Min oil press", "Lower oil pressure value corresponding to lower voltage point", "psi");
      editPref.installFinalClipFilter(-1000, 1000, 2);
      strings.add(editPref = new TextEditPref(prefs, PREFS_KEY_MAX_VOLTS, DEFAULT_MAX_VOLTS));
      editPref.set("Max volts", "Higher voltage point for oil pressure estimation", "v");
      editPref.installFinalClipFilter(-5, 10, 2);
      strings.add(editPref = new TextEditPref(prefs, PREFS_KEY_MAX_PSIG, DEFAULT_MAX_PSIG));
      editPref.set("Max oil press", "Higher oil pressure value corresponding to higher voltage point", "psi");
      editPref.installFinalClipFilter(-1000, 1000, 2);
      prefsSections.add(new EditPrefsSection("Linear oil pressure", strings));
   }
}
