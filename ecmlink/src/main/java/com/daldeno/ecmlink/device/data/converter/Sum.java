/*
 * Adds the latest values of its two input bins and returns the total; the time argument is
 * ignored, and with no state loopReset does nothing.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public class Sum extends Converter
{
   public Sum(DataObject dataObject)
   {
      super(dataObject.getNodeKey(), 2);
   }


   protected Sum(Sum other)
   {
      super(other);
   }


   public void loopReset(DataPreferences pref)
   {}


   protected float convert(double millis)
   {
      return inputBin[0] + inputBin[1];
   }


   public Converter createCopy()
   {
      return new Sum(this);
   }
}
