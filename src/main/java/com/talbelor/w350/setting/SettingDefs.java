/*
 * Loads option label arrays for a settings list from Android string-array resources and lines them
 * up with per-row cell types. CELL_TYPE and SETTING_ROW are parallel 24-entry arrays. A row's type
 * marks it as a section, title or sub row, and its SETTING_ROW entry holds the choices for that
 * row. The arrays loaded for record quality, screen switch and parking time depend on
 * MainProtocol.FHD_CHECK and VER_CHECK, so the values of those flags at construction time decide
 * the labels.
 */
package com.talbelor.w350.setting;

import android.content.Context;

import com.lanrinex.MainProtocol;
import com.lanrinex.R;

public class SettingDefs {

    public String EMPTY[];


    /**
     * These are the tag values stored in CELL_TYPE; as instance field initializers, they are
     * already set when the constructor builds CELL_TYPE.
     */
    public int CELL_SECTION = 0;
    public int CELL_TITLE = 1;
    public int CELL_SUB = 2;
    public String SETTING_LIST[];
    public int CELL_TYPE[];

    public String SETTING_ROW[][];
    public String RECORD_QUALITY[];
    public String REAR_MIRROR[];
    public String NORMAL_IMPACT_SENSITIVITY[];
    public String VOICE_RECORD[];
    public String VOICE_VOLUME[];
    public String LCD_BRIGHTNESS[];
    public String WHITE_BALANCE[];
    public String CONTRAST[];
    public String EXPOSURE[];
    public String SWITCH_SCREEN[];
    public String CRASH_EVENT_ALARM[];
    public String PARKING_LOW_POWER[];
    public String PARK_IMPACT_SENSITIVITY[];
    public String PARKING_OPTIME[];
    public String VOICE_GUIDE[];
    public String PARTITION[];
    public String LANGUAGE[];
    public String BITRATE[];
    public String LED[];
    public String ADAS[];


    public SettingDefs(Context context) {
        this.SETTING_LIST = context.getResources().getStringArray(R.array.setting_list);


        // Has 24 entries, and index i describes the same row as SETTING_ROW[i]. The sub rows are 3
        // to 11, 13 to 17 and 19; the rest are section or title rows.
        this.CELL_TYPE = new int[]{CELL_SECTION, CELL_TITLE,
                CELL_SECTION, CELL_SUB, CELL_SUB,
                CELL_SUB, CELL_SUB, CELL_SUB,
                CELL_SUB, CELL_SUB, CELL_SUB, CELL_SUB,
                CELL_TITLE, CELL_SUB, CELL_SUB,
                CELL_SUB, CELL_SUB, CELL_SUB,
                CELL_TITLE, CELL_SUB,
                CELL_TITLE,
                CELL_SECTION,
                CELL_TITLE,
                CELL_TITLE
        };
        // If FHD_CHECK is outside 1 to 3, RECORD_QUALITY stays null, and so does SETTING_ROW[3],
        // which holds it.
        if (MainProtocol.FHD_CHECK == 1) {
            RECORD_QUALITY = context.getResources().getStringArray(R.array.record_quality_ff);
        } else if (MainProtocol.FHD_CHECK == 2) {
            RECORD_QUALITY = context.getResources().getStringArray(R.array.record_quality);
        } else if (MainProtocol.FHD_CHECK == 3) {
            RECORD_QUALITY = context.getResources().getStringArray(R.array.record_quality_hh);
        }
        REAR_MIRROR = context.getResources().getStringArray(R.array.rear_mirror);
        NORMAL_IMPACT_SENSITIVITY = context.getResources().getStringArray(R.array.normal_impact_sensitivity);
        VOICE_VOLUME = context.getResources().getStringArray(R.array.voice_volume);
        VOICE_RECORD = context.getResources().getStringArray(R.array.voice_record);
        LCD_BRIGHTNESS = context.getResources().getStringArray(R.array.lcd_brightness);
        WHITE_BALANCE = context.getResources().getStringArray(R.array.white_balance);
        CONTRAST = context.getResources().getStringArray(R.array.contrast);
        EXPOSURE = context.getResources().getStringArray(R.array.exposure);
        // VER_CHECK 1 picks the first label set; any other value, including 2, picks the v2 set.
        // The same rule picks PARKING_OPTIME below.
        if (MainProtocol.VER_CHECK == 1) {
            SWITCH_SCREEN = context.getResources().getStringArray(R.array.switch_screen);
        } else {
            SWITCH_SCREEN = context.getResources().getStringArray(R.array.switch_screen_v2);
        }

        CRASH_EVENT_ALARM = context.getResources().getStringArray(R.array.crash_event_alarm);
        PARKING_LOW_POWER = context.getResources().getStringArray(R.array.parking_low_power);
        PARK_IMPACT_SENSITIVITY = context.getResources().getStringArray(R.array.park_impact_sensitivity);
        if (MainProtocol.VER_CHECK == 1) {
            PARKING_OPTIME = context.getResources().getStringArray(R.array.parking_optime);
        } else {
            PARKING_OPTIME = context.getResources().getStringArray(R.array.parking_optime_v2);
        }

        VOICE_GUIDE = context.getResources().getStringArray(R.array.voice_guide);
        PARTITION = context.getResources().getStringArray(R.array.partition);
        BITRATE = context.getResources().getStringArray(R.array.bitrate);
        LED = context.getResources().getStringArray(R.array.led);
        ADAS = context.getResources().getStringArray(R.array.adas);

        // A shared two-entry placeholder given to each section and title row.
        EMPTY = new String[]{"", ""};


        // Each sub row in CELL_TYPE gets its option array at the same index. For example, index 12
        // is a title row and gets EMPTY, while index 13 is a sub row and gets CRASH_EVENT_ALARM.
        this.SETTING_ROW = new String[][]{EMPTY,
                EMPTY,
                EMPTY,
                RECORD_QUALITY,
                NORMAL_IMPACT_SENSITIVITY,
                VOICE_VOLUME,
                VOICE_RECORD,
                LCD_BRIGHTNESS,
                WHITE_BALANCE,
                CONTRAST,
                EXPOSURE,
                SWITCH_SCREEN,
                EMPTY,
                CRASH_EVENT_ALARM,
                PARKING_LOW_POWER,
                PARK_IMPACT_SENSITIVITY,
                PARKING_OPTIME,
                VOICE_GUIDE,
                EMPTY,
                PARTITION,
                EMPTY,
                EMPTY,
                EMPTY,
                EMPTY
        };
    }
}
