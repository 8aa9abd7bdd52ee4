/*
 * Connects the generic datastream interface to an ECMLinkDeviceManager. Connection, TOC and
 * streaming calls pass straight through, and config data is assembled from the manager's record
 * sets.
 */
package com.daldeno.ecmlink.device.ecmlink;

import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.data.AbstractDeviceDatastream;
import com.daldeno.ecmlink.device.data.DeviceConfigData;
import com.daldeno.ecmlink.device.data.LocationTOC;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSet;
import com.daldeno.ecmlink.device.records.ByteRecordSet;

import java.io.DataInputStream;
import java.io.IOException;

public final class ECMLinkDeviceDatastream
    extends AbstractDeviceDatastream {

  // associated manager
  // classes' object:
  private final ECMLinkDeviceManager manager;

  ECMLinkDeviceDatastream(ECMLinkDeviceManager manager) {
    this.manager = manager;
  }

  public boolean isConnected() {
    return manager.isConnected();
  }

  /**
   * Only V3 devices get a byte record set; for others it stays null, which
   * ECMLinkDeviceConfigData.write records as a null placeholder. Both sets are built with
   * constructors taking the manager's sets rather than being handed over directly.
   */
  public DeviceConfigData getStaticConfigData()
  throws DeviceException,
         IOException {
    int connectedDeviceId = manager.getConnectedDeviceId();
    ByteRecordSet byteRecordSet = null;
    if (ECMLinkDeviceMap.isV3Device(connectedDeviceId)) {
      byteRecordSet =
          new ByteRecordSet(manager.getByteRecordSet());
    }
    ECMLinkConfigRecordSet configRecordSet =
        new ECMLinkConfigRecordSet(
            manager.getConfigRecordSet());
    DeviceConfigData liveData =
        new ECMLinkDeviceConfigData(connectedDeviceId,
                                      byteRecordSet,
                                      configRecordSet);
    return liveData;
  }

  /**
   * The reload flag is not consulted, so the manager's connected TOC is returned either way.
   */
  public LocationTOC getLiveTOC(boolean reload)
  throws DeviceException,
         IOException {
    return manager.getConnectedLocationTOC();
  }

  public void setLiveTOC(LocationTOC toc)
  throws DeviceException,
         IOException {
    manager.storeTOCDataToDevice(toc);
  }

  /**
   * Delegates to ECMLinkDeviceConfigData.read, so the stream has to be positioned at that class's
   * marker.
   */
  public DeviceConfigData readConfigData(
      int deviceId,
      DataInputStream in)
  throws IOException {
    return ECMLinkDeviceConfigData.read(deviceId, in);
  }

  public void setStreaming(boolean wantStreaming)
  throws DeviceException,
         IOException {
    manager.setStreaming(wantStreaming);
  }
}
