/*
 * Runs a live camera preview fragment that talks to a device over one TCP socket held in
 * MainProtocol's static fields. onResume compares the Wi-Fi gateway with MainProtocol.SERVERIP,
 * then connects and starts the mCheckRecv thread, which parses framed replies and routes each
 * command to onReceive here or to other screens' static onReceive methods. The start chain runs
 * from the connect state reply to the configuration reply to an encoder frame, after which
 * mReceiver calls screen_mode to set up native decoding and onFreeView's render thread. That
 * thread fills the shared backbit bitmap and posts to handler, which shows it in tmpIv, mirrored
 * when the rear camera and mirroring are on; freeviewstop_flag stops it. Handlers bound to the
 * main looper let worker threads update buttons, labels and dialogs, and the error dialogs other
 * than displayInfoAlert close the socket and kill the process.
 */
package com.lanrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbelor.w350.setting.ActivityDateAndTime;
import com.talbelor.w350.setting.ActivitySelect;
import com.talbelor.w350.setting.ActivitySetting;
import com.talbelor.w350.setting.ActivityWifiPassword;
import com.talbelor.w350.setting.CNSConfig;
import com.talbelor.w350.utils.Logger;
import com.talbelor.w350.utils.Utils;
import com.lanrinex.intro.MainIntro;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A support-library Fragment that is also the click listener for the preview buttons wired in
 * onCreateView. Many fields are static so the static handlers and dialog methods can reach the
 * views and context of the most recently created instance, and a new view overwrites them.
 */
public class MainFreeView extends Fragment implements View.OnClickListener{
    public static Activity AActivity;
    /**
     * Photo result flag. onClick sets it to 0 before sending the photo command, onReceive sets it
     * to 1 on a non-negative NAT_CMD_SET_PHOTO_RESP, and the one-second timer reads it to decide
     * whether to show the error toast.
     */
    int m_photo;

    private RelativeLayout mRelativeLayout;
    public static String filename2;
    String mRecvData = "";
    /**
     * Frame bitmap that native renderFrame writes into on the render thread and that handler draws
     * on the main thread. It is replaced rather than resized when the orientation changes or
     * rendering stops, so readers take the current reference each time.
     */
    public Bitmap backbit = null;
    byte[] readsize = new byte[1024];
    byte[] readchannle = new byte[1024];
    public static String filechannele;
    /**
     * Render loop control: 0 keeps onFreeView's thread rendering, any other value makes it leave
     * its inner loop, draw a blank frame and call naStop. screen_mode sets 0; onPause, a device
     * stop command and a frame timeout set 1. The full-screen toggle only acts while it is 0.
     */
    public static int freeviewstop_flag;
    int data_size = 0;
    /**
     * Set to 1 by screen_mode once native setup has finished.
     */
    public static int freeviewstop_flag2;
    /**
     * Camera in view, going by the labels onReceive sets: 1 shows the front label, 2 the rear
     * label. It starts at 1 and flips only on a successful NAT_CMD_CHANGE_CAM_RESP. Mirroring in
     * handler and the mirror toggle in onClick only take effect when it is 2.
     */
    public static int flag_CH = 1;
    public static int flag_all;
    int db_ch=0;
    private SurfaceView mSurfaceView;

    // Native video decoding libraries
    static {
        // The static block runs once when the class is loaded, before any native method below can
        // be bound; a library that fails to load throws UnsatisfiedLinkError here, which fails
        // initialization of the whole class.
        System.loadLibrary("avutil-54");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swresample-1");
        System.loadLibrary("swscale-3");
        System.loadLibrary("tutorial02");
    }

    AlertDialog.Builder alert;
    TCPclient tp;
    Thread t;
    StringTokenizer st;
    boolean thread_start_flag = true;
    /**
     * Set true only when SocKetConnect opens a new socket and false when opening throws; when a
     * socket is already connected it keeps its previous value, which starts as true. Callers read
     * it right after SocKetConnect before sending commands.
     */
    boolean wifi_connecterror_flag = true;
    /**
     * Becomes true in handler when the first frame dismisses the preparing dialog. onResume clears
     * it, and WiFiLevelCheck, posted 20 seconds after onResume, shows the fatal play-failed alert
     * if it is still false.
     */
    boolean wifi_level_flag = false;
    /**
     * Created in onCreateView, so it is bound to the main looper; onPause removes the pending
     * WiFiLevelCheck runnable from it.
     */
    Handler WiFiLevelUpdateHandler = null;
    DialogInterface mPopupDlg = null;
    int count = 0 ;
    /**
     * Running count of file entries passed to the list screens. Only fileListHandler changes it,
     * and only by incrementing, so each forwarded entry gets the next number across all replies.
     */
    int count_filedonw =0;
    BufferedReader mReader;
    BufferedWriter mWriter;

    /**
     * The indeterminate "video preparing" dialog shown by FileDownDialog, ViewDialog or
     * preparingDialogHandler. The first drawn frame, the failure paths and WiFiLevelCheck dismiss
     * it. Each show replaces the reference, so only the latest dialog can be dismissed through
     * this field.
     */
    private ProgressDialog mProgressDialog;
    private RelativeLayout mTopRelativeLayout;
    private LinearLayout linearLayoutMainBottom;
    private LinearLayout mBottomLinearLayout;
    private Handler mHandler;
    /**
     * These buttons are static so the static buttonUpdateHandler and buttonReversedUpdateHandler
     * can reach them; they point at the views of the latest fragment view.
     */
    private static Button mButtonVoiceRecord;
    private static Button mButtonPhoto;
    private static Button mButtonFullScreen;
    private static Button mButtonCamReversed;
    /**
     * Mute state as last confirmed by the device: taken from the configuration reply and flipped
     * on each successful NAT_CMD_SET_MUTE_RESP. onClick sends index 0 when it is true and 1 when
     * it is false, and does not change it itself.
     */
    private boolean mVoiceRecordState;

    private static Context mContext;
    private FrameLayout mFrameLayout;
    View mView;
    /**
     * Mirror setting for the rear camera: 2 makes handler draw a horizontally flipped copy, 1
     * draws the frame as is. onCreateView restores it from the preferences file seve_camreversed,
     * defaulting to 1, and each toggle in onClick writes it back.
     */
    int camreversed_flag = 1;
    /**
     * Makes mReceiver push the phone clock with setTime only once per fragment view, even if the
     * encoder frame that triggers mReceiver arrives more than once.
     */
    private boolean mIsTimeSaved;
    MainProtocol mprotocol;

    int first_flag =1;
    /**
     * Full-screen toggle state: 0 means portrait with the top bar, bottom bars and tab widget
     * shown, 1 means landscape with them hidden.
     */
    int first_flag2 =0;
    Bitmap sideInversionImg;       // 좌우 반전
    /**
     * onCreateView sets this to a scale of (-1, 1), a horizontal flip; passing it to
     * Bitmap.createBitmap in handler produces the mirrored copy.
     */
    Matrix sideInversion;       // 좌우 반전
    /**
     * Character at index 24 of the last file list reply decoded as text, stored only when that
     * text is at least 25 chars long.
     */
    String file_stae;
    PhotoViewAttacher mAttacher; //핀치 줌

    public ImageView tmpIv;
    /**
     * Static so the static textViewUpdateHandler can write the camera label.
     */
    static TextView tvCh;
    /**
     * Static so the static fatal alerts can turn Wi-Fi off before killing the process.
     */
    static  WifiManager sWifiManager;
    private CustomDialog mCustomDialog;
    /**
     * Video size from naGetVideoRes and display size from getScreenRes, each as {width, height}.
     * screen_mode sets both, and the full-screen toggle reads them again to recompute the scale
     * ratios.
     */
    int[] res;
    int[] screenRes;
    boolean m_bOnceButton =false;

    ImageView iv_rec;
    TextView tvSsid;
    /**
     * Set to 1 when the device answers the connect state request with a negative result, the case
     * reported with the preview_error_noentry_already_connected text.
     */
    int mAnotherPhone;


    /**
     * Runs on the main thread so the receive thread can change the mute button. msg.obj must be a
     * Boolean: true shows the sound-off icon, false the sound-on icon. Either way the button is
     * enabled again, ending the disable that onClick applies while a mute request is pending.
     */
    static final Handler buttonUpdateHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            boolean state = (boolean)msg.obj;
            if(state){
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.icon_video_sound_off_normal);
                mButtonVoiceRecord.setBackground(drawable);
            }
            else{
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.icon_video_sound_on_normal2);
                mButtonVoiceRecord.setBackground(drawable);
            }
            mButtonVoiceRecord.setEnabled(true);
        }
    };
    /**
     * msg.obj must be a Boolean: true shows the left-reversed icon, false the right-reversed icon.
     * Callers send false only when the rear camera is in view with camreversed_flag at 2.
     */
    static final Handler buttonReversedUpdateHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            boolean ReversedFlag = (boolean)msg.obj;
            if(ReversedFlag){
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.icon_cam_leftreversed);
                mButtonCamReversed.setBackground(drawable);
            }else {
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.icon_cam_right_reversed);
                mButtonCamReversed.setBackground(drawable);
            }
        }
    };

    /**
     * msg.obj is a two-element String array, title first and message second. The dialog is built
     * here because AlertDialog needs the main thread, while senders such as onReceive run on the
     * receive thread.
     */
    static final Handler displayAlertHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            String[] msgStr = (String[])msg.obj;
            displayInfoAlert(msgStr[0], msgStr[1]);
        }
    };

    /**
     * Same title and message payload; the dialog it opens ends the session and the process when
     * confirmed. Used for the device stop command and refused connect states.
     */
    static final Handler displayErrorAlertHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            String[] msgStr = (String[])msg.obj;
            displayErrorAlert(msgStr[0], msgStr[1]);
        }
    };
    /**
     * Used only by SocKetConnect's catch block, with the same String[] payload; its dialog also
     * ends the process.
     */
    static final Handler displayErrorSocketAlertHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            String[] msgStr = (String[])msg.obj;
            displayErrorSocketAlert(msgStr[0], msgStr[1]);
        }
    };

    /**
     * msg.obj is the camera label text. tvCh is static, so the text lands on the latest fragment
     * view.
     */
    static final Handler textViewUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;
            tvCh.setText(text);
        }
    };
    /**
     * Posted without a payload by readFrameTimeoutProcess from the render thread.
     */
    static final Handler displayRenderTimeoutAlertHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            displayRenderTimeoutAlert();
        }
    };

    /**
     * Sends the phone's time zone to the device as two index values. The hour index is the raw UTC
     * offset in whole hours plus 11, plus one more when the zone has daylight saving rules; for a
     * raw offset of +9 hours it is 20, or 21 with daylight saving. The minute index is the
     * remainder after whole hours. msg.obj must be the firmware version string from the
     * configuration reply, because the minute command depends on it.
     */
    static final Handler timeZoneHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // getRawOffset is the zone's standard offset without daylight saving, which is why the
            // extra hour is added separately below.
            Calendar mCalendar = new GregorianCalendar();
            TimeZone mTimeZone = mCalendar.getTimeZone();

            boolean ret = mTimeZone.useDaylightTime();
            Logger.e("Kestrel TimeZone useDaylightTime:  "+ret);
            Logger.e("Kestrel TimeZone GMT offset is hours:  " + TimeUnit.HOURS.convert(mTimeZone.getRawOffset(), TimeUnit.MILLISECONDS));
            Logger.e("Kestrel TimeZone GMT offset is minutes:  " + TimeUnit.MINUTES.convert(mTimeZone.getRawOffset(), TimeUnit.MILLISECONDS));

            final MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
            final MainProtocol.CNSSimpleIndex nindex = new MainProtocol.CNSSimpleIndex();
            // 분 단위 오프셋
            int temp_minutes = (int) TimeUnit.MINUTES.convert(mTimeZone.getRawOffset(), TimeUnit.MILLISECONDS);
            Logger.e("Kestrel TimeZone GMT temp_minutes:  "+temp_minutes);
            // Java's remainder keeps the sign of the dividend: +5:30 is 330 minutes and gives 30,
            // -3:30 is -210 minutes and gives -30, and whole-hour zones give 0.
            int optPos_minute = temp_minutes%60;
            Logger.e("Kestrel TimeZone optPos_minute: "+optPos_minute);
            nindex.setIndex(optPos_minute);

            // useDaylightTime reports whether the zone has daylight saving rules at all,
            // independent of today's date, so the branch taken depends only on the zone.
            if (mTimeZone.useDaylightTime()) { // SUMMER TIME

                // TimeUnit conversion truncates toward zero, so -3:30 counts as -3 hours here.
                // Example: a raw offset of -5 hours gives -5 + 11 + 1 = 7.
                int optPos_hour = (int) TimeUnit.HOURS.convert(mTimeZone.getRawOffset(), TimeUnit.MILLISECONDS) + 11+1;

                Logger.e("Kestrel TimeZone optPos_hour :  "+optPos_hour);
                index.setIndex(optPos_hour);
                Logger.e("Kestrel Use Summer Time ");


            } else { ///  Normal Time

                // Example: UTC itself gives 0 + 11 = 11, and a raw offset of -11 hours gives 0.
                int optPos_hour = (int) TimeUnit.HOURS.convert(mTimeZone.getRawOffset(), TimeUnit.MILLISECONDS) + 11;

                Logger.e("Kestrel TimeZone optPos_hour :  "+optPos_hour);
                index.setIndex(optPos_hour);
                Logger.e("Kestrel Unuse Summer Time ");

            }
            // The hour index is always sent; the minute index follows only when the version text
            // matches the check below.
            MainProtocol.send(MainProtocol.NAT_CMD_SET_TIMEZONE, index.getBytes(), MainProtocol.ACTIVITY_ID_PREVIEW);
            String text_ver = (String) msg.obj;
            Logger.e("Kestrel text_ver: "+text_ver);
            // contains is case-sensitive and needs the whole substring, so any other firmware text
            // gets no NAT_CMD_SET_TIMEZONE2 command.
            if(text_ver.contains("BP10.1A FF V2.3.8")) {
                MainProtocol.send(MainProtocol.NAT_CMD_SET_TIMEZONE2, nindex.getBytes(), MainProtocol.ACTIVITY_ID_PREVIEW);
            }
        }
    };



    /**
     * Inflates the preview layout, wires the buttons and the back key, and restores the mirror
     * setting. It opens no connection; onResume does that each time the fragment resumes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The flag is set on the activity window, so the display stays awake for the whole
        // activity, not only while this fragment shows; onCreate sets the same flag.
        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mView = inflater.inflate(R.layout.activity_freeview, container,
                false);
        // Static context used by the static dialogs and handlers; every new view of this fragment
        // overwrites it.
        mContext = getContext();

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The root view must be focusable and hold focus to receive key events through its
        // OnKeyListener; without requestFocus the back key would not reach this listener.
        mView.setFocusableInTouchMode(true);
        mView.requestFocus();
        mView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // onKey fires for both key down and key up, so one press arrives twice. The first
                // call opens the dialog and returns true; the second, with m_bOnceButton already
                // true, falls through and returns false.
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {

                    // m_bOnceButton keeps a second back press from stacking another dialog while
                    // one is showing. "No", BACK or a touch outside the dialog clears it.
                    if(! m_bOnceButton){
                        Logger.e( "Kestrel KEYCODE_BACK");
                        String title = getResources().getString(R.string.app_exit);
                        String msg = getResources().getString(R.string.app_exit_quest);
                        String yes = getResources().getString(R.string.action_yes);
                        String no  = getResources().getString(R.string.action_no);

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                        AlertDialog dialog = builder.setTitle(title).setMessage(msg).
                                setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Logger.d("MainFreeView 예???");
                                        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                        MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
                                        index.setIndex(0);
                                        // Tells the device the session ends, with index 0 and -1
                                        // as the activity id, the same step the fatal alerts take
                                        // before closing the socket.
                                        MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, index.getBytes(),-1);
                                        try {
                                            if (MainProtocol.mSock != null) {
                                                MainProtocol.mSock.close();
                                                MainProtocol.m_out_stream.close();
                                                MainProtocol.m_in_stream.close();
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        if (wifiManager != null) {
                                            if (wifiManager.isWifiEnabled()) {
                                                wifiManager.setWifiEnabled(false);
                                            }
                                        }
                                        // killProcess ends the app without the normal lifecycle
                                        // callbacks, so everything that must reach the device is
                                        // sent and closed above it.
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger.d("환경설정 취소했습니다???");
                                        Logger.d("MainFreeView 아니오???");
                                        m_bOnceButton = false;

                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        m_bOnceButton = false;
                                    }
                                }).create();
                        dialog.show();
                        m_bOnceButton = true;

                        return true;
                    }

                } else if (keyCode == KeyEvent.KEYCODE_HOME) {
                    Logger.e( "Kestrel onKeyDown KEYCODE_HOME");
                    return true;

                }

                // Other keys, and the back key while the exit dialog is open, are left to default
                // handling.
                return false;
            }
        });

        // 스레드 정책을 설정합니다.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lifts StrictMode's checks for this thread, the main thread. SocKetConnect and
        // the MainProtocol sends run from main-thread handlers and do blocking socket I/O there,
        // which the default policy on newer Android rejects with NetworkOnMainThreadException.
        StrictMode.setThreadPolicy(threadPolicy);

        mContext = getContext();

        mButtonVoiceRecord = (Button)mView.findViewById(R.id.edit_button);
        mButtonVoiceRecord.setOnClickListener(this);
        // The mute button stays disabled until the configuration reply arrives and
        // buttonUpdateHandler sets its icon and enables it.
        mButtonVoiceRecord.setEnabled(false);
        mVoiceRecordState = true;

        mTopRelativeLayout = (RelativeLayout)mView.findViewById(R.id.main_top_relativelayout);
        linearLayoutMainBottom = (LinearLayout)mView.findViewById(R.id.main_bottom);

        mBottomLinearLayout = (LinearLayout)mView.findViewById(R.id.main_bottom_linearlayout);
        mRelativeLayout = (RelativeLayout)mView.findViewById(R.id.FrameLayout01);

        mIsTimeSaved = false;
        // new Handler() without a looper binds to the calling thread's looper, the main thread
        // here.
        WiFiLevelUpdateHandler = new Handler();

        Button bbtn = (Button)mView.findViewById(R.id.edit_button2);
        bbtn.setOnClickListener(this);
        mButtonCamReversed = (Button)mView.findViewById(R.id.edit_button3);
        mButtonCamReversed.setOnClickListener(this);
        mButtonFullScreen = (Button)mView.findViewById(R.id.btn_full_screen);
        mButtonFullScreen.setOnClickListener(this);
        mButtonPhoto = (Button)mView.findViewById(R.id.edit_button4);
        mButtonPhoto.setOnClickListener(this);
        iv_rec = (ImageView)mView.findViewById(R.id.live_rec);
        tvSsid = (TextView) mView.findViewById(R.id.main_ssid);
        tvCh = (TextView) mView.findViewById(R.id.main_ch);
        sWifiManager=(WifiManager)getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        sideInversion = new Matrix(); // 좌우 반전
        sideInversion.setScale(-1, 1);


        // The file name and key seve_camreversed must match the writes in onClick; a missing value
        // defaults to 1, no mirroring.
        SharedPreferences prefs = getActivity().getSharedPreferences("seve_camreversed",
                Activity.MODE_PRIVATE);
        if (prefs != null) {
            camreversed_flag = prefs.getInt("seve_camreversed", 1);

        }
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * The camera change, voice and photo branches first check that the gateway computed in
     * onResume equals MainProtocol.SERVERIP and show a toast otherwise; full screen does nothing
     * in that case, and the mirror toggle needs no connection. Results come back later through
     * mCheckRecv and onReceive, so most branches only send a command here.
     */
    @Override
    public void onClick(View v)
    {
        int buttonId = v.getId();
        // A true result from Utils.duplicateClickCheck ends the handler before any branch runs.
        if(Utils.duplicateClickCheck()) {
            return;
        }
        if (buttonId == R.id.edit_button2)
        {
            // Asks the device to switch cameras; flag_CH and the label only change when
            // NAT_CMD_CHANGE_CAM_RESP reports success in onReceive.
            if (ipAddress.equals(MainProtocol.SERVERIP))
            {
                MainProtocol.CNSSimpleIndex ch = new MainProtocol.CNSSimpleIndex();
                ch.setIndex(4);

                MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
                index.setIndex(0);
                MainProtocol.sendData(MainProtocol.NAT_CMD_CHANGE_CAM3,ch.getBytes(),index.getBytes(),MainProtocol.ACTIVITY_ID_PREVIEW);

            }
            else {
                String text1 = getResources().getString(R.string.wifi_connection_required);
                Toast.makeText(getContext(), text1, Toast.LENGTH_LONG).show();
            }
        }
        if (buttonId == R.id.edit_button3)
        {
            // Mirroring applies only to the rear camera: with flag_CH at 1 the tap only shows a
            // toast and resets the icon. Otherwise camreversed_flag flips between 1 and 2, the
            // icon follows and the choice is committed so onCreateView restores it; the next frame
            // drawn by handler uses the new value.
            if(flag_CH == 1){
                String text1 = getResources().getString(R.string.preview_cam_revers);
                Toast.makeText(getContext(), text1, Toast.LENGTH_LONG).show();
                Message msg = buttonReversedUpdateHandler.obtainMessage();
                msg.obj = true;
                buttonReversedUpdateHandler.sendMessage(msg);

            }else {
                if (camreversed_flag == 1) {
                    camreversed_flag = 2;
                    Message msg = buttonReversedUpdateHandler.obtainMessage();
                    msg.obj = false;
                    buttonReversedUpdateHandler.sendMessage(msg);
                    SharedPreferences prefs = getActivity().getSharedPreferences("seve_camreversed", Activity.MODE_PRIVATE);
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("seve_camreversed", 2);
                        editor.commit();
                    }

                } else {
                    camreversed_flag = 1;
                    Message msg = buttonReversedUpdateHandler.obtainMessage();
                    msg.obj = true;
                    buttonReversedUpdateHandler.sendMessage(msg);
                    SharedPreferences prefs = getActivity().getSharedPreferences("seve_camreversed", Activity.MODE_PRIVATE);
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("seve_camreversed", 1);
                        editor.commit();
                    }

                }
            }
        }
        else if (buttonId == R.id.btn_full_screen)
        {
            // Toggles between portrait with the bars and tab widget shown and landscape with them
            // hidden, only while frames are rendering. The scaled ratios are stored, but width and
            // height end as fixed 1280x720 or 780x560; bOrientation then tells the render thread
            // to allocate a bitmap of that size and call naSetup before its next frame.
            if (ipAddress.equals(MainProtocol.SERVERIP)) {
                if(first_flag2 == 0){
                    if(freeviewstop_flag == 0) {
                        MainFreeView.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        mTopRelativeLayout.setVisibility(View.GONE);
                        mBottomLinearLayout.setVisibility(View.GONE);
                        linearLayoutMainBottom.setVisibility(View.GONE);
                        MainActivity.mTabHost.getTabWidget().setVisibility(View.GONE);
                        // Example: a 1080x1920 screen and a 1280x720 video give wRatio 1080 / 1280
                        // = 0.84375 and hRatio 1920 / 720 = 2.6667. The ratios are kept in the
                        // fields, while the width and height computed from them are overwritten
                        // just below.
                        float wRatio = screenRes[0] * 1.0f / res[0];
                        widthScaledRatio = wRatio;
                        float hRatio = screenRes[1] * 1.0f / res[1];
                        heightScaledRatio = hRatio;

                        height = (int) (res[0] * wRatio);
                        width = (int) (res[1] * hRatio);
                        ORIENTATION_FLAG =2;
                        width = 1280;
                        height = 720;
                        // Set after width, height and ORIENTATION_FLAG, because the render thread
                        // reads those as soon as it sees this flag.
                        bOrientation = true;
                        // viewzoom(0) sets the same 1280x720 again and replaces the zoom attacher
                        // on tmpIv after 250 ms.
                        viewzoom(0);
                        first_flag2 = 1;


                    }


                }else if(first_flag2 == 1) {
                    if(freeviewstop_flag == 0) {
                        MainFreeView.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mTopRelativeLayout.setVisibility(View.VISIBLE);
                        mBottomLinearLayout.setVisibility(View.VISIBLE);
                        linearLayoutMainBottom.setVisibility(View.VISIBLE);
                        MainActivity.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
                        float wRatio = screenRes[0] * 1.0f / res[0];
                        widthScaledRatio = wRatio;
                        // Portrait uses half the screen height: a 1920-pixel tall screen and a
                        // 720-pixel video give 1920 / 720 / 2 = 1.3333.
                        float hRatio = screenRes[1] * 1.0f / res[1] / 2.0f;
                        heightScaledRatio = hRatio;
                        width = (int) (res[0] * wRatio);
                        height = (int) (res[1] * hRatio);
                        width = 780;
                        height = 560;
                        bOrientation = true;
                        ORIENTATION_FLAG =1;
                        viewzoom(1);
                        first_flag2 = 0;


                    }


                }
            }
        }
        else if (buttonId == R.id.edit_button)
        {
            if (ipAddress.equals(MainProtocol.SERVERIP))
            {
                // The button stays disabled until buttonUpdateHandler or the info alert's OK
                // button enables it again, so only one mute request is pending at a time.
                mButtonVoiceRecord.setEnabled(false);
                MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
                // true sends 0 and false sends 1; mVoiceRecordState itself flips only when the
                // device's reply succeeds.
                if (mVoiceRecordState) {
                    index.setIndex(0);
                } else {
                    index.setIndex(1);
                }
                // A negative return from MainProtocol.send shows the error at once, on this main
                // thread, without waiting for a reply.
                if (MainProtocol.send(MainProtocol.NAT_CMD_SET_MUTE, index.getBytes(),MainProtocol.ACTIVITY_ID_PREVIEW) < 0) {
                    displayInfoAlert(getResources().getString(R.string.preview_voice_record_title), getResources().getString(R.string.preview_voice_record_error));
                }
            }
            else {
                String text1 = getResources().getString(R.string.wifi_connection_required);
                Toast.makeText(getContext(), text1, Toast.LENGTH_LONG).show();
            }
        }
        // 사진
        if (buttonId == R.id.edit_button4) {
            // m_photo is cleared, the photo command is sent, and a one-shot Timer checks one
            // second later whether onReceive has set it to 1. A reply arriving after that second
            // does not undo an error toast already shown.
            if (ipAddress.equals(MainProtocol.SERVERIP)) {
                MainProtocol.CNSSimpleIndex ch = new MainProtocol.CNSSimpleIndex();
                ch.setIndex(4);

                MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
                index.setIndex(0);
                // wait for this shot's result, not an earlier one
                m_photo = 0;
                MainProtocol.sendData(MainProtocol.NAT_CMD_SET_PHOTO2,ch.getBytes(),index.getBytes(),MainProtocol.ACTIVITY_ID_PREVIEW);
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // one check per tap: the timer's thread ends with it
                        timer.cancel();
                        // The TimerTask runs on the Timer's own thread, so the toast is posted to
                        // the UI thread.
                        getActivity().runOnUiThread(new Runnable (){
                            @Override
                            public void run() {
                                if(m_photo == 1) {
                                    Logger.e("m_photo ok: " +m_photo);
                                } else {
                                    Logger.e("m_photo nonononononononono: " +m_photo);
                                    String text1 = getResources().getString(R.string.setting_error_ver);
                                    Toast.makeText(mContext, text1,  Toast.LENGTH_LONG).show();
                                }

                            }



                        });
                    }
                }, 1000);



            }
            else {
                String text1 = getResources().getString(R.string.wifi_connection_required);
                Toast.makeText(mContext, text1, Toast.LENGTH_LONG).show();
            }


        }


    } // OnClick
    /**
     * Dotted gateway address computed in onResume; each connection check in onClick compares it
     * with MainProtocol.SERVERIP.
     */
    String ipAddress;
    /**
     * Opens the shared socket in MainProtocol when none is connected, with a 3000 ms connect
     * timeout, stores its buffered output stream and raw input stream there, and starts mCheckRecv
     * to read replies. mCheckRecv is one Thread object and Java allows start only once, so this
     * opening path can run once per fragment instance. On any exception it clears
     * wifi_connecterror_flag and posts the socket error dialog, whose text depends on
     * MainIntro.mMobileData being 1.
     */
    public void SocKetConnect()
    {
        try {

            WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if(MainProtocol.mSock == null || !MainProtocol.mSock.isConnected())
            {
                MainProtocol.mSock = new Socket();
                // The 3000 ms limit applies only to connect; no read timeout is set here, so
                // mCheckRecv blocks until data arrives or the socket closes.
                MainProtocol.mSock.connect(new InetSocketAddress(MainProtocol.SERVERIP, MainProtocol.serverPort), 3000);

                MainProtocol.m_out_stream = new BufferedOutputStream(MainProtocol.mSock.getOutputStream());
                MainProtocol.m_in_stream = MainProtocol.mSock.getInputStream();

                mCheckRecv.start();
                wifi_connecterror_flag = true;
            }
        } catch (Exception e) {
            Logger.d("MainFreeView# Socket connect error = " + e);
            wifi_connecterror_flag = false;
            Logger.e("Kestrel mMobileData = "+MainIntro.mMobileData);
            if(MainIntro.mMobileData ==1){
                String[] msgStr = {mContext.getResources().getString(R.string.wifi_connect_error7), mContext.getResources().getString(R.string.wifi_connect_error8)};
                Message msg = displayErrorSocketAlertHandler.obtainMessage();
                msg.obj = msgStr;
                displayErrorSocketAlertHandler.sendMessage(msg);

            }else{
                String[] msgStr = {mContext.getResources().getString(R.string.wifi_connect_error5), mContext.getResources().getString(R.string.wifi_connect_error6)};
                Message msg = displayErrorSocketAlertHandler.obtainMessage();
                msg.obj = msgStr;
                displayErrorSocketAlertHandler.sendMessage(msg);

            }
        }
    }




    /**
     * Handler used by mCheckRecv's catch block; msg.obj is a String array of title and message.
     */
    Handler displayAlertFileDownFailHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String[] msgStr = (String[])msg.obj;
            displayFileDownAlert(msgStr[0], msgStr[1]);
        }
    };
    /**
     * Shown after the receive thread fails. Its only button starts MainActivity, finishes the
     * current activity, closes the shared socket and streams and then kills the process; unlike
     * the other fatal alerts it leaves Wi-Fi on.
     */
    public void displayFileDownAlert(String title, String msg){

        String ok = MainActivity.context.getResources().getString(R.string.action_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
        AlertDialog createDialog = builder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent newActivity = new Intent(mContext, MainActivity.class);
                        mContext.startActivity(newActivity);

                        getActivity().finish();
                        if (MainProtocol.mSock != null) {
                            try {

                                MainProtocol.mSock.close();
                                MainProtocol.m_out_stream.close();
                                MainProtocol.m_in_stream.close();
                                Logger.d("MainFreeView# socketclose");
                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.d("MainFreeView# socketclose = " + e);
                            }
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                })

                .create();
        createDialog.setTitle(title);
        createDialog.setIcon(R.drawable.ic_launcher);
        createDialog.show();
    }


    /**
     * Connects, sends NAT_CMD_RECORD_ON_OFF3 with index 1 at once and the connect state request
     * with indexes 4 and 1 500 ms later. The delayed post uses new Handler() on the calling
     * thread, so run must be called on a thread with a Looper; elsewhere the constructor throws
     * and the empty catch swallows it.
     */
    private class TCPclient implements Runnable
    {
        @Override
        public void run()
        {
            try {
                SocKetConnect();
                if(wifi_connecterror_flag) {
                    new android.os.Handler().postDelayed(new Runnable() {
                        public void run() {
                            MainProtocol.CNSSimpleIndex index1 = new MainProtocol.CNSSimpleIndex();
                            index1.index = 4;
                            MainProtocol.CNSSimpleIndex index2 = new MainProtocol.CNSSimpleIndex();
                            index2.index = 1;

                            if(MainProtocol.sendData(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, index1.getBytes(), index2.getBytes(), MainProtocol.ACTIVITY_ID_PREVIEW) >= 0)
                                Logger.d("#### " + this.getClass().getName() + "NAT_CMD_NET_CONNECT_STATE \u5360\uc3d9\uc619\u5360\uc3d9\uc619");
                        }
                    }, 500);
                    MainProtocol.CNSSimpleIndex simpleIndex = new MainProtocol.CNSSimpleIndex();
                    simpleIndex.index = 1;
                    if(MainProtocol.send(MainProtocol.NAT_CMD_RECORD_ON_OFF3, simpleIndex.getBytes(),MainProtocol.ACTIVITY_ID_PREVIEW) >= 0)
                        Logger.d("#### " + this.getClass().getName() + "\u5360\uc3d9\uc619\u5360\uc318\ub4f8\uc619\u5360?\u5360\uc3d9\uc619\u5360\uc3d9\uc619");

                }
            } catch (Exception e) {
            }finally {
                try {
                    t.interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns {width, height} of the default display in pixels for the current rotation.
     * Display.getSize can leave out system decorations such as the navigation bar, so the result
     * may be smaller than the panel; the deprecated getWidth and getHeight cover API levels below
     * 13.
     */
    private int[] getScreenRes(){
        Display display = MainFreeView.this.getActivity().getWindowManager().getDefaultDisplay();
        int width;
        int height;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            display.getSize(point);
            width = point.x;
            height = point.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
        return new int[]{width, height};
    }

    /**
     * Called from mReceiver on the main thread once the device has acknowledged the stream start.
     * It initialises the native decoder, retrying once after one second, and on a second failure
     * shows the play-failed alert and returns. Otherwise it reads the video size, sets up zoom on
     * tmpIv, allocates backbit, calls naSetup with the frame size, marks rendering as running and
     * starts the render thread.
     */
    public void screen_mode()
    {

        Logger.d("MainFreeView# ffmpeg start");
        // A negative result means the native setup failed; the arguments are passed as they stand.
        int ret = naInit("abc", "abc", "a", 0);
        if(ret < 0) {
            // SystemClock.sleep blocks the main thread for the full second and ignores interrupts.
            SystemClock.sleep(1000);
            ret = naInit("abc", "abc", "a", 0);
        }
        Logger.d("MainFreeView# ret = " + ret);
        if(ret < 0)
        {
            Logger.d("MainFreeView# nainit failed!!");
            if(mProgressDialog != null)
                mProgressDialog.dismiss();
            displayPlayFailedAlert(mContext.getResources().getString(R.string.preview_error_title), mContext.getResources().getString(R.string.preview_error_play_failed));
            return;
        }
        // {width, height} of the stream as reported by native code after a successful naInit.
        res = naGetVideoRes();
        screenRes = getScreenRes();
        float wRatio = screenRes[0] * 1.0f / res[0];
        widthScaledRatio = wRatio;
        float hRatio = screenRes[1] * 1.0f / res[1] / 2.0f;
        heightScaledRatio = hRatio;
        // The scaled size is computed and then replaced by the fixed 780x560 portrait frame, so
        // the render size follows neither the video nor the screen. backbit and naSetup must use
        // the same width and height.
        width = (int) (res[0] * wRatio);
        height = (int) (res[1] * hRatio);

        width = 780;
        height = 560;

        tmpIv = (ImageView)mView.findViewById(R.id.musicimage);

        Log.d("MYFINCH","screen_mode: "+screenRes[0]+","+ screenRes[1]+","+res[0]+","+res[1] );

        // PhotoViewAttacher adds pinch zoom to tmpIv; FIT_XY stretches each frame to the view's
        // bounds.
        mAttacher = new PhotoViewAttacher(tmpIv);
        mAttacher.setScaleType(ImageView.ScaleType.FIT_XY);

        Log.d("MYFINCH", "screen_mode: "+width+","+ height );
        backbit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // viewzoom(1) keeps 780x560 and builds another attacher 250 ms later, replacing mAttacher.
        viewzoom(1);

        // naSetup must run before onFreeView starts, since renderFrame writes frames of this size
        // into backbit.
        naSetup(width, height);
        freeviewstop_flag2 =1;
        // Must be 0 before onFreeView, or the new thread skips its inner loop, shows a blank frame
        // and stops the player at once.
        freeviewstop_flag =0;

        onFreeView();

        // When MainProtocol.FHD_CHECK is 2 the recording icon blinks, fading in over one second
        // and restarting without end; otherwise it is hidden.
        if(MainProtocol.FHD_CHECK == 2)
        {
            AlphaAnimation anim1=new AlphaAnimation(0.0f, 1.0f);
            anim1.setDuration(1000);
            anim1.setInterpolator(new LinearInterpolator());
            anim1.setRepeatCount(Animation.INFINITE);
            anim1.setRepeatMode(Animation.RESTART);
            iv_rec.startAnimation(anim1);
        } else
            iv_rec.setVisibility(View.INVISIBLE);

    }



    /**
     * Sends the phone's local date and time to the device, called once per view from mReceiver.
     * Fields outside the accepted ranges, which include years 2014 to 2037, skip the send and only
     * log.
     */
    public void setTime()
    {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January becomes 1 here.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Example: a phone clock set to 2013 fails the year check, and the device keeps its own
        // time.
        if (year > 2037 || year < 2014 || month > 12 || month < 1 || day > 31 || day < 1 ||
                hour > 23 || hour < 0 || minute > 59 || minute < 0 || second > 59 || second < 0) {

            Logger.d("MainFreeView# get time failed");

            return;
        }
        // The fields are copied into a CNSTime, whose getBytes gives the payload of
        // NAT_CMD_SET_TIME; the reply is only acted on by the date and time screen.
        MainProtocol.CNSTime time = new MainProtocol.CNSTime();
        time.setYear(year);
        time.setMonth(month);
        time.setDay(day);
        time.setHour(hour);
        time.setMinute(minute);
        time.setSecond(second);

        Logger.d("MainFreeView# #### Set Time = "+year+"/"+month+"/"+day+" "+hour+":"+minute+":"+second+" ####");
        MainProtocol.send(MainProtocol.NAT_CMD_SET_TIME, time.getBytes() ,MainProtocol.ACTIVITY_ID_PREVIEW);
    }




    /**
     * Set by the full-screen toggle to ask the render thread to allocate a new backbit and call
     * naSetup before its next frame; the thread clears it after doing so.
     */
    Boolean bOrientation = false;
    int width;
    int height;
    float heightScaledRatio;
    float widthScaledRatio ;
    /**
     * 1 means portrait with 780x560 frames, 2 landscape with 1280x720 frames; the render thread
     * and handler both pick sizes from it.
     */
    int ORIENTATION_FLAG =1;
    /**
     * Starts a thread that renders into backbit while freeviewstop_flag is 0 and posts one message
     * to handler per frame. A negative renderFrame result is handled as a read timeout. When the
     * flag turns nonzero it shows a blank frame, calls naStop and returns. An exception restarts
     * the outer loop, so the thread only ends through that stop path.
     */
    protected void onFreeView()
    {
        new Thread() {
            @Override
            public void run() {
                // restart the render loop when it throws
                while (true) {
                    try {
                        while (freeviewstop_flag == 0){
                            // Reallocating here, between two renderFrame calls, keeps the bitmap
                            // size and the native setup in step for the native writer.
                            if(bOrientation) {
                                if(ORIENTATION_FLAG == 1) {
                                    // The bitmap size comes from ORIENTATION_FLAG while naSetup
                                    // takes width and height; they agree as long as the toggle and
                                    // viewzoom set the pairs listed at ORIENTATION_FLAG.
                                    backbit = Bitmap.createBitmap(780, 560, Bitmap.Config.ARGB_8888);
                                } else
                                    backbit = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
                                naSetup(width, height);
                                bOrientation = false;
                            }
                            // A negative return means no frame was read in time; after continue
                            // the loop condition sees the nonzero flag and the stop path runs.
                            if (renderFrame(backbit) < 0) {
                                Logger.d("MainFreeView# read frame timeout.. stop rendering!!");
                                // Only a failure while rendering is still running triggers the
                                // timeout alert; if onPause or a stop command has already set the
                                // flag, the loop ends without one.
                                if(freeviewstop_flag == 0)
                                    readFrameTimeoutProcess();
                                continue;
                            }

                            // One message per frame; handler draws whatever backbit refers to when
                            // the message is handled, which may already hold a newer frame.
                            handler.sendEmptyMessage(0);
                        }
                        Logger.d("MainFreeView# ?\u0417?\u0413\u00b0? \u0410\u0437?\u044d renderFrame ??\u00b7\u2116?\u0435 \u0411?\u00b7\u0431");
                        // A newly created bitmap replaces the last frame, so the view does not
                        // keep showing the final picture after the stream stops.
                        backbit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        handler.sendEmptyMessage(0);
                        // naStop runs after the blank frame has been queued for drawing.
                        naStop();
                        // dropped on the main thread after the blank frame is shown, unless a
                        // restart has made a new bitmap by then
                        final Bitmap blank = backbit;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (backbit == blank && !backbit.isRecycled()) {
                                    backbit = null;
                                }
                            }
                        });
                        return;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }
    /**
     * Runs on the render thread: stops rendering, queues a blank frame and posts the timeout
     * alert, which ends the app when confirmed. Setting the flag first makes the render loop exit
     * after the caller's continue.
     */
    public void readFrameTimeoutProcess()
    {
        freeviewstop_flag = 1;
        backbit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        handler.sendEmptyMessage(0);
        displayRenderTimeoutAlertHandler.sendEmptyMessage(0);
    }

    /**
     * Passes one file path and its channel to the list screen chosen by
     * MainProtocol.targetActivity: regular, event and park go to MainFileListView_blackbox2, photo
     * to MainFileListView_blackbox5. Any other target drops the entry without counting it. arg1 is
     * 1 when the entry's status byte is 0 and 2 otherwise, as set in onReceive.
     */
    private Handler fileListHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            String index = (String)msg.obj;
            int cam_ch = msg.arg1;


            if(index != null) {
                if(MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_FILELIST_REGULAR){
                    count_filedonw++;
                    MainFileListView_blackbox2.liststart(index, cam_ch, count_filedonw);
                }else if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_FILELIST_EVENT){
                    count_filedonw++;
                    MainFileListView_blackbox2.liststart(index, cam_ch, count_filedonw);
                }else if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_FILELIST_PARK){
                    count_filedonw++;
                    MainFileListView_blackbox2.liststart(index, cam_ch, count_filedonw);
                }
                else if(MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_FILELIST_PHOTO){
                    count_filedonw++;
                    MainFileListView_blackbox5.liststart(index, cam_ch,count_filedonw);
                }



            }

        }
    };



    /**
     * Shows the preparing dialog from any thread by posting to the UI thread; the new dialog
     * replaces mProgressDialog.
     */
    public void ViewDialog(){

        this.getActivity().runOnUiThread(new Runnable (){
            @Override
            public void run() {
                String text1 = getResources().getString(R.string.preview_video_preparing);
                mProgressDialog = ProgressDialog.show(mContext, "", text1, true);
            }
        });
    }

    /**
     * Same dialog as ViewDialog, shown through a main-looper message instead of runOnUiThread.
     */
    final Handler preparingDialogHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            String text1 = getResources().getString(R.string.preview_video_preparing);
            mProgressDialog = ProgressDialog.show(mContext, "", text1, true);
        }
    };

    /**
     * Called from onResume before connecting; the dialog is indeterminate and stays until the
     * first frame, a failure or WiFiLevelCheck dismisses it.
     */
    public void FileDownDialog(){
        this.getActivity().runOnUiThread(new Runnable (){
            @Override
            public void run() {
                String text1 = mContext.getResources().getString(R.string.preview_video_preparing);
                mProgressDialog = ProgressDialog.show(mContext, "", text1, true);
            }
        });
    }

    /**
     * Empty callbacks: frames in this class are drawn through backbit and tmpIv.
     */
    SurfaceHolder.Callback m_cbSurfaceHolder = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder,
                                   int format, int width, int height) {
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Shows the SSID of the current Wi-Fi connection and stores it in MainProtocol.WIFI_SSID. It
     * runs whenever some network is active, and getSSID returns the name in double quotes when it
     * decodes as UTF-8, which is shown and stored as is. With no active network the label and the
     * field keep their old values.
     */
    public void SsidInfo(){
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        if (null != mWifi) {
            WifiInfo info = wifiManager.getConnectionInfo();

            String SSID = info.getSSID();
            if(SSID != null){
                tvSsid.setText(SSID);
            } else {
                String text1 = getResources().getString(R.string.wifi_connection_required);
                tvSsid.setText(text1);
            }
            MainProtocol.WIFI_SSID = SSID;
        }
    }

    /**
     * Static so the static handler can call it; it uses the static mContext set by the latest
     * view. Confirming tells the device the session ends, closes the socket and streams, turns
     * Wi-Fi off and kills the process, and setCancelable(false) leaves that button as the only way
     * out.
     */
    public static void displayRenderTimeoutAlert()
    {
        String ok = mContext.getResources().getString(R.string.action_confirm);
        String msg = mContext.getResources().getString(R.string.preview_error_wifi_level_failed);
        String title = mContext.getResources().getString(R.string.preview_error_title);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        AlertDialog createDialog = builder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
                        index.setIndex(0);
                        if (MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, index.getBytes(),-1) < 0) {
                            Logger.d("MainFreeView# WIFI \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc2ed\uc6b8\uc619 \u5360\uc30c\ub2c8\ub310\uc619. \u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619");
                        } else {
                            Logger.d("MainFreeView# WIFI \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc2ed\uc6b8\uc619 \u5360\uc30c\ub2c8\ub310\uc619. \u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619");
                        }
                        if (MainProtocol.mSock != null) {
                            try {
                                MainProtocol.mSock.close();
                                MainProtocol.m_out_stream.close();
                                MainProtocol.m_in_stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (sWifiManager != null) {
                            if (sWifiManager.isWifiEnabled()) {
                                sWifiManager.setWifiEnabled(false);
                            }
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .create();
        createDialog.setTitle(title);
        createDialog.setIcon(R.drawable.ic_launcher);
        createDialog.show();
    }

    /**
     * Non-fatal alert used for mute and camera change failures; its OK button only enables the
     * mute button again, which onClick disabled while a mute request was pending.
     */
    public static void displayInfoAlert(String title, String msg) {
        String ok = mContext.getResources().getString(R.string.action_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        AlertDialog createDialog = builder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mButtonVoiceRecord.setEnabled(true);
                    }
                })
                .create();

        createDialog.setTitle(title);
        createDialog.setIcon(R.drawable.ic_launcher);
        createDialog.show();
    }


    /**
     * Fatal alert used for the device stop command and for refused connect states; confirming
     * takes the same end-of-session steps as the timeout alert.
     */
    public static void displayErrorAlert(String title, String msg) {
        String ok = mContext.getResources().getString(R.string.action_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        AlertDialog createDailog = builder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
                        index.setIndex(0);
                        MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, index.getBytes(),-1);
                        if (MainProtocol.mSock != null) {
                            try {
                                MainProtocol.mSock.close();
                                MainProtocol.m_out_stream.close();
                                MainProtocol.m_in_stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (sWifiManager != null) {
                            if (sWifiManager.isWifiEnabled()) {
                                sWifiManager.setWifiEnabled(false);
                            }
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .create();
        createDailog.setTitle(title);
        createDailog.setIcon(R.drawable.ic_launcher);
        createDailog.show();
    }
    /**
     * Same steps as displayErrorAlert; the only caller is SocKetConnect's catch block, through
     * displayErrorSocketAlertHandler.
     */
    public static void displayErrorSocketAlert(String title, String msg) {
        String ok = mContext.getResources().getString(R.string.action_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        AlertDialog createDailog = builder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
                        index.setIndex(0);
                        MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, index.getBytes(),-1);
                        if (MainProtocol.mSock != null) {
                            try {
                                MainProtocol.mSock.close();
                                MainProtocol.m_out_stream.close();
                                MainProtocol.m_in_stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (sWifiManager != null) {
                            if (sWifiManager.isWifiEnabled()) {
                                sWifiManager.setWifiEnabled(false);
                            }
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .create();
        createDailog.setTitle(title);
        createDailog.setIcon(R.drawable.ic_launcher);
        createDailog.show();
    }







    /**
     * Receive loop for the shared socket. Each frame is a 7-byte header, whose first byte must
     * equal MainProtocol.HEAD_W350, with the command in bytes 1-2 and the payload size in bytes
     * 3-6, then the payload and 2 trailing bytes. Headers with another first byte are dropped and
     * the next 7 bytes are read as a new header. The loop ends quietly at end of stream; any
     * exception shows the file-down alert and closes the socket.
     */
    private Thread mCheckRecv = new Thread() {
        public void run() {
            try {
                int readcount = 0;

                while (true) {
                    // readdata is MainProtocol's shared static buffer, and this thread must be the
                    // only reader of m_in_stream, or frames would be split between readers.
                    readcount = MainProtocol.m_in_stream.read(MainProtocol.readdata, 0, 7);
                    // A header can come in pieces, so reading goes on until all 7 bytes are in.
                    while (readcount > 0 && readcount < 7) {
                        int more = MainProtocol.m_in_stream.read(MainProtocol.readdata, readcount, 7 - readcount);
                        readcount = more < 0 ? more : readcount + more;
                    }

                    // A blocking read asked for at least one byte returns at least one byte or -1,
                    // never 0, so this catches end of stream from the first read or from a later
                    // partial read.
                    if (readcount <= 0) {
                        return;
                    }
                    if (MainProtocol.readdata[0] == MainProtocol.HEAD_W350) {
                        byte[] cmdarray = new byte[2];
                        byte[] sizearray = new byte[4];
                        byte[] receive_bytereturn = new byte[2];

                        System.arraycopy(MainProtocol.readdata, 1, cmdarray, 0, 2);
                        System.arraycopy(MainProtocol.readdata, 3, sizearray, 0, 4);

                        // The command and the size are decoded by different Utils helpers; the
                        // size helper is the one used for every length field in these frames, such
                        // as the file list counts in onReceive.
                        int command = Utils.byteArrayToInt_Big(cmdarray);
                        int receive_size = Utils.byteArrayToInt_Little(sizearray);
                        Logger.d("MainFreeView# cmd = " + command + ", size = " + receive_size + " ####");
                        // A size above 100000 discards the header, replaces the shared buffer, and
                        // the next read starts a new header.
                        if (receive_size > 100000) {
                            Logger.d("MainFreeView# eroor?");
                            MainProtocol.readdata = new byte[8192];
                            continue;
                        } else if (receive_size <= 0) {
                            MainProtocol.m_in_stream.read(receive_bytereturn, 0, 2);
                            continue;
                        }

                        byte[] datapacket = new byte[receive_size];
                        int packetsize = receive_size;
                        int offsize = 0;
                        int count = 0;
                        // read may return fewer bytes than asked; the loop adds them into
                        // datapacket until exactly receive_size bytes are in, pausing 25 ms
                        // between partial reads.
                        while ((packetsize - offsize) > 0) {
                            count = MainProtocol.m_in_stream.read(datapacket, offsize, (packetsize - offsize));
                            // The connection closed inside a frame: the catch below reports it.
                            if (count < 0) {
                                throw new IOException("connection closed inside a frame");
                            }
                            offsize += count;
                            if ((packetsize - offsize) > 0) {
                                sleep(25);
                            }
                        }
                        // Builds a hex dump of the whole payload for the log; for example, bytes 1
                        // and 255 become "0x01 0xFF ".
                        String s = "";
                        for (int i = 0; i < receive_size; i++) {
                            s += String.format("0x%02X ", datapacket[i]);
                        }
                        Logger.e( "result KESTREL= " + s);
                        // The 2 trailing bytes are consumed so the next read starts at a header;
                        // when the first read returns a single byte, one more read fetches the
                        // second.
                        int rec_cnt = MainProtocol.m_in_stream.read(receive_bytereturn, 0, 2);
                        if (rec_cnt == 1) {
                            MainProtocol.m_in_stream.read(receive_bytereturn, 1, 1);
                        }

                        // Replies for the settings screens go to their static onReceive methods,
                        // some only for a given MainProtocol.targetActivity, and preview replies
                        // go to this fragment's onReceive. All of them run on this receive thread,
                        // so any view change in a receiver needs a main-thread handler.
                        switch (command) {
                            case MainProtocol.AW_IOTYPE_USER_IPCAM_START_ENCODER3: {

                                // mReceiver handles this on the main thread, where it sends the
                                // stream start command and schedules screen_mode.
                                mReceiver.sendEmptyMessage(0);

                                break;
                            }
                            case MainProtocol.AW_IOTYPE_USER_IPCAM_FILE_TRANS_START_RESP: {

                                // Any other target drops this reply.
                                if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_FILE_PREVIEW) {
                                    MainFileFreeView.onReceive(command, datapacket);
                                }
                                break;
                            }

                            case MainProtocol.NAT_CMD_SET_NORMAL_IMPACT_SENSITIVITY_RESP:
                            case MainProtocol.NAT_CMD_SET_VOICE_VOLUME_RESP:
                            case MainProtocol.NAT_CMD_SET_LCD_BRIGHTNESS_RESP:
                            case MainProtocol.NAT_CMD_SET_CONTRAST_RESP:
                            case MainProtocol.NAT_CMD_SET_SWITCH_SCREEN_RESP:
                            case MainProtocol.NAT_CMD_SET_PARKING_LOW_POWER_RESP:
                            case MainProtocol.NAT_CMD_SET_PARKING_OPTIME_RESP:
                            case MainProtocol.NAT_CMD_SET_VOICE_GUIDE_RESP:
                            case MainProtocol.NAT_CMD_SET_PARTITION_RESP:
                            case MainProtocol.NAT_CMD_SET_CRASH_EVENT_ALARM_RESP:
                            case MainProtocol.NAT_CMD_SET_BITRATE_RESP:
                            case MainProtocol.NAT_CMD_SET_USE_LED_RESP:
                            case MainProtocol.NAT_CMD_SET_RECORDER_QUALITY_RESP:
                            case MainProtocol.NAT_CMD_SET_WHITE_BALANCE_RESP:
                            case MainProtocol.NAT_CMD_SET_EXPOSURE_RESP:
                            case MainProtocol.NAT_CMD_SET_SMART_DETECT_RESP:
                            case MainProtocol.NAT_CMD_SET_PARK_IMPACT_SENSITIVITY_RESP: {
                                // The settings group goes to ActivitySelect whatever the current
                                // target is.
                                ActivitySelect.onReceive(command, datapacket);
                                break;
                            }

                            // Routed by target: preview to this fragment, the select screen to
                            // ActivitySelect, anything else is dropped. The mute, configuration
                            // and second time zone replies below follow the same pattern.
                            case MainProtocol.NAT_CMD_SET_TIMEZONE_RESP: {
                                if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_PREVIEW) {
                                    MainFreeView.this.onReceive(command, datapacket);
                                }
                                else if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_SETTING_SELECT) {
                                    ActivitySelect.onReceive(command, datapacket);
                                }
                                break;
                            }

                            case MainProtocol.NAT_CMD_NET_CONNECT_HOT: { // heart bit

                                Logger.d("MainFreeView# HEART_BIT");
                                // Heartbeat answered at once with NAT_CMD_NET_CONNECT_HOT_RESP and
                                // no payload.
                                MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_HOT_RESP, null,-1);
                                break;
                            }

                            case MainProtocol.NAT_CMD_NET_CONNECT_STOP: { // connection stopped by the device

                                // A failed acknowledgement also dismisses the preparing dialog; in
                                // both cases the fatal alert is posted and rendering is told to
                                // stop.
                                if (MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STOP_RESP, null,MainProtocol.ACTIVITY_ID_PREVIEW) < 0) {
                                    if (mProgressDialog != null)
                                        mProgressDialog.dismiss();
                                }
                                Logger.d("MainFreeView# NAT_CMD_NET_CONNECT_STOP");
                                String[] msgStr = {mContext.getResources().getString(R.string.blackbox_error_title), mContext.getResources().getString(R.string.blackbox_error_stop)};
                                Message msg = displayErrorAlertHandler.obtainMessage();
                                msg.obj = msgStr;
                                displayErrorAlertHandler.sendMessage(msg);
                                freeviewstop_flag =1;
                                break;
                            }

                            case MainProtocol.NAT_CMD_SET_PHOTO_RESP: {
                                // Photo replies always go to this fragment, whatever the current
                                // target.
                                MainFreeView.this.onReceive(command, datapacket);
                                break;
                            }

                            case MainProtocol.NAT_CMD_SET_MUTE_RESP: {
                                if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_PREVIEW) {
                                    MainFreeView.this.onReceive(command, datapacket);
                                }
                                else if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_SETTING_SELECT) {
                                    ActivitySelect.onReceive(command, datapacket);
                                }
                                break;
                            }

                            case MainProtocol.NAT_CMD_SET_TIME_RESP: {
                                // The preview's own setTime reply is only logged; only the date
                                // and time screen uses it.
                                if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_SETTING_DATE_AND_TIME) {
                                    ActivityDateAndTime.onReceive(command, datapacket);
                                } else {
                                    Logger.d("MainFreeView# pass set time resp from preview");
                                }
                                break;
                            }

                            case MainProtocol.NAT_CMD_FORMAT_TF_CARD_RESP:
                            case MainProtocol.NAT_CMD_FACTORY_RESET_RESP: {
                                ActivitySetting.onReceive(command, datapacket);
                                break;
                            }

                            case MainProtocol.NAT_CMD_GET_FILE_LIST_RESP: {
                                MainFreeView.this.onReceive(command, datapacket);
                                break;
                            }

                            case MainProtocol.NAT_CMD_SET_WIFI_PWD: {
                                ActivityWifiPassword.onReceive(command, datapacket);
                                break;
                            }

                            case MainProtocol.NAT_CMD_GET_CONFIG_RESP: {
                                if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_PREVIEW) {
                                    Logger.e("activity id = preview");
                                    MainFreeView.this.onReceive(command, datapacket);
                                }
                                else if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_SETTING) {
                                    ActivitySetting.onReceive(command, datapacket);
                                }
                                break;
                            }

                            case MainProtocol.NAT_CMD_CHANGE_CAM_RESP: {
                                MainFreeView.this.onReceive(command, datapacket);
                                break;
                            }

                            // Only the preview acts on the connect state reply; for other targets
                            // it is dropped here.
                            case MainProtocol.NAT_CMD_NET_CONNECT_STATE_RESP: {
                                if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_PREVIEW) {
                                    Logger.d("NAT_CMD_NET_CONNECT_STATE_RESP");
                                    MainFreeView.this.onReceive(command, datapacket);
                                }
                                break;
                            }

                            case MainProtocol.NAT_CMD_SET_TIMEZONE2_RESP: {
                                if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_PREVIEW) {
                                    MainFreeView.this.onReceive(command, datapacket);
                                }
                                else if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_SETTING_SELECT) {
                                    ActivitySelect.onReceive(command, datapacket);
                                }
                                break;
                            }

                            // Unknown commands are ignored; their payload and trailer are already
                            // read, so the next header is in place.
                            default: {
                                break;
                            }
                        } // end of switch(command)
                    }
                }
            } catch (Exception e) {

                // Reached on any exception, including the IOException for a close inside a frame
                // and socket errors after the socket has been closed elsewhere; it posts the
                // file-down alert and closes the socket and streams.
                Logger.d("MainFreeView# Receive error = " + e );
                String[] msgStr = {mContext.getResources().getString(R.string.file_list_title), mContext.getResources().getString(R.string.file_list_title2)};
                Message msg = displayAlertFileDownFailHandler.obtainMessage();
                msg.obj = msgStr;
                displayAlertFileDownFailHandler.sendMessage(msg);

                try {
                    if (MainProtocol.mSock != null) {
                        MainProtocol.mSock.close();
                        MainProtocol.m_out_stream.close();
                        MainProtocol.m_in_stream.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs on the main thread when the device sends the encoder frame. It sends
     * AW_IOTYPE_USER_IPCAM_START3 and, only when that send returns 0 or more, schedules
     * screen_mode after one second and, the first time per view, setTime after two seconds. If the
     * frame arrives again, screen_mode is scheduled again.
     */
    Handler mReceiver = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.d("MainFreeView# mReceiver \u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc318\ub4e4\ub7ec");
            if (MainProtocol.send(MainProtocol.AW_IOTYPE_USER_IPCAM_START3, null,MainProtocol.ACTIVITY_ID_PREVIEW) >= 0) {
                Logger.d("#### " + getClass().getName() + "AW_IOTYPE_USER_IPCAM_START  \u5360\uc3d9\uc619\u5360\uc3d9\uc619");
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        screen_mode();
                    }
                }, 1000);

                if (mIsTimeSaved== false) {
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            setTime();
                            mIsTimeSaved = true;
                        }
                    }, 2000);
                }
            }
        }
    };

    /**
     * Draws the current frame on the main thread. The first frame also dismisses the preparing
     * dialog and sets wifi_level_flag, which turns the 20-second check into a no-op. With the rear
     * camera and mirroring on it draws a flipped copy: in portrait of the fixed 780x560 area, in
     * landscape of the whole bitmap.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if(mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                wifi_level_flag =true;
                Logger.d("MainFreeView# onFreeView WiFiLevelCheck true");

            }
            if (backbit != null) {

                if(flag_CH == 2) {
                    if (camreversed_flag == 2) {
                        if(ORIENTATION_FLAG == 1){
                            // The 780x560 region must fit inside backbit, which holds in portrait,
                            // where backbit is allocated at that size; a new flipped bitmap is
                            // created for every frame.
                            sideInversionImg = Bitmap.createBitmap(backbit, 0, 0, 780, 560, sideInversion, false);
                        }else
                            sideInversionImg = Bitmap.createBitmap(backbit, 0, 0, backbit.getWidth(), backbit.getHeight(), sideInversion, false);

                        tmpIv.setImageBitmap(sideInversionImg);
                        tmpIv.invalidate();
                        camreversed_flag =2;
                    } else {

                        tmpIv.setImageBitmap(backbit);
                        tmpIv.invalidate();
                    }
                }else {
                    tmpIv.setImageBitmap(backbit);
                    tmpIv.invalidate();
                }
            }
        }
    };

    /**
     * Posted on WiFiLevelUpdateHandler 20 seconds after onResume; onPause removes it.
     */
    Runnable mWiFiLeVelUpdate = new Runnable()
    {
        @Override
        public void run()
        {
            WiFiLevelCheck();
        }
    };
    /**
     * Opens the system Wi-Fi settings for a view with id imageViewDialog, turning Wi-Fi on first
     * and setting MainProtocol.OnStopFlag to false, the reverse of onResume. It calls
     * alert.setNegativeButton, so alert must have been created before this runs.
     */
    View.OnClickListener mClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.imageViewDialog)
            {
                alert.setNegativeButton(android.R.string.cancel, null);
                WifiManager wifiManager = (WifiManager)MainFreeView.this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(wifiManager != null && wifiManager.isWifiEnabled() == false) wifiManager.setWifiEnabled(true);

                MainProtocol.OnStopFlag = false;
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainFreeView.this.startActivity(intent);
            }
        }
    };

    @Override
    public void onStart()
    {
        Logger.d("#### " + this.getClass().getName() + "::onStart ####");
        super.onStart();
    }

    /**
     * Computes the gateway address and goes on only when it equals MainProtocol.SERVERIP. It then
     * shows the preparing dialog, schedules WiFiLevelCheck for 20 seconds, and after 500 ms
     * connects; on success it sends the connect state frame 1 second later and the record command
     * with index 1 after 1.5 seconds. On another network it shows the not-connected label, a toast
     * and the Wi-Fi error box.
     */
    @Override
    public void onResume()
    {
        Logger.d("#### " + this.getClass().getName() + "::onResume ####");
        super.onResume();
        MainProtocol.OnStopFlag = true;
        wifi_level_flag =false;
        WifiManager wifiManager = ((WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        int gateway = wifiManager.getDhcpInfo().gateway;
        // DhcpInfo.gateway holds the address with its first octet in the lowest byte, so the bytes
        // are printed from the low end upward. Masking each shifted value with 0xff keeps a
        // sign-extended top byte in the range 0 to 255.
        ipAddress = String.format("%d.%d.%d.%d", Integer.valueOf(gateway & 0xff), Integer.valueOf(0xff & gateway >> 8), Integer.valueOf(0xff & gateway >> 16), Integer.valueOf(gateway >> 24 & 0xff));
        Logger.d("#### " + this.getClass().getName() + " ipAddress = " + ipAddress);

        SsidInfo();


        if (ipAddress.equals(MainProtocol.SERVERIP))
        {
            FileDownDialog();

            WiFiLevelUpdateHandler.postDelayed(mWiFiLeVelUpdate, 20000);
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    // Runs on the main thread, so the connect can block the UI for up to 3
                    // seconds; the permitAll policy from onCreateView keeps this from throwing.
                    SocKetConnect();


                        // Read right after SocKetConnect returns; when it is false the error
                        // dialog has already been posted and nothing else is sent.
                        if(wifi_connecterror_flag) {
                            new android.os.Handler().postDelayed(new Runnable() {
                                public void run() {
                                    // WiFiConnect sets the target to the preview and sends the
                                    // connect state request; its reply starts the configuration
                                    // and encoder chain in onReceive.
                                    WiFiConnect();
                                }
                            }, 1000);
                            new android.os.Handler().postDelayed(new Runnable() {
                                public void run() {
                                    MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
                                    index.index = 1;

                                    if (MainProtocol.send(MainProtocol.NAT_CMD_RECORD_ON_OFF3, index.getBytes(),MainProtocol.ACTIVITY_ID_PREVIEW) >= 0)
                                        Logger.d("#### " + this.getClass().getName() + " \u5360\uc3d9\uc619\u5360\uc318\ub4f8\uc619\u5360?\u5360\uc3d9\uc619\u5360\uc3d9\uc619" );
                                }
                            }, 1500);
                        }



                }
            }, 500);
        } else {
            String text1 = getResources().getString(R.string.wifi_connection_required);
            tvSsid.setText(text1);
            if(mProgressDialog != null)
                mProgressDialog.dismiss();

            Toast.makeText(getContext(), text1, Toast.LENGTH_SHORT).show();
            Logger.d("SSID \u5360\uc328\ub770\uc6191111111111");
            WiFi_Error_box();
        }
    } // end of onResume

    /**
     * Stops the render loop and the pending WiFiLevelCheck. When still on the device's network it
     * sends the record command with index 1 at once and the raw stop-encoder frame 500 ms later.
     * The socket stays open.
     */
    @Override
    public void onPause()
    {
        Logger.d("#### " + this.getClass().getName() + "onPause");
        super.onPause();
        freeviewstop_flag =1;

        if(WiFiLevelUpdateHandler != null)
            WiFiLevelUpdateHandler.removeCallbacks(mWiFiLeVelUpdate);

        WifiManager wifiManager = ((WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // Recomputed here, in a local that shadows the field, so a network change since onResume
        // is seen; the byte order matches onResume.
        String ipAddress = String.format("%d.%d.%d.%d", Integer.valueOf(0xff & wifiManager.getDhcpInfo().gateway),
                Integer.valueOf(0xff & wifiManager.getDhcpInfo().gateway >> 8),
                Integer.valueOf(0xff & wifiManager.getDhcpInfo().gateway >> 16),
                Integer.valueOf(0xff & wifiManager.getDhcpInfo().gateway >> 24));
        if (ipAddress.equals(MainProtocol.SERVERIP))
        {
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    PreViewOff();
                }
            }, 500);
            MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
            index.index = 1;
            if (MainProtocol.send(MainProtocol.NAT_CMD_RECORD_ON_OFF3, index.getBytes(),MainProtocol.ACTIVITY_ID_PREVIEW) >= 0)
                Logger.d("#### " + this.getClass().getName() + " \u5360\uc3d9\uc619\u5360\uc318\ub4f8\uc619 OFF \u5360\uc3d9\uc619\u5360\uc3d9\uc619");
        }


    }

    @Override
    public void onStop()
    {
        Logger.d("#### " + this.getClass().getName() + "::onStop ####");
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        Logger.d("#### " + this.getClass().getName() + "::onDestroy ####");
        super.onDestroy();
    }

    /**
     * A negative return means failure, as screen_mode checks.
     */
    private native static int naInit(String file, String rtsp_port, String rtsp_transport, int smode);

    private native static int naIsFirstFrameReceived();

    private native static int naPrepare(String url, String stime, int recvBufSize);

    private native static int naFileAvi();

    /**
     * Called by the render thread on its stop path, after the blank frame has been queued.
     */
    private native static void naStop();

    private native static int naPlay();

    /**
     * Returns {width, height}, indexed that way in screen_mode and the full-screen toggle.
     */
    private native static int[] naGetVideoRes();



    /**
     * Instance version of the fatal alert, used when naInit fails twice and by WiFiLevelCheck; it
     * uses getContext and getResources, so the fragment must still be attached when it runs.
     */
    public void displayPlayFailedAlert(String title, String msg) {
        String ok = getResources().getString(R.string.action_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog createDialog = builder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainProtocol.CNSSimpleIndex index = new MainProtocol.CNSSimpleIndex();
                        index.setIndex(0);
                        MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, index.getBytes(),-1);
                        if (MainProtocol.mSock != null) {
                            try {
                                MainProtocol.mSock.close();
                                MainProtocol.m_out_stream.close();
                                MainProtocol.m_in_stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (sWifiManager != null) {
                            if (sWifiManager.isWifiEnabled()) {
                                sWifiManager.setWifiEnabled(false);
                            }
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .create();
        createDialog.setTitle(title);
        createDialog.setIcon(R.drawable.ic_launcher);
        createDialog.show();
    }

    /**
     * Two-button dialog shown when onResume finds another gateway: the left button opens the Wi-Fi
     * settings and the right one only closes it.
     */
    public void WiFi_Error_box()
    {
        String Right = mContext.getResources().getString(R.string.preview_wifi_error_box_title);
        mCustomDialog = new CustomDialog(getContext(), "[\u5360\uc3d9\uc619\u5360\uc2f1\uc5b5\uc619\u6163\u5360?\u5360\uc3d9\uc619\u5360\uc3d9\uc619]", Right, leftListener, rightListener);
        mCustomDialog.show();
    }

    /**
     * Same steps as mClickListener, then dismisses the dialog; Wi-Fi is switched on when off and
     * OnStopFlag is cleared before the settings screen opens.
     */
    private View.OnClickListener leftListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            Logger.e("wifi \u5360\uc3d9\uc619\u5360\uc2f1\uc5b5\uc619\u6163\u5360?\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\ud2bc \ud074\u5360\uc3d9\uc619");
            WifiManager wifiManager = (WifiManager)MainFreeView.this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null && wifiManager.isWifiEnabled() == false) wifiManager.setWifiEnabled(true);

            MainProtocol.OnStopFlag = false;
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainFreeView.this.startActivity(intent);
            if(mCustomDialog != null) {
                mCustomDialog.dismiss();
            }
        }
    };
    private View.OnClickListener rightListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            Logger.e("wifi \u5360\uc3d9\uc619\u5360\uc2f1\uc5b5\uc619\u6163\u5360?\u5360\uc3d9\uc619\u5360?\u5360\uc3d9\uc619\ud2bc \ud074\u5360\uc3d9\uc619");
            if(mCustomDialog != null) {
                mCustomDialog.dismiss();
            }
        }
    };


    /**
     * Runs 20 seconds after onResume unless onPause removed it. If no frame has been drawn by
     * then, so wifi_level_flag is still false, it dismisses the preparing dialog and shows the
     * fatal play-failed alert.
     */
    public void WiFiLevelCheck()
    {
        if(wifi_level_flag == false) {
            Logger.d("#### " + this.getClass().getName() + " WiFiLevelCheck");
            if(mProgressDialog != null)
                mProgressDialog.dismiss();
            displayPlayFailedAlert(mContext.getResources().getString(R.string.preview_error_title), mContext.getResources().getString(R.string.preview_error_wifi_level_failed));
        }else{
            Logger.d("#### " + this.getClass().getName() + " WiFiLevelCheck \u5360\uc3d9\uc619\u5360\uc3d9\uc619");
        }
    }


    /**
     * Sets width and height to the fixed frame size for the orientation, 0 for landscape 1280x720
     * and any other value for portrait 780x560, and replaces mAttacher after 250 ms. It does not
     * touch backbit or naSetup; the render thread does that when it sees bOrientation.
     */
    public void viewzoom(int orient) {
        if (orient == 0) {   // horizontal mode
            width = 1280;
            height = 720;

            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    mAttacher = new PhotoViewAttacher(tmpIv);
                    mAttacher.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }, 250);

        } else {  // vertical mode
            width = 780;
            height = 560;

            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    mAttacher = new PhotoViewAttacher(tmpIv);
                    mAttacher.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }, 250);
        }
    }


    /**
     * naSetup takes the frame size that renderFrame writes; renderFrame fills the given bitmap
     * with one frame and its negative return is handled as a read timeout by the render loop.
     */
    private native static int naSetup(int mWidth, int mHeight);
    private static native int renderFrame(Bitmap bitmap);
    private static native int naSetSurface(Surface fileView);



    /**
     * Handles the replies routed to the preview. It runs on the receive thread, so view changes go
     * through the main-thread handlers; m_photo and mVoiceRecordState are written here and read on
     * the main thread.
     */
    public void onReceive(int command, byte[] data)
    {
        switch (command)
        {
            case MainProtocol.NAT_CMD_SET_TIMEZONE_RESP: // time zone response
                Logger.e("Kestrel OnPreview NAT_CMD_SET_TIMEZONE_RESP");
                break;

            case MainProtocol.NAT_CMD_SET_PHOTO_RESP: { // photo result
                // A negative result leaves m_photo at 0, so the one-second timer in onClick shows
                // the error toast.
                if (new MainProtocol.CNSResult(data).getResult() < 0) {
                    Logger.e("photo xxx");
                    break;
                }
                Logger.e("photo ok");
                m_photo = 1;
                Logger.e("m_photo ok receiver: " +m_photo);
                break;
            }

           case MainProtocol.NAT_CMD_SET_MUTE_RESP: { // 음성 녹음 on/off 응답

               // On failure the state is left unchanged and the alert's OK button enables the mute
               // button again; on success the state flips and buttonUpdateHandler updates the icon
               // and enables the button.
               if (new MainProtocol.CNSResult(data).getResult() < 0) {
                   String[] msgStr = {mContext.getResources().getString(R.string.preview_voice_record_title), mContext.getResources().getString(R.string.preview_voice_record_error)};
                   Message msg = displayAlertHandler.obtainMessage();
                   msg.obj = msgStr;
                   displayAlertHandler.sendMessage(msg);
               } else {
                   if (mVoiceRecordState) {
                       mVoiceRecordState = false;
                   } else {
                       mVoiceRecordState = true;
                   }

                   Message amsg = buttonUpdateHandler.obtainMessage();
                   amsg.obj = mVoiceRecordState;
                   buttonUpdateHandler.sendMessage(amsg);
               }

               break;
           }

            case MainProtocol.NAT_CMD_GET_FILE_LIST_RESP: { // file list

                // new String(data) decodes with the platform charset; the entry offsets below are
                // applied to this text and only line up with byte offsets while each byte decodes
                // to one char.
                String filedir = new String(data);
                // A payload shorter than 8 bytes has no room for the two counts and is ignored.
                if (data.length < 8) {
                    break;
                }
                if (filedir.length() >= 25) {
                    file_stae = filedir.substring(24,25);
                }


                byte[] counter = new byte[4];
                byte[] cur_index = new byte[4];
                System.arraycopy(data, 0, counter, 0, 4);
                System.arraycopy(data, 4, cur_index, 0, 4);
                int total_file = Utils.byteArrayToInt_Little(counter);
                int cur = Utils.byteArrayToInt_Little(cur_index);
                // Layout: a 4-byte total count, a 4-byte current index, then 32-byte entries from
                // offset 8. Each entry's first 21 bytes are a path, forwarded only when it starts
                // with '2', and its last byte is the status mapped to arg1. Example: a 72-byte
                // reply holds entries at offsets 8 and 40; the next offset, 72, fails the 32-byte
                // bound.
                int offs = 8;

                // one 32-byte entry per file
                while(offs + 32 <= data.length) {
                    // Guards the substring when decoding produced fewer chars than bytes.
                    if(offs + 21 <= filedir.length()) {
                        String dirpath = filedir.substring(offs, (offs + 21));
                        byte sta = data[offs + 31];
                        String mm = dirpath.substring(0, 1);
                        if(mm.equals("2")){
                            Message msg2 = fileListHandler.obtainMessage();
                            msg2.obj = dirpath;

                            if(sta == 0)
                                msg2.arg1 =1;
                            else
                                msg2.arg1 =2;

                            fileListHandler.sendMessage(msg2);
                        }
                    }

                    offs += 32;
                }
                // The reply with the last index ends the list: with cur 4 and total 5, 4 + 1 >= 5,
                // so the target screen's progress dialog is dismissed.
                if (cur + 1 >= total_file) {
                    Logger.d("MainFreeView# current = " + cur + " total = " + total_file);
                    if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_FILELIST_REGULAR) {
                        MainFileListView_blackbox2.mProgressDialog2.dismiss();

                    } else if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_FILELIST_EVENT) {
                        MainFileListView_blackbox2.mProgressDialog2.dismiss();

                    } else if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_FILELIST_PARK) {
                        MainFileListView_blackbox2.mProgressDialog2.dismiss();

                    } else if (MainProtocol.targetActivity == MainProtocol.ACTIVITY_ID_FILELIST_PHOTO) {
                        MainFileListView_blackbox5.mProgressDialog2.dismiss();
                    }
                }
                break;
            }

           // Sets the mute state and button, sends the time zone together with the firmware
           // version, asks the device to start the encoder with index 4, and sets the camera label
           // and mirror icon for flag_CH. When the device then sends a frame with the encoder
           // command, mCheckRecv hands it to mReceiver.
           case MainProtocol.NAT_CMD_GET_CONFIG_RESP : { // device configuration
                CNSConfig config = new CNSConfig();
                config.setBytes(data);
                mVoiceRecordState = config.getMute();
                Message amsg = buttonUpdateHandler.obtainMessage();
                amsg.obj = mVoiceRecordState;
                buttonUpdateHandler.sendMessage(amsg);

                Message timeZoneMsg = timeZoneHandler.obtainMessage();
                timeZoneMsg.obj = config.fimever();
                timeZoneHandler.sendMessage(timeZoneMsg);


               MainProtocol.CNSSimpleIndex lindex = new MainProtocol.CNSSimpleIndex();
               lindex.index = 4;
               if (MainProtocol.send(MainProtocol.AW_IOTYPE_USER_IPCAM_START_ENCODER3, lindex.getBytes(),MainProtocol.ACTIVITY_ID_PREVIEW) >= 0)
                   Logger.d("#### " + getClass().getName() + "IpCamStart \u5360\uc3d9\uc619\u5360\uc3d9\uc619" );

               // Rear camera: the label depends on MainProtocol.FHD_CHECK, and the mirror icon
               // follows camreversed_flag.
               if(flag_CH == 2){
                   if(MainProtocol.FHD_CHECK == 2)
                   {
                       Message labelMsg = textViewUpdateHandler.obtainMessage();
                       labelMsg.obj = mContext.getResources().getString(R.string.blackbox_view_camera_rear);
                       textViewUpdateHandler.sendMessage(labelMsg);
                   } else {
                       Message labelMsg = textViewUpdateHandler.obtainMessage();
                       labelMsg.obj = mContext.getResources().getString(R.string.blackbox_camera_rear);
                       textViewUpdateHandler.sendMessage(labelMsg);
                   }

                   if(camreversed_flag ==2){
                       Message mirrorMsg = buttonReversedUpdateHandler.obtainMessage();
                       mirrorMsg.obj = false;
                       buttonReversedUpdateHandler.sendMessage(mirrorMsg);
                   }else{
                       Message mirrorMsg = buttonReversedUpdateHandler.obtainMessage();
                       mirrorMsg.obj = true;
                       buttonReversedUpdateHandler.sendMessage(mirrorMsg);
                   }
               }else{
                   if(MainProtocol.FHD_CHECK == 2)
                   {
                       Message labelMsg = textViewUpdateHandler.obtainMessage();
                       labelMsg.obj = mContext.getResources().getString(R.string.blackbox_view_camera_front);
                       textViewUpdateHandler.sendMessage(labelMsg);
                   } else {
                       Message labelMsg = textViewUpdateHandler.obtainMessage();
                       labelMsg.obj = mContext.getResources().getString(R.string.blackbox_camera_front);
                       textViewUpdateHandler.sendMessage(labelMsg);
                   }

                   Message mirrorMsg = buttonReversedUpdateHandler.obtainMessage();
                   mirrorMsg.obj = true;
                   buttonReversedUpdateHandler.sendMessage(mirrorMsg);
               }
               break;
           }

            // On failure an info alert is posted, the label is set to the front camera and flag_CH
            // stays as it was. On success flag_CH flips between 1 and 2 and the label and mirror
            // icon follow.
            case MainProtocol.NAT_CMD_CHANGE_CAM_RESP: { // camera change response

                if (new MainProtocol.CNSResult(data).getResult() < 0) {
                    String[] msgStr = {mContext.getResources().getString(R.string.cam_change_title), mContext.getResources().getString(R.string.cam_change_error)};
                    Message msg = displayAlertHandler.obtainMessage();
                    msg.obj = msgStr;
                    displayAlertHandler.sendMessage(msg);

                    if (MainProtocol.FHD_CHECK == 2) {
                        Message labelMsg = textViewUpdateHandler.obtainMessage();
                        labelMsg.obj = mContext.getResources().getString(R.string.blackbox_view_camera_front);
                        textViewUpdateHandler.sendMessage(labelMsg);
                    } else {
                        Message labelMsg = textViewUpdateHandler.obtainMessage();
                        labelMsg.obj = mContext.getResources().getString(R.string.blackbox_camera_front);
                        textViewUpdateHandler.sendMessage(labelMsg);

                    }

                } else {
                    if(flag_CH == 1) {
                        flag_CH = 2;
                        if(MainProtocol.FHD_CHECK == 2)
                        {
                            Message labelMsg = textViewUpdateHandler.obtainMessage();
                            labelMsg.obj = mContext.getResources().getString(R.string.blackbox_view_camera_rear);
                            textViewUpdateHandler.sendMessage(labelMsg);
                        } else {
                            Message labelMsg = textViewUpdateHandler.obtainMessage();
                            labelMsg.obj = mContext.getResources().getString(R.string.blackbox_camera_rear);
                            textViewUpdateHandler.sendMessage(labelMsg);
                        }
                        if (camreversed_flag == 2)
                        {
                            Message mirrorMsg = buttonReversedUpdateHandler.obtainMessage();
                            mirrorMsg.obj = false;
                            buttonReversedUpdateHandler.sendMessage(mirrorMsg);
                        }else {
                            Message mirrorMsg = buttonReversedUpdateHandler.obtainMessage();
                            mirrorMsg.obj = true;
                            buttonReversedUpdateHandler.sendMessage(mirrorMsg);
                        }

                    }else {
                        flag_CH = 1;

                        if(MainProtocol.FHD_CHECK == 2)
                        {
                            Message labelMsg = textViewUpdateHandler.obtainMessage();
                            labelMsg.obj = mContext.getResources().getString(R.string.blackbox_view_camera_front);
                            textViewUpdateHandler.sendMessage(labelMsg);
                        } else {
                            Message labelMsg = textViewUpdateHandler.obtainMessage();
                            labelMsg.obj = mContext.getResources().getString(R.string.blackbox_camera_front);
                            textViewUpdateHandler.sendMessage(labelMsg);

                        }

                        Message mirrorMsg = buttonReversedUpdateHandler.obtainMessage();
                        mirrorMsg.obj = true;
                        buttonReversedUpdateHandler.sendMessage(mirrorMsg);
                    }
                }

                break;
            }

           // A negative target ends handling at once. Result 0 continues the start chain by asking
           // for the configuration; a negative result, 2 and 3 each post a fatal alert with a
           // different reason, and any other value is ignored.
           case MainProtocol.NAT_CMD_NET_CONNECT_STATE_RESP: { // connection state response
               if (MainProtocol.targetActivity < 0) {
                   return;
               }
               MainProtocol.CNSResult state = new MainProtocol.CNSResult(data);
               if (state.getResult() < 0) {
                   Logger.d("MainFreeView# NAT_CMD_NET_CONNECT_STATE3 \u5360\uc3d9\uc619\u5360\uc3d9\uc619");
                   if(mProgressDialog != null)
                       mProgressDialog.dismiss();

                   String[] msgStr = {mContext.getResources().getString(R.string.preview_error_title), mContext.getResources().getString(R.string.preview_error_noentry_already_connected)};
                   mAnotherPhone = 1;
                   Message msg = displayErrorAlertHandler.obtainMessage();
                   msg.obj = msgStr;
                   displayErrorAlertHandler.sendMessage(msg);
               } else if(state.getResult() == 0){
                   Logger.d("MainFreeView# NAT_CMD_NET_CONNECT_STATE3 \u5360\uc3d9\uc619\u5360\uc3d9\uc619");
                   MainProtocol.send(MainProtocol.NAT_CMD_GET_CONFIG, null,MainProtocol.ACTIVITY_ID_PREVIEW);
               }else if(state.getResult() == 2){
                   if(mProgressDialog != null)
                       mProgressDialog.dismiss();

                   String[] msgStr = {mContext.getResources().getString(R.string.preview_error_title), mContext.getResources().getString(R.string.preview_error_noentry_playback)};
                   Message msg = displayErrorAlertHandler.obtainMessage();
                   msg.obj = msgStr;
                   displayErrorAlertHandler.sendMessage(msg);
               } else if(state.getResult() == 3){
                   if(mProgressDialog != null)
                       mProgressDialog.dismiss();

                   String[] msgStr = {mContext.getResources().getString(R.string.preview_error_title), mContext.getResources().getString(R.string.preview_error_noentry_view_photo)};
                   Message msg = displayErrorAlertHandler.obtainMessage();
                   msg.obj = msgStr;
                   displayErrorAlertHandler.sendMessage(msg);
               }
               break;
           }

            case MainProtocol.NAT_CMD_SET_TIMEZONE2_RESP: // time zone minutes response
                Logger.e("Kestrel OnPreview NAT_CMD_SET_TIMEZONE_MINUTES_RESP");
                break;

            default: {
                Logger.d("MainFreeView# what????????");
                break;
            }
        }

    }

    /**
     * Raw frame written straight to the output stream, bypassing MainProtocol.send. Byte 8 is the
     * XOR of bytes 0 to 7, so any byte changed above must also enter the running sum. Only the
     * first 9 of the 256 bytes are written, and an IOException is only logged. With no connection
     * open nothing is sent, as in MainProtocol.send.
     */
    public void PreViewOff() {
        if (MainProtocol.m_out_stream == null)
            return;

        byte[] off_packet = new byte[256];
        int off_sum = 0;
        // off_sum takes each byte sign-extended, but XOR of the low 8 bits is not affected by
        // that, and the & 0xFF below keeps only those bits.
        off_packet[0] = MainProtocol.HEAD_PHONE; off_sum ^= off_packet[0];
        off_packet[1] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_STOP_ENCODER; off_sum ^= off_packet[1];
        off_packet[2] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_STOP_ENCODER2; off_sum ^= off_packet[2];
        off_packet[3] = (byte)0x04; off_sum ^= off_packet[3];
        off_packet[4] = (byte)0x00; off_sum ^= off_packet[4];
        off_packet[5] = (byte)0x00; off_sum ^= off_packet[5];
        off_packet[6] = (byte)0x00; off_sum ^= off_packet[6];
        off_packet[7] = MainProtocol.EXT; off_sum ^= off_packet[7];
        off_packet[8] = (byte) (off_sum & 0xFF); // XOR checksum

        try {
            MainProtocol.m_out_stream.write(off_packet, 0, 9);
            MainProtocol.m_out_stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.d("MainFreeView# \u5360\uc318\ub4f8\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360?\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619");


    }


    /**
     * Builds a 13-byte frame by hand: header, command, 04 00 00 00 in bytes 3-6 for the four zero
     * payload bytes in 7-10, MainProtocol.EXT, and the XOR of bytes 0 to 11 as the last byte. It
     * writes without a null check on the stream, so a socket must already be open.
     */
    public void RecordOnOff() {

        byte[] packet = new byte[256];
        int sum = 0;
        packet[0] = MainProtocol.HEAD_PHONE; sum ^= packet[0];
        packet[1] = (byte) MainProtocol.NAT_CMD_RECORD_ON_OFF; sum ^= packet[1];
        packet[2] = (byte) MainProtocol.NAT_CMD_RECORD_ON_OFF2; sum ^= packet[2];
        packet[3] = (byte) 0x04; sum ^= packet[3];
        packet[4] = (byte) 0x00; sum ^= packet[4];
        packet[5] = (byte) 0x00; sum ^= packet[5];
        packet[6] = (byte) 0x00; sum ^= packet[6];
        packet[7] = (byte) 0x00; sum ^= packet[7];
        packet[8] = (byte) 0x00; sum ^= packet[8];
        packet[9] = (byte) 0x00; sum ^= packet[9];
        packet[10] = (byte) 0x00; sum ^= packet[10];
        packet[11] = MainProtocol.EXT; sum ^= packet[11];
        packet[12] = (byte) (sum & 0xFF); // XOR checksum
        try {
            MainProtocol.m_out_stream.write(packet, 0, 13);
            MainProtocol.m_out_stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.d("MainFreeView# NAT_CMD_RECORD_ON_OFF \u5360\uc318\ub4f8\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360?\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc2b9\uc6b8\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619");


    }


    /**
     * Same 13-byte layout as RecordOnOff, with payload 01 00 00 00 for the connect state command.
     * It sets targetActivity to the preview id before writing so mCheckRecv routes
     * NAT_CMD_NET_CONNECT_STATE_RESP to this fragment; setting it after the write could let a fast
     * reply be dropped.
     */
    public void WiFiConnect(){
        byte[] cmd_packet = new byte[256];
        int cmd_sum = 0;
        cmd_packet[0] = MainProtocol.HEAD_PHONE; cmd_sum ^= cmd_packet[0];
        cmd_packet[1] = (byte) MainProtocol.NAT_CMD_NET_CONNECT_STATE; cmd_sum ^= cmd_packet[1];
        cmd_packet[2] = (byte) MainProtocol.NAT_CMD_NET_CONNECT_STATE2; cmd_sum ^= cmd_packet[2];
        cmd_packet[3] = (byte)0x04; cmd_sum ^= cmd_packet[3];
        cmd_packet[4] = (byte)0x00; cmd_sum ^= cmd_packet[4];
        cmd_packet[5] = (byte)0x00; cmd_sum ^= cmd_packet[5];
        cmd_packet[6] = (byte)0x00; cmd_sum ^= cmd_packet[6];
        cmd_packet[7] = (byte)0x01; cmd_sum ^= cmd_packet[7];
        cmd_packet[8] = (byte)0x00; cmd_sum ^= cmd_packet[8];
        cmd_packet[9] = (byte)0x00; cmd_sum ^= cmd_packet[9];
        cmd_packet[10] = (byte)0x00; cmd_sum ^= cmd_packet[10];
        cmd_packet[11] = MainProtocol.EXT; cmd_sum ^= cmd_packet[11];
        cmd_packet[12] = (byte) (cmd_sum & 0xFF); // XOR checksum

        // onReceive returns early for a negative target, so this must be in place before the reply
        // arrives.
        MainProtocol.targetActivity = MainProtocol.ACTIVITY_ID_PREVIEW;

        try {
            MainProtocol.m_out_stream.write(cmd_packet, 0, 13);
            MainProtocol.m_out_stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.d("MainFreeView# \u5360\uc2e4\uc2dc\uace4\uc619 wifi\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619");

    }
}
