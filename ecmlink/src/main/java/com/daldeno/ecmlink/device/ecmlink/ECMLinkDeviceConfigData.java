/*
 * Holds the byte records and config records read from one device and writes or reads them in a
 * fixed binary layout. write puts down the superclass data, then a marker and version, then the
 * byte set or a null placeholder, then the config set. read starts at the marker, so the caller
 * has to be past whatever DeviceConfigData.write emitted already.
 */
package com.daldeno.ecmlink.device.ecmlink;

import com.daldeno.ecmlink.device.data.DeviceConfigData;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSet;
import com.daldeno.ecmlink.device.records.ByteRecordSet;
import com.daldeno.ecmlink.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ECMLinkDeviceConfigData extends DeviceConfigData {

  private final ByteRecordSet byteRecordSet;
  private final ECMLinkConfigRecordSet configRecordSet;

  ECMLinkDeviceConfigData(
      int deviceId,
      ByteRecordSet byteRecordSet,
      ECMLinkConfigRecordSet configRecordSet) {
    super(deviceId);
    this.byteRecordSet = byteRecordSet;
    this.configRecordSet = configRecordSet;
  }

  public ByteRecordSet getByteRecordSet() {
    return byteRecordSet;
  }

  public ECMLinkConfigRecordSet getConfigRecordSet() {
    return configRecordSet;
  }

  /**
   * Comes from the config record set, which therefore has to be non-null.
   */
  public int getDeviceSerialNumber() {
    return configRecordSet.getSerialNum();
  }

  /**
   * Checks the marker and version labelled ECMLinkConfig, then reads the two sets in the same
   * order write uses; the deviceId comes from the caller, not from the stream.
   */
  static ECMLinkDeviceConfigData read(int deviceId,
                                                    DataInputStream in) throws IOException {
    FileUtils.readFileVersion(in,
                                "ECMLinkConfig", FILE_MARKER,
                                FILE_VERSION);
    ByteRecordSet byteRecSet =
        (ByteRecordSet)ByteRecordSet.read(in);
    ECMLinkConfigRecordSet configRecSet =
        (ECMLinkConfigRecordSet)ECMLinkConfigRecordSet.read(in);
    return new ECMLinkDeviceConfigData(deviceId,
                                         byteRecSet,
                                         configRecSet);
  }

    /**
     * The byte set may be null, as it is when the datastream builds none, and is then written as a
     * null placeholder; the config set has no such branch and has to be present.
     */
    public void write(DataOutputStream out) throws IOException {
      super.write(out);
      FileUtils.writeMarkerAndVersion(out,
                                      FILE_MARKER,
                                      FILE_VERSION);
      if (byteRecordSet == null) {
          ByteRecordSet.writeNull(out);
      } else {
          byteRecordSet.write(out);
      }
      configRecordSet.write(out);
    }

  //////////////////////////////////////////////////////////////////////
  //  Persistence members:

  //  Version of the persisted config format.
  private static final int FILE_VERSION = 1;

  //  Marker identifying the persisted config data.
  private static final long FILE_MARKER =
      2136650713108542764L;

}
