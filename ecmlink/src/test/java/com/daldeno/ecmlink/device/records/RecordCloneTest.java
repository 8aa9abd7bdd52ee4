/*
 * Builds a map holding an RPM record and a TPS record, puts a counting listener on the original
 * idle RPM field, and copies only the RPM record with RecordSet.cloneRecordMap. It then sets a
 * value on the copied field and checks values and listener counts on both the copy and the
 * original.
 */
package com.daldeno.ecmlink.device.records;

import static org.junit.Assert.assertEquals;

import com.daldeno.ecmlink.device.ecmlink.records.RPMV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.TPSV1Record;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A record set's working copy is a deep clone: editing a cloned field neither changes the
 * original nor notifies the original's listeners.
 */
public class RecordCloneTest {

    /**
     * Counts propertyChange calls; each test listener keeps its own count, so the two counters
     * show which field fired.
     */
    static class Counter implements PropertyChangeListener {
        int events;

        public void propertyChange(PropertyChangeEvent evt) {
            events++;
        }
    }

    @Test
    public void clonedFieldsHaveTheirOwnValuesAndListeners() {
        RPMV1Record rpm = new RPMV1Record(3);
        Map records = new HashMap();
        records.put(rpm.getRecordID(), rpm);
        // The TPS record is not named in the ID array passed to the clone, so the size check shows
        // that only listed IDs are copied.
        records.put("other", new TPSV1Record(3));
        Counter originalListener = new Counter();
        rpm.getField(RPMV1Record.IDLE_RPM_FIELD_NAME).addValueChangeListener(originalListener);

        Map copy = RecordSet.cloneRecordMap(records, new Object[] {rpm.getRecordID()});
        assertEquals(1, copy.size());
        BaseField cloned = ((BaseRecord) copy.get(rpm.getRecordID())).getField(RPMV1Record.IDLE_RPM_FIELD_NAME);
        Counter cloneListener = new Counter();
        cloned.addValueChangeListener(cloneListener);
        // After this call the clone reads 1000 and its listener has one event, while the original
        // keeps 0 and its listener stays at zero.
        cloned.setValue(new Float(1000));

        assertEquals(new Float(1000), cloned.getValue());
        assertEquals(new Float(0), rpm.getField(RPMV1Record.IDLE_RPM_FIELD_NAME).getValue());
        assertEquals(0, originalListener.events);
        assertEquals(1, cloneListener.events);
    }
}
