/*
 * Accepts text for a field only as an integer clamped into the range minValue to maxValue;
 * unparseable text keeps the old text.
 */
package com.daldeno.ecmlink.util.ui;

import javax.swing.JTextField;

public class IntRangeValidator extends TextFieldValidator { 
   private int minValue, maxValue;
 
   public IntRangeValidator( JTextField field, int minValue, int maxValue) {
      super( field);
      this.minValue = minValue;
      this.maxValue = maxValue;
   }

   public String validateText( String oldText, String newText) {
      String retText = oldText;
      int value;
      try {
         value = Integer.parseInt( newText);
         // Example with the range 0 to 255: "300" becomes "255", "-4" becomes "0", and "12a"
         // leaves the old text in place.
         if ( value < minValue) {
            value = minValue;
         }
         else if ( value > maxValue) {
            value = maxValue;
         }
         retText = Integer.toString( value);
      }
      catch( Exception e) {
      }
      return retText;
   }
}
