package com.daldeno.ecmlink;

import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.device.DeviceStandIn;

/**
 * CmdLine's connect path: --port N (a number) makes DevicePort open a socket to localhost:N, where the
 * device stand-in answers; CmdLine connects ten times and prints the identity each time. CmdLine runs in
 * its own JVM (its managers are one per JVM) with an empty preferences tree.
 */
public class CmdLineTest {

    /** Runs the main class in its own JVM with an empty preferences tree and returns what it printed. */
    public static String runInOwnJvm(Class main, String... args) throws Exception {
        // A fresh temporary directory as the user preferences root gives the child JVM no stored
        // settings from earlier runs.
        File prefs = Files.createTempDirectory("prefs").toFile();
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java")
                .getPath(), "-Djava.util.prefs.userRoot=" + prefs, "-cp", System.getProperty("java.class.path"),
                main.getName()));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into the one stream, so the returned text includes errors, and
        // reading a single pipe keeps the child from blocking on an unread one.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] b = new byte[4096];
        // The output is drained before waitFor, so a child that fills the pipe buffer cannot
        // stall. read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        p.waitFor();
        // Decoded with the platform default charset.
        return out.toString();
    }

    /**
     * Overlapping matches are counted because the search restarts at i + 1. For example,
     * count("aaa", "aa") is 2.
     */
    private static int count(String s, String part) {
        int n = 0;
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
        return n;
    }

    @Test(timeout = 120000)
    public void connectsTenTimesAndPrintsIdentity() throws Exception {
        DeviceStandIn device = new DeviceStandIn(false);
        try {
            // The port number returned by listen is what CmdLine is told to connect to.
            String out = runInOwnJvm(CmdLine.class, "--port", Integer.toString(device.listen(0)));
            // The whole child output is the assertion message, so a failure shows what CmdLine
            // printed.
            assertEquals(out, 10, count(out, "Connected device: ECMLink 2G DSM v3"));
            assertEquals(out, 10, count(out, "Serial number: 2A17"));
            assertEquals(out, 10, count(out, "Firmware version: 3.19.0"));
            assertEquals(out, 10, count(out, "Time: "));
        } finally {
            device.close();
        }
    }

    @Test(timeout = 60000)
    public void reportsFailedConnectWhenNothingListens() throws Exception {
        // Binding port 0 and closing it yields a port number that had no listener.
        ServerSocket s = new ServerSocket(0);
        s.close();
        String out = runInOwnJvm(CmdLine.class, "--port", Integer.toString(s.getLocalPort()));
        assertEquals(out, 0, count(out, "Connected device"));
        assertTrue(out, out.contains("Scan failed to find a working connection"));
    }
}
