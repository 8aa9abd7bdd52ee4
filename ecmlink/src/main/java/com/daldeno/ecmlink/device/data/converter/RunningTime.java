/*
 * Outputs the time argument converted from milliseconds to seconds, ignoring the input value;
 * 90500 ms gives 90.5.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public class RunningTime extends Converter
{
   public RunningTime(DataObject dataObject)
   {
      super(dataObject.getNodeKey(), 1);
   }


   protected RunningTime(RunningTime other)
   {
      super(other);
   }


   protected float convert(double millis)
   {
      return (float) millis / 1000f;
   }


   public void loopReset(DataPreferences pref)
   {}


   public Converter createCopy()
   {
      return new RunningTime(this);
   }
}
