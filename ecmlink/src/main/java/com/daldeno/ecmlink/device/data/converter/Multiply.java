/*
 * Returns the product of the latest values in its two input bins; the time argument is ignored,
 * and with no state loopReset does nothing.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public class Multiply extends Converter
{
   public Multiply(DataObject dataObject)
   {
      super(dataObject.getNodeKey(), 2);
   }


   protected Multiply(Multiply other)
   {
      super(other);
   }


   public void loopReset(DataPreferences pref)
   {}


   protected float convert(double millis)
   {
      return inputBin[0] * inputBin[1];
   }


   public Converter createCopy()
   {
      return new Multiply(this);
   }
}
