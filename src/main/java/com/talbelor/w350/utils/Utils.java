package com.talbelor.w350.utils;

import android.os.SystemClock;

import java.util.Locale;

/**
 * Byte-order helpers for the camera protocol, the frame checksum, time text and the tap guard.
 */
public class Utils {
    /**
     * Taps closer together than this (in ms) count as one.
     */
    private static final long CLICK_INTERVAL = 500;
    /**
     * Starts one interval back, so the very first tap is never taken for a repeat.
     */
    private static long sLastClickTime = -CLICK_INTERVAL;

    /**
     * Most significant byte first: 0x0000a025 gives 00 00 a0 25.
     */
    public static byte[] intToByteArray_Big(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >>> 24);
        bytes[1] = (byte) (value >>> 16);
        bytes[2] = (byte) (value >>> 8);
        bytes[3] = (byte) value;
        return bytes;
    }

    /**
     * Least significant byte first: 4 gives 04 00 00 00.
     */
    public static byte[] intToByteArray_Little(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) value;
        bytes[1] = (byte) (value >>> 8);
        bytes[2] = (byte) (value >>> 16);
        bytes[3] = (byte) (value >>> 24);
        return bytes;
    }

    /**
     * Reads every byte of the array, most significant first. Two bytes a0 26 give 40998.
     */
    public static int byteArrayToInt_Big(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * Signed 32-bit value from the first 4 bytes, least significant first. ff ff ff ff gives -1.
     */
    public static int byteArrayToInt_Little(byte[] bytes) {
        return byteArrayToInt_Little(bytes, 0);
    }

    /**
     * Signed 32-bit value from the 4 bytes at offset, least significant first.
     */
    public static int byteArrayToInt_Little(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff)
                | ((bytes[offset + 1] & 0xff) << 8)
                | ((bytes[offset + 2] & 0xff) << 16)
                | ((bytes[offset + 3] & 0xff) << 24);
    }

    /**
     * XOR of buf[0] through buf[n], both ends included. MainProtocol passes the index of EXT as n,
     * so the checksum covers the head byte through EXT.
     */
    public static byte makeCRC(byte[] buf, int n) {
        byte crc = buf[0];
        for (int i = 1; i <= n; i++) {
            crc ^= buf[i];
        }
        return crc;
    }

    /**
     * Seconds as "mm:ss", for example 75 gives "01:15".
     */
    public static String timeToText(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * True when this tap comes less than CLICK_INTERVAL after the previous accepted one. Only an
     * accepted tap restarts the window.
     */
    public static boolean duplicateClickCheck() {
        long now = SystemClock.elapsedRealtime();
        long gap = now - sLastClickTime;
        if (gap >= 0 && gap < CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }
}
