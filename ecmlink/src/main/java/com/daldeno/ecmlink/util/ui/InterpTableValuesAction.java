/*
 * Action that fills the rectangle spanned by a table's selected cells by bilinear interpolation
 * from its four corner cells. Column x coordinates come from the table's column names, and row y
 * coordinates come from column 0 of a separate header table. Both are parsed once at construction
 * or passed in directly. The top and bottom edges are first interpolated across x, then each
 * column is interpolated down y between its new top and bottom values, and the rectangle is
 * written back and reselected. Any exception is shown in an error dialog and logged.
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

public class InterpTableValuesAction extends AbstractAction {
   private final JTable tbl;
   private final float[] xIndices;
   private final float[] yIndices;

   public InterpTableValuesAction(HandyJTable tblIn, float[] xIndicesIn, float[] yIndicesIn) {
      tbl = tblIn;
      xIndices = xIndicesIn;
      yIndices = yIndicesIn;
   }

   public InterpTableValuesAction(HandyJTable tblIn, HandyJTable thdr) {
      tbl = tblIn;

      // If any column name fails to parse, every column falls back to its index as its x
      // coordinate; rows below follow the same rule.
      xIndices = new float[tbl.getColumnCount()];
      try {
         for (int i=0; i<xIndices.length; i++) {
            xIndices[i] = XFormatter.parse(tbl.getColumnName(i).toString());
         }
      } catch (Exception e) {
         for (int i=0; i<xIndices.length; i++)
            xIndices[i] = i;
      }

      yIndices = new float[tbl.getRowCount()];
      try {
         for (int i=0; i<yIndices.length; i++) {
            // thdr is read only here; its column 0 gives each row's y coordinate.
            yIndices[i] = XFormatter.parse(thdr.getValueAt(i, 0).toString());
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
         JOptionPane.showMessageDialog(
            c,
            "An unexpected exception occured.", 
            ex.toString(), 
            JOptionPane.ERROR_MESSAGE);
         Logger.getLogger( InterpTableValuesAction.class.getName()).log( 
            Level.WARNING, 
            "Exception raised when processing interpolate function", 
            ex);
      }
   }
   
   private void _actionPerformed( Component parent) {
      int cols = tbl.getColumnCount();
      int rows = tbl.getRowCount();
      //
      // Gather the cell selections.  If there are none, complain and 
      // put up some help.
      //
      boolean[][] sel = new boolean[rows][cols];
      boolean hasSel = false;
      int selColStart = Integer.MAX_VALUE;
      int selColFinish = Integer.MIN_VALUE;
      int selRowStart = Integer.MAX_VALUE;
      int selRowFinish = Integer.MIN_VALUE;

      int c, r;
      for (c=0; c<cols; c++) {
         for (r=0; r<rows; r++) {
            // The bounding box of all selected cells is used, so a selection that is not a
            // rectangle still fills the whole rectangle from its first to last row and column.
            sel[r][c] = tbl.isCellSelected(r, c);
            hasSel |= sel[r][c];
            if (sel[r][c]) {
               selColStart = Math.min(selColStart, c);
               selColFinish = Math.max(selColFinish, c);
               selRowStart = Math.min(selRowStart, r);
               selRowFinish = Math.max(selRowFinish, r);
            }
         }
      }

      if ( !hasSel) {
         JOptionPane.showMessageDialog(
            parent, 
            "This function performs end-to-end (or corner-to-corner) interpolation on a \n"+
            "range of selected cells.  To use it, you need to select the cells first.\n", 
            "No cells selected", 
            JOptionPane.ERROR_MESSAGE);
         return;         
      }

      float startX = xIndices[selColStart];
      float finishX = xIndices[selColFinish];
      float startY = yIndices[selRowStart];
      float finishY = yIndices[selRowFinish];
      // The corners come from the bounding rectangle, and each must hold a String or the cast
      // throws.
      float valueTL = XFormatter.parse( (String)tbl.getValueAt( selRowStart, selColStart));
      float valueTR = XFormatter.parse( (String)tbl.getValueAt( selRowStart, selColFinish));
      float valueBL = XFormatter.parse( (String)tbl.getValueAt( selRowFinish, selColStart));
      float valueBR = XFormatter.parse( (String)tbl.getValueAt( selRowFinish, selColFinish));

      // Indexed by column offset, then row offset; row offset 0 is the top edge and the last row
      // offset is the bottom edge.
      float[][] results = new float[selColFinish - selColStart + 1][selRowFinish - selRowStart + 1];
      // Example: with x values 1000 and 3000, top-left 10 and top-right 30, a column whose x is
      // 2000 gets 20 on the top edge; the bottom edge uses the bottom corners the same way.
      if (startX != finishX) {
         for (c=selColStart; c<=selColFinish; c++) {
            results[c-selColStart][0] = MathUtils.interpolate(
               startX, valueTL, finishX, valueTR, xIndices[c]);
            results[c-selColStart][selRowFinish - selRowStart] = MathUtils.interpolate(
               startX, valueBL, finishX, valueBR, xIndices[c]);
         }
      }
      else {
         // When the first and last selected columns share an x coordinate, the top and bottom
         // values are copied from the left corners instead of interpolating across a zero x span.
         results[0][0] = valueTL;
         results[0][selRowFinish - selRowStart] = valueBL;
      }

      //
      // This does the actual bi-linear interpolation.  First linear
      // interpolate along the x coordinates of the top and the bottom
      // of the selection table, and then interpolate along the y coordinates
      // of each column.
      //
      for (c=selColStart; c<=selColFinish; c++) {
         // Starts after the top row and stops before the bottom row, whose values are already set;
         // a selection of one or two rows skips this loop.
         for (r=selRowStart+1; r<selRowFinish; r++) {
            results[c-selColStart][r-selRowStart] = MathUtils.interpolate(
               startY, results[c-selColStart][0], finishY, results[c-selColStart][selRowFinish - selRowStart], yIndices[r]);
         }
      }
      for (c=selColStart; c<=selColFinish; c++) {
         for (r=selRowStart; r<=selRowFinish; r++) {
            // Every cell in the rectangle is rewritten, the corners included.
            tbl.setValueAt(XFormatter.format(results[c-selColStart][r-selRowStart], 3), r, c);
         }
      }
      //
      // Once we're done, leave the same cells selected
      //
      tbl.setColumnSelectionInterval( selColStart, selColFinish);
      // Column and row intervals are set separately, which restores a rectangular selection.
      tbl.setRowSelectionInterval( selRowStart, selRowFinish);
   }
}
