/*
 * Builds the command frames the phone side sends over one shared socket output stream, and holds
 * the command codes, screen ids, storage paths and payload classes those frames use. Every frame
 * is HEAD_PHONE, two command bytes, a 4-byte length, the payload, EXT and a one-byte XOR checksum.
 * send and sendData build that frame from their arguments, while sendCommandRecordOnOff and
 * sendCommandFileDownload write fixed layouts byte by byte. All state is static, and other code
 * must assign m_out_stream first: otherwise each sending method logs and returns -1, which
 * sendCommandFileList ignores. The nested CNS classes turn setting values into payload bytes or
 * parse reply payloads into ints, and no method here is synchronized.
 */
package com.lanrinex;

import com.talbelor.w350.utils.Logger;
import com.talbelor.w350.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

public class MainProtocol {

    public static String WIFI_SSID = "";

    public static Boolean OnStopFlag = true;

    static InetAddress serverAddr;
    /**
     * Address and ports are plain public statics that any code may reassign; nothing in this class
     * opens the socket itself.
     */
    public static String SERVERIP = "192.168.100.1";
    public static int serverPort = 7777;
    public static int AUDIOPORT = 7779;
    public static int FILEDOWNPORT = 7778;
    public static int targetActivity = 2; // Initially ACTIVITY_ID_SETTING
    /**
     * mSock and both streams start null and are assigned outside this class; the send paths check
     * only m_out_stream before writing.
     */
    public static Socket mSock = null;
    public static InputStream m_in_stream = null;
    public static BufferedOutputStream m_out_stream = null;

    static byte[] readdata = new byte[8 * 1024];
    static byte[] readdata3 = new byte[8 * 1024];
    static byte[] readsize = new byte[8 * 1024];
    static byte[] read_audio = new byte[2048];

    static InputStream file_m_in_stream = null;
    static BufferedOutputStream file_m_out_stream = null;
    static byte[] file_readdata = new byte[8 * 1024];
    static byte[] file_readsize = new byte[8 * 1024];

    public static int VER_CHECK;
    public static int FHD_CHECK;
    /**
     * These paths begin with a slash, while the MEDIASTORE paths below are relative and put the
     * three video groups under Movies and photos under Pictures.
     */
    public static final String EXTERNAL_FILE_PATH_NORMAL = "/talbelor/NORMAL/";
    public static final String EXTERNAL_FILE_PATH_EVENT = "/talbelor/EVENT/";
    public static final String EXTERNAL_FILE_PATH_PARK = "/talbelor/PARK/";
    public static final String EXTERNAL_FILE_PATH_PHOTO = "/talbelor/PHOTO/";

    public static final String MEDIASTORE_FILE_PATH_NORMAL = "Movies/talbelor/Normal/";
    public static final String MEDIASTORE_FILE_PATH_EVENT = "Movies/talbelor/Event/";
    public static final String MEDIASTORE_FILE_PATH_PARK = "Movies/talbelor/Park/";
    public static final String MEDIASTORE_FILE_PATH_PHOTO = "Pictures/talbelor/Photo/";

    public static final String EXT_MP4 = ".mp4";
    public static final String EXT_PCM = ".pcm";
    public static final String EXT_AAC = ".aac";

    /**
     * Ids passed as the activity argument of send and sendData and kept in targetActivity; the
     * numbering is not grouped, since the timezone screen takes 11 after the file-list ids 6 to 9
     * and file preview 10.
     */
    public static final int ACTIVITY_ID_PREVIEW = 0;
    public static final int ACTIVITY_ID_FILELIST = 1;
    public static final int ACTIVITY_ID_SETTING = 2;
    public static final int ACTIVITY_ID_SETTING_SELECT = 3;
    public static final int ACTIVITY_ID_SETTING_WIFI_PASSWORD = 4;
    public static final int ACTIVITY_ID_SETTING_DATE_AND_TIME = 5;
    public static final int ACTIVITY_ID_SETTING_TIMEZONE = 11;

    public static final int ACTIVITY_ID_FILELIST_REGULAR = 6;
    public static final int ACTIVITY_ID_FILELIST_EVENT = 7;
    public static final int ACTIVITY_ID_FILELIST_PARK = 8;
    public static final int ACTIVITY_ID_FILELIST_PHOTO = 9;

    public static final int ACTIVITY_ID_FILE_PREVIEW = 10;


    //
    // COMMON PROTOCOL REGION
    //
    static final byte HEAD_W350 = 0x01;
    /**
     * Every frame built in this class starts with HEAD_PHONE and places EXT directly before the
     * checksum byte.
     */
    static final byte HEAD_PHONE = 0x02;
    static final byte EXT = 0x03;

    /**
     * Several names share a value, e.g. FILE_TRANS_START, START_ENCODER and STOP_ENCODER are all
     * 0x0020. sendCommandFileDownload writes the low byte of FILE_TRANS_START and then
     * FILE_TRANS_START2, 0x20 0x08, and its reply code 0x2009 is that pair plus one.
     */
    static final int AW_IOTYPE_USER_IPCAM_START = 0x0001;
    static final int AW_IOTYPE_USER_IPCAM_FILE_TRANS_START = 0x0020;
    public static final int AW_IOTYPE_USER_IPCAM_FILE_TRANS_START_RESP = 0x2009;
    static final int AW_IOTYPE_USER_IPCAM_STOP = 0x02ff;
    static final int AW_IOTYPE_USER_IPCAM_START_ENCODER = 0x0020;
    static final int AW_IOTYPE_USER_IPCAM_STOP_ENCODER = 0x0020;

    static final int AW_IOTYPE_USER_IPCAM_START2 = 0x00ff;
    static final int AW_IOTYPE_USER_IPCAM_START3 = 0x01ff;
    static final int AW_IOTYPE_USER_IPCAM_START_ENCODER2 = 0x0001;
    static final int AW_IOTYPE_USER_IPCAM_START_ENCODER3 = 0x2001;
    static final int AW_IOTYPE_USER_IPCAM_STOP_ENCODER2 = 0x0002;
    static final int AW_IOTYPE_USER_IPCAM_STOP_ENCODER3 = 0x2002;
    static final int AW_IOTYPE_USER_IPCAM_FILE_TRANS_START2 = 0x0008;

    /////////////////////////////////////
    // RECORDING
    static final int NAT_CMD_RECORD_ON_OFF = 0xa0;
    /**
     * Codes come as a high byte, a low byte and the 16-bit whole: 0xa0 and 0x3a join as 0xa03a,
     * which is 41018, and that split pair is what sendCommandRecordOnOff writes by hand.
     */
    static final int NAT_CMD_RECORD_ON_OFF2 = 0x3a;
    static final int NAT_CMD_RECORD_ON_OFF3 = 41018;
    static final int NAT_CMD_GET_FILE_LIST = 0xa0;
    static final int NAT_CMD_GET_FILE_LIST2 = 0x25;
    static final int NAT_CMD_GET_FILE_LIST3 = 0xa025;            // 40997
    /**
     * Each NAT_CMD _RESP code in this class is its request code plus one, so a 0xa025 request is
     * answered with 0xa026.
     */
    static final int NAT_CMD_GET_FILE_LIST_RESP = 0xa026;        // 40998
    /////////////////////////////////////
    // NETWORK CONNECTION
    static final int NAT_CMD_NET_CONNECT_STATE = 0x00a0;        // 160
    static final int NAT_CMD_NET_CONNECT_STATE2 = 0x003e;        // 62
    public static final int NAT_CMD_NET_CONNECT_STATE3 = 41022;
    public static final int NAT_CMD_NET_CONNECT_STATE_RESP = 41023;
    public static final int NAT_CMD_NET_CONNECT_STOP = 40888;
    public static final int NAT_CMD_NET_CONNECT_STOP_RESP = 40889;
    public static final int NAT_CMD_NET_CONNECT_HOT = 40886;
    public static final int NAT_CMD_NET_CONNECT_HOT_RESP = 40887;

    /////////////////////////////////////
    // NETWORK INFO
    public static final int NAT_CMD_SET_WIFI_PWD = 41009;
    /////////////////////////////////////
    static final int NAT_CMD_CHANGE_CAM = 0x00a0;
    static final int NAT_CMD_CHANGE_CAM2 = 0x0036;                // 54
    static final int NAT_CMD_CHANGE_CAM3 = 41014;
    static final int NAT_CMD_CHANGE_CAM_RESP = 41015;

    /////////////////////////////////////
    // SD CARD INFO
    public static final int NAT_CMD_FORMAT_TF_CARD = 40991;
    public static final int NAT_CMD_FORMAT_TF_CARD_RESP = 40992;
    static final int NAT_CMD_CHECK_TF_CARD = 41002;
    static final int NAT_CMD_CHECK_TF_CARD_RESP = 41003;

    //setting
    public static final int NAT_CMD_GET_CONFIG = 41012;
    public static final int NAT_CMD_GET_CONFIG_RESP = 41013;
    public static final int NAT_CMD_SET_RECORDER_QUALITY = 40961;
    public static final int NAT_CMD_SET_RECORDER_QUALITY_RESP = 40962;
    public static final int NAT_CMD_SET_WHITE_BALANCE = 40967;
    public static final int NAT_CMD_SET_WHITE_BALANCE_RESP = 40968;
    public static final int NAT_CMD_SET_EXPOSURE = 40969;
    public static final int NAT_CMD_SET_EXPOSURE_RESP = 40970;
    public static final int NAT_CMD_SET_PARK_IMPACT_SENSITIVITY = 40985;
    public static final int NAT_CMD_SET_PARK_IMPACT_SENSITIVITY_RESP = 40986;
    public static final int NAT_CMD_SET_MUTE = 40973;
    public static final int NAT_CMD_SET_MUTE_RESP = 40974;
    public static final int NAT_CMD_SET_SMART_DETECT = 40981;
    public static final int NAT_CMD_SET_SMART_DETECT_RESP = 40982;
    public static final int NAT_CMD_FACTORY_RESET = 41044;
    public static final int NAT_CMD_FACTORY_RESET_RESP = 41045;
    public static final int NAT_CMD_SET_NORMAL_IMPACT_SENSITIVITY = 40864;
    public static final int NAT_CMD_SET_NORMAL_IMPACT_SENSITIVITY_RESP = 40865;
    public static final int NAT_CMD_SET_VOICE_VOLUME = 40866;
    public static final int NAT_CMD_SET_VOICE_VOLUME_RESP = 40867;
    public static final int NAT_CMD_SET_LCD_BRIGHTNESS = 40868;
    public static final int NAT_CMD_SET_LCD_BRIGHTNESS_RESP = 40869;
    public static final int NAT_CMD_SET_CONTRAST = 40870;
    public static final int NAT_CMD_SET_CONTRAST_RESP = 40871;
    public static final int NAT_CMD_SET_SWITCH_SCREEN = 40872;
    public static final int NAT_CMD_SET_SWITCH_SCREEN_RESP = 40873;
    public static final int NAT_CMD_SET_PARKING_LOW_POWER = 40874;
    public static final int NAT_CMD_SET_PARKING_LOW_POWER_RESP = 40875;
    public static final int NAT_CMD_SET_PARKING_OPTIME = 40876;
    public static final int NAT_CMD_SET_PARKING_OPTIME_RESP = 40877;
    public static final int NAT_CMD_SET_TIMEZONE = 40878;
    public static final int NAT_CMD_SET_TIMEZONE_RESP = 40879;
    public static final int NAT_CMD_SET_VOICE_GUIDE = 40880;
    public static final int NAT_CMD_SET_VOICE_GUIDE_RESP = 40881;
    public static final int NAT_CMD_SET_PARTITION = 40882;
    public static final int NAT_CMD_SET_PARTITION_RESP = 40883;
    public static final int NAT_CMD_SET_CRASH_EVENT_ALARM = 40884;
    public static final int NAT_CMD_SET_CRASH_EVENT_ALARM_RESP = 40885;
    public static final int NAT_CMD_SET_BITRATE = 40890;
    public static final int NAT_CMD_SET_BITRATE_RESP = 40891;
    public static final int NAT_CMD_SET_USE_LED = 40892;
    public static final int NAT_CMD_SET_USE_LED_RESP = 40893;
    public static final int NAT_CMD_SET_TIME = 40977;
    public static final int NAT_CMD_SET_TIME_RESP = 40978;
    public static final int NAT_CMD_SET_TIMEZONE2 = 41092;
    public static final int NAT_CMD_SET_TIMEZONE2_RESP = 41093;
    /**
     * UPDATE_CDR and UPDATE_CDR2 join as 0xa06b, which is 41067, one below UPDATE_CDR_RESP;
     * SET_PHOTO keeps only the high byte 0x9f of SET_PHOTO2, 0x9fc8.
     */
    public static final int NAT_CMD_UPDATE_CDR = 0xa0;
    public static final int NAT_CMD_UPDATE_CDR2 = 0x6b;
    public static final int NAT_CMD_UPDATE_CDR_RESP = 41068;
    public static final int NAT_CMD_SET_PHOTO = 0x9f;
    public static final int NAT_CMD_SET_PHOTO2 = 40904;
    public static final int NAT_CMD_SET_PHOTO_RESP = 40905;

    /**
     * Frames data as HEAD_PHONE, indexes 2 and 3 of Utils.intToByteArray_Big(cmd), four length
     * bytes from Utils.intToByteArray_Little, the payload, EXT and a checksum, then writes it in
     * one flushed call. A 4-byte payload gives a 13-byte frame, and null data sends a zero length
     * with no payload, 9 bytes. Returns 0 after the flush, or -1 if the stream is null or the
     * write throws IOException.
     */
    public static int send(int cmd, byte[] data, int activity) {

        // Remember which activity expects the response; a negative id keeps the current one
        if (activity >= 0)
            targetActivity = activity;

        // Only the output stream is checked; mSock and m_in_stream are not consulted.
        if (m_out_stream == null) {
            Logger.d("output stream is null!!!");
            return -1;
        }

        // Nine framing bytes plus the payload must fit in 1024, so payloads can be at most 1015
        // bytes; a longer one throws ArrayIndexOutOfBoundsException, which is not caught here.
        byte[] sendData = new byte[1024];

        int offset = 0;

        sendData[offset++] = HEAD_PHONE;

        byte[] command = Utils.intToByteArray_Big(cmd);

        // Only indexes 2 and 3 of the converted command array go on the wire; the other two bytes
        // are dropped.
        sendData[offset++] = command[2];
        sendData[offset++] = command[3];

        byte[] dataLength;
        // The length counts payload bytes only, not the head, command, EXT or checksum bytes.
        if (data != null) {
            dataLength = Utils.intToByteArray_Little(data.length);
        } else
            dataLength = Utils.intToByteArray_Little(0);    // No payload

        System.arraycopy(dataLength, 0, sendData, offset, 4);
        offset += 4;

        if (data != null) {
            System.arraycopy(data, 0, sendData, offset, data.length);
            offset += data.length;
        }

        // offset is left on EXT so that position can be handed to makeCRC before offset moves past
        // it.
        sendData[offset] = EXT;

        // CRC is the XOR of every byte from HEAD_PHONE through EXT inclusive
        byte crc = Utils.makeCRC(sendData, offset);
        // Step past EXT, store the checksum and count it, so offset ends equal to the number of
        // bytes written below.
        offset++;
        sendData[offset++] = crc;

        String strMsg = "";
        // Hex dump of each frame byte, e.g. 0x02 for the head; it is built and logged before the
        // write, so a frame whose write fails still appears in the log.
        for (int i = 0; i < offset; i++) {
            strMsg = strMsg + String.format("0x%02X ", sendData[i]);
        }
        Logger.d("send packet...  " + strMsg);

        try {
            m_out_stream.write(sendData, 0, offset);
            m_out_stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    // The length field and packet size follow data, while the bytes copied come from realData
    public static int sendData(int cmd, byte[] data, byte[] realData, int activity) {

        if (activity >= 0)
            targetActivity = activity;

        if (m_out_stream == null) {
            Logger.d("output stream is null!!!");
            return -1;
        }

        // Same buffer and nine framing bytes as send, so the frame is 9 plus data.length bytes; a
        // 16-byte data with a 10-byte realData gives 25 bytes, with the six bytes after realData
        // left zero.
        byte[] packet = new byte[1024];

        int offset = 0;

        packet[offset++] = HEAD_PHONE;

        byte[] command = Utils.intToByteArray_Big(cmd);

        packet[offset++] = command[2];
        packet[offset++] = command[3];

        byte[] dataLength;
        if (data != null) {
            dataLength = Utils.intToByteArray_Little(data.length);
        } else
            dataLength = Utils.intToByteArray_Little(0);

        System.arraycopy(dataLength, 0, packet, offset, 4);
        offset += 4;

        // A null data skips this copy even when realData is set, and a null realData with non-null
        // data makes System.arraycopy throw NullPointerException.
        if (data != null) {
            System.arraycopy(realData, 0, packet, offset, realData.length);
            offset += data.length;
        }

        packet[offset] = EXT;

        byte crc = Utils.makeCRC(packet, offset);
        offset++;
        packet[offset++] = crc;

        String strMsg = "";
        for (int i = 0; i < offset; i++) {
            strMsg = strMsg + String.format("0x%02X ", packet[i]);
        }
        Logger.d("send packet...  " + strMsg);

        try {
            m_out_stream.write(packet, 0, offset);
            m_out_stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Cleared by sendCommandFileList before each request; no other method in this class changes
     * it.
     */
    public static int sFileListCount = 0;

    public static int sendCommandRecordOnOff() { // with No parameter. Simple Command.
        // This builds by hand the same 13-byte frame as send(NAT_CMD_RECORD_ON_OFF3, four zero
        // bytes). Like send, it returns -1 when there is no stream or the write fails, else 0.
        if (m_out_stream == null) {
            Logger.d("output stream is null!!!");
            return -1;
        }
        byte[] sendData = new byte[256];
        int offset = 0;
        int i;

        sendData[offset++] = HEAD_PHONE;
        sendData[offset++] = (byte) NAT_CMD_RECORD_ON_OFF;
        sendData[offset++] = (byte) NAT_CMD_RECORD_ON_OFF2;

        // Little-endian length of 4, matching the four zero payload bytes that follow.
        sendData[offset++] = 0x04;//Size.
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;

        //No Data.
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;

        sendData[offset++] = EXT;
        // The checksum slot is seeded with the head byte and XORed in place with each later byte
        // up to and including EXT.
        sendData[offset] = sendData[0];
        for (i = 1; i < offset; i++) {
            sendData[offset] ^= sendData[i];
        }
        offset++;

        try {
            m_out_stream.write(sendData, 0, offset);
            m_out_stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Clears sFileListCount, then asks for one group's file list by sending index as a 4-byte
     * payload with GET_FILE_LIST3. Index 0 regular, 1 event, 2 park and 3 photo mark screen ids 6
     * to 9 as the target for the reply. Any other index sends nothing but still clears the
     * counter, and send's result is dropped.
     */
    public static void sendCommandFileList(int index) {
        sFileListCount = 0;
        CNSSimpleIndex msgInfo = new CNSSimpleIndex();

        msgInfo.setIndex(index);

        switch (index) {
            case 0:
                send(NAT_CMD_GET_FILE_LIST3, msgInfo.getBytes(), ACTIVITY_ID_FILELIST_REGULAR);
                break;

            case 1:
                send(NAT_CMD_GET_FILE_LIST3, msgInfo.getBytes(), ACTIVITY_ID_FILELIST_EVENT);
                break;

            case 2:
                send(NAT_CMD_GET_FILE_LIST3, msgInfo.getBytes(), ACTIVITY_ID_FILELIST_PARK);
                break;

            case 3:
                send(NAT_CMD_GET_FILE_LIST3, msgInfo.getBytes(), ACTIVITY_ID_FILELIST_PHOTO);
                break;
        }


    }

    /**
     * Builds a 21-byte frame with command bytes 0x20 0x08 and a 12-byte payload made of three
     * 4-byte fields: head, cur and max. Returns -1 when there is no stream or the write fails,
     * otherwise 0.
     */
    public static int sendCommandFileDownload(int cur, int max, byte head) {
        if (m_out_stream == null) {
            Logger.d("output stream is null!!!");
            return -1;
        }
        byte[] sendData = new byte[256];
        int offset = 0;
        int i;

        sendData[offset++] = HEAD_PHONE;

        // The two command bytes are written directly, and unlike send this method leaves
        // targetActivity unchanged.
        sendData[offset++] = (byte) AW_IOTYPE_USER_IPCAM_FILE_TRANS_START; // cmd1
        sendData[offset++] = (byte) AW_IOTYPE_USER_IPCAM_FILE_TRANS_START2; // cmd2

        sendData[offset++] = (byte) 12;//Size.
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;

        //////////////////////////
        sendData[offset++] = head;//Head
        // head fills only the first byte of its 4-byte field; the other three stay zero.
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;

        ////////////////////////////
        sendData[offset++] = (byte) ((cur) & 0xFF);
        // cur goes out low byte first over four bytes, e.g. 258 becomes 0x02 0x01 0x00 0x00.
        sendData[offset++] = (byte) (((cur) >> 8) & 0xFF);
        sendData[offset++] = (byte) (((cur) >> 16) & 0xFF);
        sendData[offset++] = (byte) (((cur) >> 24) & 0xFF);

        // Only the low byte of max is sent and the rest of its field is zero, so 300 arrives as
        // 0x2C, which is 44.
        sendData[offset++] = (byte) max;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;

        sendData[offset++] = EXT;
        // Same in-place XOR checksum as sendCommandRecordOnOff, covering the head through EXT.
        sendData[offset] = sendData[0];
        for (i = 1; i < offset; i++) {
            sendData[offset] ^= sendData[i];
        }
        offset++;

        try {
            m_out_stream.write(sendData, 0, offset);
            m_out_stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Holds a date and time as nine int fields and serialises them as a payload. The setters store
     * values as given with no range check or conversion. wday, yday and isdst have no setters, so
     * they always serialise as zero.
     */
    public static class CNSTime {

        private int sec = 0;
        private int min = 0;
        private int hour = 0;
        private int mday = 0;
        private int mon = 0;
        private int year = 0;
        private int wday = 0;
        private int yday = 0;
        private int isdst = 0;

        public void setYear(int year) {
            this.year = year;
        }

        public void setMonth(int month) {
            this.mon = month;
        }

        public void setDay(int day) {
            this.mday = day;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public void setMinute(int minute) {
            this.min = minute;
        }

        public void setSecond(int second) {
            this.sec = second;
        }

        public byte[] getBytes() {
            // The 36 bytes hold nine 4-byte values written in field order sec, min, hour, mday,
            // mon, year, wday, yday, isdst, each from Utils.intToByteArray_Little at the next
            // offset.
            byte[] realData = new byte[36];

            byte[] imsi;
            int offset = 0;

            imsi = Utils.intToByteArray_Little(sec);
            System.arraycopy(imsi, 0, realData, offset, imsi.length);
            offset += imsi.length;

            imsi = Utils.intToByteArray_Little(min);
            System.arraycopy(imsi, 0, realData, offset, imsi.length);
            offset += imsi.length;

            imsi = Utils.intToByteArray_Little(hour);
            System.arraycopy(imsi, 0, realData, offset, imsi.length);
            offset += imsi.length;

            imsi = Utils.intToByteArray_Little(mday);
            System.arraycopy(imsi, 0, realData, offset, imsi.length);
            offset += imsi.length;

            imsi = Utils.intToByteArray_Little(mon);
            System.arraycopy(imsi, 0, realData, offset, imsi.length);
            offset += imsi.length;

            imsi = Utils.intToByteArray_Little(year);
            System.arraycopy(imsi, 0, realData, offset, imsi.length);
            offset += imsi.length;

            imsi = Utils.intToByteArray_Little(wday);
            System.arraycopy(imsi, 0, realData, offset, imsi.length);
            offset += imsi.length;

            imsi = Utils.intToByteArray_Little(yday);
            System.arraycopy(imsi, 0, realData, offset, imsi.length);
            offset += imsi.length;

            imsi = Utils.intToByteArray_Little(isdst);
            System.arraycopy(imsi, 0, realData, offset, imsi.length);
            offset += imsi.length;

            return realData;
        }
    }

    /**
     * Wraps a reply status read with Utils.byteArrayToInt_Little; the no-argument constructor
     * leaves result at -1.
     */
    public static class CNSResult {
        int result = -1;

        public CNSResult() {
        }

        public CNSResult(byte[] data) {
            result = Utils.byteArrayToInt_Little(data);
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * Parses a file-start reply: bytes 0 to 3 give fileSize, bytes 4 to 7 give duration, and any
     * later bytes are ignored. A payload shorter than 8 bytes leaves both fields at -1, and a null
     * array throws NullPointerException at data.length.
     */
    public static class CNSResultFileStart {
        int fileSize = -1;
        int duration = -1;

        public CNSResultFileStart() {
        }

        public CNSResultFileStart(byte[] data) {
            if (data.length < 8)
                return;

            fileSize = Utils.byteArrayToInt_Little(data, 0);
            duration = Utils.byteArrayToInt_Little(data, 4);
        }

        public int getFileSize() {
            return this.fileSize;
        }

        public int getDuration() {
            return this.duration;
        }
    }

    /**
     * Carries one int, -1 until set, and encodes it with Utils.intToByteArray_Little;
     * sendCommandFileList uses it as the group index payload.
     */
    public static class CNSSimpleIndex {
        int index = -1;

        public CNSSimpleIndex() {
        }

        public CNSSimpleIndex(int index) {
            this.index = index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public byte[] getBytes() {
            return Utils.intToByteArray_Little(index);
        }
    }

    /**
     * Payload of three fixed 64-byte buffers, so getBytes always returns 192 bytes in the order
     * ssid, oldPwd, newPwd; no method of this class writes ssid or oldPwd.
     */
    public static class CNSWiFiSetting {
        byte[] ssid = new byte[64];
        byte[] oldPwd = new byte[64];
        byte[] newPwd = new byte[64];

        /**
         * Copies pw into the start of newPwd and returns 0, or returns -1 and leaves newPwd
         * untouched when pw is longer than 64 bytes. A 64-byte pw fills the buffer with no zero
         * byte after it. A shorter pw set after a longer one leaves the tail of the earlier bytes
         * in place, and a null pw throws NullPointerException in the log call.
         */
        public int setNewPwd(byte[] pw) {
            Logger.d("#### " + this.getClass().getName() + "::setNewPwd pw bytes length = " + pw.length + " ####");

            if (newPwd.length < pw.length)
                return -1;

            System.arraycopy(pw, 0, newPwd, 0, pw.length);

            return 0;
        }

        public byte[] getBytes() {
            byte[] reqData = new byte[ssid.length + oldPwd.length + newPwd.length];

            int offset = 0;

            System.arraycopy(ssid, 0, reqData, offset, ssid.length);
            offset += ssid.length;

            System.arraycopy(oldPwd, 0, reqData, offset, oldPwd.length);
            offset += oldPwd.length;

            System.arraycopy(newPwd, 0, reqData, offset, newPwd.length);
            offset += newPwd.length;

            return reqData;
        }
    }
}
