/*
 * Opens a SQLite database holding one wifilist table of SSID and password rows; moving to a higher
 * version drops the table and recreates it empty, discarding stored rows.
 */
package com.lanrinex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WiFiDBHelper extends SQLiteOpenHelper {
    // 데이터베이스 파일 버전
    static final int VER = 1;

    // Constructor
    public WiFiDBHelper(Context context) {
        super (context, "WiFiDBHelper3.db", null, VER);
    }
    // DB 테이블 생성
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table wifilist(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "ssid TEXT,"
                +"password TEXT);");
    }
    // 데이터베이스의 버전이 수정되면 호출됨
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        if (oldVer < newVer) {
            // The drop must come first because the create statement has no IF NOT EXISTS clause.
            db.execSQL("DROP TABLE IF EXISTS wifilist");
            onCreate(db);
        }
    }
}
