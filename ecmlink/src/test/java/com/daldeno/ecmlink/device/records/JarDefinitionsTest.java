package com.daldeno.ecmlink.device.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program runs from jars: byte-record definitions packed in a jar on the context class loader
 * are found, and a locale variant does not count as a second definition.
 */
public class JarDefinitionsTest {

    /**
     * The definition files sit in this folder; the directory entries written below build every
     * level of it.
     */
    static final String DIR = "com/daldeno/ecmlink/device/records/definitions/";
    static final String RECORD =
        "recordid = jar-targets\nlistboxname = Jar targets\ntype = list\ndeviceids = 0x0305\nbanner = B\ndesc = D\n"
        + "xsize = 2\nxtype = number\nxheader = X\nxvalues = 0, 1\nyheader = Y\nyfieldtype = Float8\n"
        + "yfieldparms = 8, 0, 2040, 0\naddress.0x0305 = 0x1400\nstockvalues.0x0305 = 1, 2\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is captured when JUnit makes the instance, before the test swaps in its jar loader.
     * restore() puts it back.
     */
    final ClassLoader original = Thread.currentThread().getContextClassLoader();

    @After
    public void restore() {
        Thread.currentThread().setContextClassLoader(original);
        // This is static state. Clearing it lets the next test start from null as this one does,
        // rather than from descriptors found through this test's jar.
        ByteRecordDescriptorBase.allDescriptors = null;
    }

    @Test
    public void definitionsInAJarAreLoaded() throws Exception {
        File jar = tmp.newFile("defs.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        String path = "";
        // This adds one entry per directory level: "com/", "com/daldeno/", and so on until the
        // path equals DIR.
        for (String part : DIR.split("/")) {
            path += part + "/";
            out.putNextEntry(new JarEntry(path));
        }
        out.putNextEntry(new JarEntry(DIR + "JarTargets.properties"));
        // ISO-8859-1 is the encoding java.util.Properties uses when it loads from a byte stream.
        out.write(RECORD.getBytes("ISO-8859-1"));
        out.putNextEntry(new JarEntry(DIR + "JarTargets_de.properties"));
        out.write("listboxname = Ziele\n".getBytes("ISO-8859-1"));
        out.close();

        // The test loader is the parent, so program classes still come from the test class path.
        // The jar only adds resources.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {jar.toURI().toURL()}, original));
        ByteRecordDescriptorBase.allDescriptors = null;

        List found = ByteRecordDescriptor.getDescriptorsForDevice(3, 5);
        // a locale file taken for a definition of its own would fail to parse and be reported here
        assertNull(found.get(0));
        // One definition follows the null first element, so the _de variant added none.
        assertEquals(2, found.size());
        assertEquals("jar-targets", ((ByteRecordDescriptor) found.get(1)).getRecordId());
    }
}
