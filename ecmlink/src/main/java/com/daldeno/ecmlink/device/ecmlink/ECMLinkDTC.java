/*
 * Maps numeric trouble codes to text descriptions, with one table for 2G codes and one for 1G
 * codes, plus a fixed list of OBD readiness flags and their bit masks. Both tables are filled once
 * in the static initializer. The three lookup methods read them and fall back to a shared
 * not-found string. The E3 lookup reads the same table object as the 1G lookup.
 */
package com.daldeno.ecmlink.device.ecmlink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class ECMLinkDTC {

    // OBD readiness masks
    private static final int OBD_CATALYST_READINESS_MASK = 0x01;
    /**
     * Each mask is a single bit (0x01, 0x20, 0x40, 0x80), so a flags byte can be tested for each
     * system on its own with a bitwise AND; bits 0x02 through 0x10 belong to no system in this
     * list.
     */
    private static final int OBD_O2_READINESS_MASK = 0x20;
    private static final int OBD_O2HTR_READINESS_MASK = 0x40;
    private static final int OBD_EGR_READINESS_MASK = 0x80;

    /**
     * OBD emissions systems and their readiness masks in the GDSM flags format.
     */
    public static final List obdReadyFlags2GDSM = Arrays.asList(new OBDReadyFlag[]{
            new OBDReadyFlag("Catalyst", OBD_CATALYST_READINESS_MASK),
            new OBDReadyFlag("Oxygen sensor", OBD_O2_READINESS_MASK),
            new OBDReadyFlag("Oxygen sensor heater", OBD_O2HTR_READINESS_MASK),
            new OBDReadyFlag("EGR System", OBD_EGR_READINESS_MASK)

    });


    /**
     * Returned by every lookup that misses, so callers can detect an unknown code by comparing
     * with this constant.
     */
    public static final String NOT_FOUND_DESC = "DTC not found in lookup table";
    /**
     * Keys are boxed Integer codes. A lookup matches by Integer equality, so any Integer holding
     * the same int value finds the entry.
     */
    static Hashtable descs2g = new Hashtable();
    static Hashtable descs1g = new Hashtable();
    /**
     * Refers to the same Hashtable object as descs1g, not a copy, so any entry put into either
     * name is seen through both.
     */
    static Hashtable descse3 = descs1g; // E3 shares the 1G descriptions

    static {
        // Runs once when the class loads, so the tables are full before any static lookup method
        // can run.
        descs2g.put(new Integer(0x100), "Volume air flow circuit malfunction");
        descs2g.put(new Integer(0x105), "Barometric pressure circuit malfunction");
        descs2g.put(new Integer(0x110), "Intake air temperature circuit malfunction");
        descs2g.put(new Integer(0x115), "Engine coolant temperature circuit malfunction");
        descs2g.put(new Integer(0x120), "Throttle position circuit malfunction");
        descs2g.put(new Integer(0x125), "Excessive time to enter closed loop fuel control");
        descs2g.put(new Integer(0x130), "02 sensor circuit malfunction (front)");
        descs2g.put(new Integer(0x135), "02 sensor heater circuit malfunction (front)");
        descs2g.put(new Integer(0x136), "02 sensor circuit malfunction (rear)");
        descs2g.put(new Integer(0x141), "02 sensor heater circuit malfunction (rear)");
        descs2g.put(new Integer(0x170), "Fuel trim malfunction");
        descs2g.put(new Integer(0x201), "Injector circuit malfunction - Cylinder 1");
        descs2g.put(new Integer(0x202), "Injector circuit malfunction - Cylinder 2");
        descs2g.put(new Integer(0x203), "Injector circuit malfunction - Cylinder 3");
        descs2g.put(new Integer(0x204), "Injector circuit malfunction - Cylinder 4");
        descs2g.put(new Integer(0x300), "Random misfire detected");
        descs2g.put(new Integer(0x301), "Cylinder 1 misfire detected");
        descs2g.put(new Integer(0x302), "Cylinder 2 misfire detected");
        descs2g.put(new Integer(0x303), "Cylinder 3 misfire detected");
        descs2g.put(new Integer(0x304), "Cylinder 4 misfire detected");
        descs2g.put(new Integer(0x325), "Knock sensor 1 circuit malfunction");
        descs2g.put(new Integer(0x335), "Crankshaft position sensor circuit malfunction");
        descs2g.put(new Integer(0x340), "Camshaft position sensor circuit malfunction");
        descs2g.put(new Integer(0x400), "Exhaust gas recirculation flow malfunction");
        descs2g.put(new Integer(0x420), "Catalyst efficiency below threshold");
        descs2g.put(new Integer(0x440), "Evaporative emission control system malfunction");
        descs2g.put(new Integer(0x443), "Evaporative purge control valve malfunction");
        descs2g.put(new Integer(0x500), "Vehicle speed sensor malfunction");
        descs2g.put(new Integer(0x505), "Idle control system malfunction");
        descs2g.put(new Integer(0x700), "Transmission");
        descs2g.put(new Integer(0x1300), "Ignition timing adjustment circuit malfunction");
        descs2g.put(new Integer(0x1400), "Manifold Differential Pressure sensor malfunction");
        descs2g.put(new Integer(0x1500), "Generator FR terminal circuit malfunction");

        // Several texts here repeat 2G texts under different keys, for example the air flow text
        // under 0x012 here and 0x100 in the 2G table.
        descs1g.put(new Integer(0x011), "02 sensor circuit malfunction (front)");
        descs1g.put(new Integer(0x012), "Volume air flow circuit malfunction");
        descs1g.put(new Integer(0x013), "Intake air temperature circuit malfunction");
        descs1g.put(new Integer(0x014), "Throttle position circuit malfunction");
        descs1g.put(new Integer(0x021), "Engine coolant temperature circuit malfunction");
        descs1g.put(new Integer(0x022), "Crankshaft position sensor circuit malfunction");
        descs1g.put(new Integer(0x023), "Camshaft position sensor circuit malfunction");
        descs1g.put(new Integer(0x024), "Vehicle speed sensor malfunction");
        descs1g.put(new Integer(0x025), "Barometric pressure circuit malfunction");
        descs1g.put(new Integer(0x031), "Knock sensor 1 circuit malfunction");
        descs1g.put(new Integer(0x036), "Ignition advance adjust signal malfunction");
        descs1g.put(new Integer(0x041), "Injector circuit malfunction");
        descs1g.put(new Integer(0x042), "Fuel pump circuit malfunction");
        descs1g.put(new Integer(0x043), "EGR circuit malfunction");
        descs1g.put(new Integer(0x044), "Ignition circuit malfunction");
    }

    /**
     * Example: 0x420 returns the catalyst text, while 0x011 exists only in the 1G table and gives
     * NOT_FOUND_DESC here. A null argument makes Hashtable.get throw NullPointerException instead
     * of falling back.
     */
    public static String get2GDTCDesc(Integer dtc) {
        String desc = (String) descs2g.get(dtc);
        if (desc == null) {
            desc = NOT_FOUND_DESC;
        }
        return desc;
    }

    public static String get1GDTCDesc(Integer dtc) {
        String desc = (String) descs1g.get(dtc);
        if (desc == null) {
            desc = NOT_FOUND_DESC;
        }
        return desc;
    }

    /**
     * Gives the same result as get1GDTCDesc for every code, because descse3 and descs1g are the
     * same table.
     */
    public static String getE3DTCDesc(Integer dtc) {
        String desc = (String) descse3.get(dtc);
        if (desc == null) {
            desc = NOT_FOUND_DESC;
        }
        return desc;
    }


    /**
     * Returns the descriptions of all 1G and 2G DTCs.
     */
    public static Object[] getAllDTCDescs() {
        // Adds all 1G texts, then all 2G texts. The order within each group follows Hashtable
        // iteration and is not fixed. Repeated texts, such as the air flow description, appear
        // once per table. E3 is not added on its own, since its table is the 1G table.
        ArrayList list = new ArrayList();
        list.addAll(descs1g.values());
        list.addAll(descs2g.values());

        return list.toArray();
    }


}
