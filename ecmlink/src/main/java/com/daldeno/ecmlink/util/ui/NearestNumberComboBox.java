/*
 * Combo box whose selected index is the position of the model item numerically closest to the
 * selected item, so a value that matches no entry exactly still maps to one.
 */
package com.daldeno.ecmlink.util.ui;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class NearestNumberComboBox extends JComboBox {
   public int getSelectedIndex() {
      // The selected item and every model element must be Numbers; a null selection throws.
      float currentItem = ((Number) getSelectedItem()).floatValue();
      int currentBestIndex = -1;
      float currentBestDistance = Float.MAX_VALUE; 
      int len = getModel().getSize();
      for (int i = 0; i < len; i++) {
         Object currentElement = getModel().getElementAt(i);
         float distance = Math.abs(((Number) currentElement).floatValue() - currentItem);
         // Strict less-than keeps the earliest of equally close items. Example: items 1.0, 2.5 and
         // 4.0 with 3.0 selected give distances 2, 0.5 and 1, so index 1. An empty model returns
         // -1.
         if (distance < currentBestDistance) {
            currentBestDistance = distance;
            Object bestElement = currentElement;
            currentBestIndex = i;
         }
      }
      return currentBestIndex;
   }
   
   public NearestNumberComboBox() {
      super();
   }

   public NearestNumberComboBox( ComboBoxModel model) {
      super( model);
   }

   public NearestNumberComboBox( Object[] items) {
      super( items);
   }

   public NearestNumberComboBox( Vector items) {
      super( items);
   }

}
