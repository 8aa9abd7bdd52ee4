/*
 * Holds two parallel arrays of value models for one record type, one built from the record set's
 * persisted map and one from its volatile map, and derives a dirty flag by comparing them index by
 * index. Subclasses create the models in initAndTrackModels and register each one through track(),
 * whose call order fixes the array positions. Both maps must therefore yield models in the same
 * order and count for comparison, reset and restore to pair them correctly. initialize must run
 * before any method that reads the arrays. Two listeners recompute dirtiness on each value change,
 * and setPersistedVisibleWithSavedData snapshots the volatile values, shows the persisted ones,
 * and later restores the snapshot.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.UnpluggableCollection;
import com.daldeno.ecmlink.util.model.UnpluggableValueModel;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Map;

/**
 * Base class for data models representing individual record types.
 */
public abstract class RecordModel extends UnpluggableCollection {
    /**
     * Names of the bound properties fired by the setters below.
     */
    public static final String PROPERTYNAME_DIRTY = "dirty";
    public static final String PROPERTYNAME_PERSISTED_VISIBLE_WITH_SAVED_DATA = "persistedVisibleWithSavedData";
    public static final String PROPERTYNAME_VALUE_CHANGED_BY_USER = "valueChangedByUser"; // Any user change after reset
    public static final String PROPERTYNAME_VOLATILE_VALUE_CHANGED = "volatileValueChanged";
    public static final String PROPERTYNAME_AUTO_SAVE_ENABLED = "autoSaveEnabled";
    public static final String PROPERTYNAME_SHOW_AUTO_SAVE = "showAutoSave";
    // ======================================================================
    private ValueModel[] volatileModelsArray;
    private ValueModel[] persistedModelsArray;
    /**
     * Snapshot of the volatile values, taken when the persisted data is made visible; null means
     * no snapshot, as hasSavedVolatileData reports.
     */
    Object[] savedVolatileValues = null;
    private boolean dirty;
    private boolean valueChangedByUser;
    private boolean volatileValueChanged;
    private boolean persistedVisibleWithSavedData = false;
    private boolean doingReset;
    private Boolean autoSaveEnabled = Boolean.FALSE;
    private Boolean showAutoSave = Boolean.FALSE;
    // ======================================================================
    protected boolean doingPersistedCreate = false;
    /**
     * Set only while initialize builds each array. _track reads the volatile flag to decide which
     * model to return and whether to register it for dirty checks.
     */
    protected boolean doingVolatileCreate = false;
    // ======================================================================
    private ArrayList dirtyCheckVolatileModels = new ArrayList();
    /**
     * Reentrancy guards: inSetDirty tells setPersistedVisibleWithSavedData it was called from
     * setDirty, and inSetPersistedVisible stops nested calls made while that method resets or
     * restores volatile values.
     */
    boolean inSetDirty = false;
    boolean inSetPersistedVisible = false;

    /* ---------------------------------------------------------------------------------------------- */
    final void initialize(RecordSet recordSet) {
        // Persisted models are built first and volatile ones second. The finally blocks clear each
        // pass flag even if model creation throws, so later track() calls are not treated as part
        // of a creation pass.
        try {
            doingPersistedCreate = true;
            persistedModelsArray = createModelsArray(recordSet.getPersistentRecordMap());
            addListener(persistedModelsArray, persistedChangeListener);
        } finally {
            doingPersistedCreate = false;
        }

        try {
            doingVolatileCreate = true;
            volatileModelsArray = createModelsArray(recordSet.getVolatileRecordMap());
            addListener(volatileModelsArray, volatileChangeListener);
        } finally {
            doingVolatileCreate = false;
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    private ValueModel[] createModelsArray(Map recordMap) {
        // trackedModels is cleared before and after, so the array holds exactly the models tracked
        // during this call, in the order initAndTrackModels tracked them.
        trackedModels.clear();

        initAndTrackModels(recordMap);

        // convert into set of handles to (supposedly) pluggable models
        ValueModel[] modelsArray = new ValueModel[trackedModels.size()];
        trackedModels.toArray(modelsArray);
        trackedModels.clear();

        return modelsArray;
    }

    /* ---------------------------------------------------------------------------------------------- */
    public void deregisterModel() {
        // Undoes initialize: detaches both listeners first, then deregisters the volatile and
        // persisted models.
        removeListener(persistedModelsArray, persistedChangeListener);
        removeListener(volatileModelsArray, volatileChangeListener);

        deregisterModels(volatileModelsArray);
        deregisterModels(persistedModelsArray);
    }

    /* ---------------------------------------------------------------------------------------------- */
    protected abstract void initAndTrackModels(Map recordMap);

    /* ---------------------------------------------------------------------------------------------- */
    protected abstract boolean isCompatibleWith(Map extensions);

    /* ---------------------------------------------------------------------------------------------- */
    public Boolean getAutoSaveEnabled() {
        return autoSaveEnabled;
    }

    public void setAutoSaveEnabled(Boolean autoSaveEnable) {
        // Fires with the old and new values. The auto-save flag also changes how setDirty and
        // setValueChangedByUser report their events.
        Boolean oldAutoSaveEnabled = this.autoSaveEnabled;
        this.autoSaveEnabled = autoSaveEnable;

        firePropertyChange(PROPERTYNAME_AUTO_SAVE_ENABLED, oldAutoSaveEnabled, autoSaveEnable);
    }

    /* ---------------------------------------------------------------------------------------------- */
    public Boolean getShowAutoSave() {
        return showAutoSave;
    }

    public void setShowAutoSave(Boolean showAutoSave) {
        Boolean oldShowAutoSave = this.showAutoSave;
        this.showAutoSave = showAutoSave;

        firePropertyChange(PROPERTYNAME_SHOW_AUTO_SAVE, oldShowAutoSave, showAutoSave);
    }

    /* ---------------------------------------------------------------------------------------------- */
    public boolean isVolatileValueChanged() {
        return volatileValueChanged;
    }

    /* ---------------------------------------------------------------------------------------------- */
    protected void setVolatileValueChanged(boolean volatileValueChanged) {
        boolean oldVolatileValueChanged = this.volatileValueChanged;
        this.volatileValueChanged = volatileValueChanged;

        firePropertyChange(PROPERTYNAME_VOLATILE_VALUE_CHANGED, oldVolatileValueChanged,
                volatileValueChanged);
    }

    /* ---------------------------------------------------------------------------------------------- */
    public boolean getDirty() {
        return dirty;
    }

    /* ---------------------------------------------------------------------------------------------- */
    private void setDirty(boolean dirty) {
        boolean oldDirty = this.dirty;
        this.dirty = dirty;

        // With auto-save on, the old value is passed as null so the event is not dropped as
        // unchanged, and listeners hear every dirty recomputation; otherwise only real changes are
        // reported.
        if (getAutoSaveEnabled())
            firePropertyChange(PROPERTYNAME_DIRTY, null, dirty);
        else
            firePropertyChange(PROPERTYNAME_DIRTY, oldDirty, dirty);

        // Asks setPersistedVisibleWithSavedData for !dirty while inSetDirty is set, which sends it
        // down its bookkeeping branch rather than its snapshot-and-reset branch.
        synchronized (this)    // inSetDirty/inSetPersistedVisible should be protected
        {
            inSetDirty = true;
            try {
                setPersistedVisibleWithSavedData(!this.dirty);
            } finally {
                inSetDirty = false;
            }
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    public boolean getPersistedVisibleWithSavedData() {
        return persistedVisibleWithSavedData;
    }

    /* ---------------------------------------------------------------------------------------------- */
    public void setPersistedVisibleWithSavedData(boolean persistedVisibleWithSavedData) {
        // The lock and the inSetPersistedVisible guard cover the whole snapshot, reset and restore
        // sequence. The value changes it triggers reach setDirty, whose nested call here returns
        // at once without updating the field or firing.
        synchronized (this)    // inSetDirty/inSetPersistedVisible should be protected
        {
            if (inSetPersistedVisible)    // Disallow recursion from "reset", below
            {
                return;
            } else {
                inSetPersistedVisible = true;

                try {
                    // Assignments in this branch write the parameter, not the field; the field
                    // takes the parameter's final value after the synchronized block. Example:
                    // setDirty(false) with no snapshot forces the parameter to false, so the field
                    // stays false; setDirty(true) with a snapshot passes false, which drops the
                    // snapshot and clears the field.
                    if (inSetDirty) {
                        if (savedVolatileValues == null) {
                            // Nothing saved, so saved data cannot be visible
                            persistedVisibleWithSavedData = false;
                        } else if (!persistedVisibleWithSavedData) {
                            // Data became dirty, so the saved values are discarded
                            savedVolatileValues = null;
                        }
                    } else if (persistedVisibleWithSavedData != this.persistedVisibleWithSavedData) {
                        // Switching to persisted data: snapshot every volatile value, then reset()
                        // copies the persisted values into the volatile models.
                        if (persistedVisibleWithSavedData) {
                            savedVolatileValues = new Object[volatileModelsArray.length];

                            for (int vx = 0; vx < volatileModelsArray.length; vx++) {
                                savedVolatileValues[vx] = volatileModelsArray[vx].getValue();
                                if (savedVolatileValues[vx] instanceof ArrayList) {
                                    // Keep a copy so that the reset below does not alter the saved list
                                    ArrayList arrayListModel = (ArrayList) savedVolatileValues[vx];
                                    savedVolatileValues[vx] = arrayListModel.clone();
                                }
                            }

                            reset();
                        } else if (savedVolatileValues != null) {
                            for (int vx = 0; vx < volatileModelsArray.length; vx++) {
                                volatileModelsArray[vx].setValue(savedVolatileValues[vx]);
                            }

                            savedVolatileValues = null;
                        }
                    }
                } finally {
                    inSetPersistedVisible = false;
                }
            }
        }

        // Reached on every call that is not nested, including when nothing changed above, so the
        // event fires with whatever value the parameter ended with.
        boolean oldPersistedVisibleWithSavedData = this.persistedVisibleWithSavedData;
        this.persistedVisibleWithSavedData = persistedVisibleWithSavedData;

        firePropertyChange(PROPERTYNAME_PERSISTED_VISIBLE_WITH_SAVED_DATA,
                oldPersistedVisibleWithSavedData, persistedVisibleWithSavedData);
    }

    /* ---------------------------------------------------------------------------------------------- */
    public boolean hasSavedVolatileData() {
        return savedVolatileValues != null;
    }

    /* ---------------------------------------------------------------------------------------------- */
    protected void setValueChangedByUser(boolean valueChangedByUser) {
        boolean oldValueChangedByUser = this.valueChangedByUser;
        this.valueChangedByUser = valueChangedByUser;

        // Same null-old-value rule as setDirty while auto-save is on.
        if (getAutoSaveEnabled()) {
            firePropertyChange(PROPERTYNAME_VALUE_CHANGED_BY_USER, null, valueChangedByUser);
        } else {
            firePropertyChange(PROPERTYNAME_VALUE_CHANGED_BY_USER, oldValueChangedByUser,
                    valueChangedByUser);
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    protected ValueModel track(ValueModel modelParam, UnpluggableValueModel model) {
        // A null model is returned as null without being tracked, and a model that is not also a
        // ValueModel is rejected. This two-argument form always joins the dirty check.
        if (model == null) {
            return null;
        } else if (!(model instanceof ValueModel)) {
            throw new java.lang.IllegalArgumentException(
                    "Internal error: track() called with non-ValueModel instance");
        } else {
            return (ValueModel) _track(modelParam, model, true);
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    protected ValueModel track(ValueModel modelParam, UnpluggableValueModel model,
            boolean participateInDirtyCheck) {
        if (model == null) {
            return null;
        } else if (!(model instanceof ValueModel)) {
            throw new java.lang.IllegalArgumentException(
                    "Internal error: track() called with non-ValueModel instance");
        } else {
            return (ValueModel) _track(modelParam, model, participateInDirtyCheck);
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    private UnpluggableValueModel _track(ValueModel modelParam, UnpluggableValueModel model,
            boolean participateInDirtyCheck) {
        // Every tracked model lands in trackedModels for createModelsArray, whichever pass is
        // running. Subclasses that assign track()'s result back to the field passed as modelParam
        // end up with volatile models in those fields, because the volatile pass runs last and
        // later passes, as in applyVolatileModel, return the field unchanged.
        trackedModels.add(model);

        // During volatile creation the new model is used; otherwise the passed-in model is kept
        if (doingVolatileCreate) {
            // Only volatile models are recorded for dirty checking; persisted ones are reached by
            // index and need no registration.
            if (participateInDirtyCheck)
                dirtyCheckVolatileModels.add(model);

            return model;
        } else {
            return (UnpluggableValueModel)modelParam;
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    protected ListModelPlug track(ListModelPlug listModelParam, ListModelPlug listModelPlug) {
        if (listModelPlug == null) {
            return null;
        } else {
            return (ListModelPlug) _track(listModelParam, listModelPlug, true);
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    protected ListModelPlug track(ListModelPlug listModelParam, ListModelPlug listModelPlug,
            boolean participateInDirtyCheck) {
        if (listModelPlug == null) {
            return null;
        } else {
            return (ListModelPlug) _track(listModelParam, listModelPlug, participateInDirtyCheck);
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    protected ValueModelPlug track(ValueModelPlug valueModelParam, ValueModelPlug valueModelPlug) {
        if (valueModelPlug == null) {
            return null;
        } else {
            return (ValueModelPlug) _track(valueModelParam, valueModelPlug, true);
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    protected ValueModelPlug track(ValueModelPlug valueModelParam, ValueModelPlug valueModelPlug,
            boolean participateInDirtyCheck) {
        if (valueModelPlug == null) {
            return null;
        } else {
            return (ValueModelPlug) _track(valueModelParam, valueModelPlug, participateInDirtyCheck);
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    public void applyVolatileModel(Map recordMap) {
        // Builds a temporary set of models over recordMap, copies each current volatile value into
        // the model at the same index, then deregisters the temporaries. No creation flag is set,
        // so subclass fields keep their volatile models. The copy relies on recordMap producing at
        // least as many models, in the same order.
        ValueModel[] someModels = createModelsArray(recordMap);

        for (int vx = 0; vx < volatileModelsArray.length; vx++) {
            someModels[vx].setValue(volatileModelsArray[vx].getValue());
        }

        deregisterModels(someModels);
    }

    /* ---------------------------------------------------------------------------------------------- */
    public synchronized void reset() {
        // doingReset stops the volatile listener from setting valueChangedByUser on each copied
        // value; the flag is cleared explicitly once all values are copied. Each copy still fires
        // the listener, so the dirty state is recomputed and ends false when every copied pair
        // compares equal.
        doingReset = true;

        for (int ax = 0; ax < volatileModelsArray.length; ax++) {
            volatileModelsArray[ax].setValue(persistedModelsArray[ax].getValue());
        }

        setValueChangedByUser(false);

        doingReset = false;
    }

    /* ---------------------------------------------------------------------------------------------- */
    protected PropertyChangeListener volatileChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Events from models outside the volatile array are ignored.
            int vx = indexOf(volatileModelsArray, evt.getSource());

            if (vx == -1)
                return;        // Not one of our volatile models

            // Outside a reset, a user edit sets valueChangedByUser to the new dirty state, so
            // editing a value back to its persisted value clears it.
            boolean domodIsDirty = checkAndSetDirty();

            if (!doingReset)
                setValueChangedByUser(domodIsDirty);

            // Setting false then true produces a false-to-true change event for each volatile
            // edit, even when the flag was already true.
            setVolatileValueChanged(false);
            setVolatileValueChanged(true);
        }
    };

    /* ---------------------------------------------------------------------------------------------- */
    protected PropertyChangeListener persistedChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            int vx = indexOf(persistedModelsArray, evt.getSource());

            if (vx == -1)
                return;        // Not one of our persisted models

            // A persisted change is not a user edit, so it can only clear valueChangedByUser, and
            // only when the volatile values now match the persisted ones.
            boolean domodIsDirty = checkAndSetDirty();

            if (!domodIsDirty) {
                if (valueChangedByUser)
                    setValueChangedByUser(domodIsDirty);
            }
        }
    };

    /* ---------------------------------------------------------------------------------------------- */
    private static void addListener(ValueModel[] models, PropertyChangeListener listener) {
        for (int mx = 0; mx < models.length; mx++) {
            models[mx].addValueChangeListener(listener);
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    private static void removeListener(ValueModel[] models, PropertyChangeListener listener) {
        for (int mx = 0; mx < models.length; mx++) {
            models[mx].removeValueChangeListener(listener);
        }
    }

    /* ---------------------------------------------------------------------------------------------- */
    public boolean checkAndSetDirty() {
        // Arrays of different lengths count as dirty. Otherwise pairs are compared by index,
        // skipping volatile models not registered for dirty checks, and the loop stops at the
        // first unequal pair. Example: volatile idle 850 against persisted 800 makes isEqual
        // false, so setDirty(true) runs and true is returned.
        boolean isEqual = true;

        int vmSize = volatileModelsArray.length;
        if (persistedModelsArray.length != vmSize)
            isEqual = false;
        else {
            for (int vx = 0; isEqual && vx < vmSize; vx++) {
                ValueModel a = volatileModelsArray[vx];

                if (!dirtyCheckVolatileModels.contains(a))
                    continue;

                ValueModel b = persistedModelsArray[vx];
                Object c = (a == null) ? (b) : (a.getValue());
                Object d = (a == null) ? (a) : (b.getValue());

                // Null values compare equal only to null; other values are compared with equals.
                if (a == null || b == null)
                    isEqual = (a == b);
                else
                    isEqual = (c == null) ? (d == null) : c.equals(d);
            }
        }
        setDirty(!isEqual);

        return !isEqual;
    }

    /* ---------------------------------------------------------------------------------------------- */
    protected void volatileValueChanged() {

    }
}
