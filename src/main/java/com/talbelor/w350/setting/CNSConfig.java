/*
 * Holds a device settings record as ints and fixed-size byte arrays. The record is filled either
 * by decoding a 256-byte block in setBytes or by unparcelling. setBytes walks a running offset
 * through the block and then calls displayConfigs. displayConfigs logs each field and also sets
 * the global MainProtocol.VER_CHECK and FHD_CHECK flags from the firmware text. The Parcel
 * constructor and writeToParcel must keep one shared field order, and update copies the int
 * settings from another instance into this one.
 */
package com.talbelor.w350.setting;

import android.os.Parcel;
import android.os.Parcelable;

import com.talbelor.w350.utils.Logger;
import com.talbelor.w350.utils.Utils;
import com.lanrinex.MainProtocol;

public class CNSConfig implements Parcelable {
    /**
     * These defaults apply until setBytes, a Parcel or update overwrites them; the ints follow the
     * order in which the block stores them.
     */
    int nRecordQuality = 0;
    int nRearMirror = 1;
    int nNormalImpactSensitivity = 5;
    int nVoiceVolume = 2;
    int nMute = 1;
    int nLCDBrightness = 5;
    int nWhiteBalance = 0;
    int nContrast = 0;
    int nExposure = 3;
    int nSwitchScreen = 2;
    int nTimeZone = 2;
    int nCrashEventAlarm = 0;
    int nParkingLowPower = 1;
    int nParkImpactSensitivity = 5;
    int nParkingOPTime = 0;
    int nPartition = 2;
    int nVoiceGuide = 0;
    /**
     * The array sizes 16, 16, 20 and 16 match the copy lengths in setBytes and the lengths written
     * to the parcel; readByteArray needs these to be equal.
     */
    byte[] bytProductName = new byte[16];        // Product Name
    byte[] bytProductSerial = new byte[16];
    byte[] byteProductFWVersion = new byte[20];
    int nVelocity = 0;
    byte[] bytWiFiPassword = new byte[16];
    /**
     * setBytes and update leave this untouched, so it starts as 112 zero bytes and only travels
     * through the parcel.
     */
    byte[] bytBuffer = new byte[112];
    /**
     * Read from offset 252 of the block, which is its last four bytes.
     */
    int nCRC = 0;
    int uLanguage = 0;
    int uBitrate = 0;
    int uLed = 0;
    int uAdas = 0;
    int nTimeZone_min = 1;

    /**
     * Any nonzero nMute counts as muted, not only 1.
     */
    public boolean getMute() {
        return nMute != 0;
    }

    public CNSConfig() {
    }

    /**
     * Reads in the same order writeToParcel writes, which differs from declaration order: the
     * u-fields and nTimeZone_min come before bytBuffer and nCRC. Changing one side without the
     * other shifts every later value.
     */
    public CNSConfig(Parcel in) {
        nRecordQuality = in.readInt();
        nRearMirror = in.readInt();
        nNormalImpactSensitivity = in.readInt();
        nVoiceVolume = in.readInt();
        nMute = in.readInt();
        nLCDBrightness = in.readInt();
        nWhiteBalance = in.readInt();
        nContrast = in.readInt();
        nExposure = in.readInt();
        nSwitchScreen = in.readInt();
        nTimeZone = in.readInt();
        nCrashEventAlarm = in.readInt();
        nParkingLowPower = in.readInt();
        nParkImpactSensitivity = in.readInt();
        nParkingOPTime = in.readInt();
        nPartition = in.readInt();
        nVoiceGuide = in.readInt();
        // readByteArray fills the existing array and throws if the parcelled length differs from
        // its length, 16 here.
        in.readByteArray(bytProductName);
        in.readByteArray(bytProductSerial);
        in.readByteArray(byteProductFWVersion);
        nVelocity = in.readInt();
        in.readByteArray(bytWiFiPassword);
        uLanguage = in.readInt();
        uBitrate = in.readInt();
        uLed = in.readInt();
        uAdas = in.readInt();
        nTimeZone_min = in.readInt();
        in.readByteArray(bytBuffer);
        nCRC = in.readInt();
    }

    /**
     * Needs at least 256 bytes. The layout is 17 ints at offsets 0 to 67, name at 68, serial at
     * 84, firmware at 100, velocity at 120, Wi-Fi at 124, five ints at 140 to 159, reserved bytes
     * up to 251, and the CRC at 252. Each int is read at the running index, which then advances by
     * 4. On a short block System.arraycopy throws partway through, leaving earlier fields already
     * changed.
     */
    public void setBytes(byte[] bcdData) {
        int index = 0;

        Logger.d("start parsing... length = " + bcdData.length);
        nRecordQuality = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nRearMirror = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nNormalImpactSensitivity = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nVoiceVolume = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nMute = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nLCDBrightness = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nWhiteBalance = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nContrast = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nExposure = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nSwitchScreen = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nTimeZone = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nCrashEventAlarm = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nParkingLowPower = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nParkImpactSensitivity = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nParkingOPTime = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nPartition = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nVoiceGuide = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        // Copies exactly 16 bytes from offset 68 into the existing array, so any bytes after the
        // text come from the block as they are.
        System.arraycopy(bcdData, index, bytProductName, 0, 16);
        index += 16;
        System.arraycopy(bcdData, index, bytProductSerial, 0, 16);
        index += 16;
        System.arraycopy(bcdData, index, byteProductFWVersion, 0, 20);
        index += 20;
        nVelocity = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        System.arraycopy(bcdData, index, bytWiFiPassword, 0, 16);
        index += 16;

        uLanguage = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        uBitrate = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        uLed = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        uAdas = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        nTimeZone_min = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;

        // skip the reserved bytes up to the CRC at offset 252
        index += 92;

        // After the 92 skipped bytes the index is 252, and after the CRC it ends at 256, the value
        // the end log reports.
        nCRC = Utils.byteArrayToInt_Little(bcdData, index);
        index += 4;
        Logger.d("end parsing... index = " + index);
        // Logging here also refreshes MainProtocol.VER_CHECK and FHD_CHECK, so readers of those
        // flags, such as SettingDefs, see this firmware only after setBytes has run.
        displayConfigs();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Byte arrays go out with their length prefix, which the fixed-size arrays in the Parcel
        // constructor must match.
        dest.writeInt(nRecordQuality);
        dest.writeInt(nRearMirror);
        dest.writeInt(nNormalImpactSensitivity);
        dest.writeInt(nVoiceVolume);
        dest.writeInt(nMute);
        dest.writeInt(nLCDBrightness);
        dest.writeInt(nWhiteBalance);
        dest.writeInt(nContrast);
        dest.writeInt(nExposure);
        dest.writeInt(nSwitchScreen);
        dest.writeInt(nTimeZone);
        dest.writeInt(nCrashEventAlarm);
        dest.writeInt(nParkingLowPower);
        dest.writeInt(nParkImpactSensitivity);
        dest.writeInt(nParkingOPTime);
        dest.writeInt(nPartition);
        dest.writeInt(nVoiceGuide);
        dest.writeByteArray(bytProductName);
        dest.writeByteArray(bytProductSerial);
        dest.writeByteArray(byteProductFWVersion);
        dest.writeInt(nVelocity);
        dest.writeByteArray(bytWiFiPassword);
        dest.writeInt(uLanguage);
        dest.writeInt(uBitrate);
        dest.writeInt(uLed);
        dest.writeInt(uAdas);
        dest.writeInt(nTimeZone_min);
        dest.writeByteArray(bytBuffer);
        dest.writeInt(nCRC);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CNSConfig> CREATOR = new Parcelable.Creator<CNSConfig>() {
        public CNSConfig createFromParcel(Parcel in) {
            return new CNSConfig(in);
        }

        public CNSConfig[] newArray(int size) {
            return new CNSConfig[size];
        }
    };

    /**
     * Copies only the int settings; name, serial, firmware, Wi-Fi, bytBuffer and nCRC keep this
     * instance's values.
     */
    public void update(CNSConfig newConfig) {
        nRecordQuality = newConfig.nRecordQuality;
        nRearMirror = newConfig.nRearMirror;
        nNormalImpactSensitivity = newConfig.nNormalImpactSensitivity;
        nVoiceVolume = newConfig.nVoiceVolume;
        nMute = newConfig.nMute;
        nLCDBrightness = newConfig.nLCDBrightness;
        nWhiteBalance = newConfig.nWhiteBalance;
        nContrast = newConfig.nContrast;
        nExposure = newConfig.nExposure;
        nSwitchScreen = newConfig.nSwitchScreen;
        nTimeZone = newConfig.nTimeZone;
        nCrashEventAlarm = newConfig.nCrashEventAlarm;
        nParkingLowPower = newConfig.nParkingLowPower;
        nParkImpactSensitivity = newConfig.nParkImpactSensitivity;
        nParkingOPTime = newConfig.nParkingOPTime;
        nPartition = newConfig.nPartition;
        nVoiceGuide = newConfig.nVoiceGuide;
        nVelocity = newConfig.nVelocity;
        uLanguage = newConfig.uLanguage;
        uBitrate = newConfig.uBitrate;
        uLed = newConfig.uLed;
        uAdas = newConfig.uAdas;
        nTimeZone_min = newConfig.nTimeZone_min;

    }


    /**
     * Decodes all 20 firmware bytes with the platform default charset, so unused trailing zero
     * bytes remain in the string as NUL characters.
     */
    public String fimever() {
        return new String(byteProductFWVersion, 0, byteProductFWVersion.length);
    }

    public void displayConfigs() {
        Logger.i("******************** BlackBox Config ********************");
        Logger.i("Record Quality = " + nRecordQuality);
        Logger.i("Rear Mirror = " + nRearMirror);
        Logger.i("Normal Impact Sensitivity = " + nNormalImpactSensitivity);
        Logger.i("Voice Volume = " + nVoiceVolume);
        Logger.i("Mute = " + nMute);
        Logger.i("LCD Brightness = " + nLCDBrightness);
        Logger.i("White Balance = " + nWhiteBalance);
        Logger.i("Contrast = " + nContrast);
        Logger.i("Exposure = " + nExposure);
        Logger.i("Switch Screen(Screen Off Time) = " + nSwitchScreen);
        Logger.i("Time Zone = " + nTimeZone);
        Logger.i("Crash Event Alarm = " + nCrashEventAlarm);
        Logger.i("Parking Low Power = " + nParkingLowPower);
        Logger.i("Park Impact Sensitivity = " + nParkImpactSensitivity);
        Logger.i("Parking OPTime = " + nParkingOPTime);
        Logger.i("Partition = " + nPartition);
        Logger.i("Voice Guide = " + nVoiceGuide);
        Logger.i("Product Name = " + new String(bytProductName, 0, bytProductName.length));
        Logger.i("Serial Numbar = " + new String(bytProductSerial, 0, bytProductSerial.length));
        Logger.i("Firmware Version = " + new String(byteProductFWVersion, 0, byteProductFWVersion.length));


        // Uses the same decoding as fimever, so the contains checks below match text anywhere in
        // the 20 bytes.
        String firmware = new String(byteProductFWVersion, 0, byteProductFWVersion.length);
        Logger.i("firmware = " + firmware);
        // For example, firmware text containing "BP10" gives VER_CHECK 1, and any other text gives
        // 2.
        if (firmware.contains("BP10")) {
            MainProtocol.VER_CHECK = 1;
            Logger.i("버전 111111");
        } else {
            MainProtocol.VER_CHECK = 2;
            Logger.i("버전 22222222");
        }

        // Checked in the order FF, FH, HH, so text containing both "FF" and "HH" gets 1. If none
        // matches, FHD_CHECK keeps its previous value.
        if (firmware.contains("FF")) {
            MainProtocol.FHD_CHECK = 1;
        } else if (firmware.contains("FH")) {
            MainProtocol.FHD_CHECK = 2;
        } else if (firmware.contains("HH")) {
            MainProtocol.FHD_CHECK = 3;
        }

        Logger.i("Velocity = " + nVelocity);

        Logger.i("Language = " + uLanguage);
        Logger.i("Bitrate = " + uBitrate);
        Logger.i("Led = " + uLed);
        Logger.i("Adas = " + uAdas);
        Logger.i("TimeZone_min = " + nTimeZone_min);

        Logger.i("*********************************************************");
    }

}
