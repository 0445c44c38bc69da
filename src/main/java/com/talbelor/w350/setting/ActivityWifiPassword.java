/*
 * Lets the user enter a new Wi-Fi password twice, checks it, and sends it to the connected device
 * through MainProtocol. onCreate records the current SSID and the latest activity in static
 * fields. The confirm button runs checkPassword, which stores the accepted password in mSendPW
 * before the send. The device's reply arrives later through the static onReceive, which reads
 * those same static fields. That makes onCreate and a passed checkPassword preconditions for a
 * useful reply. A failure is shown through displayAlertHandler; a success saves the SSID and
 * password pair to the wifilist table and starts the restart sequence in restartHandler.
 */
package com.talbelor.w350.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talbelor.w350.utils.Logger;
import com.lanrinex.MainActivity;
import com.lanrinex.MainProtocol;
import com.lanrinex.R;
import com.lanrinex.db.WiFiDBHelper;

import java.io.IOException;

public class ActivityWifiPassword extends Activity {
    private Handler mHandler;
    
    private Button mButtonCancel;
    private Button mButtonConfirm;
    
    /**
     * Static so the static handlers can reach them; each points at the views of the most recently
     * created instance.
     */
    private static EditText mEditTextPW;
    private static EditText mEditTextPWConfirm;
    private static ProgressDialog mProgressDialog;
    private static Context mContext;
    
    private static WiFiDBHelper m_db_helper;
    private static SQLiteDatabase m_db;
    /**
     * Set in each onCreate to the reported SSID, without its quotes when it has them.
     */
    private static String mWiFi_Ssid = ""; //connected WiFi name
    /**
     * Only written after every check in checkPassword passes; onReceive later saves it with the
     * SSID.
     */
    private static String mSendPW = ""; //password that you push 'confirm'
    /**
     * Both limits are 8, so a password is accepted only when it is exactly 8 characters long.
     */
    private static final int MAX_STRING_LENGTH = 8;
    private static final int MIN_STRING_LENGTH = 8;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        setContentView(R.layout.activity_wifi_password);
        
        // Shared by displayInfoAlert and every handler as the context for resources, dialogs and
        // the database helper.
        mContext = this;
        
        mEditTextPW = (EditText) findViewById(R.id.edittext_wifi_password);
        mEditTextPWConfirm = (EditText) findViewById(R.id.edittext_wifi_password_confirm);
        mButtonCancel = (Button) findViewById(R.id.button_wifi_password_cancel);
        mButtonConfirm = (Button) findViewById(R.id.button_wifi_password_confirm);
        mButtonCancel.setOnClickListener(mClickListener);
        mButtonConfirm.setOnClickListener(mClickListener);
        
      //check connected WiFi name
        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    
        String ssid = wifi.getConnectionInfo().getSSID();
        mWiFi_Ssid = ssid;
        // A quote anywhere in the name makes the first and last characters drop: for example,
        // "Home" with its quotes has 6 characters, and substring(1, 5) gives Home.
        if(ssid.contains("\"")) {
            mWiFi_Ssid = ssid.substring(1, ssid.length()-1);
        }
        
        Logger.d("ssid = " +mWiFi_Ssid);
    }
    
    @Override
    protected void onStart() {
        Logger.d("#### "+getClass().getName()+"::"+"onStart ####");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Logger.d("#### "+getClass().getName()+"::"+"onRestart ####");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.d("#### "+getClass().getName()+"::"+"onResume ####");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.d("#### "+getClass().getName()+"::"+"onPause ####");
        super.onPause();
    }    

    @Override
    protected void onStop() {
        Logger.d("#### "+getClass().getName()+"::"+"onStop ####");
        super.onStop();
    }    

    @Override
    protected void onDestroy() {
        Logger.d("#### "+getClass().getName()+"::"+"onDestroy ####");
        super.onDestroy();
    }
    
    View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.button_wifi_password_cancel:
                    Logger.d("#### "+getClass().getName()+"::"+"onClick    cancel clicked!! ####");
                    finish();
                    break;
                case R.id.button_wifi_password_confirm:
                    Logger.d("#### "+getClass().getName()+"::"+"onClick    confirm clicked!! ####");
                    // checkPassword has already shown its own alert for the failed rule, so
                    // nothing more is done here.
                    if(checkPassword() < 0) {
                        return;
                    }
                    
                    MainProtocol.CNSWiFiSetting wifiSetting = new MainProtocol.CNSWiFiSetting();
                    // A failure here only shows an alert; control goes on to the send below.
                    if(wifiSetting.setNewPwd(mSendPW.getBytes()) < 0) {
                        displayInfoAlert(getResources().getString(
                                R.string.setting_wifi_password_title), getResources().getString(
                                        R.string.setting_wifi_password_error));
                    }
                    
                    // A negative return means the request was not sent; the device's answer
                    // arrives later through onReceive under this activity id.
                    if(MainProtocol.send(MainProtocol.NAT_CMD_SET_WIFI_PWD, wifiSetting.getBytes(), MainProtocol.ACTIVITY_ID_SETTING_WIFI_PASSWORD) < 0) {
                        displayInfoAlert(getResources().getString(
                                R.string.setting_wifi_password_title), getResources().getString(
                                        R.string.setting_wifi_password_error)); 
                    }
                    
                    break;
                default:
                    Logger.d("what????????");
                break;
            }
        }
        
    };

    /**
     * Runs the rules in a fixed order, checking the password and then its confirmation: empty,
     * length, spaces, match. The first rule that fails shows its own message and returns -1. For
     * example, "abc 1234" has 8 characters, passes length and fails the space check. Only a full
     * pass sets mSendPW and returns 0.
     */
    public int checkPassword() {
        String pass = mEditTextPW.getText().toString();
        String passConfirm = mEditTextPWConfirm.getText().toString();
        
        if(pass == null || pass.equals("") || pass.length() <= 0) {
            Logger.d("#### "+getClass().getName()+"::"+"checkPassword    pw is null!! ####");
            displayInfoAlert(getResources().getString(
                    R.string.setting_wifi_password_title), getResources().getString(
                            R.string.setting_wifi_password_empty));
            return -1;
            
        }
        
        if(passConfirm == null || passConfirm.equals("") || passConfirm.length() <= 0) {
            Logger.d("#### "+getClass().getName()+"::"+"checkPassword    pw confirm is null!! ####");
            displayInfoAlert(getResources().getString(
                    R.string.setting_wifi_password_title), getResources().getString(
                            R.string.setting_wifi_password_confirm_empty));
            return -1;
        }
        
        // The then-branch is empty and only the else acts; "1234567" (7) and "123456789" (9) both
        // reach it.
        if(pass.length() >= MIN_STRING_LENGTH && pass.length() <= MAX_STRING_LENGTH) {}
        else {
            displayInfoAlert(getResources().getString(
                    R.string.setting_wifi_password_title), getResources().getString(
                            R.string.setting_wifi_password_length));
            return -1;
        }
        
        if(passConfirm.length() >= MIN_STRING_LENGTH && passConfirm.length() <= MAX_STRING_LENGTH) {}
        else {
            displayInfoAlert(getResources().getString(
                    R.string.setting_wifi_password_title), getResources().getString(
                            R.string.setting_wifi_password_confirm_length));
            return -1;
        }

        if(spaceCheck(pass)) {
            displayInfoAlert(getResources().getString(
                    R.string.setting_wifi_password_title), getResources().getString(
                            R.string.setting_wifi_password_space));
            return -1;
        }
        
        if(spaceCheck(passConfirm)) {
            displayInfoAlert(getResources().getString(
                    R.string.setting_wifi_password_title), getResources().getString(
                            R.string.setting_wifi_password_confirm_space));
            return -1;
        }
        
        // An exact, case-sensitive comparison, reached only when both strings already passed the
        // length and space rules.
        if(!pass.equals(passConfirm)) {
            displayInfoAlert(getResources().getString(
                    R.string.setting_wifi_password_title), getResources().getString(
                            R.string.setting_wifi_password_not_match));
            return -1;
        }
        
        mSendPW = pass;
        return 0;
    }
    
    /**
     * Only the plain space character counts, so a tab is not found; the loop stops at the first
     * space.
     */
    public boolean spaceCheck(String pass) {
        boolean bSpace = false;
        
        for(int i = 0; i < pass.length(); i++) {
            if(pass.charAt(i) == ' ') {
                bSpace = true;
                break;
            }
        }
        
        return bSpace;
    }
    
    /**
     * Built on the static mContext and not cancelable, so only the OK button, which has no action,
     * closes it. onReceive goes through displayAlertHandler rather than calling this, so the
     * dialog is built on the main looper.
     */
    public static void displayInfoAlert(String txtTitle, String txtMsg)
    {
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
     * Handles only NAT_CMD_SET_WIFI_PWD. A negative result posts an error alert. Any other result
     * saves the pair under the SSID taken in onCreate and then starts the restart through
     * restartHandler.
     */
    public static void onReceive(int cmd, byte[] data)
    {
        Logger.d("#### onReceive cmd = "+cmd+" ####");
        switch(cmd) {
            case MainProtocol.NAT_CMD_SET_WIFI_PWD:
                MainProtocol.CNSResult result = new MainProtocol.CNSResult(data);
                
                if(result.getResult() < 0) {
                    String errInfo[] = new String[2];
                    errInfo[0] = mContext.getResources().getString(R.string.setting_wifi_password_title);
                    errInfo[1] = mContext.getResources().getString(
                            R.string.setting_wifi_password_error);
                    Message msg = displayAlertHandler.obtainMessage();
                    msg.obj = errInfo; 
                    displayAlertHandler.sendMessage(msg);
                    
                } else {
                    m_db_helper = new WiFiDBHelper(mContext);
                    m_db = m_db_helper.getWritableDatabase();
                    
                    Logger.d("db ????");
                    
                    m_db = m_db_helper.getWritableDatabase();
                    // Deleting the SSID's rows before the insert leaves one row for this SSID
                    // after this path runs.
                    m_db.delete("wifilist", "ssid=?", new String[] {mWiFi_Ssid});
                    
                    String sql = "insert into wifilist(ssid, password) values(?, ?);";
                    
                    // Bound parameters, so quotes in the SSID or password need no escaping.
                    m_db.execSQL(sql, new Object[] {mWiFi_Ssid, mSendPW});
                    m_db.close();
                    
                    Message msg = restartHandler.obtainMessage();
                    restartHandler.sendMessage(msg);
                }
                break;
            default:
                Logger.d("what????????");
            break;
        }
    }

    /**
     * All three handlers are tied to the main looper, so the static onReceive can pass UI work to
     * them from any thread.
     */
    static final Handler displayAlertHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            String[] obj = (String[])msg.obj;
            displayInfoAlert(obj[0], obj[1]);
        }
    };
    
    static final Handler editTextUpdateHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            mEditTextPW.setText("");
            mEditTextPWConfirm.setText("");
        }
    };
    
    /**
     * Shows a progress dialog with no dismissal. After 10,000 ms it sends a connect-state command
     * with index 0, opens MainActivity, closes the shared socket and streams, and ends its own
     * process.
     */
    static final Handler restartHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            String message = mContext.getResources().getString(
                    R.string.setting_wifi_password_conplete2);
            mProgressDialog = ProgressDialog.show(mContext, "",
                    message, true);
            
            // A Handler made without a looper binds to the current thread's looper; this code runs
            // in handleMessage on the main looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
    
                    index.setIndex(0);
                    MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, index.getBytes(), -1);

                    Intent intent = new Intent(mContext, MainActivity.class);
                    mContext.startActivity(intent);

                    // The socket and both streams are closed inside one try block, so an exception
                    // from an earlier close skips the later ones.
                    if (MainProtocol.mSock != null) {
                        try {
                            MainProtocol.mSock.close();
                            MainProtocol.m_out_stream.close();
                            MainProtocol.m_in_stream.close();
                            Logger.e("???? ?????");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.e("???? ????? = "+e);
                        }
                    }

                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 10000L);
        }
    };
}
