package com.talbelor.w350.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.talbelor.w350.utils.Logger;
import com.lanrinex.R;

/**
 * Shows the device firmware version passed by ActivitySetting.
 */
public class ActivityFirmware extends Activity {
    private TextView mTextViewVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        setContentView(R.layout.activity_version_info);

        Intent intent = getIntent();
        // The caller passes all 20 bytes of the record, so the zero padding is trimmed off here.
        String firmware = intent.getStringExtra("talbelor.w350.firmware.version");
        Logger.d("#### "+getClass().getName()+"::"+"onCreate firmware = "+firmware+" ####");

        mTextViewVersion = (TextView) findViewById(R.id.textview_version);
        if (firmware != null) {
            mTextViewVersion.setText(firmware.trim());
        }
    }
}
