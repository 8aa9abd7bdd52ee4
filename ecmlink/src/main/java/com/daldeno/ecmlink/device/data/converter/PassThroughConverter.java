/*
 * Supplies a shared converter that returns each input value unchanged. receiveInput is overridden
 * to return the value directly, so this class's convert is not called from it. createCopy returns
 * the same object because there is no state to copy.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataPreferences;

public final class PassThroughConverter extends Converter
{
   private static PassThroughConverter instance;

   public final static PassThroughConverter getInstance()
   {
      if (instance == null)
      {
         instance = new PassThroughConverter();
      }

      return instance;
   }

   public PassThroughConverter()
   {
      super("null", 1);
   }


   public final float receiveInput(double packetTimeMillis, float inputValue, int inputBin)
   {
      return inputValue;
   }


   protected final float convert(double packetTimeMillis)
   {
      return Float.MIN_VALUE;
   }


   public final Converter createCopy()
   {
      return this;
   }


   public final void loopReset(DataPreferences pref)
   {
   }
}
