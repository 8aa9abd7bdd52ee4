/*
 * Presents a gauge choice as a single display string that is mapped to and from three record
 * fields: selected address, offset and scale. At construction each template entry is resolved to
 * an address for the record's device. Listeners on the three fields recompute the current string
 * whenever any of them changes, and setValue writes all three fields for a chosen string. unplug
 * removes those listeners and nulls the field references, so setValue must not be called
 * afterwards.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.data.Location;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.util.model.UnpluggableValueModel;
import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AbstractGaugeModel extends AbstractValueModel implements UnpluggableValueModel {

    private String currentValue;

    private ValueModel selectModel;
    private ValueModel offsetModel;
    private ValueModel scaleModel;

    private final ComboEntry[] comboEntries;
    private static Logger logger = Logger.getLogger(AbstractGaugeModel.class.getName());

    PropertyChangeListener selectCurrentValueListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            selectCurrentValue();
        }
    };

    /**
     * ComboEntry holds one choice: its display text, a location name, an address resolved per
     * device, and an integer offset and scale rounded from float inputs. The first constructor
     * leaves address at 0. The copy constructor looks the address up and stores -1 when no
     * location has that name.
     */
    static class ComboEntry {
        final String displayText;
        final String locationName;
        int address;
        final int offset;
        final int scale;

        ComboEntry(String displayText, String locationName, float offset, float scale) {
            this.displayText = displayText;
            this.locationName = locationName;
            // Math.round rounds half up, so an offset of 2.5f is stored as 3 and -2.5f as -2.
            this.offset = Math.round(offset);
            this.scale = Math.round(scale);
        }

        ComboEntry(final ComboEntry entry, final int deviceId) {
            this.displayText = entry.displayText;
            this.locationName = entry.locationName;
            this.offset = entry.offset;
            this.scale = entry.scale;
            final Location location = DataManager.getLocationByName(deviceId, locationName);
            if (location == null) {
                logger.warning("Failed to find location named " + locationName + " for deviceId " + deviceId);
                this.address = -1;
            } else {
                this.address = location.getAddress();
            }
        }

    }

    /**
     * Each template is copied with this device's id. An entry whose location was not found is
     * replaced by one with "ERROR-" before its text, location "ERROR", offset and scale 0.
     * Listeners are attached before the first selectCurrentValue call. currentValue starts as the
     * first entry's text and stays that way if no entry matches, so at least one entry is
     * required.
     */
    AbstractGaugeModel(BaseRecord gnexRecord, ComboEntry comboEntries[]) {
        final int deviceId = gnexRecord.getDeviceId();
        this.comboEntries = new ComboEntry[comboEntries.length];
        for (int entryIndex = 0; entryIndex < comboEntries.length; entryIndex++) {
            this.comboEntries[entryIndex] = new ComboEntry(comboEntries[entryIndex], deviceId);
            if (this.comboEntries[entryIndex].address == -1) {
                this.comboEntries[entryIndex] = new ComboEntry("ERROR-" + this.comboEntries[entryIndex].displayText, "ERROR", 0, 0);
            }
        }
        selectModel = gnexRecord.getField("GaugeSelVal");
        offsetModel = gnexRecord.getField("GaugeOffset");
        scaleModel = gnexRecord.getField("GaugeScale");
        selectModel.addValueChangeListener(selectCurrentValueListener);
        offsetModel.addValueChangeListener(selectCurrentValueListener);
        scaleModel.addValueChangeListener(selectCurrentValueListener);
        currentValue = this.comboEntries[0].displayText;
        selectCurrentValue();
    }

    public void unplug() {
        selectModel.removeValueChangeListener(selectCurrentValueListener);
        offsetModel.removeValueChangeListener(selectCurrentValueListener);
        scaleModel.removeValueChangeListener(selectCurrentValueListener);
        scaleModel = null;
        offsetModel = null;
        selectModel = null;
    }

    /**
     * Each field value is cast to Number and truncated with intValue, and the first entry matching
     * all three is chosen. For example, select 12.0, offset 3.0 and scale 1.0 pick the entry with
     * address 12, offset 3 and scale 1. With no match, currentValue keeps its old text and no
     * change is fired.
     */
    synchronized private void selectCurrentValue() {
        int comboEntry = findMatchingComboEntry(
                ((Number) selectModel.getValue()).intValue(),
                ((Number) offsetModel.getValue()).intValue(),
                ((Number) scaleModel.getValue()).intValue());
        if (comboEntry != -1) {
            String newValue = comboEntries[comboEntry].displayText;
            String oldValue = currentValue;
            currentValue = newValue;
            fireValueChange(oldValue, newValue);
        }
    }

    public Object getValue() {
        return currentValue;
    }

    /**
     * The entry is found by exact display text, and its three fields are written one by one. Each
     * write triggers the listener, so selectCurrentValue can see a mix of old and new fields in
     * between; the current text settles once all three match. An unknown string is only logged.
     */
    public void setValue(Object newValue) {
        int comboListValue = findComboListValue((String) newValue);
        if (comboListValue != -1) {
            synchronized (this) {
              // The values are written as Float objects, and selectCurrentValue reads them back
              // through Number.intValue.
              selectModel.setValue(new Float(comboEntries[comboListValue].address));
              offsetModel.setValue(new Float(comboEntries[comboListValue].offset));
              scaleModel.setValue(new Float(comboEntries[comboListValue].scale));
            }
        } else {
            logger.info("Invalid value passed in '" + newValue.toString() + "'");
        }
    }

    /**
     * Returns a new list of display texts in entry order, including any ERROR- placeholders, so
     * list positions match the indexes from findComboListValue.
     */
    public List getComboListValues() {
        List result = new ArrayList();
        for (int valIndex = 0; valIndex < comboEntries.length; valIndex++) {
            result.add(comboEntries[valIndex].displayText);
        }
        return result;
    }

    final int findComboListValue(String findValue) {
        for (int valIndex = 0; valIndex < comboEntries.length; valIndex++) {
            if (comboEntries[valIndex].displayText.equals(findValue)) {
                return valIndex;
            }
        }
        return -1;
    }

    /**
     * When two entries share address, offset and scale, the earlier one wins; -1 means none
     * matched.
     */
    final int findMatchingComboEntry(int addr, int offset, int scale) {
        for (int valIndex = 0; valIndex < comboEntries.length; valIndex++) {
            if ((comboEntries[valIndex].address == addr) &&
                (comboEntries[valIndex].offset == offset) &&
                (comboEntries[valIndex].scale == scale)) {
                return valIndex;
            }
        }
        return -1;
    }

    /**
     * Equality looks only at the three field models, compared with BindingUtils.equals, not at the
     * entries or the current string; after unplug all three are null.
     */
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof AbstractGaugeModel)) {
            return false;
        }
        AbstractGaugeModel afrModel = (AbstractGaugeModel) object;
        return BindingUtils.equals(scaleModel, afrModel.scaleModel)  &&
               BindingUtils.equals(offsetModel, afrModel.offsetModel) &&
               BindingUtils.equals(selectModel, afrModel.selectModel);
    }

}
