/*
 * Turns a wrapping counter input into a running total that keeps rising across wraps, starting
 * from 0 after construction or loopReset.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public class RolloverCounter extends Base
{
   float count;
   float previous;
   float rollover;

   boolean firstTime = true;

   private final static String PROP_NAME_ROLLOVER = "converter.rollover";


   public RolloverCounter(DataObject dataObject)
   {
      super(dataObject);
      // The wrap amount comes from the data object's converter.rollover property, with 0 passed as
      // the default.
      rollover = dataObject.getFloat(PROP_NAME_ROLLOVER, new Float(0));
   }


   protected RolloverCounter(RolloverCounter other)
   {
      super(other);
      count = other.count;
      previous = other.previous;
      rollover = other.rollover;
      firstTime = other.firstTime;
   }


   protected float _convert(double millis, float v)
   {
      if (firstTime)
      {
         count = 0f;
         firstTime = false;
      }
      else
      {
         // A value below the previous one is treated as a wrap. With rollover 256, going from 250
         // to 4 adds -246 + 256 = 10.
         count += v - previous;

         // Account for rollover.
         if (v < previous) count += rollover;
      }

      previous = v;
      return count;
   }


   public void loopReset(DataPreferences pref)
   {
      firstTime = true;
   }


   public Converter createCopy()
   {
      return new RolloverCounter(this);
   }
}
