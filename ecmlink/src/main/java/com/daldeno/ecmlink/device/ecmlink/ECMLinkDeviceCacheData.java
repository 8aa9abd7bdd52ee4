/*
 * Caches the config records, byte records and location TOC for one device and reports whether any
 * of them is missing, either as a flag or as a message.
 */
package com.daldeno.ecmlink.device.ecmlink;

import com.daldeno.ecmlink.device.DeviceCacheData;
import com.daldeno.ecmlink.device.data.LocationTOC;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSet;
import com.daldeno.ecmlink.device.records.ByteRecordSet;

public class ECMLinkDeviceCacheData extends DeviceCacheData {

  final ECMLinkConfigRecordSet configRecordSet;
  final ByteRecordSet byteRecordSet;
  final LocationTOC locationTOC;

  /**
   * Device id 0 makes isAnyEmpty true and makes getEmptyWarningString return its no-device
   * message, whatever the sets hold.
   */
  ECMLinkDeviceCacheData() {
    this(0, 0, 0);
  }

  ECMLinkDeviceCacheData(int deviceId, int setVersion, int recVersion) {
    super(deviceId);
    configRecordSet =
        new ECMLinkConfigRecordSet(deviceId, setVersion);
    byteRecordSet =
        new ByteRecordSet(deviceId, recVersion);
    locationTOC = new LocationTOC(deviceId);
  }

  /**
   * V1/V2 devices need no byte records, so for them only the config set and the TOC count; any
   * other device also counts as empty if its byte set is empty.
   */
  boolean isAnyEmpty() {
    boolean result = false;
    int currentDeviceId = getDeviceId();
    if (currentDeviceId == 0) {
      result = true;
    } else {
      boolean requiresByteData =
          ! ECMLinkDeviceMap.isV1V2Device(currentDeviceId);
      result =
          configRecordSet.isEmpty() ||
          (requiresByteData &&
           byteRecordSet.isEmpty()) ||
          locationTOC.isEmpty();
    }
    return result;
  }

  /**
   * Makes the same checks as isAnyEmpty and appends one sentence for each missing part, each
   * ending in two spaces; returns an empty string when nothing is missing.
   */
  String getEmptyWarningString() {
    StringBuffer buffy = new StringBuffer();
    int currentDeviceId = getDeviceId();
    if (currentDeviceId == 0) {
      return "No deviceID in cache";
    }
    if (configRecordSet.isEmpty()) {
      buffy.append("Missing ECU Config data.  ");
    }
    boolean requiresByteData =
        ! ECMLinkDeviceMap.isV1V2Device(currentDeviceId);
    if (requiresByteData &&
        byteRecordSet.isEmpty()) {
      buffy.append("Missing DirectAccess data.  ");
    }
    if (locationTOC.isEmpty()) {
      buffy.append("Missing captured values list.  ");
    }
    return buffy.toString();
  }
}
