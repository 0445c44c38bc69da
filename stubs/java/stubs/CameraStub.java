// Stand-in for the Wi-Fi dash camera (a device), used by the tests and the start.
package stubs;

import com.lanrinex.MainProtocol;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Listens on 127.0.0.1 at MainProtocol.serverPort (control), FILEDOWNPORT (video or photo) and
 * AUDIOPORT (PCM). Control frames: phone to camera {@code 02 | cmd (2, BE) | len (4, LE) | payload
 * | 03 | XOR}, camera to phone the same with head 01 and a payload that is never empty. Media
 * comes from {@link #MEDIA} (relative to the project root): front.h264/front.pcm (30 fps),
 * rear.h264/rear.pcm (25 fps), photo1.jpg, photo2.jpg.
 */
public class CameraStub {

    public static File MEDIA = new File("stubs/camera");

    /** A recording or photo on the camera's card. */
    public static class Rec {
        public final String name;   // 21 characters and more, e.g. 20240301_101500_I.mp4
        public final boolean rear;  // also recorded by the rear camera
        public final String media;  // photo file in MEDIA (photos only)

        public Rec(String name, boolean rear, String media) {
            this.name = name;
            this.rear = rear;
            this.media = media;
        }
    }

    // Offsets in the 256-byte settings record (CNSConfig.setBytes).
    public static final int OFF_MUTE = 16, OFF_TIMEZONE = 40, OFF_FIRMWARE = 100,
            OFF_WIFI_PASSWORD = 124, OFF_TIMEZONE_MIN = 156;

    /** Settings record sent with 41013; read and change it with getInt/putInt. */
    public final byte[] record = new byte[256];
    /** Recordings per list type of 40997 / 8200: normal, event, park, photo. */
    public final List<Rec> normal = Collections.synchronizedList(new ArrayList<Rec>());
    public final List<Rec> event = Collections.synchronizedList(new ArrayList<Rec>());
    public final List<Rec> park = Collections.synchronizedList(new ArrayList<Rec>());
    public final List<Rec> photo = Collections.synchronizedList(new ArrayList<Rec>());
    /** Last 40977: year, month, day, hour, minute, second; null before. */
    public volatile int[] clock;
    /** Camera shown in the live view: 1 front, 2 rear (41014 toggles). */
    public volatile int camera = 1;
    /** Live view on (511) or off (8194); last 41018 value. */
    public volatile boolean preview;
    public volatile int recordState;
    /** A phone has joined (41022 1). Set it to true to play "joined by another phone". */
    public volatile boolean joined;
    /** New password of the last 41009. */
    public volatile String wifiPassword;
    /** 40887 answers to the heartbeat, sent every heartbeatMillis while joined. */
    public volatile int heartbeatAnswers;
    public volatile int heartbeatMillis = 3000;
    /** The next request of each command listed here answers -1 / is not answered at all. */
    public final Set<Integer> failNext = ConcurrentHashMap.newKeySet();
    public final Set<Integer> dropNext = ConcurrentHashMap.newKeySet();
    /** Above 0: each frame goes out in pieces of this many bytes, 20 ms apart, as TCP may deliver it. */
    public volatile int segment;
    /** The audio port holds the PCM back this long, as a slow audio stream does. */
    public volatile int audioDelayMillis;
    /** Every command received on the control port, in order. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());

    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
    private final AtomicReference<byte[]> nextVideo = new AtomicReference<>();
    private final AtomicReference<byte[]> nextAudio = new AtomicReference<>();
    private volatile Socket owner;
    private volatile boolean running;
    private ServerSocket control, video, audio;

    public CameraStub() {
        defaults();
        putText(68, 16, "CAMSTUB");
        putText(84, 16, "SN00000001");
        setFirmware("STUB FH V1.0.0");
        putText(OFF_WIFI_PASSWORD, 16, "12345678");
        normal.add(new Rec("20240301_101500_I.mp4", false, null));
        normal.add(new Rec("20240301_102000_I.mp4", true, null));
        event.add(new Rec("20240301_103000_E.mp4", true, null));
        park.add(new Rec("20240301_220000_P.mp4", false, null));
        photo.add(new Rec("20240301_104000_J.jpeg", false, "photo1.jpg"));
        photo.add(new Rec("20240301_104500_J.jpeg", false, "photo2.jpg"));
    }

    public synchronized int getInt(int off) {
        return le(record, off);
    }

    public synchronized void putInt(int off, int v) {
        System.arraycopy(le(v), 0, record, off, 4);
    }

    public synchronized String firmware() {
        return text(record, OFF_FIRMWARE, 20);
    }

    /** "BP10" greys settings rows; "FF", "FH" or "HH" picks the record-quality list. */
    public synchronized void setFirmware(String s) {
        putText(OFF_FIRMWARE, 20, s);
    }

    /** The settings CNSConfig starts with (factory reset, 41044). */
    private synchronized void defaults() {
        int[] v = {0, 1, 5, 2, 1, 5, 0, 0, 3, 2, 2, 0, 1, 5, 0, 2, 0};
        for (int i = 0; i < v.length; i++) putInt(4 * i, v[i]);
        for (int off = 120; off < 256; off += 4) if (off < 124 || off >= 140) putInt(off, 0);
    }

    private synchronized void putText(int off, int max, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < max; i++) record[off + i] = i < b.length ? b[i] : 0;
    }

    public synchronized void start() throws IOException {
        if (running) return;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        control = listen(MainProtocol.serverPort, lo);
        video = listen(MainProtocol.FILEDOWNPORT, lo);
        audio = listen(MainProtocol.AUDIOPORT, lo);
        running = true;
        thread(() -> accept(control, 0));
        thread(() -> accept(video, 1));
        thread(() -> accept(audio, 2));
        thread(this::heartbeat);
    }

    /** Sends 40888 to the joined phone, waits up to 1 s for 40889, then closes everything. */
    public void stop() {
        if (!running) return;
        Socket s = owner;
        if (s != null && joined) { // still reading, so that the 40889 is heard
            int before = count(40889);
            send(s, 40888, le(0));
            for (int i = 0; i < 20 && count(40889) == before; i++) sleep(50);
        }
        synchronized (this) {
            if (!running) return;
            running = false;
        }
        close(control);
        close(video);
        close(audio);
        synchronized (sockets) {
            for (Socket c : sockets) close(c);
            sockets.clear();
        }
        owner = null;
        joined = false;
    }

    public int count(int cmd) {
        synchronized (received) {
            return Collections.frequency(received, cmd);
        }
    }

    private static ServerSocket listen(int port, InetAddress lo) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new java.net.InetSocketAddress(lo, port));
        return ss;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "CameraStub");
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket ss, int kind) {
        while (running) {
            try {
                Socket s = ss.accept();
                sockets.add(s);
                if (kind == 0) thread(() -> control(s));
                else thread(() -> media(s, kind == 1 ? nextVideo : nextAudio));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Writes what the last 8200 asked for (waiting up to 3 s for it), then closes. */
    private void media(Socket s, AtomicReference<byte[]> next) {
        try {
            byte[] b = null;
            for (int i = 0; i < 30 && running && (b = next.getAndSet(null)) == null; i++) sleep(100);
            if (b != null) {
                if (next == nextAudio) sleep(audioDelayMillis);
                OutputStream out = s.getOutputStream();
                out.write(b);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(s);
        }
    }

    private void heartbeat() {
        while (running) {
            sleep(heartbeatMillis);
            Socket s = owner;
            if (running && joined && s != null) send(s, 40886, le(0));
        }
    }

    // ---- control connection ----

    private void control(Socket s) {
        byte[] buf = new byte[64 * 1024];
        int n = 0;
        try {
            s.setTcpNoDelay(true);
            s.setSoTimeout(100);
            InputStream in = s.getInputStream();
            while (running) {
                boolean idle = false;
                try {
                    int r = in.read(buf, n, buf.length - n);
                    if (r < 0) break;
                    n += r;
                } catch (SocketTimeoutException e) {
                    idle = true;
                }
                int len;
                while (n > 0 && (len = frame(buf, n, idle)) != 0) {
                    if (len > 0) {
                        int cmd = (buf[1] & 0xff) << 8 | (buf[2] & 0xff);
                        byte[] payload = new byte[len - 9];
                        System.arraycopy(buf, 7, payload, 0, payload.length);
                        handle(s, cmd, payload);
                    } else {
                        len = 1; // not a frame: drop a byte
                    }
                    System.arraycopy(buf, len, buf, 0, n - len);
                    n -= len;
                }
                if (n == buf.length) n = 0;
            }
        } catch (IOException ignored) {
        } finally {
            if (owner == s) {
                owner = null;
                joined = false;
            }
            close(s);
        }
    }

    /**
     * Length of the frame at the start of b, 0 when more bytes are needed, -1 when b does not
     * start a frame. The frame ends at its declared length when 03 and the XOR of all bytes up to
     * it stand there; else (e.g. 8194, which says 4 and carries none) at the first 03 + XOR.
     */
    static int frame(byte[] b, int n, boolean idle) {
        if (b[0] != 2) return -1;
        if (n < 7) return idle ? -1 : 0;
        int end = 7 + le(b, 3);
        if (end >= 7 && end + 2 <= b.length) {
            if (n >= end + 2) {
                if (b[end] == 3 && b[end + 1] == xor(b, end + 1)) return end + 2;
            } else if (!idle) {
                return 0;
            }
        }
        int x = 0;
        for (int p = 0; p + 1 < n; p++) {
            x ^= b[p];
            if (p >= 7 && b[p] == 3 && b[p + 1] == (byte) x) return p + 2;
        }
        return idle ? -1 : 0;
    }

    private static byte xor(byte[] b, int n) {
        int x = 0;
        for (int i = 0; i < n; i++) x ^= b[i];
        return (byte) x;
    }

    /** Int i of the payload (little-endian), -1 when the payload is too short. */
    private static int arg(byte[] p, int i) {
        return p.length >= 4 * i + 4 ? le(p, 4 * i) : -1;
    }

    private void handle(Socket s, int cmd, byte[] p) {
        received.add(cmd);
        switch (cmd) {
            case 40887: heartbeatAnswers++; return;
            case 40889: return;
            case 8194: preview = false; return;
            case 511: preview = true; return;
        }
        if (dropNext.remove(cmd)) return;
        boolean fail = failNext.remove(cmd);
        switch (cmd) {
            case 41022: { // join (1) / leave (0)
                int r = 0;
                if (fail) r = -1;
                else if (arg(p, 0) == 1) {
                    if (joined && owner != s) r = -1;
                    else { owner = s; joined = true; }
                } else if (owner == s) {
                    owner = null;
                    joined = false;
                }
                send(s, 41023, le(r));
                return;
            }
            case 41018: recordState = arg(p, 0); send(s, 41019, le(0)); return;
            case 41012: send(s, 41013, fail ? le(-1) : recordCopy()); return;
            case 8193: send(s, 8193, le(fail ? -1 : 0)); return;
            case 40977: // CNSTime: sec, min, hour, mday, mon, year, ...
                if (!fail && p.length >= 24)
                    clock = new int[]{arg(p, 5), arg(p, 4), arg(p, 3), arg(p, 2), arg(p, 1), arg(p, 0)};
                send(s, 40978, le(fail || p.length < 24 ? -1 : 0));
                return;
            case 40878: store(s, cmd, p, fail, OFF_TIMEZONE, -1); return;
            case 41092: store(s, cmd, p, fail, OFF_TIMEZONE_MIN, -1); return;
            case 41014:
                if (!fail) camera = camera == 1 ? 2 : 1;
                send(s, 41015, le(fail ? -1 : 0));
                return;
            case 40904:
                if (!fail) addPhoto();
                send(s, 40905, le(fail ? -1 : 0));
                return;
            case 41009: { // ssid (64), old (64), new (64)
                if (!fail && p.length >= 192) {
                    String pw = text(p, 128, 64);
                    wifiPassword = pw;
                    putText(OFF_WIFI_PASSWORD, 16, pw);
                }
                send(s, 41009, le(fail || p.length < 192 ? -1 : 0));
                return;
            }
            case 40991:
                if (!fail) { normal.clear(); event.clear(); park.clear(); photo.clear(); }
                send(s, 40992, le(fail ? -1 : 0));
                return;
            case 41044:
                if (!fail) defaults();
                send(s, 41045, le(fail ? -1 : 0));
                return;
            case 40997: fileList(s, arg(p, 0), fail); return;
            case 8200: fileStart(s, arg(p, 0), arg(p, 1), arg(p, 2), fail); return;
        }
        int field = setField(cmd);
        if (field >= 0) store(s, cmd, p, fail, 4 * field, cmd);
        else send(s, cmd + 1, le(-1));
    }

    /** Stores the payload's int at off and answers cmd + 1; set commands check it first. */
    private void store(Socket s, int cmd, byte[] p, boolean fail, int off, int setCmd) {
        int v = arg(p, 0);
        boolean ok = !fail && p.length >= 4
                && (setCmd < 0 || (v >= 0 && v < options(setCmd)));
        if (ok) putInt(off, v);
        send(s, cmd + 1, le(ok ? 0 : -1));
    }

    /** Index of the record's int a set command writes (SettingDefs rows), or -1. */
    private static int setField(int cmd) {
        switch (cmd) {
            case 40961: return 0;  // nRecordQuality
            case 40864: return 2;  // nNormalImpactSensitivity
            case 40866: return 3;  // nVoiceVolume
            case 40973: return 4;  // nMute
            case 40868: return 5;  // nLCDBrightness
            case 40967: return 6;  // nWhiteBalance
            case 40870: return 7;  // nContrast
            case 40969: return 8;  // nExposure
            case 40872: return 9;  // nSwitchScreen
            case 40884: return 11; // nCrashEventAlarm
            case 40874: return 12; // nParkingLowPower
            case 40985: return 13; // nParkImpactSensitivity
            case 40876: return 14; // nParkingOPTime
            case 40882: return 15; // nPartition
            case 40880: return 16; // nVoiceGuide
            default: return -1;
        }
    }

    /** Number of options the app offers for a set command (its array in res/values). */
    private int options(int cmd) {
        String fw = firmware();
        boolean bp10 = fw.contains("BP10");
        String name;
        switch (cmd) {
            case 40961: name = fw.contains("FF") ? "record_quality_ff"
                    : fw.contains("HH") && !fw.contains("FH") ? "record_quality_hh" : "record_quality"; break;
            case 40864: name = "normal_impact_sensitivity"; break;
            case 40866: name = "voice_volume"; break;
            case 40973: name = "voice_record"; break;
            case 40868: name = "lcd_brightness"; break;
            case 40967: name = "white_balance"; break;
            case 40870: name = "contrast"; break;
            case 40969: name = "exposure"; break;
            case 40872: name = bp10 ? "switch_screen" : "switch_screen_v2"; break;
            case 40884: name = "crash_event_alarm"; break;
            case 40874: name = "parking_low_power"; break;
            case 40985: name = "park_impact_sensitivity"; break;
            case 40876: name = bp10 ? "parking_optime" : "parking_optime_v2"; break;
            case 40882: name = "partition"; break;
            default: name = "voice_guide"; break;
        }
        return arrayLength(name);
    }

    /** Items of a string-array in src/main/res/values; unlimited when it is not there. */
    static int arrayLength(String name) {
        File[] files = new File("src/main/res/values").listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().endsWith(".xml")) continue;
                try {
                    NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(f).getElementsByTagName("string-array");
                    for (int i = 0; i < l.getLength(); i++) {
                        Element e = (Element) l.item(i);
                        if (name.equals(e.getAttribute("name")))
                            return e.getElementsByTagName("item").getLength();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    private List<Rec> list(int type) {
        switch (type) {
            case 0: return normal;
            case 1: return event;
            case 2: return park;
            case 3: return photo;
            default: return null;
        }
    }

    /** 40998 in parts of up to 8 entries: total parts, part index, 32-byte entries. */
    private void fileList(Socket s, int type, boolean fail) {
        List<Rec> l = list(type);
        if (fail || l == null) {
            send(s, 40998, le(-1));
            return;
        }
        List<Rec> recs;
        synchronized (l) {
            recs = new ArrayList<>(l);
        }
        int parts = Math.max(1, (recs.size() + 7) / 8);
        for (int part = 0; part < parts; part++) {
            int from = part * 8, to = Math.min(recs.size(), from + 8);
            byte[] p = new byte[8 + 32 * (to - from)];
            System.arraycopy(le(parts), 0, p, 0, 4);
            System.arraycopy(le(part), 0, p, 4, 4);
            for (int i = from; i < to; i++) {
                int off = 8 + 32 * (i - from);
                byte[] name = recs.get(i).name.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(name, 0, p, off, Math.min(name.length, 31));
                p[off + 31] = (byte) (recs.get(i).rear ? 1 : 0);
            }
            send(s, 40998, p);
        }
    }

    /** 8201 (size, duration in frames); the next media connections get the file. */
    private void fileStart(Socket s, int type, int index, int channel, boolean fail) {
        byte[] v = null, a = null;
        int frames = 0;
        List<Rec> l = list(type);
        Rec r = null;
        if (l != null) {
            synchronized (l) {
                if (index >= 0 && index < l.size()) r = l.get(index);
            }
        }
        if (!fail && r != null) {
            if (type == 3) {
                v = read(r.media);
            } else if (channel == 0 || (channel == 1 && r.rear)) {
                String cam = channel == 0 ? "front" : "rear";
                v = read(cam + ".h264");
                a = read(cam + ".pcm");
                if (a != null) frames = a.length * (channel == 0 ? 30 : 25) / 16000;
            }
        }
        if (v == null) {
            send(s, 8201, concat(le(-1), le(-1)));
            return;
        }
        nextVideo.set(v);
        nextAudio.set(a);
        send(s, 8201, concat(le(v.length), le(frames)));
    }

    private void addPhoto() {
        LocalDateTime t = LocalDateTime.now();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
        synchronized (photo) {
            String name;
            boolean taken;
            do {
                name = t.format(f) + "_J.jpeg";
                taken = false;
                for (Rec r : photo) taken |= r.name.equals(name);
                t = t.plusSeconds(1);
            } while (taken);
            photo.add(new Rec(name, false, photo.size() % 2 == 0 ? "photo1.jpg" : "photo2.jpg"));
        }
    }

    // ---- helpers ----

    private synchronized byte[] recordCopy() {
        return record.clone();
    }

    /** Writes 01 | cmd | size | payload | 03 | XOR, in one write unless segment says otherwise. */
    private void send(Socket s, int cmd, byte[] p) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(1);
        f.write(cmd >> 8);
        f.write(cmd);
        f.write(le(p.length), 0, 4);
        f.write(p, 0, p.length);
        f.write(3);
        byte[] b = f.toByteArray();
        f.write(xor(b, b.length));
        b = f.toByteArray();
        int step = segment > 0 ? segment : b.length;
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                for (int off = 0; off < b.length; off += step) {
                    out.write(b, off, Math.min(step, b.length - off));
                    out.flush();
                    if (step < b.length) sleep(20);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static byte[] read(String name) {
        try {
            return Files.readAllBytes(new File(MEDIA, name).toPath());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    static int le(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16
                | (b[off + 3] & 0xff) << 24;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static String text(byte[] b, int off, int max) {
        int n = 0;
        while (n < max && b[off + n] != 0) n++;
        return new String(b, off, n, StandardCharsets.US_ASCII);
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
