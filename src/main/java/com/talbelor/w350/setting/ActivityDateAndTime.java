package com.talbelor.w350.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.talbelor.w350.utils.Logger;
import com.lanrinex.MainProtocol;
import com.lanrinex.R;

import java.util.Calendar;

/**
 * Shows the phone's local date and time and sends it to the device with 40977. The 40978 reply is
 * shown below the time.
 */
public class ActivityDateAndTime extends Activity {
    private TextView mTextViewDateTime;

    /**
     * These are static so the static onReceive and the handler can reach them. They refer to the
     * last created instance.
     */
    private static TextView mTextViewResult;
    private static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        setContentView(R.layout.activity_date_and_time);

        mContext = this;

        mTextViewDateTime = (TextView) findViewById(R.id.textview_date_time);
        mTextViewResult = (TextView) findViewById(R.id.textview_date_time_result);

        setTime();
    }

    /**
     * Builds the CNSTime the way MainFreeView.setTime does (Calendar.MONTH is 0-based, hence the
     * +1) and sends it with 40977 for this screen. Out of range values or a failed send show the
     * save error instead.
     */
    public void setTime()
    {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        mTextViewDateTime.setText(String.format("%04d/%02d/%02d %02d:%02d:%02d",
                year, month, day, hour, minute, second));

        if (year > 2037 || year < 2014 || month > 12 || month < 1 || day > 31 || day < 1 ||
                hour > 23 || hour < 0 || minute > 59 || minute < 0 || second > 59 || second < 0) {

            Logger.d("#### "+getClass().getName()+"::"+"get time failed ####");
            mTextViewResult.setText(R.string.setting_save_error);
            return;
        }
        MainProtocol.CNSTime time = new MainProtocol.CNSTime();
        time.setYear(year);
        time.setMonth(month);
        time.setDay(day);
        time.setHour(hour);
        time.setMinute(minute);
        time.setSecond(second);

        Logger.d("#### Set Time = "+year+"/"+month+"/"+day+" "+hour+":"+minute+":"+second+" ####");
        if (MainProtocol.send(MainProtocol.NAT_CMD_SET_TIME, time.getBytes(), MainProtocol.ACTIVITY_ID_SETTING_DATE_AND_TIME) < 0) {
            mTextViewResult.setText(R.string.setting_save_error);
        }
    }

    /**
     * Static entry point for device replies; only 40978 is handled. The result text is set through
     * a handler bound to the main looper.
     */
    public static void onReceive(int cmd, byte[] data)
    {
        Logger.d("#### onReceive cmd = "+cmd+" ####");
        switch(cmd) {
            case MainProtocol.NAT_CMD_SET_TIME_RESP:
                MainProtocol.CNSResult result = new MainProtocol.CNSResult(data);
                Message msg = resultHandler.obtainMessage();

                if(result.getResult() < 0) {
                    msg.arg1 = R.string.setting_save_error;
                } else {
                    msg.arg1 = R.string.setting_date_time_complete;
                }
                resultHandler.sendMessage(msg);
                break;
            default:
                Logger.d("what????????");
                break;
        }
    }

    static final Handler resultHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            mTextViewResult.setText(msg.arg1);
        }
    };
}
