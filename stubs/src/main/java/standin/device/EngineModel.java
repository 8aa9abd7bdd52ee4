// Stands in for the engine and sensors behind the engine-control device: a small model of a car driven
// round a 60 s cycle, whose values the device stand-in writes into its memory at the addresses that the
// device definitions name (/tmp/coord/addresses.md: ECMLink device 3 locations, stock-ECU request bytes).
package standin.device;

import java.util.Random;

class EngineModel {
    static final double[] MPH_PER_1000 = {0, 5.5, 9.5, 14, 19, 24};
    static final double[] PULL = {0, 1.6, 1.1, 0.8, 0.6, 0.45};
    static final double[] FUEL_ERR = {5, -3, 2};           // % the fuel map is off in each trim cell
    /** Stock-ECU request bytes of the values an ECMLink device keeps at 0x10-0x17 (o2 .. knock count). */
    static final int[] MUT_COMMON = {0x13, 0x06, 0x3A, 0x07, 0x27, 0x2F, 0x17, 0x26};
    final Random rnd = new Random();
    long last = System.nanoTime();
    double t, tps, rpm = 850, mph, load = 0.3, coolant = 20, iat = 25, o2 = 0.45, stft, knockRet, learn;
    int gear = 1, knock, cell;
    boolean closedLoop;

    int[] defaultToc() { return new int[]{0x8000, 0x8002, 0x0010, 0x0011, 0x0012, 0x0013, 0x0014, 0x0015, 0x0016}; }

    /** Values that are state, not sensors: learned trim cells and OBD readiness. */
    void init(byte[] ram) {
        ram[0x20] = (byte) 0x86; ram[0x21] = (byte) 0x7C; ram[0x22] = (byte) 0x83;
        ram[0x23] = 0x61;
    }

    /** Driver's throttle (%) over the cycle: stopped, pull away, cruise, full throttle, lift, cruise, brake; -1 = braking. */
    static double pedal(double s) {
        s %= 60;
        return s < 8 ? -1 : s < 16 ? 35 : s < 30 ? 18 : s < 35 ? 100 : s < 40 ? 0 : s < 52 ? 20 : -1;
    }

    /** Advances the model to now in 20 ms steps. */
    void update(byte[] ram, boolean mitsu) {
        long now = System.nanoTime();
        if (now - last > 5000000000L) last = now - 5000000000L;
        for (; now - last >= 20000000L; last += 20000000L) step(0.02, ram, mitsu);
    }

    void step(double dt, byte[] ram, boolean mitsu) {
        t += dt;
        double p = pedal(t);
        tps += Math.max(-4, Math.min(4, Math.max(0, p) - tps));
        double f = tps / 100;
        double accel = 8 * f * PULL[gear] - 0.15 - 0.00012 * mph * mph - (p < 0 ? 8 : 0);     // mph/s
        mph = Math.max(0, mph + accel * dt);
        double fromSpeed = mph / MPH_PER_1000[gear] * 1000;
        if (fromSpeed > (f > 0.8 ? 6200 : 3000) && gear < 5) gear++;
        else if (fromSpeed < 1500 && gear > 1) gear--;
        double target = Math.max(mph < 8 && f > 0 ? 2200 : 850, fromSpeed);
        rpm += (target - rpm) * Math.min(1, dt * 6);
        boolean decel = f == 0 && rpm > 1200;
        load = decel ? 0.18 : 0.3 + 2.5 * f * (0.4 + 0.6 * Math.max(0, Math.min(1, (rpm - 2000) / 2500)));
        coolant += (90 - coolant) * dt * (0.004 + 0.004 * load);
        iat += (25 + 8 * Math.min(load, 2.5) - iat) * dt * 0.3;
        closedLoop = f < 0.6 && !decel && coolant > 45;
        cell = load * rpm / 60 < 20 ? 0 : load * rpm / 60 < 60 ? 1 : 2;
        double ltft = mitsu ? 0 : ((ram[0x20 + cell] & 0xFF) - 128) * 100 / 128.0;
        double wave = Math.sin(2 * Math.PI * 1.3 * t);
        stft = closedLoop ? FUEL_ERR[cell] - ltft + 3 * wave : 0;
        o2 = closedLoop ? (wave + stft / 10 > 0 ? 0.8 : 0.1) : decel ? 0.05 : 0.9;
        if (!mitsu && closedLoop && (learn += dt) > 0.5 && Math.abs(stft) > 2) {   // long-term trim learns
            learn = 0;
            ram[0x20 + cell] += stft > 0 ? 1 : -1;
        }
        if (load > 1.8 && rpm > 3000 && rpm < 5200 && rnd.nextInt(40) == 0) {
            knock += 1 + rnd.nextInt(4);
            knockRet = Math.min(6, knockRet + 0.8);
        }
        knockRet = Math.max(0, knockRet - dt);
        if (rnd.nextInt(8) == 0) knock = Math.max(0, knock - 1);
    }

    double timing() { return 10 + 22 * (1 - Math.min(load, 2.5) / 2.5) * Math.min(rpm / 3000, 1) - knockRet; }

    static int b(double v) { return (int) Math.max(0, Math.min(255, Math.round(v))); }

    static void put16(byte[] m, int a, double v) {
        int r = (int) Math.max(0, Math.min(65535, Math.round(v)));
        m[a] = (byte) (r >> 8); m[a + 1] = (byte) r;
    }

    /** Brings the model up to now and writes its raw values into memory. */
    synchronized void store(byte[] m, boolean mitsu) {
        update(m, mitsu);
        double gps = load * rpm / 60;
        double[] common = {o2 * 51, timing() + 20, iat + 40, coolant + 40, knockRet * 10, mph, 25 + tps * 2.3, knock};
        for (int i = 0; i < common.length; i++) m[mitsu ? MUT_COMMON[i] : 0x10 + i] = (byte) b(common[i]);
        if (mitsu) {
            m[0x21] = (byte) b(rpm / 31.25);
            m[0x1A] = (byte) b((25 + 5.3 * gps) / 6.25);
            return;
        }
        put16(m, 0x8000, rpm * 4);
        put16(m, 0x8002, gps * 100);
        put16(m, 0x8004, 25 + 5.3 * gps);
        m[0x18] = (byte) b(128 + stft * 1.28);
        m[0x19] = m[0x20 + cell];
        m[0x1A] = (byte) (closedLoop ? 1 : 0);
        m[0x1B] = (byte) b(128 + 6 * Math.sin(0.3 * t));
        m[0x1C] = (byte) gear;
        m[0x1D] = (byte) b(tps > 80 ? 102 : 0);
        m[0x24] = (byte) b(load * 85);
        m[0x25] = (byte) b(coolant + 40);
        m[0x26] = (byte) b(14.1 * 12.75);
        m[0x27] = (byte) b(o2 * 200);
        m[0x28] = (byte) b(0.7 * 200);
        m[0x29] = (byte) b(coolant < 60 ? 60 : 40);
        m[0x30] = (byte) b((3.5 - 0.03 * iat) * 51);
        m[0x31] = (byte) b(3.8 * 51);
        m[0x32] = (byte) b(o2 * 51);
        m[0x33] = (byte) b((3.8 - 0.035 * coolant) * 51);
        m[0x34] = (byte) b(0.7 * 51);
        m[0x35] = (byte) b((3 + 9.5 * load) / 0.12);
        m[0x36] = (byte) b(51);
    }
}
