/*
 * The intent supplies a settings row position and a CNSConfig. The row position selects the option
 * strings from ActivitySetting.settingDefs.SETTING_ROW, the command from getSetCommand and the
 * config field from getConfigValue and setConfigValue, so those three must agree on row numbers. A
 * tap disables the list, sends a CNSSimpleIndex and remembers the index in mSelectedOpt. The reply
 * reaches the static onReceive and is passed to three main-looper handlers that re-enable the
 * list, store the value and redraw, or show an alert. Back hands the edited config and the enable
 * flag to the caller.
 */
package com.talbelor.w350.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbelor.w350.utils.Logger;
import com.lanrinex.MainProtocol;
import com.lanrinex.R;

import java.util.ArrayList;

/**
 * Option list for one setting row. A tap sends the chosen row index with that setting's command,
 * and the reply stores it in the config and moves the check mark.
 */
public class ActivitySelect extends Activity {
    /**
     * Static for the same reason as mConfig and mContext: listEnableHandler and displayInfoAlert
     * reach the list without an instance.
     */
    private static ListView mListView;
    /**
     * Created by the first displayInfoToast call and reused afterwards.
     */
    private Toast mToast = null;
    private static SettingSelectAdapter mSettingSelectAdapter;

    private ArrayList<SettingSelectItem> mAlSettingSelectList;

    /**
     * These are static so the static onReceive and the handlers can reach them. They refer to the
     * last created instance.
     */
    private static CNSConfig mConfig;
    private static Context mContext;

    /**
     * The index sent by the last tap. onReceive reports this value, not one read from the reply,
     * so the stored value is always the last index tapped.
     */
    private static int mSelectedOpt;
    /**
     * Defaults to 0 when the extra is missing. Row 0 has no command, so taps only log, and
     * getConfigValue returns -1, so no row is checked.
     */
    private static int mMunuPostion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        setContentView(R.layout.activity_wordtime_select);

        mContext = this;
        Intent intent = getIntent();
        mMunuPostion = intent.getIntExtra("talbelor.w350.menu.position", 0);
        // This object is what the rows read, what listUpdateHandler writes to, and what is
        // returned on back.
        mConfig = (CNSConfig) intent.getParcelableExtra("talbelor.w350.config");

        mListView = (ListView) findViewById(R.id.setting_select_listview);
        mAlSettingSelectList = getSettingListItems(mMunuPostion);

        // Starts enabled, so sending is allowed until a send fails.
        mSettingSelectAdapter = new SettingSelectAdapter(this, mAlSettingSelectList, mConfig, mMunuPostion, true);
        mListView.setAdapter(mSettingSelectAdapter);
        mListView.setOnItemClickListener(ibSettingSelectClickListener);

        Logger.d("#### "+getClass().getName()+"::"+"onCreate menu idx = "+mMunuPostion+" ####");
    }

    AdapterView.OnItemClickListener ibSettingSelectClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Logger.d("#### "+"menu idx = "+mMunuPostion+" sel = "+position+" ####");
            // Disabled until the reply arrives (listEnableHandler) or the send fails
            // (displayInfoAlert); a screen that can no longer send keeps it enabled.
            mListView.setEnabled(false);

            // After a failed send, mEnable stays false for this screen, so every later tap only
            // shows the setting_error toast.
            if(!mSettingSelectAdapter.getEnable()) {
                String msg = getResources().getString(R.string.setting_error);

                mListView.setEnabled(true);
                displayInfoToast(msg);
                return;
            }

            int cmd = getSetCommand(mMunuPostion);
            // Rows missing from getSetCommand give -1; the list is re-enabled so it is not left
            // locked.
            if(cmd < 0) {
                mListView.setEnabled(true);
                Logger.d("what????????");
                return;
            }

            MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
            index.setIndex(position);
            // The adapter position equals the option's index in SETTING_ROW, so it is both the
            // value sent and the value stored on success.
            mSelectedOpt = position;

            // A negative return means the send failed. displayInfoAlert re-enables the list, and
            // setEnable(false) blocks further sends.
            if(MainProtocol.send(cmd, index.getBytes(), MainProtocol.ACTIVITY_ID_SETTING_SELECT) < 0) {
                displayInfoAlert(getResources().getString(
                        R.string.setting_title), getResources().getString(
                                R.string.setting_save_error));
                mSettingSelectAdapter.setEnable(false);
            }
        }

    };

    public class SettingSelectItem{
        private String strTitle;

        public void setTitle(String strTitle) {
            this.strTitle = strTitle;
        }

        public String getTitle() {
            return strTitle;
        }
    }

    /**
     * Renders each option row with a check mark on the config's current value. mEnable records
     * whether settings can still be sent from this screen.
     */
    public class SettingSelectAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<SettingSelectItem> item;
        private int menuPos;
        private CNSConfig mConfig;
        private boolean mEnable;

        /**
         * Receives the same CNSConfig object as the static field at creation, so values stored by
         * listUpdateHandler appear on the next getView.
         */
        public SettingSelectAdapter(Context context, ArrayList<SettingSelectItem> item,
                CNSConfig config, int pos, boolean enable) {
            this.context = context;
            this.item = item;
            this.menuPos = pos;
            this.mConfig = config;
            this.mEnable = enable;
        }

        @Override
        public int getCount() {
            return item.size();
        }

        @Override
        public Object getItem(int i) {
            return item.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public class ViewHolder {
            ImageView ivCheck;

            TextView tvTitle;
            TextView tvSub;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;

            // A fresh holder on each call, not stored on the view, so the three child views are
            // looked up every time and only the inflated row is reused.
            viewHolder = new ViewHolder();
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.setting_select_timezone_item, parent, false);
            }

            viewHolder.tvTitle = (TextView) view.findViewById(R.id.textViewTitle);
            viewHolder.tvSub = (TextView) view.findViewById(R.id.textViewSub);
            viewHolder.ivCheck = (ImageView) view.findViewById(
                    R.id.imageViewNavigationAccept);

            viewHolder.tvTitle.setText(item.get(position).getTitle());
            viewHolder.tvSub.setText("");

            // The check goes on the row whose index equals the config value; for example, a value
            // of 2 checks the third row. A value of -1, or one at or above the row count, checks
            // none.
            if(position == getConfigValue(mConfig, menuPos)) {
                viewHolder.ivCheck.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivCheck.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Set to false once a send has failed and never set back to true on this screen.
         */
        public void setEnable(boolean enable) {
            this.mEnable = enable;
        }

        public boolean getEnable() {
            return mEnable;
        }
    }

    /**
     * Builds one item per string in SETTING_ROW[pos].
     */
    public ArrayList<SettingSelectItem> getSettingListItems(int pos) {
        ArrayList<SettingSelectItem> arrList = new ArrayList<SettingSelectItem>();
        SettingSelectItem item;

        // pos must be a valid index into SETTING_ROW, or this throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < ActivitySetting.settingDefs.SETTING_ROW[pos].length; i++) {
            item = new SettingSelectItem();
            item.setTitle(ActivitySetting.settingDefs.SETTING_ROW[pos][i]);
            arrList.add(item);
        }
        return arrList;
    }

    /**
     * Set command for a settings row; the reply is this number + 1. -1 for a row without one.
     */
    public static int getSetCommand(int menuPos) {
        // For example, row 19 gives NAT_CMD_SET_PARTITION. Rows 0 to 2, 12, 18 and any others give
        // -1.
        switch(menuPos) {
            case 3:  return MainProtocol.NAT_CMD_SET_RECORDER_QUALITY;
            case 4:  return MainProtocol.NAT_CMD_SET_NORMAL_IMPACT_SENSITIVITY;
            case 5:  return MainProtocol.NAT_CMD_SET_VOICE_VOLUME;
            case 6:  return MainProtocol.NAT_CMD_SET_MUTE;
            case 7:  return MainProtocol.NAT_CMD_SET_LCD_BRIGHTNESS;
            case 8:  return MainProtocol.NAT_CMD_SET_WHITE_BALANCE;
            case 9:  return MainProtocol.NAT_CMD_SET_CONTRAST;
            case 10: return MainProtocol.NAT_CMD_SET_EXPOSURE;
            case 11: return MainProtocol.NAT_CMD_SET_SWITCH_SCREEN;
            case 13: return MainProtocol.NAT_CMD_SET_CRASH_EVENT_ALARM;
            case 14: return MainProtocol.NAT_CMD_SET_PARKING_LOW_POWER;
            case 15: return MainProtocol.NAT_CMD_SET_PARK_IMPACT_SENSITIVITY;
            case 16: return MainProtocol.NAT_CMD_SET_PARKING_OPTIME;
            case 17: return MainProtocol.NAT_CMD_SET_VOICE_GUIDE;
            case 19: return MainProtocol.NAT_CMD_SET_PARTITION;
            default: return -1;
        }
    }

    /**
     * Config value shown by a settings row, in the same row order as ActivitySetting draws them.
     */
    public static int getConfigValue(CNSConfig config, int menuPos) {
        // An unknown row gives -1, which matches no list position.
        switch(menuPos) {
            case 3:  return config.nRecordQuality;
            case 4:  return config.nNormalImpactSensitivity;
            case 5:  return config.nVoiceVolume;
            case 6:  return config.nMute;
            case 7:  return config.nLCDBrightness;
            case 8:  return config.nWhiteBalance;
            case 9:  return config.nContrast;
            case 10: return config.nExposure;
            case 11: return config.nSwitchScreen;
            case 13: return config.nCrashEventAlarm;
            case 14: return config.nParkingLowPower;
            case 15: return config.nParkImpactSensitivity;
            case 16: return config.nParkingOPTime;
            case 17: return config.nVoiceGuide;
            case 19: return config.nPartition;
            default:
                Logger.d("what????????");
                return -1;
        }
    }

    /**
     * Mirrors getConfigValue row for row, and an unknown row leaves the config unchanged. A row
     * added to getSetCommand also needs a case here and in getConfigValue.
     */
    public static void setConfigValue(CNSConfig config, int menuPos, int value) {
        switch(menuPos) {
            case 3:  config.nRecordQuality = value; break;
            case 4:  config.nNormalImpactSensitivity = value; break;
            case 5:  config.nVoiceVolume = value; break;
            case 6:  config.nMute = value; break;
            case 7:  config.nLCDBrightness = value; break;
            case 8:  config.nWhiteBalance = value; break;
            case 9:  config.nContrast = value; break;
            case 10: config.nExposure = value; break;
            case 11: config.nSwitchScreen = value; break;
            case 13: config.nCrashEventAlarm = value; break;
            case 14: config.nParkingLowPower = value; break;
            case 15: config.nParkImpactSensitivity = value; break;
            case 16: config.nParkingOPTime = value; break;
            case 17: config.nVoiceGuide = value; break;
            case 19: config.nPartition = value; break;
            default:
                Logger.d("what????????");
                break;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the current text instead of queueing another
     * toast.
     */
    public void displayInfoToast(String msg) {
        if (mToast == null) {
            // mContext is the last created instance, and the toast is built on it.
            mToast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        } else {
            mToast.setText(msg);
        }

        mToast.show();
    }

    /**
     * The list is re-enabled first so the user can pick again after an error. This must run on the
     * main thread.
     */
    public static void displayInfoAlert(String txtTitle, String txtMsg)
    {
        mListView.setEnabled(true);
        // Uses mContext, the last created instance, for both the string and the dialog.
        String ok_button_text = mContext.getResources().getString(R.string.action_confirm);
        AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
        dlg.setMessage(txtMsg)
                .setCancelable(false)
                .setPositiveButton(ok_button_text, new DialogInterface.OnClickListener() {
                // The button only has to close the dialog, which AlertDialog does by itself; with
                // setCancelable(false), it is the only way out.
                public void onClick(DialogInterface dialog, int id) {

                }
        });
        AlertDialog alert = dlg.create();
        alert.setTitle(txtTitle);
        alert.setIcon(R.drawable.ic_launcher);
        alert.show();
    }

    /**
     * Called from the receive thread with the reply to the set command. Every reply re-enables the
     * list; a non-negative result stores the sent index in the config and redraws, a negative one
     * shows the save error.
     */
    public static void onReceive(int cmd, byte[] data)
    {
        // The result is parsed from the reply bytes whatever cmd is; cmd is only logged.
        MainProtocol.CNSResult sc = new MainProtocol.CNSResult(data);
        Logger.d("#### onReceive cmd = "+cmd+" result = "+sc.getResult()+" ####");

        Message msg = listEnableHandler.obtainMessage();
        // Queued first on the same main looper, so the list is re-enabled before the value is
        // stored or the alert appears.
        listEnableHandler.sendMessage(msg);

        if(sc.getResult() >= 0) {
            msg = listUpdateHandler.obtainMessage();
            // Carries mSelectedOpt as read at the moment the reply arrives.
            msg.arg1 = mSelectedOpt;
            listUpdateHandler.sendMessage(msg);
        } else {
            // The strings are resolved here, and displayAlertHandler shows them on the main
            // thread.
            String errInfo[] = new String[2];
            errInfo[0] = mContext.getResources().getString(R.string.setting_title);
            errInfo[1] = mContext.getResources().getString(R.string.setting_save_error);
            msg = displayAlertHandler.obtainMessage();
            msg.obj = errInfo;
            displayAlertHandler.sendMessage(msg);
        }
    }

    static final Handler listEnableHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            mListView.setEnabled(true);
        }
    };

    static final Handler displayAlertHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A String array of title then message, built in onReceive.
            String[] obj = (String[])msg.obj;
            displayInfoAlert(obj[0], obj[1]);
        }
    };

    /**
     * The value is stored here, on the main thread, so getView never reads it half way.
     */
    static final Handler listUpdateHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Writes into the static config for the static row position, both belonging to the
            // last created instance.
            setConfigValue(mConfig, mMunuPostion, msg.arg1);
            // Redrawing moves the check mark to the stored value.
            mSettingSelectAdapter.notifyDataSetChanged();
        }
    };

    /**
     * On back, the config and the enable flag are returned with setResult before the default back
     * handling finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.putExtra("talbelor.w350.config", mConfig);
                // False here means a send failed on this screen.
                intent.putExtra("talbelor.w350.enable", mSettingSelectAdapter.getEnable());
                setResult(RESULT_OK, intent);
                ret = super.onKeyDown(keyCode, event);
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }
}
