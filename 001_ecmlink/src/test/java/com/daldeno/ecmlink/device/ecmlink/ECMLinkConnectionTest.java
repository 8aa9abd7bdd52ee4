package com.daldeno.ecmlink.device.ecmlink;

import static org.junit.Assert.*;

import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.util.XFormatter;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.prefs.Preferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.device.DeviceStandIn;

/**
 * Connect / disconnect and the identity the device-info tab shows (ECMLinkDeviceInfoTab.populateStatusLabels),
 * through the main device manager against the device stand-in on a localhost port; and a connect with no
 * device answering. The managers are one per JVM: the main manager is reused and pointed at this test's port.
 */
public class ECMLinkConnectionTest {

    static DeviceStandIn device;
    static ECMLinkDeviceManager mgr;
    static String previousPort;

    /** The main manager as the program starts it, disconnected and set to try only the given port. */
    static ECMLinkDeviceManager mainManager(String port) throws Exception {
        DeviceManagerFactory factory = DeviceManagerFactory.getInstance();
        if (factory.getMainDeviceManager() == null) {
            factory.restoreFrom(Preferences.userRoot().node("ecmlinkconnectiontest"));
            factory.startUp();
        }
        ECMLinkDeviceManager m = (ECMLinkDeviceManager) factory.getMainDeviceManager();
        m.setConnected(false);
        m.setDoPortScan(false);
        m.setInitialPortId(port);
        return m;
    }

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new DeviceStandIn(false);
        String port = Integer.toString(device.listen(0));
        previousPort = DeviceManagerFactory.getInstance().getMainDeviceManager() == null ? null
                : DeviceManagerFactory.getInstance().getMainDeviceManager().getInitialPortId();
        mgr = mainManager(port);
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        mgr.setConnected(false);
        if (previousPort != null) mgr.setInitialPortId(previousPort);
        device.close();
    }

    @Test(timeout = 30000)
    public void connectShowsTheIdentityAndDisconnectClearsIt() throws Exception {
        mgr.setConnected(true);
        assertTrue(mgr.isConnected());
        int id = mgr.getConnectedDeviceId();
        assertEquals("ECMLink 2G DSM v3", ECMLinkDeviceMap.getDeviceDisplayName(id));
        assertEquals("2A17", XFormatter.toHex4(mgr.getConnectedSerialNum()));
        assertEquals("3.19.0", ECMLinkDeviceMap.getDeviceVersionString(id, mgr.getConnectedFirmwareId()));
        assertEquals("3.18.0", ECMLinkDeviceMap.getDeviceVersionString(id, mgr.getConnectedBootId()));
        mgr.setConnected(false);
        assertFalse(mgr.isConnected());
    }

    @Test(timeout = 30000)
    public void connectWithNoDeviceAnsweringFails() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        String port = mgr.getInitialPortId();
        mgr.setInitialPortId(Integer.toString(s.getLocalPort()));
        try {
            mgr.setConnected(true);
            fail("connected with nothing listening");
        } catch (ConnectException expected) {            // the socket's refusal reaches the caller
            assertFalse(mgr.isConnected());
        } finally {
            mgr.setInitialPortId(port);
        }
    }
}
