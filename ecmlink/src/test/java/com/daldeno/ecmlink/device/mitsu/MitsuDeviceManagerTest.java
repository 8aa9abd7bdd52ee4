package com.daldeno.ecmlink.device.mitsu;

import static org.junit.Assert.*;

import com.daldeno.ecmlink.CmdLineTest;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.DeviceListener;
import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.DeviceMap;
import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.records.BaseField;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.prefs.Preferences;

import org.junit.Test;

import standin.device.DeviceStandIn;

/**
 * The stock-ECU path as the program joins it: preference device/mainDeviceManagerId = 2 makes
 * DeviceManagerFactory start a MitsuDeviceManager on device/MitsuDevice/initialPortId (a number = a localhost
 * socket, here the stand-in's --mitsu mode). Manager threads start only through the factory, which is one per
 * JVM, so the manager runs in a child JVM (main below) with an empty preferences tree.
 */
public class MitsuDeviceManagerTest {

    /** Child JVM: connect on port args[0], read RPM, read the DTCs, clear them, read them again, then Inj 4. */
    public static void main(String[] args) throws Exception {
        // The child JVM's own preferences: device 2 is the stock-ECU manager, and its port is a
        // plain number meaning a localhost socket.
        Preferences prefs = Preferences.userRoot().node("daldeno/ecmlink");
        prefs.node("device").putInt("mainDeviceManagerId", 2);
        prefs.node("device/MitsuDevice").put("initialPortId", args[0]);
        DeviceManagerFactory factory = DeviceManagerFactory.getInstance();
        factory.restoreFrom(prefs);
        factory.startUp();
        // The cast holds because mainDeviceManagerId 2 makes the factory start a
        // MitsuDeviceManager.
        MitsuDeviceManager m = (MitsuDeviceManager) factory.getMainDeviceManager();
        try {
            // Every step prints a line, because the parent test sees only this JVM's output.
            int devId = m.getConnectedDeviceId();
            System.out.println("Connected: " + DeviceMap.getDeviceDisplayName(devId));
            System.out.println("RPM raw: " + m.readData(DataManager.getLocationByName(devId, "RPM32").getAddress(), false));
            System.out.println("DTCs: " + MitsuDTC.getDTCList(m));
            MitsuDTC.clearDTCs(m);
            System.out.println("DTCs after clear: " + MitsuDTC.getDTCList(m));

            // Prints only status text updates; every other listener callback is ignored and
            // returns null.
            m.addDeviceListener((DeviceListener) Proxy.newProxyInstance(DeviceListener.class.getClassLoader(),
                    new Class[] {DeviceListener.class}, (proxy, method, a) -> {
                        if (method.getName().equals(DeviceListener.METHODNAME_STATUS_TEXT_UPDATE)) System.out.println("Status: " + a[0]);
                        return null;
                    }));
            MitsuControlRecord control = new MitsuControlRecord(m, m.getSafeDefinitionID());
            BaseField scanTool = control.getField(MitsuControlRecord.SCANTOOL_CTL_FIELD_NAME);
            // The field's listener hands the send to the main window, which this JVM has not; the
            // mask the Inj 4 button leaves in the field is sent below as that task sends it.
            scanTool.removeValueChangeListener(control.scantoolListener);
            scanTool.setValue(new Float(256));
            control.setScanToolMask(((Number) scanTool.getValue()).intValue());
        } catch (DeviceException e) {
            System.out.println("Failed: " + e);
        }
    }

    @Test(timeout = 60000)
    public void connectsReadsAValueClearsTheStoredDtcAndTestsInjector4() throws Exception {
        DeviceStandIn ecu = new DeviceStandIn(true);
        try {
            String out = CmdLineTest.runInOwnJvm(MitsuDeviceManagerTest.class, Integer.toString(ecu.listen(0)));
            assertTrue(out, out.contains("Connected: MUTII-1234"));
            // Takes the digits after "RPM raw: ". Raw × 31.25 gives RPM, so 500 to 8000 RPM means
            // raw 16 to 256; for example, raw 24 is 750 RPM.
            int rpm = Integer.parseInt(out.replaceAll("(?s).*RPM raw: (\\d+).*", "$1"));
            assertTrue(out, rpm * 31.25 >= 500 && rpm * 31.25 <= 8000);
            assertTrue(out, out.contains("DTCs: [17]"));            // MUT code 0x11, front O2 sensor
            assertTrue(out, out.contains("DTCs after clear: []"));
            // Both status lines come from the action request sent for the injector 4 mask.
            assertTrue(out, out.contains("Status: Sending action request, cmdId = 0xDD"));
            assertTrue(out, out.contains("Status: Action request returned good response."));
        } finally {
            ecu.close();
        }
    }

    @Test(timeout = 60000)
    public void reportsNoResponseWhenNoEcuAnswers() throws Exception {
        // Bound on loopback with a backlog of 5. Connections are accepted but nothing is ever
        // written back, so the child's first read times out.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());   // accepts, never replies
        try {
            String out = CmdLineTest.runInOwnJvm(MitsuDeviceManagerTest.class, Integer.toString(silent.getLocalPort()));
            // The timeout hits before the first print, so no "Connected:" line appears.
            assertFalse(out, out.contains("Connected:"));
            assertTrue(out, out.contains("Failed: com.daldeno.ecmlink.device.exception.DeviceTimeoutException: No response received!"));
        } finally {
            silent.close();
        }
    }
}
