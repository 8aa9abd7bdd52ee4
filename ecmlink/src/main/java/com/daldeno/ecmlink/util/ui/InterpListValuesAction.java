/*
 * Action that fills a run of rows in column 1 of a table by straight-line interpolation between
 * the values in the first and last selected rows. Each row's y coordinate is passed in or parsed
 * once from column 0 when the action is built. actionPerformed does the work and turns any
 * exception into an error dialog and a log entry.
 */
package com.daldeno.ecmlink.util.ui;

import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.MathUtils;
import com.daldeno.ecmlink.util.XFormatter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class InterpListValuesAction extends AbstractAction {
   private final JTable tbl;
   private final float[] yIndices;
   
   public InterpListValuesAction(JTable tblIn, float[] yIndicesIn) {
      tbl = tblIn;
      yIndices = yIndicesIn;
   }
   
   public InterpListValuesAction(JTable tblIn) {
      tbl = tblIn;
      
      // Snapshot of column 0 taken now, so later edits to that column are not seen. If any cell
      // fails to parse, every row falls back to its row number as its coordinate.
      yIndices = new float[tbl.getRowCount()];
      try {
         for (int i=0; i<yIndices.length; i++) {
            yIndices[i] = XFormatter.parse(tbl.getValueAt(i, 0).toString());
         }
      } catch (Exception e) {
         for (int i=0; i<yIndices.length; i++)
            yIndices[i] = i;
      }
   }

   public void actionPerformed(ActionEvent e) {
      Component c = MainModel.getDefaultParentFrame();
      try { 
         _actionPerformed( c);
      }
      catch( Exception ex) {
         // The exception text becomes the dialog title, with a fixed message as the body.
         JOptionPane.showMessageDialog(
            c,
            "An unexpected exception occured.", 
            ex.toString(), 
            JOptionPane.ERROR_MESSAGE);
         Logger.getLogger( InterpListValuesAction.class.getName()).log( 
            Level.WARNING, 
            "Exception raised when processing interpolate function", 
            ex);
      }
   }

   private void _actionPerformed( Component parent) {
      int rows = tbl.getRowCount();
      //
      // Gather the cell selections.  If there are none, complain and 
      // put up some help.
      //
      boolean[] sel = new boolean[rows];
      boolean hasSel = false;
      int selRowStart = Integer.MAX_VALUE;
      int selRowFinish = Integer.MIN_VALUE;

      int r;
      for (r=0; r<rows; r++) {
         // Only selection in column 0 counts. The span runs from the lowest to the highest
         // selected row, so unselected rows between them are overwritten too.
         sel[r] = tbl.isCellSelected(r, 0);
         hasSel |= sel[r];
         if (sel[r]) {
            selRowStart = Math.min(selRowStart, r);
            selRowFinish = Math.max(selRowFinish, r);
         }
      }

      if ( !hasSel) {
         JOptionPane.showMessageDialog(
            parent, 
            "This function performs end-to-end interpolation on a range of \n"+
            "selected cells.  To use it, you need to select the cells first.\n", 
            "No cells selected", 
            JOptionPane.ERROR_MESSAGE);
         return;
      }

      float startY = yIndices[selRowStart];
      float finishY = yIndices[selRowFinish];
      // Cells in column 1 must hold Strings, else the cast throws and the error dialog appears.
      float valueStart = XFormatter.parse( (String)tbl.getValueAt( selRowStart, 1));
      float valueFinish = XFormatter.parse( (String)tbl.getValueAt( selRowFinish, 1));

      float[] results = new float[selRowFinish - selRowStart + 1];
      
      results[0] = valueStart;
      results[selRowFinish - selRowStart] = valueFinish;
      
      //
      // Linearly interpolate the values between the first and the last
      // selected row along the y coordinates.
      //
      for (r=selRowStart+1; r<selRowFinish; r++) {
         results[r-selRowStart] = 
            MathUtils.interpolate( startY, results[0], finishY, results[selRowFinish - selRowStart], yIndices[r]);
      }
      // The end rows are rewritten too, formatted through XFormatter like the interpolated rows.
      for (r=selRowStart; r<=selRowFinish; r++) {
         tbl.setValueAt(XFormatter.format(results[r-selRowStart], 3), r, 1);
      }

      //
      // Once we're done, leave the same cells selected
      //
      tbl.setRowSelectionInterval( selRowStart, selRowFinish);
   }
}
