package com.daldeno.ecmlink.util.model;

import com.jgoodies.binding.beans.Model;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Base class for collections that hold value models which have to be unplugged when the collection
 * is discarded.
 */
public class UnpluggableCollection extends Model {
    protected ArrayList trackedModels = new ArrayList();

    private static final Logger logger =
            Logger.getLogger(UnpluggableCollection.class.getName());

    /**
     * Matches by identity (==), not equals, so only the same model instance is found; returns -1
     * when it is absent.
     */
    protected static int indexOf(ValueModel[] symbolValues, Object value) {
        for (int i = 0; i < symbolValues.length; i++) {
            if (symbolValues[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unplugs every model in the array from its subject.  Models that are
     * not UnpluggableValueModels are logged and left alone.
     *
     * @param symbolValues the models to unplug
     */
    protected static void deregisterModels(ValueModel[] symbolValues) {
        for (int i = 0; i < symbolValues.length; i++) {
            ValueModel valueModel = symbolValues[i];
            if (valueModel instanceof UnpluggableValueModel) {
                ((UnpluggableValueModel)valueModel).unplug();
            } else {
                // A null entry throws NullPointerException here, because toString is called on it.
                logger.warning("Non-unpluggable model, " + valueModel.toString() + " in collection");
            }
        }
    }

}
