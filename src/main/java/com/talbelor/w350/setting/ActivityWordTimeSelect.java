/*
 * Lists the time zone rows for one settings menu position and sends the tapped row's index to the
 * device. The list is built from ActivitySetting.settingDefs.SETTING_ROW, and the row equal to the
 * config's zone is marked. The config arrives as an intent extra and goes back to the caller on
 * back, with the adapter's enable flag. Replies come through the static onReceive. It re-enables
 * the list and, on success, copies the chosen row into the config and redraws. Static fields let
 * the instance and the static handlers share the list, adapter, config and context. TimeMinSetting
 * offers a separate minute choice sent with NAT_CMD_SET_TIMEZONE2.
 */
package com.talbelor.w350.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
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
import com.lanrinex.MainActivity;
import com.lanrinex.MainProtocol;
import com.lanrinex.R;

import java.io.IOException;
import java.util.ArrayList;

public class ActivityWordTimeSelect extends Activity {
    /**
     * Static so listEnableHandler and displayInfoAlert can re-enable it from outside the instance.
     */
    private static ListView mListView;
    private Handler mHandler;
    private Toast mToast = null;
    private ImageView partition_image;
    private static SettingSelectAdapter mSettingSelectAdapter;
    
    private ArrayList<SettingSelectItem> mAlSettingSelectList;
    
    /**
     * Shared with the adapter; listUpdateHandler updates its zone after a successful reply, and
     * onKeyDown returns it to the caller.
     */
    private static CNSConfig mConfig;
    private static Context mContext;
    
    /**
     * Set to 0 on a zone tap and to 0, 15, 30 or 45 by the minute dialog.
     */
    private static int mSelectedMinSel;
    /**
     * Written on every tap before the menu switch, so even the default branch overwrites it.
     */
    private static int mSelectedOpt;   // TIME ZONE 설정을 위한
    private static ProgressDialog mProgressDialog;
    
    /**
     * Picks which SETTING_ROW entry fills the list and which branch acts on a tap; only 17 has a
     * branch.
     */
    private int mMunuPostion;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        setContentView(R.layout.activity_wordtime_select);
        
        mContext = this;
        Intent intent = getIntent();
        // Falls back to 0 when the caller sent no position.
        mMunuPostion = intent.getIntExtra("talbelor.w350.menu.position", 0);
        mConfig = (CNSConfig) intent.getParcelableExtra("talbelor.w350.config");
        
        mListView = (ListView) findViewById(R.id.setting_select_listview);
        mAlSettingSelectList = getSettingListItems(mMunuPostion);
        
        // Starts enabled; only a failed send in the tap handler turns the flag off.
        mSettingSelectAdapter = new SettingSelectAdapter(this, mAlSettingSelectList, mConfig, mMunuPostion, true);
        mListView.setAdapter(mSettingSelectAdapter);
        mListView.setOnItemClickListener(ibSettingSelectClickListener);
        
        Logger.d("세계시간 선택 화면");
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }    

    @Override
    protected void onStop() {
        super.onStop();
    }    

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    AdapterView.OnItemClickListener ibSettingSelectClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Logger.d("#### "+"menu idx = "+mMunuPostion+" sel = "+position+" ####");
            // The list is disabled before anything is sent so a second tap cannot start another
            // request. It is enabled again by listEnableHandler when a reply arrives, by
            // displayInfoAlert, or in the disabled and default branches below.
            mListView.setEnabled(false);

            // The adapter flag turns false after a failed send and stays false for this instance.
            // It is returned to the caller on back. The list stays enabled, so each tap says so.
            if(!mSettingSelectAdapter.getEnable()) {
                String msg = getResources().getString(R.string.setting_error);

                mListView.setEnabled(true);
                displayInfoToast(msg);
                return;
            }
            
            MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
            
            mSelectedOpt = position;
            switch(mMunuPostion) {
                // The tapped row's position is sent as the zone index, so row order must match the
                // device's zone numbering.
                case 17:
                    index.setIndex(position);
                    if(MainProtocol.send(MainProtocol.NAT_CMD_SET_TIMEZONE, index.getBytes(), MainProtocol.ACTIVITY_ID_SETTING_TIMEZONE) < 0) {
                        // displayInfoAlert also re-enables the list, which was disabled at the
                        // start of this tap.
                        displayInfoAlert(getResources().getString(
                                R.string.setting_title), getResources().getString(
                                        R.string.setting_save_error));
                        mSettingSelectAdapter.setEnable(false);
                    }
                    
                    mSelectedMinSel = 0;
                break;
                default:
                    mListView.setEnabled(true);
                    Logger.d("what????????");
                break;
            }
        }

    };
    
    /**
     * A plain holder; getSettingListItems sets only the title, so the index and sub text stay at
     * their defaults.
     */
    public class SettingSelectItem{
        private String strTitle;
        private String strSub;
        private int nIndex;
        
        public void setIndex(int nIndex) {
            this.nIndex = nIndex;
        }
        
        public int getIndex() {
            return nIndex;
        }
        
        public void setTitle(String strTitle) {
            this.strTitle = strTitle;
        }
        
        public String getTitle() {
            return strTitle;
        }
        
        public void setSub(String strSub) {
            this.strSub = strSub;
        }
        
        public String getSub() {
            return strSub;
        }
    }
    
    

    /**
     * Draws one row per item and marks the row isChecked picks. getItem returns null and every id
     * is 0, so callers must use the position. Its config is the object passed from onCreate, so
     * zone changes made by listUpdateHandler appear after notifyDataSetChanged.
     */
    public class SettingSelectAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<SettingSelectItem> item;
        private int menuPos;
        private CNSConfig mConfig;
        private boolean mEnable;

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
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public class ViewHolder {
            ImageView ivCheck;

            TextView tvTitle;
            TextView tvSub;
        }

        /**
         * Reuses a recycled view when one is given, but builds a fresh holder and looks up the
         * views on every call instead of keeping them as a tag.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;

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


            if(isChecked(position)) {
                Logger.d("position = "+position);

                viewHolder.ivCheck.setVisibility(View.VISIBLE);
                // The checked row shows the config's minutes padded to two digits: 5 becomes " :
                // 05" and 30 becomes " : 30"; all other rows show " : 00".
                String strTmon = String.format(" : %02d", mConfig.nTimeZone_min);
                viewHolder.tvSub.setText(strTmon);    
            } else {
                viewHolder.ivCheck.setVisibility(View.GONE);
                viewHolder.tvSub.setText(" : 00");
            }

            return view;
        }
        
        public void setEnable(boolean enable) {
            this.mEnable = enable;
        }
        
        public boolean getEnable() {
            return mEnable;
        }
        
        public void invalidateAdapterItems(ArrayList<SettingSelectItem> items) {
            this.item = items;
        }

        /**
         * Only menu position 17 can check a row, and only the row whose position equals the
         * config's zone.
         */
        public boolean isChecked(int pos) {
            boolean bCheck = false;

            switch(menuPos) {
                case 17:
                    if(pos == mConfig.nTimeZone) {
                        bCheck = true;
                    }
                break;
                default:
                    Logger.d("what????????");
                break;
            }
            return bCheck;
        }
    }
    
    /**
     * One item per string in SETTING_ROW[pos]; a pos outside that array throws before any item is
     * made.
     */
    public ArrayList<SettingSelectItem> getSettingListItems(int pos) {
        ArrayList<SettingSelectItem> arrList = new ArrayList<SettingSelectItem>();
        SettingSelectItem item;
        
        for(int i = 0; i < ActivitySetting.settingDefs.SETTING_ROW[pos].length; i++) {
            item = new SettingSelectItem();
            item.setTitle(ActivitySetting.settingDefs.SETTING_ROW[pos][i]);
            arrList.add(item);
        }
        return arrList;
    }

    /**
     * Reuses one Toast, so repeated messages replace its text instead of queueing new toasts.
     */
    public void displayInfoToast(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        } else {
            mToast.setText(msg);
        }

        mToast.show();
    }
    
    public static void displayInfoAlert(String txtTitle, String txtMsg)
    {
        // Re-enabled first, so every alert, from a tap or a reply, undoes the disable done at the
        // start of a tap.
        mListView.setEnabled(true);
        String ok_button_text = mContext.getResources().getString(R.string.action_confirm);
        AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
        dlg.setMessage(txtMsg)
                .setCancelable(false)
                .setPositiveButton(ok_button_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                
                }
        });
        AlertDialog alert = dlg.create();
        alert.setTitle(txtTitle);
        alert.setIcon(R.drawable.ic_launcher);
        alert.show();
    }
    
    /**
     * Every reply re-enables the list, whatever its result. Only a non-negative result triggers a
     * redraw, after a zone reply has stored the chosen zone in the config.
     */
    public static void onReceive(int cmd, byte[] data)
    {
        // Any command's data is parsed the same way, and the log line labels it as a zone reply
        // whatever cmd is.
        MainProtocol.CNSResult sc = new MainProtocol.CNSResult(data);
        Logger.d("#### NAT_CMD_SET_TIMEZONE_RESP onReceive cmd = "+cmd+" result = "+sc.getResult()+" ####");
        
        Message msg = listEnableHandler.obtainMessage();
        listEnableHandler.sendMessage(msg);
        
        Logger.d("what????????");
        if(sc.getResult() >= 0) {
            // The command becomes msg.what, which listUpdateHandler checks before touching the
            // config.
            msg = listUpdateHandler.obtainMessage(cmd);
            listUpdateHandler.sendMessage(msg);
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

    /**
     * Opens the minute dialog on the main looper, as dialogs must be built there.
     */
    static final Handler TimeZoneHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            TimeMinSetting();
        }
    };


    static final Handler displayAlertHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            String[] obj = (String[])msg.obj;
            displayInfoAlert(obj[0], obj[1]);
        }
    };

    /**
     * Only a zone reply copies mSelectedOpt into the config; any other successful command just
     * redraws with the current values.
     */
    static final Handler listUpdateHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MainProtocol.NAT_CMD_SET_TIMEZONE_RESP) {
                mConfig.nTimeZone = mSelectedOpt;
            }
            mSettingSelectAdapter.notifyDataSetChanged();
        }
    };
    
    /**
     * Builds a list dialog in the Holo light dialog theme. Choice 0 to 3 maps to 0, 15, 30 or 45
     * minutes, which is sent as the index with NAT_CMD_SET_TIMEZONE2 and kept in mSelectedMinSel.
     */
    public static void TimeMinSetting() {
        final Context themedContext = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Light_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);

        String title = mContext.getResources().getString(R.string.str_setting_timezone_min);
        CharSequence[] option = {"00", "15", "30", "45"};
        
        builder.setTitle(title)
                .setIcon(R.drawable.ic_launcher)
                .setItems(option, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
                        switch (which) {
                            case 0:
                                // The literal 00 is octal zero, which is 0.
                                index.setIndex(00);
                                mSelectedMinSel = 0;
                                MainProtocol.send(MainProtocol.NAT_CMD_SET_TIMEZONE2, index.getBytes(), MainProtocol.ACTIVITY_ID_SETTING_TIMEZONE);
                                break;
                            case 1:
                                index.setIndex(15);
                                mSelectedMinSel = 15;
                                MainProtocol.send(MainProtocol.NAT_CMD_SET_TIMEZONE2, index.getBytes(), MainProtocol.ACTIVITY_ID_SETTING_TIMEZONE);
                                break;
                            case 2:
                                index.setIndex(30);
                                mSelectedMinSel = 30;
                                MainProtocol.send(MainProtocol.NAT_CMD_SET_TIMEZONE2, index.getBytes(), MainProtocol.ACTIVITY_ID_SETTING_TIMEZONE);
                                break;
                            case 3:
                                index.setIndex(45);
                                mSelectedMinSel = 45;
                                MainProtocol.send(MainProtocol.NAT_CMD_SET_TIMEZONE2, index.getBytes(), MainProtocol.ACTIVITY_ID_SETTING_TIMEZONE);
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Follows the same restart sequence as the Wi-Fi password screen. It waits 30,000 ms and
     * dismisses the progress dialog before sending the connect-state command, opening
     * MainActivity, closing the socket and ending the process.
     */
    static final Handler restartHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            String message = mContext.getResources().getString(
                    R.string.blackbox_reboot_info);
            mProgressDialog = ProgressDialog.show(mContext, "",
                    message, true);
            
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();

                    index.setIndex(0);
                    MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, index.getBytes(), -1);

                    Intent intent = new Intent(mContext, MainActivity.class);
                    mContext.startActivity(intent);

                    if (MainProtocol.mSock != null) {
                        try {
                            MainProtocol.mSock.close();
                            MainProtocol.m_out_stream.close();
                            MainProtocol.m_in_stream.close();
                            Logger.e("소켓 클로즈");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.e("소켓 클로즈 = "+e);
                        }
                    }

                    android.os.Process.killProcess(android.os.Process.myPid());

                }
            }, 30000L);
        }
    };
    /**
     * On back, the config and the adapter's enable flag go back with RESULT_OK. The result is set
     * before super.onKeyDown runs the default back handling, which finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.putExtra("talbelor.w350.config", mConfig);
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
