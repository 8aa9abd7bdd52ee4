/*
 * Table model whose columns are ListModels. Each added ListModel becomes a column, and the model
 * listens to it so list changes turn into table events. The row count follows the first column,
 * raised to a minimum that callers can set, and cells past a shorter column's end read as null.
 * Edits write through to the column list, which must also implement List.
 */
package com.daldeno.ecmlink.util.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

public class ListBasedTableModel extends AbstractTableModel implements ListDataListener {
   ArrayList columnNames = new ArrayList();
   ArrayList columns = new ArrayList();
   /**
    * Lower bound on getRowCount, so an empty or short model still shows that many rows.
    */
   int minRowCount = 0;
   
   public ListBasedTableModel() {}
   
   public void setMinimumRowCount( int rowCnt) {
      minRowCount = rowCnt;
   }
   
   public void addColumn( String name, ListModel model) {
      columnNames.add( name);
      columns.add( model);
      model.addListDataListener( this);
      // The column count changed, so listeners rebuild their columns.
      this.fireTableStructureChanged();
   }

   public Class getColumnClass( int columnIndex) {
      Class retClass = null;
      if ( columnIndex < columns.size()) {
         // Column models are cast to List here and in setValueAt, so they must implement List as
         // well as ListModel.
         List col = (List)columns.get( columnIndex);
         if ( col.size() > 0) {
            // The first element's class decides the column class, which lets the table pick a
            // renderer; an empty column falls back to the superclass result.
            retClass = col.get( 0).getClass();
         }
      }
      if ( retClass == null) {
         retClass = super.getColumnClass( columnIndex);
      }
      return retClass;
   }
   
   public String getColumnName( int column) {
      if ( column < columnNames.size()) {
         return (String)columnNames.get( column);
      }
      return super.getColumnName( column);
   }
   
   public int getColumnCount() {
      return columns.size();
   }

   public int getRowCount() {
      int cnt = 0;
      if ( columns.size() == 0) {
         cnt = minRowCount;
      }
      else {
         // Only the first column sets the length; other columns may be shorter or longer. Example:
         // a first column of 5 items with a minimum of 8 gives 8 rows.
         cnt = ((ListModel)columns.get( 0)).getSize();
         if ( cnt < minRowCount) {
            cnt = minRowCount;
         }
      }
      return cnt;
   }

   public Object getValueAt( int rowIndex, int columnIndex) {
      Object retObj = null;
      if ( columnIndex < columns.size()) {
         ListModel col = (ListModel)columns.get( columnIndex);
         if ( rowIndex < col.getSize()) {
            retObj = col.getElementAt( rowIndex);
         }
      }
      return retObj;
   }

   public void setValueAt( Object value, int rowIndex, int columnIndex) {
      if ( columnIndex < columns.size()) {
         List col = (List)columns.get( columnIndex);
         // A write past the column's current size is ignored; the list is not grown.
         if ( rowIndex < col.size()) {
            col.set( rowIndex, value);
         }
      }
   }
   
   public void contentsChanged( ListDataEvent e) {
      // A change from a column list maps to the same row range; an event from any other source
      // refreshes the whole table.
      if ( columns.indexOf( e.getSource()) != -1) {
         fireTableRowsUpdated( e.getIndex0(), e.getIndex1());
      }
      else {
         fireTableDataChanged();
      }
   }

   public void intervalAdded( ListDataEvent e) {
      if ( columns.indexOf( e.getSource()) != -1) {
         fireTableRowsInserted( e.getIndex0(), e.getIndex1());
      }
      else {
         fireTableDataChanged();
      }
   }

   public void intervalRemoved( ListDataEvent e) {
      if ( columns.indexOf( e.getSource()) != -1) {
         fireTableRowsDeleted( e.getIndex0(), e.getIndex1());
      }
      else {
         fireTableDataChanged();
      }
   }
}
