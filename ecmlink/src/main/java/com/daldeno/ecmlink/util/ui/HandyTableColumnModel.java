/*
 * Column model that can filter which columns get added, can keep added columns ordered by
 * identifier, and can look a column up by identifier without throwing. The one-argument
 * constructor turns filtering on: true skips the first column ever added, and false keeps only
 * that first column. With sorting on, each column is appended and then moved to its sorted place.
 * A change of header text is passed on as a margin change so the header repaints.
 */
package com.daldeno.ecmlink.util.ui;

import java.beans.PropertyChangeEvent;
import java.util.Enumeration;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class HandyTableColumnModel extends DefaultTableColumnModel {
   boolean dropFirstColumnSet = false;
   boolean dropFirstColumn = false;
   /**
    * Cleared after the first addColumn call, whether or not that column was kept.
    */
   boolean firstColumn = true;
   boolean keepColsSorted = false;

   public HandyTableColumnModel() {}
   
   public HandyTableColumnModel( boolean dropFirstColumn) {
      dropFirstColumnSet = true;
      this.dropFirstColumn = dropFirstColumn;
   }

   public void setKeepColsSorted( boolean flag) {
      keepColsSorted = flag;
   }

   public void addColumn( TableColumn tc) {
      boolean addColumn = true;
      if (dropFirstColumnSet) {
         if (dropFirstColumn && firstColumn) {
            addColumn = false;
         } else if (!dropFirstColumn && !firstColumn) {
            addColumn = false;
         }
      }

      if ( addColumn) { 
         super.addColumn( tc);
         if ( keepColsSorted) {
            // With sorting on, identifiers must be Integer objects or this cast throws.
            int origPos = getColumnIndex( 
               (Integer)tc.getIdentifier());
            // Computed after the append, so the scan sees the new column too. Example: with ids 1
            // and 3 present, adding 2 gives the order 1, 3, 2; origPos is 2 and the sorted index
            // is 1, so the new column moves to 1.
            int newPos = getSortedIndexOf( tc);
            if ( origPos != newPos) {
               moveColumn( origPos, newPos);
            }
         }
      }
      
      firstColumn = false;
   }

   public void propertyChange( PropertyChangeEvent evt) {
      super.propertyChange( evt);
      if ( "headerValue".equals( evt.getPropertyName())) {
         // Listeners such as JTableHeader respond to a margin change by resizing and repainting,
         // which shows the new header text.
         fireColumnMarginChanged();
      }
   }
  
   /**
    * Linear scan using equals on identifiers; an unknown id returns null, unlike getColumnIndex,
    * which throws. A null columnId throws.
    */
   public TableColumn getColumn( Object columnId) {
      TableColumn retCol = null;
      Enumeration checkCols = getColumns();
      while ( retCol == null && checkCols.hasMoreElements()) {
         TableColumn tcol = (TableColumn)checkCols.nextElement();
         if ( columnId.equals( tcol.getIdentifier())) {
            retCol = tcol;
         }
      }
      return retCol;
   }

   public boolean hasColumn( Object columnId) {
      TableColumn tcol = getColumn( columnId);
      return tcol != null;
   }

   private int getSortedIndexOf( TableColumn tcol) {
      int retIdx = getColumnCount();
      int ctr = 0;
      String colId = tcol.getIdentifier().toString();
      while ( ctr < getColumnCount()) {
         TableColumn checkCol = getColumn( ctr);
         String checkColId = checkCol.getIdentifier().toString();
         // Identifiers compare as strings, so 10 sorts before 9. The new column goes before the
         // first column whose id is equal or greater, and setting ctr to the count ends the loop.
         if ( colId.compareTo( checkColId) <= 0) {
            retIdx = ctr;
            ctr = getColumnCount();
         }
         else {
            ctr++;
         }
      }
      return retIdx;
   }
}
