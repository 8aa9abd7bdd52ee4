/*
 * Renders each cell with the table's own default renderer for the value's class, then recolors the
 * component it returns. Selected cells take the table's selection colors. Unselected cells take a
 * background set per model column through setUnselectedBackground, or the table background when
 * none is set.
 */
package com.daldeno.ecmlink.util.ui;

import com.daldeno.ecmlink.util.ListUtil;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class HandyTableCellRenderer implements TableCellRenderer {
   /**
    * Background colors indexed by model column; null until the first color is set, and getColor
    * treats null as "no colors".
    */
   ArrayList unselectedBackgroundColors;
   
   public HandyTableCellRenderer() {}
   
   public void setUnselectedBackground( int column, Color color) {
      if ( unselectedBackgroundColors == null) {
         unselectedBackgroundColors = new ArrayList();
      }
      // ListUtil.fillToSize is relied on to grow the list to at least column+1 entries so the set
      // below has a valid index; columns never given a color stay null.
      ListUtil.fillToSize( unselectedBackgroundColors, column+1, null);
      unselectedBackgroundColors.set( column, color);
   }
   
   public Component getTableCellRendererComponent( 
         JTable table, Object value,
         boolean isSelected, boolean hasFocus, 
         int row, int column) 
   {
      // Colors are keyed by model column, so dragging a column to a new view position keeps its
      // color.
      int modelCol = table.convertColumnIndexToModel( column);
      // Delegating by value.getClass(); a null value falls back to the Object renderer.
      Component c = 
         table.getDefaultRenderer( value == null ? Object.class : value.getClass())
           .getTableCellRendererComponent( 
               table, value, isSelected, hasFocus, row, column);
      
      // Both branches set colors because the delegate is a shared renderer whose last colors would
      // otherwise carry over to the next cell.
      if ( isSelected) {
         c.setForeground( table.getSelectionForeground());
         c.setBackground( table.getSelectionBackground());
      }
      else {
         c.setForeground( table.getForeground());
         c.setBackground( 
            getColor( 
               unselectedBackgroundColors, 
               modelCol, 
               table.getBackground()));
      }

      return c;
   }

   private Color getColor( ArrayList colorList, int index, Color defaultColor) {
      Color retColor = defaultColor;
      // An index past the end of the list, e.g. model column 5 when only columns 0 to 2 were set,
      // yields the default color.
      if ( colorList != null && colorList.size() > index) {
         retColor = (Color)colorList.get( index);
      }
      return retColor;
   }

}
