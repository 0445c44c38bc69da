/*
 * Checks, with no camera connected, the rules MainProtocol and CNSConfig build on: Utils'
 * byte-order conversions and mm:ss text, that MainProtocol.send with Utils.makeCRC reproduces the
 * hand-built command frames, and that CNSConfig.setBytes reads every field from its fixed offset
 * and sets the static VER_CHECK and FHD_CHECK flags. Frames are caught by pointing the static
 * MainProtocol.m_out_stream at an in-memory stream, so the tests here share that static and must
 * put it back.
 */
package com.talbelor.w350.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanrinex.MainProtocol;
import com.talbelor.w350.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The rules the start and the live view rest on: byte orders, the frame checksum, the settings record. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void tearDown() {
        // Cleared so the next test starts with no stream, as the -1 checks at the start of
        // sendMakesTheHandBuiltFrames expect.
        MainProtocol.m_out_stream = null;
    }

    @Test
    public void byteOrders() {
        // Big-endian into four bytes: the two high zero bytes come first, then a0 and 25.
        assertArrayEquals(new byte[]{0, 0, (byte) 0xa0, 0x25}, Utils.intToByteArray_Big(0xa025));
        assertArrayEquals(new byte[]{0x04, 0x03, 0x02, 0x01}, Utils.intToByteArray_Little(0x01020304));
        // the receive thread reads a command from its two bytes
        assertEquals(40998, Utils.byteArrayToInt_Big(new byte[]{(byte) 0xa0, 0x26}));
        assertEquals(0x01020304, Utils.byteArrayToInt_Big(new byte[]{1, 2, 3, 4}));
        // Only the first four bytes are read, so the trailing 7 is ignored; fe ff ff ff is -2 in
        // two's complement.
        assertEquals(-2, Utils.byteArrayToInt_Little(new byte[]{(byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff, 7}));
        // The offset 2 skips the two 9s, and 04 03 02 01 read lowest byte first gives 0x01020304.
        assertEquals(0x01020304, Utils.byteArrayToInt_Little(new byte[]{9, 9, 4, 3, 2, 1}, 2));
        assertEquals("00:00", Utils.timeToText(0));
        // Seconds become two-digit minutes and seconds: 75 is 1 minute 15 seconds.
        assertEquals("01:15", Utils.timeToText(75));
        assertEquals("10:00", Utils.timeToText(600));
    }

    /** send() with makeCRC makes byte for byte the frames that MainProtocol builds by hand. */
    @Test
    public void sendMakesTheHandBuiltFrames() {
        // With these arguments the result is 1 ^ 2 = 3, so the last byte, 4, is left out of the
        // XOR.
        assertEquals(1 ^ 2, Utils.makeCRC(new byte[]{1, 2, 4}, 1));
        // with no connection open they answer -1, as send() does
        assertEquals(-1, MainProtocol.sendCommandRecordOnOff());
        assertEquals(-1, MainProtocol.sendCommandFileDownload(0, 1, (byte) 0));

        // 13 bytes: head, two command bytes, four length bytes, four zero payload bytes, then 03
        // at index 11 and the XOR at index 12.
        byte[] recordOnOff = frames(() -> MainProtocol.sendCommandRecordOnOff());
        assertArrayEquals(recordOnOff, frames(() -> MainProtocol.send(41018, new byte[4], -1)));
        assertEquals(13, recordOnOff.length);
        assertEquals(0x03, recordOnOff[11]);

        byte[] download = frames(() -> MainProtocol.sendCommandFileDownload(258, 5, (byte) 3));
        // Each value goes as a four-byte little-endian int: the byte argument 3 first, then 258 as
        // 02 01 00 00, then 5.
        byte[] payload = {3, 0, 0, 0, 2, 1, 0, 0, 5, 0, 0, 0};
        assertArrayEquals(download, frames(() -> MainProtocol.send(8200, payload, -1)));
        // The last byte must equal the XOR of every byte before it, end marker included.
        byte xor = 0;
        for (int i = 0; i < download.length - 1; i++)
            xor ^= download[i];
        assertEquals(xor, download[download.length - 1]);
    }

    /**
     * Only bytes that reached out are returned, so the length checks above hold only if the send
     * path flushes the buffered stream.
     */
    private static byte[] frames(Runnable sender) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MainProtocol.m_out_stream = new BufferedOutputStream(out);
        sender.run();
        return out.toByteArray();
    }

    /** 41013's record: 17 settings, name 68, serial 84, firmware 100, velocity 120, password 124, then 140..156, CRC 252. */
    @Test
    public void setBytesReadsEachFieldAtItsOffset() {
        // Each setting gets a distinct value, 100 plus its index, so a field read from the wrong
        // offset shows up as the wrong number.
        byte[] record = new byte[256];
        for (int i = 0; i < 17; i++)
            put(record, 4 * i, 100 + i);
        text(record, 68, "NAME");
        text(record, 84, "SERIAL");
        text(record, 100, "V1 FH");
        put(record, 120, 120);
        text(record, 124, "PASSWORD");
        for (int off = 140; off <= 156; off += 4)
            put(record, off, off);
        // 99 sits just before the CRC, so reading nCRC from 248 instead of 252 would fail.
        put(record, 248, 99);
        put(record, 252, -7);

        CNSConfig c = new CNSConfig();
        c.setBytes(record);
        int[] settings = {c.nRecordQuality, c.nRearMirror, c.nNormalImpactSensitivity, c.nVoiceVolume, c.nMute,
                c.nLCDBrightness, c.nWhiteBalance, c.nContrast, c.nExposure, c.nSwitchScreen, c.nTimeZone,
                c.nCrashEventAlarm, c.nParkingLowPower, c.nParkImpactSensitivity, c.nParkingOPTime, c.nPartition,
                c.nVoiceGuide};
        for (int i = 0; i < 17; i++)
            assertEquals("setting " + i, 100 + i, settings[i]);
        // trim also drops the NUL padding after the text, since it removes every char up to
        // U+0020.
        assertEquals("NAME", new String(c.bytProductName, StandardCharsets.US_ASCII).trim());
        assertEquals("SERIAL", new String(c.bytProductSerial, StandardCharsets.US_ASCII).trim());
        assertEquals("V1 FH", c.fimever().trim());
        assertEquals(120, c.nVelocity);
        assertEquals("PASSWORD", new String(c.bytWiFiPassword, StandardCharsets.US_ASCII).trim());
        assertArrayEquals(new int[]{140, 144, 148, 152, 156},
                new int[]{c.uLanguage, c.uBitrate, c.uLed, c.uAdas, c.nTimeZone_min});
        assertEquals(-7, c.nCRC);
    }

    /** The firmware text sets VER_CHECK ("BP10" → 1, else 2) and FHD_CHECK (FF 1, FH 2, HH 3, else kept). */
    @Test
    public void firmwareTextSetsVersionFlags() {
        String[] firmware = {"BP10 HH", "X FH", "X FF FH", "BP10 ZZ", "X HH"};
        // Pairs are {VER_CHECK, FHD_CHECK}; "X FF FH" shows FF wins over FH, and "BP10 ZZ" expects
        // the FHD_CHECK of 1 left by the case before it, so the order of cases matters.
        int[][] flags = {{1, 3}, {2, 2}, {2, 1}, {1, 1}, {2, 3}};
        MainProtocol.FHD_CHECK = 0;
        for (int i = 0; i < firmware.length; i++) {
            // A fresh zeroed record per case, so no bytes of a longer earlier firmware text remain
            // after the new one.
            byte[] record = new byte[256];
            text(record, 100, firmware[i]);
            new CNSConfig().setBytes(record);
            assertEquals(firmware[i], flags[i][0], MainProtocol.VER_CHECK);
            assertEquals(firmware[i], flags[i][1], MainProtocol.FHD_CHECK);
        }
    }

    private static void put(byte[] b, int off, int v) {
        System.arraycopy(Utils.intToByteArray_Little(v), 0, b, off, 4);
    }

    private static void text(byte[] b, int off, String s) {
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        // No terminator is written; the zero-filled record supplies it.
        System.arraycopy(t, 0, b, off, t.length);
    }
}
