/*
 * Validates one chosen component once a column resize drag ends. setResizingColumn receives a
 * column while a drag is under way and null when none is. hadNonNull records that a drag happened,
 * so a null with no drag before it triggers no validation.
 */
package com.daldeno.ecmlink.util.ui;

import javax.swing.JComponent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table header that validates a given component once the user finishes
 * resizing a column.
 */
public class HandyJTableHeader extends JTableHeader
{
    private JComponent validateOnResizeComponent;

    public HandyJTableHeader()
    {
    }

    public HandyJTableHeader(TableColumnModel tableColumnModel)
    {
        super(tableColumnModel);
    }

    public void setValidateOnResizeComponent(JComponent component)
    {
        this.validateOnResizeComponent = component;
    }
    /**
     * True only between a non-null resizing column and the next null.
     */
    private boolean hadNonNull=false;
    @Override
    public void setResizingColumn(TableColumn tableColumn)
    {
        super.setResizingColumn(tableColumn);
        if (tableColumn == null)
        {
            // Nothing is validated if no component has been set.
            if (hadNonNull && validateOnResizeComponent != null)
            {
                validateOnResizeComponent.validate();
            }
            hadNonNull = false;
        }
        else
        {
            hadNonNull = true;
        }
    }
}
