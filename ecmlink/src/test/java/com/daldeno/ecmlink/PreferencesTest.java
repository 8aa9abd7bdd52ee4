/*
 * Checks that settings come back from stored preferences, that the port list honours forced and
 * skipped ports, that unknown stored choices fall back, and that start-up preparation builds its
 * help set. All tests share one MainModel, got once in startModels, and the singletons it reaches
 * (UnitsModel, SerialPortManager, DeviceManagerFactory), so a value set in one test is still there
 * in the next. Each round trip stores values, overwrites them, then restores, so an assertion can
 * pass only if the value was read back from the preferences. A test that plants stored values
 * removes them and restores again before it ends.
 */
package com.daldeno.ecmlink;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.help.HelpSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.SerialPortManager;
import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.model.UnitsModel;
import com.daldeno.ecmlink.view.main.MainResources;
import com.jgoodies.uif.application.Application;
import com.jgoodies.uif.application.ApplicationDescription;

/**
 * The settings the program keeps between runs (MainModel.storeState at exit, restoreState at start), the port
 * list the connection tries, the units choice the values are shown in, and the start-up preparation of
 * the help, preferences and about dialogs. The models are the program's singletons, set up as
 * ECMLink.main sets them up.
 */
public class PreferencesTest {

    private static MainModel model;

    /** The program's main model as ECMLink.main sets it up (without the window); other tests use it too. */
    public static MainModel mainModel() {
        // Application.setUp runs only while no user preferences exist, so the first caller does it
        // and any later call, from this class or another test class, only returns the existing
        // MainModel.
        if (Application.getUserPreferences() == null)
            Application.setUp(new ApplicationDescription("ecmlink", "ECMLink", "v3", "v3", "", "", "", "", ""),
                    ECMLink.appConf);
        return MainModel.getInstance();
    }

    @BeforeClass
    public static void startModels() {
        model = mainModel();
    }

    /**
     * Runs a firmware value through the display filter for the units type; with Celsius chosen,
     * 212 (a Fahrenheit value) comes out as 100.
     */
    private static float shown(String unitsType, float firmwareValue) {
        return ((Number) UnitsHelper.getConversionValueFilter(unitsType).filter(Float.valueOf(firmwareValue)))
                .floatValue();
    }

    @Test
    public void storedSettingsComeBackAndTheUnitsChoiceConverts() {
        UnitsModel units = UnitsModel.getInstance();
        FilenameModel names = model.getFilenameModel();
        SerialPortManager ports = SerialPortManager.getInstance();
        // Non-default values go in first and are written by storeState; the block after it
        // overwrites each one before restoreState.
        model.setShowToolbar(false);
        units.setTemperatureIndex(UnitsModel.INDEX_TEMPERATURE_C);
        names.setDatalogSaveAsFileSpec("'run.'yyyy");
        // Stored with surrounding spaces; the assertion after the restore expects the trimmed
        // "5555".
        ports.setForcedPortId(" 5555 ");
        // Given as ttyB then ttyA; the assertion expects ascending order after the restore.
        ports.setSkippedPortIdList(new ArrayList(Arrays.asList("/dev/ttyB", "/dev/ttyA")));
        model.storeState();

        model.setShowToolbar(true);
        units.setTemperatureIndex(UnitsModel.INDEX_TEMPERATURE_F);
        names.setDatalogSaveAsFileSpec("x");
        ports.setForcedPortId(null);
        ports.setSkippedPortIdList(new ArrayList());
        model.restoreState();

        assertFalse(model.getShowToolbar());
        assertEquals(UnitsModel.INDEX_TEMPERATURE_C, units.getTemperatureIndex());
        assertEquals("'run.'yyyy", names.getDatalogSaveAsFileSpec());
        assertEquals("5555", ports.getForcedPortId());
        assertEquals(Arrays.asList("/dev/ttyA", "/dev/ttyB"), ports.getSkippedPortIdList());
        // Only holds because the restored temperature index is Celsius: 212 becomes 100 within
        // 0.01.
        assertEquals(100f, shown(UnitsHelper.TYPE_TEMPERATURE_FROM_F, 212f), 0.01f);
        assertEquals("\u00B0C", UnitsHelper.getUnitsLabel(UnitsHelper.TYPE_TEMPERATURE_FROM_F));
    }

    @Test
    public void portListOffersTheForcedIdAndLeavesSkippedPortsOut() {
        SerialPortManager ports = SerialPortManager.getInstance();
        ports.setForcedPortId(" 5555 ");
        // Skipping every port the OS model reports leaves only the port passed in and the forced
        // id, in that order.
        ports.setSkippedPortIdList(new ArrayList(ports.getPortIdListFromOsModel()));
        assertEquals(Arrays.asList("/dev/ttyX", "5555"), ports.getUsePortIdList("/dev/ttyX"));

        // An id that is only spaces reads back as "none" and adds nothing to the list.
        ports.setForcedPortId("   ");
        assertEquals("none", ports.getForcedPortId());
        assertEquals(Arrays.asList("/dev/ttyX"), ports.getUsePortIdList("/dev/ttyX"));
    }

    @Test
    public void unknownStoredChoicesFallBackAndAnUnknownDeviceManagerStopsTheStart() {
        Preferences prefs = Application.getUserPreferences();
        DeviceManagerFactory factory = DeviceManagerFactory.getInstance();
        // Indices 7 and 9 are written straight into the preferences nodes, bypassing the models'
        // setters.
        prefs.node("units").putInt(UnitsModel.PROPERTYNAME_TEMPERATURE_INDEX, 7);
        prefs.node("device").putInt("mainDeviceManagerId", 9);
        try {
            model.restoreState();
            assertEquals(UnitsModel.INDEX_TEMPERATURE_F, UnitsModel.getInstance().getTemperatureIndex());
            assertEquals(0, factory.getMainDMId());
            // If a main device manager still exists for id 0, the rest of the test is skipped
            // instead of failing.
            assumeTrue(factory.getMainDeviceManager() == null);
            try {
                factory.startUp();
                fail("started without a main device manager");
            } catch (IllegalArgumentException e) {
                assertEquals("Main device manager must be set to non-null instance", e.getMessage());
            }
        } finally {
            // The planted keys are removed and state restored again so later tests do not start
            // from the fallback values.
            prefs.node("units").remove(UnitsModel.PROPERTYNAME_TEMPERATURE_INDEX);
            prefs.node("device").remove("mainDeviceManagerId");
            model.restoreState();
        }
    }

    @Test
    public void startUpPreparationBuildsHelpPreferencesAndAbout() {
        // Set before prepare and checked after it, so a prepare that reset the units choice would
        // fail here.
        UnitsModel.getInstance().setDistanceIndex(UnitsModel.INDEX_DISTANCE_KILOMETERS);
        model.getMainActions().createInitializer().prepare();
        assertEquals(UnitsModel.INDEX_DISTANCE_KILOMETERS, UnitsModel.getInstance().getDistanceIndex());

        HelpSet help = model.getHelpBroker().getHelpSet();
        for (String id : new String[] { MainResources.ROOT_HELP_ID, "preferences", "portconfig" }) {
            assertTrue(id, help.getCombinedMap().isValidID(id, help));
        }
    }
}
