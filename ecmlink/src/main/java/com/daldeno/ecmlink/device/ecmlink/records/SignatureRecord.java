/*
 * Config record with version 31 whose only field is a Float8ListField built with 8, registered
 * under the Signature name. Its description labels it V3.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8ListField;

public class SignatureRecord extends ConfigRecord {

    // fields
    public static final String SIGNATURE_FIELD_NAME = "Signature";

    public SignatureRecord(int size) {
        super(size, 31);

        addField(SIGNATURE_FIELD_NAME, new Float8ListField(8));
    }

    @Override
    public String getDescription() {
        return "Signature (V3)";
    }

}
