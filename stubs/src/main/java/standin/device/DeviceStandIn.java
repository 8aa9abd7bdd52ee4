// Stands in for the engine-control device (an ECMLink V3 ECU, or with --mitsu a stock Mitsubishi ECU)
// that DevicePort reaches over a localhost TCP port. Plain stand-in: the device is not rebuilt.
package standin.device;

import java.io.*;
import java.net.*;
import java.util.*;

public class DeviceStandIn {
    final boolean mitsu;
    int devId = 3, def = 1, serial = 0x2A17;            // 2G DSM v3 (ECMLinkDeviceMap), definition 1
    final int[] recIds = {34, 31, 44, 50, 8, 11, 48, 49, 20, 46};   // config records (one misc-bits version, 44); slot = first slot + index
    final byte[][] recs = new byte[recIds.length][600];
    final byte[] ram = new byte[0x10000];                // location space: GETLOC/SETLOC and logged values
    final byte[] flash = new byte[0x20000];              // 2 banks x 256 blocks x 256 bytes
    final List<Integer> dtcs = new ArrayList<>(Arrays.asList(0x0420, 0x0135));
    int[] toc;
    int bank;
    boolean reflash;
    public int flashRefusal;                             // FLASHMODE refused with this code: 1 engine running, 2 key off
    final EngineModel engine = new EngineModel();
    final long start = System.nanoTime();
    ServerSocket server;

    public DeviceStandIn(boolean mitsu) {
        this.mitsu = mitsu;
        new Random(7).nextBytes(flash);
        Arrays.fill(flash, 0x10000, 0x20000, (byte) 0xFF);
        flash[0] = 0x13; flash[1] = 0x00;                // firmware id 0x1300 (3.19.0) in bank 0
        recs[0][1] = 0x12; recs[0][3] = (byte) 0xFF;     // record 34: [0, boot id 0x1200, 0xFF]
        for (int i = 1; i < 8; i += 2) recs[2][i] = (byte) 0xFF;   // record 44: mask bytes = every misc bit supported
        toc = engine.defaultToc();
        if (mitsu) ram[0x3B] = 0x01;                      // a stored stock-ECU trouble code (17)
        else engine.init(ram);
    }

    /** Listens on localhost (0 = any free port), serves each connection on its own thread; returns the port. */
    public int listen(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "standin-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { /* closed */ }
            }
        }, "standin-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void close() throws IOException { server.close(); }

    void serve(Socket s) {
        Conn c = new Conn(s);
        try {
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            byte[] b = new byte[1024];
            List<Integer> buf = new ArrayList<>();
            for (int n; (n = in.read(b)) > 0; ) {
                for (int i = 0; i < n; i++) {
                    int v = b[i] & 0xFF;
                    if (mitsu) {                          // echo, then one reply byte, paced like the 1953-baud line
                        Thread.sleep(15);
                        c.send(new byte[]{(byte) v, (byte) mitsuReply(v)});
                    }
                    else buf.add(v);
                }
                int[] f;
                while (!mitsu && (f = nextFrame(buf)) != null) handle(c, f);
            }
        } catch (IOException | InterruptedException e) {
            // peer gone: keep the device state, wait for the next connection
        } finally {
            c.streaming = false;                          // the socket is left to the host to close
        }
    }

    // ---------------------------------------------------------------- ECMLink framing

    static int len(int lenByte) { return (lenByte & 0x80) != 0 ? (lenByte & 0x7F) | 0x100 : lenByte; }

    /** Takes the leftmost complete valid request 5A LEN CMD payload SUM off buf; filler bytes never validate. */
    static int[] nextFrame(List<Integer> buf) {
        for (int i = 0; i + 3 < buf.size(); i++) {
            if (buf.get(i) != 0x5A) continue;
            int l = len(buf.get(i + 1)), e = i + l + 1;
            if (l < 2 || e >= buf.size() || !validRequest(buf.get(i + 2), l + 2)) continue;
            int sum = 0;
            for (int k = i; k < e; k++) sum += buf.get(k);
            if ((sum & 0xFF) != buf.get(e)) continue;
            int[] f = new int[l - 2];                    // the payload
            for (int k = 0; k < f.length; k++) f[k] = buf.get(i + 3 + k);
            int cmd = buf.get(i + 2);
            buf.subList(0, e + 1).clear();
            int[] r = new int[f.length + 1];
            r[0] = cmd;
            System.arraycopy(f, 0, r, 1, f.length);
            return r;
        }
        if (buf.size() > 4096) buf.subList(0, buf.size() - 600).clear();
        return null;
    }

    /** Frame lengths (sync to sum) the host builds for each request id. */
    static boolean validRequest(int cmd, int n) {
        switch (cmd) {
            case 0x01: return n >= 6 && n <= 104;
            case 0x02: return n >= 6 && n <= 8;
            case 0x03: return n <= 104;
            case 0x04: case 0x05: case 0x07: case 0x08: case 0x0A: case 0x0B: return n == 4;
            case 0x06: return n == 4 || n == 6;
            case 0x0C: case 0x22: return n == 7;
            case 0x09: case 0x20: case 0x21: case 0x24: case 0x25: return n == 5;
            case 0x23: return n == 265;
            case 0x26: return n == 6;
            default: return false;
        }
    }

    static byte[] frame(int cmd, int[] p) {
        int l = p.length + 2;
        byte[] f = new byte[p.length + 4];
        f[0] = 0x5A;
        f[1] = (byte) (l >= 256 ? (l & 0x7F) | 0x80 : l);
        f[2] = (byte) cmd;
        for (int i = 0; i < p.length; i++) f[3 + i] = (byte) p[i];
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) sum += f[i] & 0xFF;
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, no reflection, no final xor. */
    static int crc(byte[] d, int off, int n) {
        int crc = 0xFFFF;
        for (int i = off; i < off + n; i++) {
            crc ^= (d[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    // ---------------------------------------------------------------- ECMLink commands

    int fw() {
        int v = (flash[bank << 16] & 0xFF) << 8 | (flash[(bank << 16) + 1] & 0xFF);
        return v == 0xFFFF ? 0x1300 : v;
    }

    int firstSlot() { return 224; }                    // device 3's first config record slot

    /** Byte k of location loc: a config record slot, else the location RAM (with the engine's values). */
    int loc(int loc, int k) {
        int r = loc - firstSlot();
        if (r >= 0 && r < recs.length) return recs[r][k] & 0xFF;
        return ram[(loc + k) & 0xFFFF] & 0xFF;
    }

    void setLoc(int loc, int k, int v) {
        int r = loc - firstSlot();
        if (r >= 0 && r < recs.length) recs[r][k] = (byte) v;
        else ram[(loc + k) & 0xFFFF] = (byte) v;
    }

    static int u16(int[] p, int i) { return p[i] << 8 | p[i + 1]; }

    void handle(Conn c, int[] f) throws IOException {
        int[] p = Arrays.copyOfRange(f, 1, f.length);
        int[] r = reply(c, f[0], p);
        if (r != null) c.send(frame(f[0] | 0x80, r));
        if (f[0] == 0x24) synchronized (this) { bank = p[0] & 1; reflash = false; }   // reboot into the new bank
    }

    synchronized int[] reply(Conn c, int cmd, int[] p) {
        engine.store(ram, false);
        switch (cmd) {
            case 0x08: {                                  // SETUP: identity and config record ids
                int[] r = new int[8 + recIds.length];
                int[] h = {devId, serial >> 8, serial & 0xFF, fw() >> 8, fw() & 0xFF, def, 1, bank};
                System.arraycopy(h, 0, r, 0, 8);
                for (int i = 0; i < recIds.length; i++) r[8 + i] = recIds[i];
                return r;
            }
            case 0x02: {                                  // GETLOC loc16 [off] len
                int off = p.length == 4 ? p[2] * 2 : 0, n = p[p.length - 1];
                int[] r = new int[n];
                for (int i = 0; i < n; i++) r[i] = loc(u16(p, 0), off + i);
                return r;
            }
            case 0x01: {                                  // SETLOC loc16 [off] data
                int d = fw() >= 4714 ? 3 : 2, off = d == 3 ? p[2] * 2 : 0;
                for (int i = d; i < p.length; i++) setLoc(u16(p, 0), off + i - d, p[i]);
                return new int[0];
            }
            case 0x04: {                                  // GETTABLE
                int[] r = new int[toc.length * 2];
                for (int i = 0; i < toc.length; i++) { r[2 * i] = toc[i] >> 8; r[2 * i + 1] = toc[i] & 0xFF; }
                return r;
            }
            case 0x03:                                    // SETTABLE addr16 x n
                toc = new int[p.length / 2];
                for (int i = 0; i < toc.length; i++) toc[i] = u16(p, 2 * i);
                return new int[0];
            case 0x06: c.startStream(); return new int[0];
            case 0x07: c.streaming = false; return new int[0];
            case 0x09: {                                  // GETERRORS 00 = list, FF = clear
                if (p[0] == 0xFF) { dtcs.clear(); return new int[0]; }
                int[] r = new int[dtcs.size() * 2];
                for (int i = 0; i < dtcs.size(); i++) { r[2 * i] = dtcs.get(i) >> 8; r[2 * i + 1] = dtcs.get(i) & 0xFF; }
                return r;
            }
            case 0x0B: return new int[0];                 // SAVECONFIG: state is kept for the process's life
            case 0x0C: {                                  // READBYTES addr16 len from the active bank
                int a = u16(p, 0), n = p[2];
                if (n == 0 || n > 96) return new int[]{2};
                if (a + n > 0x10000) return new int[]{1};
                int[] r = new int[n + 1];
                for (int i = 0; i < n; i++) r[1 + i] = flash[(bank << 16) + a + i] & 0xFF;
                return r;
            }
            case 0x0A:
                if (flashRefusal != 0) return new int[]{flashRefusal, bank};   // the reply is always 2 bytes
                c.streaming = false; reflash = true; return new int[]{0, bank};
            case 0x20: {                                  // CHKSUM page: 16 block CRCs
                int[] r = new int[32];
                for (int i = 0; i < 16; i++) {
                    int v = crc(flash, ((p[0] & 0x1F) * 16 + i) << 8, 256);
                    r[2 * i] = v >> 8; r[2 * i + 1] = v & 0xFF;
                }
                return r;
            }
            case 0x21: {                                  // ERASESEG sector (64 blocks) of the inactive bank
                int b = (p[0] & 0x1C) * 16;
                if (!reflash) return new int[]{1};
                if (b >> 8 == bank) return new int[]{4};
                Arrays.fill(flash, b << 8, (b + 64) << 8, (byte) 0xFF);
                return new int[]{0};
            }
            case 0x22: {                                  // COPYBLK dst16 count: from the same place in the active bank
                int b = u16(p, 0) & 0x1FF;
                if (!reflash) return new int[]{1};
                if (b >> 8 == bank || (b + p[2] - 1) >> 8 != b >> 8) return new int[]{4};
                for (int k = 0; k < p[2]; k++) System.arraycopy(flash, ((b + k) ^ 0x100) << 8, flash, (b + k) << 8, 256);
                return new int[]{0};
            }
            case 0x23: {                                  // FLASHBLK flag block16 data[256] crc16
                int b = u16(p, 1) & 0x1FF;
                byte[] d = new byte[256];
                for (int i = 0; i < 256; i++) d[i] = (byte) p[3 + i];
                if (!reflash) return new int[]{1};
                if (b >> 8 == bank) return new int[]{4};
                if (crc(d, 0, 256) != u16(p, 259)) return new int[]{3};
                System.arraycopy(d, 0, flash, b << 8, 256);
                return new int[]{0};
            }
            case 0x25: {                                  // CMPSEC: active sector vs. the same sector of the other bank
                int a = (p[0] & 0x1C) << 12, o = a ^ 0x10000;
                return new int[]{Arrays.equals(Arrays.copyOfRange(flash, a, a + 0x4000), Arrays.copyOfRange(flash, o, o + 0x4000)) ? 0 : 1};
            }
            case 0x26: {                                  // READBLK block16: [0, data, crc16]
                int a = (u16(p, 0) & 0x1FF) << 8, v = crc(flash, a, 256);
                int[] r = new int[259];
                for (int i = 0; i < 256; i++) r[1 + i] = flash[a + i] & 0xFF;
                r[257] = v >> 8; r[258] = v & 0xFF;
                return r;
            }
            case 0x24: c.streaming = false; return new int[0];
            default: return null;                         // unknown request: no reply
        }
    }

    /** Datalog frame 0x8F: counter of 4 ms ticks, then each TOC entry's bytes from memory. */
    synchronized byte[] streamFrame() {
        engine.store(ram, false);
        List<Integer> p = new ArrayList<>();
        int t = (int) ((System.nanoTime() - start) / 4000000L);
        p.add((t >> 8) & 0xFF); p.add(t & 0xFF);
        for (int a : toc) for (int k = 0; k < ((a & 0x8000) != 0 ? 2 : 1); k++) p.add(ram[(a + k) & 0xFFFF] & 0xFF);
        int[] r = new int[p.size()];
        for (int i = 0; i < r.length; i++) r[i] = p.get(i);
        return frame(0x8F, r);
    }

    // ---------------------------------------------------------------- stock ECU (MUT single byte)

    synchronized int mitsuReply(int b) {
        engine.store(ram, true);
        if (b == 0xFD) return 0x98;                       // definition id (97-up)
        if (b == 0xFE) return 0x12;                       // config bytes
        if (b == 0xFF) return 0x34;
        if (b == 0xFC || b == 0xCA) { ram[0x3B] = ram[0x3C] = ram[0x3D] = 0; return 0; }   // clear DTCs
        if (b < 0x80) return ram[b] & 0xFF;
        return 0;                                         // actuator tests start
    }

    /** One TCP session: a write lock so stream frames and replies never interleave. */
    class Conn {
        final Socket s;
        volatile boolean streaming;
        Conn(Socket s) { this.s = s; }

        void send(byte[] f) throws IOException {
            synchronized (s) { s.getOutputStream().write(f); s.getOutputStream().flush(); }
        }

        void startStream() {
            if (streaming) return;
            streaming = true;
            Thread t = new Thread(() -> {
                try {
                    while (streaming) { Thread.sleep(33); if (streaming) send(streamFrame()); }
                } catch (Exception e) { streaming = false; }
            }, "standin-stream");
            t.setDaemon(true);
            t.start();
        }
    }

    public static void main(String[] args) throws Exception {
        boolean m = false;
        int port = -1, refuse = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--mitsu")) m = true;
            else if (args[i].equals("--refuse")) refuse = Integer.parseInt(args[++i]);
            else port = Integer.parseInt(args[i]);
        }
        if (port < 0) {
            System.err.println("Usage: DeviceStandIn [--mitsu] [--refuse 1|2] PORT   (0 = any free port)");
            System.exit(2);
        }
        DeviceStandIn d = new DeviceStandIn(m);
        d.flashRefusal = refuse;
        System.out.println("Device stand-in (" + (m ? "stock ECU" : "ECMLink device " + d.devId) + ") on localhost:" + d.listen(port));
        Thread.currentThread().join();
    }
}
