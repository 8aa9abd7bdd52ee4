/*
 * A Swing action that, each time it fires, passes its list, selection model and fixed amount to
 * ListUtil.adjustSelectedValues.
 */
package com.daldeno.ecmlink.util.model;

import com.daldeno.ecmlink.util.ListUtil;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;

public class ValueChangeAction extends AbstractAction {
    protected final List valueList;
    protected final ListSelectionModel selectionModel;
    /**
     * Set once in the constructor, so every firing applies the same amount.
     */
    protected final float changeAmount;

    public ValueChangeAction(List valueList
                                   , ListSelectionModel selectionModel
                                   , float changeAmount) {
        this.valueList = valueList;
        this.selectionModel = selectionModel;
        this.changeAmount = changeAmount;
    }

    public void actionPerformed(ActionEvent e) {
        ListUtil.adjustSelectedValues(valueList, selectionModel, changeAmount);
    }
}
