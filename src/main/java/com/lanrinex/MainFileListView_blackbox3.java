/*
 * Shows the recordings that a device reached over Wi-Fi reports as a sortable list, and downloads
 * a chosen one to external storage. onCreateView first checks that the Wi-Fi gateway equals
 * MainProtocol.SERVERIP. It then sends RecordOnOff and the file-list request over MainProtocol's
 * shared output stream, and entries are added through the static liststart and addItems, which
 * fill the static marItem list behind mMyAdapte. Tapping a row opens MainFileFreeView for
 * playback; a row's send button asks for a camera, sends a Filedown request and later runs
 * TCPclient, which pulls video and audio on two sockets in parallel and hands both files to
 * MainMP4Parser. Results reach the main thread through two Handlers that show an alert, and
 * confirming the failure alert ends the process.
 */
package com.lanrinex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainFileListView_blackbox3 extends Fragment {
    MainProtocol mprotocol;
    /**
     * Set in onCreateView and used for resources by dialogs and the download threads; as a static
     * field it holds the context of whichever instance ran onCreateView last.
     */
    private static Context mContext;
    private static boolean mLockListView;
    /**
     * Backing list shared with mMyAdapte. It is static so the static addItems can reach it, and
     * each onCreateView replaces it, so it stays null until the first onCreateView and items go
     * only to the newest instance's list.
     */
    public static ArrayList<MyItem> marItem;
    public static ListView mListView;
    public static MyListAdapter mMyAdapte;
    private LayoutInflater mInflater;
    View mView;

    Socket socket = null;
    private InputStream in;
    private InputStream in_audio;
    private FileOutputStream out;
    private FileOutputStream out_audio;
    private ProgressDialog mProgressDialog;
    /**
     * Static loading dialog created by FilListDialog; checkUpdate dismisses it once about five
     * seconds have been counted.
     */
    public static ProgressDialog mProgressDialog2;
    private Handler mHandler;

    public  static  MainFileListView_blackbox3 activity;
    static int flag_count=1;
    /**
     * Seconds counted by checkUpdate. It is an instance field that is never reset, so only a new
     * fragment instance starts counting from 0 again.
     */
    int time_sec=0;
    String file_vo;

    private String country;
    /**
     * List size, refreshed by getView each time a row is bound; when file_flag is 1, the click and
     * send handlers use it to mirror a row position.
     */
    int total_filecount;
    int down_pos=0;
    /**
     * Sort choice read from the "save_edit" preference. It is passed to FileList, where 0 keeps
     * entries in arrival order and any other value sorts them by descending order.
     */
    int up_down_flag=0;

    public static TextView tvCustId2;

    public static MyItem items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Static handle to this instance, replaced each time a view is created.
        activity = MainFileListView_blackbox3.this;
        MainActivity.currentclassNum = 7;
        getActivity().setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        mView = inflater.inflate(R.layout.activity_filelistviewblackbox3, container, false);

        mContext = getContext();

        // RecordOnOff writes to MainProtocol.m_out_stream from a main-thread Handler; permitAll
        // stops StrictMode from rejecting that network I/O on the main thread.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        File sdcard = Environment.getExternalStorageDirectory();

        // The folder is created only when storage is mounted. Downloads write into it, so without
        // it the FileOutputStream in TCPclient fails and the download takes the error path.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            String path = sdcard + MainProtocol.EXTERNAL_FILE_PATH_EVENT;

            File f1 =new File(path);
            if(!f1.exists()) {
                f1.mkdirs();
            }
        }

        country = getResources().getConfiguration().locale.getCountry();

        // A missing preference yields the default 0, which means unsorted arrival order.
        SharedPreferences preferences = getActivity().getSharedPreferences("save_edit", Context.MODE_PRIVATE);
        if(preferences != null)
            up_down_flag = preferences.getInt("save_edit", 0);

        // The country checks run in sequence, and later ones overwrite earlier ones. For example,
        // CN first gets the _eng drawable from the non-KR branch, then the TW/HK/CN check replaces
        // it with _chn; KR keeps its own drawable, and a country not named here keeps _eng.
        if(up_down_flag == 0) {
            if (country.equals("KR")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up);
            }else {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_eng);
            }

            if (country.equals("TW") || country.equals("HK") || country.equals("CN")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_chn);
            }

            if (country.equals("VN")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_viet);
            }

            if (country.equals("JP")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_ja);
            }
        }
        else {
            if (country.equals("KR")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down);
            }else {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_eng);
            }
            if (country.equals("TW") || country.equals("HK") || country.equals("CN")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_chn);
            }

            if (country.equals("VN")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_viet);
            }

            if (country.equals("JP")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_ja);
            }
        }

        // start() on a thread that has already run throws IllegalThreadStateException. The state
        // check lets onCreateView run again on the same instance without restarting the counter
        // thread.
        if ( checkUpdate.getState() == Thread.State.NEW )
            checkUpdate.start();

        flag_count=1;
        MainFreeView.freeviewstop_flag=1;

        tvCustId2 = (TextView)mView.findViewById(R.id.tvCoustId2);

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int gateway = wifiManager.getDhcpInfo().gateway;
        String gatewayAddress = String.format("%d.%d.%d.%d", (gateway & 0xff), (gateway >> 8 & 0xff), (gateway >> 16 & 0xff), (gateway >> 24 & 0xff));

        // Only request the file list when connected to the blackbox's access point
        if (gatewayAddress.equals(MainProtocol.SERVERIP)) {
            // The dialog appears, RecordOnOff goes out after 1.5 s and the list request after 2 s,
            // so the record command always precedes the list request. The dialog is closed by
            // checkUpdate, not by the list arriving.
            FilListDialog();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    RecordOnOff();
                }

            }, 1500);

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    FileList(up_down_flag);
                }
            }, 2000);

        } else {
            String message = getResources().getString(R.string.wifi_connection_required);
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
        // The delayed runnables above run only after this method returns, so marItem and
        // mMyAdapte, created below, exist by the time FileList clears the list.
        mListView = (ListView)mView.findViewById(R.id.moreList);

        marItem = new ArrayList<MyItem>();
        mLockListView = true;
        mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMyAdapte = new MyListAdapter(getContext(), R.layout.activity_fileviewblackboc_item, marItem);
        mListView.setAdapter(mMyAdapte);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                Object item = parent.getAdapter().getItem(position);
                int file_pos;

                // When file_flag is 1, the list is reversed, so the position is mirrored back to
                // the device's index: with 10 files, row 0 becomes index 9 and row 9 becomes index
                // 0.
                if (file_flag == 1) {
                    file_pos = total_filecount-1-position;
                } else {
                    file_pos = position;
                }
                file_vo = (String) item;
                // Reads single characters of the name-plus-channel string from getItem: index 16
                // is passed on as file_stae, and index 21 picks the path below. A string shorter
                // than 22 characters throws StringIndexOutOfBoundsException.
                String file_stae = file_vo.substring(16, 17);
                String file_ch = file_vo.substring(21, 22);

                // A "2" offers a front or rear camera choice in SetupList; any other value plays
                // channel 0 directly.
                if (file_ch.equals("2")) {
                    SetupList(file_stae, 1, file_pos);

                } else {
                    Intent intent = new Intent(getContext(), MainFileFreeView.class);
                    intent.putExtra("file_index", file_pos);
                    intent.putExtra("file_stae", file_stae);
                    intent.putExtra("file_ch", 0);
                    startActivity(intent);
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The sort button on MainFileListView_blackbox1 is disabled while the list is
                // dragged or flinging and re-enabled once scrolling stops.
                switch (scrollState)
                {
                    case SCROLL_STATE_TOUCH_SCROLL:
                        MainFileListView_blackbox1.btn_descend.setEnabled(false);
                        break;

                    case SCROLL_STATE_FLING:
                        MainFileListView_blackbox1.btn_descend.setEnabled(false);
                        break;

                    case SCROLL_STATE_IDLE:
                        MainFileListView_blackbox1.btn_descend.setEnabled(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    /**
     * Public entry that forwards to addItems. Like addItems, it needs marItem and mMyAdapte to
     * have been created by onCreateView.
     */
    public static void liststart(String file_name, int file_ch,  int order) {

        addItems(file_name, file_ch, order);
    }
    /**
     * One list row. sCustId is the displayed file name, sCustId2 is the channel as text, and order
     * is the sort key used when file_flag is non-zero.
     */
    public static class MyItem {
        int order;
        String sCustId;
        String sCustId2;
        MyItem(String sCustId, String sCustId2, int order) {
            this.order = order;
            this.sCustId = sCustId;
            this.sCustId2 = sCustId2;
        }
    }

    /**
     * Builds and adds one row 100 ms later on the Looper of the calling thread, so the caller
     * needs a prepared Looper, and the list and adapter are changed only inside the posted
     * runnable.
     */
    public static void addItems(final String file_name, final int file_ch, final int order){
        mLockListView = true;
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                items = new MyItem(file_name, String.valueOf(file_ch), order);

                marItem.add(items);

                // With file_flag non-zero, the list is sorted by ascending order and then reversed
                // after every insert, so it stays in descending order: orders 3, 1 and 2 end up as
                // 3, 2, 1. With 0, rows stay in arrival order.
                if (file_flag !=0) {
                    Collections.sort(marItem, myComparator);
                    Collections.reverse(marItem);
                }

                flag_count=(flag_count+1);
                mMyAdapte.notifyDataSetChanged();
                mLockListView = false;
            }
        };

        new Handler().postDelayed(r, 100);
    }

    /**
     * Orders rows by their int order field, using comparisons instead of subtraction so that
     * extreme values cannot overflow; equal orders compare as 0.
     */
    private static final Comparator<MyItem> myComparator = new Comparator<MyItem>() {
        private final Collator collator = Collator.getInstance();
        public int compare(MyItem object1, MyItem object2) {
            int result=0;
            if(object1.order < object2.order)
                result = -1;
            else if(object1.order > object2.order)
                result = 1;
            return result;
        }
    };

    /**
     * Adapter over the shared marItem list. Besides building rows, it keeps total_filecount
     * current and wires each row's send button to the download dialogs.
     */
    class MyListAdapter extends BaseAdapter {
        Context cContext;
        LayoutInflater lInflater;
        ArrayList<MyItem> alSrc;
        int layout;

        public MyListAdapter(Context context, int alayout, ArrayList<MyItem> aSrc) {
            cContext = context;
            lInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            alSrc = aSrc;
            layout = alayout;
        }

        @Override
        public int getCount() {
            return alSrc.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns file name and channel joined as one string, which the row click handler
            // slices by index.
            return alSrc.get(position).sCustId+alSrc.get(position).sCustId2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = lInflater.inflate(layout, parent, false);
            }
            ((TextView) view.findViewById(R.id.tvCoustId)).setText(alSrc.get(pos).sCustId);

            ((TextView) view.findViewById(R.id.tvCoustId2)).setText(alSrc.get(pos).sCustId2);
            // The channel is stored in the row but hidden; only getItem and the send button use
            // it.
            view.findViewById(R.id.tvCoustId2).setVisibility(View.GONE);

            // This runs on every bind, so total_filecount matches the list size only after at
            // least one row has been drawn since the last change.
            total_filecount = (alSrc.size()) ;

            ((Button) view.findViewById(R.id.sendBtn)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    down_pos = pos;

                    // The same mirroring as the row click: with 8 files, pos 2 becomes index 5
                    // when file_flag is 1.
                    if (file_flag == 1) {
                        down_pos = total_filecount-1-down_pos;
                    }

                    String file_down = alSrc.get(pos).sCustId;
                    String file_down2 = alSrc.get(pos).sCustId2;

                    // Names shorter than 18 characters throw here. SetupDownList and
                    // SetupDownList2 then shorten this root to 17 characters.
                    String fileroot =  file_down.substring(0,18);

                    // Channel "2" offers front and rear cameras; any other channel offers the
                    // front camera only.
                    if(file_down2.equals("2")){
                        SetupDownList(fileroot, 1,down_pos);

                    }else{
                        SetupDownList2(fileroot, 0, down_pos);
                    }
                }
            });
            return view;
        }
    }

    /**
     * Static sort mode, read by addItems and by both position mirrors; only FileList sets it.
     */
    static int file_flag;
    /**
     * Resets the list and asks the device for file list index 1 through MainProtocol.send.
     */
    public void FileList(int file_flag){
        MainProtocol.CNSSimpleIndex fileIndex = new MainProtocol.CNSSimpleIndex();
        fileIndex.setIndex(1);
        // The parameter hides the static field, so this.file_flag is the only way the static field
        // gets set here.
        this.file_flag= file_flag;

        // Cleared before the request so the reply rebuilds the list instead of appending to old
        // rows.
        marItem.clear();

        MainProtocol.send(MainProtocol.NAT_CMD_GET_FILE_LIST3, fileIndex.getBytes(), MainProtocol.ACTIVITY_ID_FILELIST_EVENT);
    }

    /**
     * Counts seconds in the background and closes the list-loading dialog at the fifth second.
     * Exceptions, including interruption, end the count silently.
     */
    private Thread checkUpdate = new Thread() {
        @Override
        public void run() {
            try {
                // time_sec takes the values 1 through 6. The dialog is dismissed at 5 and again at
                // 6, and the loop ends after 6, so the thread lives about six seconds.
                while (time_sec <= 5) {
                    sleep(1000);
                    time_sec++;
                    if (time_sec >= 5 && mProgressDialog2 !=null) {
                        mProgressDialog2.dismiss();

                    }
                }
            } catch (Exception ex) {}
        }
    };

    /**
     * Builds a 13-byte command frame: head byte, two command bytes, byte 3 fixed at 0x04, seven
     * zero bytes, EXT at index 11 and a checksum at index 12. It is written straight to
     * MainProtocol's shared output stream, and write errors are only printed.
     */
    public void RecordOnOff(){
        byte[] package_buf = new byte[256];
        package_buf[0] = MainProtocol.HEAD_PHONE;
        package_buf[1] = (byte) MainProtocol.NAT_CMD_RECORD_ON_OFF;
        package_buf[2] = (byte) MainProtocol.NAT_CMD_RECORD_ON_OFF2;
        package_buf[3] = (byte) 0x04;
        package_buf[4] = (byte) 0x00;
        package_buf[5] = (byte) 0x00;
        package_buf[6] = (byte) 0x00;
        package_buf[7] = (byte) 0x00;
        package_buf[8] = (byte) 0x00;
        package_buf[9] = (byte) 0x00;
        package_buf[10] = (byte) 0x00;
        package_buf[11] = MainProtocol.EXT;
        package_buf[12] = package_buf[0];

        // Index 12 starts as byte 0 and is XORed with bytes 1 to 11, so the checksum is the XOR of
        // every byte before it.
        for (int i = 1; i < 12; i++)
            package_buf[12] ^= package_buf[i];

        try {
            MainProtocol.m_out_stream.write(package_buf, 0, 13);
            MainProtocol.m_out_stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 21-byte frame asking the device to send file idxF on camera file_csh. Only the
     * 4-byte index and the channel byte vary between calls.
     */
    public void Filedown(int idxF, int file_csh){
        int idx = 0;

        byte[] package_buf = new byte[256];
        package_buf[idx++] = MainProtocol.HEAD_PHONE;
        package_buf[idx++] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_FILE_TRANS_START;
        package_buf[idx++] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_FILE_TRANS_START2;
        package_buf[idx++] = (byte) 0x0C;
        package_buf[idx++] = (byte) 0x00;
        package_buf[idx++] = (byte) 0x00;
        package_buf[idx++] = (byte) 0x00;
        package_buf[idx++] = (byte) 0x01;
        package_buf[idx++] = (byte) 0x00;
        package_buf[idx++] = (byte) 0x00;
        package_buf[idx++] = (byte) 0x00;
        // The index is written low byte first: 258 becomes 0x02, 0x01, 0x00, 0x00.
        package_buf[idx++] = (byte) (idxF & 0xff);
        package_buf[idx++] = (byte) ((idxF >> 8) & 0xFF);
        package_buf[idx++] = (byte) ((idxF >> 16) & 0xFF);
        package_buf[idx++] = (byte) ((idxF >> 24) & 0xFF);
        package_buf[idx++] = (byte) file_csh;
        package_buf[idx++] = (byte) 0x00;
        package_buf[idx++] = (byte) 0x00;
        package_buf[idx++] = (byte) 0x00;
        package_buf[idx++] = MainProtocol.EXT;             		//ETX
        package_buf[idx++] = package_buf[0];

        // After the last write, idx is 21. The checksum sits at index 20, starts as byte 0 and
        // takes bytes 1 through 19, so it covers everything before it.
        for (int i = 1; i < idx-1; i++)
            package_buf[idx-1] ^= package_buf[i];

        try {
            MainProtocol.m_out_stream.write(package_buf, 0, idx);
            MainProtocol.m_out_stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers front or rear playback and opens MainFileFreeView with file_ch 0 or 1 for the chosen
     * entry. The dialog is built on MainActivity.context, not on this fragment's context.
     */
    public void SetupList(final String file_stae, int channel, final int file_pos) {
        AlertDialog.Builder builder;
        String title = getResources().getString(R.string.file_playback_title);
        String[] data = new String[2];
        data[0] = mContext.getResources().getString(R.string.blackbox_camera_front);
        data[1] = mContext.getResources().getString(R.string.blackbox_camera_rear);

        builder = new AlertDialog.Builder(MainActivity.context);
        builder.setTitle(title).setIcon(R.drawable.ic_launcher).setItems(data,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        switch (position) {
                            case 0: {
                                Intent intent = new Intent(getContext(), MainFileFreeView.class);
                                intent.putExtra("file_index", file_pos);
                                intent.putExtra("file_stae", file_stae);
                                intent.putExtra("file_ch", 0);
                                startActivity(intent);
                                break;
                            }

                            case 1: {
                                Intent intent = new Intent(getContext(), MainFileFreeView.class);
                                intent.putExtra("file_index", file_pos);
                                intent.putExtra("file_stae", file_stae);
                                intent.putExtra("file_ch", 1);
                                startActivity(intent);
                                break;
                            }
                        }
                    }
                }).show();

    }

    /**
     * Two-camera download: the choice fixes both the channel sent in Filedown and the suffix, "A"
     * for front or "B" for rear, added to the saved file name.
     */
    public void SetupDownList(String s, int channel, final int file_pos) {
        AlertDialog.Builder builder;

        // Keeps 17 characters of the 18-character root received from the send button, so the saved
        // name is these 17 characters plus one letter.
        final String fileroot =s.substring(0,17);

        String title = mContext.getResources().getString(R.string.file_download_title);
        String[] data = new String[2];
        data[0] = mContext.getResources().getString(R.string.blackbox_camera_front);
        data[1] = mContext.getResources().getString(R.string.blackbox_camera_rear);

        builder = new AlertDialog.Builder(MainActivity.context);
        builder.setTitle(title).setIcon(R.drawable.ic_launcher).setItems(data,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        switch (position) {
                            case 0: {
                                // The order is: progress dialog now, the Filedown request on the
                                // shared stream after 1 s, then the data sockets after 4 s. The
                                // device therefore gets the request about 3 s before TCPclient
                                // connects.
                                FileDownDialog();

                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        Filedown(file_pos, 0);
                                    }

                                }, 1000);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on a new thread because TCPclient blocks on socket
                                        // reads until the transfer ends.
                                        TCPclient pclient = new TCPclient(fileroot + "A" , 0);
                                        new Thread(pclient).start();
                                    }

                                }, 4000);
                                break;
                            }
                            case 1: {
                                FileDownDialog();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Filedown(file_pos, 1);
                                    }

                                }, 1000);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        TCPclient pclient = new TCPclient(fileroot + "B", 1);
                                        new Thread(pclient).start();
                                    }

                                }, 4000);
                                break;
                            }
                        }
                    }
                }).show();
    }

    /**
     * Front-only download. The sole caller passes 0 as file_csh, so the request and TCPclient both
     * use channel 0, and the file name gets the suffix "A".
     */
    public void SetupDownList2(String s, final int file_csh, final int file_pos) {
        AlertDialog.Builder builder;
        final String fileroot =s.substring(0,17);

        String title = mContext.getResources().getString(R.string.file_download_title);
        String[] data = new String[1];
        data[0] = mContext.getResources().getString(R.string.blackbox_camera_front);

        builder = new AlertDialog.Builder(MainActivity.context);
        builder.setTitle(title).setIcon(R.drawable.ic_launcher).setItems(data,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        switch (position) {
                            case 0: {
                                FileDownDialog();

                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        Filedown(file_pos, 0);
                                    }

                                }, 1000);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        TCPclient pclient = new TCPclient(fileroot + "A", file_csh);
                                        new Thread(pclient).start();
                                    }

                                }, 4000);
                                break;
                            }
                        }
                    }
                }).show();
    }

    /**
     * Checks for null and for showing, so it is harmless when the download dialog was never
     * created or has already closed.
     */
    public void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    /**
     * Posts to the UI thread because it can be called from any thread. mProgressDialog is assigned
     * only when that runnable runs, so it can still be null just after this returns.
     */
    public void FileDownDialog() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String str = mContext.getResources().getString(R.string.file_downloading);
                mProgressDialog = ProgressDialog.show(MainActivity.context, "", str, true);
            }
        });
    }

    /**
     * Shows the indeterminate list-loading dialog on the UI thread and stores it in the static
     * mProgressDialog2, which checkUpdate closes.
     */
    public void FilListDialog() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String str = getResources().getString(R.string.file_list_loading);
                mProgressDialog2 = ProgressDialog.show(MainActivity.context, "", str, true);
            }
        });
    }

    /**
     * Downloads one recording: video from FILEDOWNPORT and, in parallel, audio from AUDIOPORT,
     * then merges them with MainMP4Parser into MEDIASTORE_FILE_PATH_EVENT and removes the
     * intermediate files.
     */
    private class TCPclient implements Runnable {
        private String filename;
        private int file_ch;

        public TCPclient(String filename1, int file_ch1){
            filename = filename1;
            file_ch = file_ch1;
        }

        @Override
        public void run() {
            try {
                final File sdcard = Environment.getExternalStorageDirectory();

                // The video socket connects first; if it fails, the audio thread is never started
                // and the outer catch reports the error.
                Socket socket = new Socket(MainProtocol.SERVERIP, MainProtocol.FILEDOWNPORT);
                TCPclient_audio audioClient = new TCPclient_audio(filename, file_ch);
                Thread audioThread = new Thread(audioClient);
                audioThread.start();

                try {
                    in = socket.getInputStream();
                    // The raw video goes into the event folder under the name built by the
                    // download dialog, for example the 17-character root plus "A".
                    out = new FileOutputStream(sdcard + MainProtocol.EXTERNAL_FILE_PATH_EVENT + filename);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out);

                    int readSize = 0;
                    byte[] buffer = new byte[4096];

                    // Copies 4096-byte chunks until read returns -1, that is, until the device
                    // closes the stream; each chunk is flushed to the file as it arrives.
                    while ((readSize = in.read(buffer, 0, buffer.length)) != -1) {
                        bufferedOutputStream.write(buffer, 0, readSize);
                        bufferedOutputStream.flush();
                    }
                    bufferedOutputStream.close();
                    out.close();
                    // The parser reads the .pcm once the audio thread has written all of it; a
                    // failed audio transfer fails the download.
                    audioThread.join();
                    if (audioClient.error != null) throw audioClient.error;

                    // Runs only after both the video file and the .pcm file are complete, passing
                    // the channel and name on to the parser.
                    MainMP4Parser.MP4Parser(getContext(), sdcard + MainProtocol.EXTERNAL_FILE_PATH_EVENT + filename, sdcard + MainProtocol.EXTERNAL_FILE_PATH_EVENT + filename+MainProtocol.EXT_PCM, file_ch, filename, MainProtocol.MEDIASTORE_FILE_PATH_EVENT);

                    File mp4_fileName = new File(sdcard + MainProtocol.EXTERNAL_FILE_PATH_EVENT + filename);
                    File pcm_fileName = new File(sdcard + MainProtocol.EXTERNAL_FILE_PATH_EVENT + filename+MainProtocol.EXT_PCM);
                    File aac_fileName = new File(sdcard + MainProtocol.EXTERNAL_FILE_PATH_EVENT + filename+MainProtocol.EXT_AAC);

                    // The raw video, the .pcm and the .aac of the same base name are deleted after
                    // parsing.
                    mp4_fileName.delete();
                    pcm_fileName.delete();
                    aac_fileName.delete();

                    mProgressDialog.dismiss();
                    String[] displayAlertMsg = new String[2];
                    displayAlertMsg[0] = mContext.getResources().getString(R.string.file_download_title2);
                    displayAlertMsg[1] = mContext.getResources().getString(R.string.file_download_complete);
                    // The alert must be shown on the main thread, so the strings travel in a
                    // Message to displayAlertHandler, which uses the main Looper.
                    Message msgAlert = displayAlertHandler.obtainMessage();
                    msgAlert.obj = displayAlertMsg;
                    displayAlertHandler.sendMessage(msgAlert);

                } catch (Exception e) {
                    // Any failure inside the transfer, including an audio error rethrown after
                    // join, removes whichever of the three files exist before reporting.
                    dismissProgress();

                    File mp4_fileName = new File(sdcard + MainProtocol.EXTERNAL_FILE_PATH_EVENT + filename);
                    File pcm_fileName = new File(sdcard + MainProtocol.EXTERNAL_FILE_PATH_EVENT + filename+MainProtocol.EXT_PCM);
                    File aac_fileName = new File(sdcard + MainProtocol.EXTERNAL_FILE_PATH_EVENT + filename+MainProtocol.EXT_AAC);

                    if(mp4_fileName.exists())
                        mp4_fileName.delete();
                    if(pcm_fileName.exists())
                        pcm_fileName.delete();
                    if(aac_fileName.exists())
                        aac_fileName.delete();
                    String[] displayAlertMsg = new String[2];
                    displayAlertMsg[0] = mContext.getResources().getString(R.string.file_download_title2);
                    displayAlertMsg[1] = mContext.getResources().getString(R.string.file_download_error);
                    // This handler leads to displayFileDownAlert, whose confirm button restarts
                    // MainActivity and kills the process, so a failed download ends the app
                    // session.
                    Message msgAlert = displayAlertFileDownFailHandler.obtainMessage();
                    msgAlert.obj = displayAlertMsg;
                    displayAlertFileDownFailHandler.sendMessage(msgAlert);

                } finally {
                    // Runs on success and on failure. out was already closed on the success path,
                    // and closing a FileOutputStream twice has no further effect.
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    socket.close();
                }
            } catch (Exception e) {
                dismissProgress();
                String[] displayAlertMsg = new String[2];
                displayAlertMsg[0] = mContext.getResources().getString(R.string.file_download_title2);
                displayAlertMsg[1] = mContext.getResources().getString(R.string.file_download_error);
                Message msgAlert = displayAlertFileDownFailHandler.obtainMessage();
                msgAlert.obj = displayAlertMsg;
                displayAlertFileDownFailHandler.sendMessage(msgAlert);
            }
        }
    }

    /**
     * Copies the audio stream into the .pcm file beside the video. It never reports to the user
     * itself; the video thread checks error after join.
     */
    private class TCPclient_audio implements Runnable {
        private String filename;
        private int file_ch;
        private Exception error; // why the audio failed, for the video thread

        public TCPclient_audio(String filename1, int file_ch1){
            filename = filename1;
            file_ch = file_ch1;
        }

        @Override
        public void run() {
            try {
                final File sdcard = Environment.getExternalStorageDirectory();

                // Connects separately to AUDIOPORT; a connect failure lands in the outer catch and
                // is kept in error.
                Socket socket = new Socket(MainProtocol.SERVERIP, MainProtocol.AUDIOPORT);

                // An error here is kept in error, and the video thread then fails the download.
                try {
                    in_audio = socket.getInputStream();
                    out_audio = new FileOutputStream(sdcard + MainProtocol.EXTERNAL_FILE_PATH_EVENT + filename+MainProtocol.EXT_PCM);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out_audio);

                    int readSize = 0;
                    byte[] buffer = new byte[2048];

                    // Same copy loop as the video side but with 2048-byte chunks, ending when the
                    // device closes the audio stream.
                    while ((readSize = in_audio.read(buffer, 0, buffer.length)) != -1) {
                        bufferedOutputStream.write(buffer, 0, readSize);
                        bufferedOutputStream.flush();
                    }
                    bufferedOutputStream.close();
                    out_audio.close();

                } catch (Exception e) {
                    // Read by TCPclient only after audioThread.join(), and join makes this write
                    // visible to that thread.
                    error = e;
                } finally {
                    if (out_audio != null) out_audio.close();
                    socket.close();
                }
            } catch (Exception e) {
                error = e;
            }
        }
    }

    /**
     * Back asks for confirmation before exit; Home kills the process at once without notifying the
     * device.
     */
    public void myOnKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String str_title = getResources().getString(R.string.app_exit);
            String str_msg = getResources().getString(R.string.app_exit_quest);
            String str_yes = getResources().getString(R.string.action_yes);
            String str_no = getResources().getString(R.string.action_no);

            new AlertDialog.Builder(MainActivity.context)
                    .setTitle(str_title)
                    .setMessage(str_msg)
                    .setPositiveButton(str_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            MainProtocol.CNSSimpleIndex backCamIdx = new MainProtocol.CNSSimpleIndex();
                            backCamIdx.setIndex(0);
                            // The state command goes out before the socket and streams are closed,
                            // since it travels on that same connection.
                            MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, backCamIdx.getBytes(), -1);
                            try {
                                if (MainProtocol.mSock != null) {
                                    MainProtocol.mSock.close();
                                    MainProtocol.m_out_stream.close();
                                    MainProtocol.m_in_stream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Waits 100 ms after closing the connection, then turns Wi-Fi off
                            // before the process is killed.
                            SystemClock.sleep(100);
                            if (wifiManager != null && wifiManager.isWifiEnabled())
                                wifiManager.setWifiEnabled(false);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .setNegativeButton(str_no, null)
                    .show();
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Non-cancelable information alert whose confirm button only closes it; it is built on
     * MainActivity.context.
     */
    public void displayInfoAlert(String strTitle, String strMsg) {
        String strConfirm = MainActivity.context.getResources().getString(R.string.action_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
        builder.setMessage(strMsg).setCancelable(false)
                .setPositiveButton(strConfirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.setTitle(strTitle);
        alert.setIcon(R.drawable.ic_launcher);
        alert.show();
    }

    /**
     * Bound to the main Looper so background threads can trigger the success alert; msg.obj must
     * be a String array holding a title and a message.
     */
    Handler displayAlertHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            String[] displayAlertMsg = (String[]) inputMessage.obj;
            displayInfoAlert(displayAlertMsg[0], displayAlertMsg[1]);
        }
    };

    /**
     * Failure alert; its confirm button restarts MainActivity, finishes the host activity, closes
     * MainProtocol's socket and streams if a socket exists, and then kills the process.
     */
    public void displayFileDownAlert(String strTitle, String strMsg) {
        String strConfirm = MainActivity.context.getResources().getString(R.string.action_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
        builder.setMessage(strMsg).setCancelable(false)
                .setPositiveButton(strConfirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent networkIntent=new Intent(mContext, MainActivity.class);
                        mContext.startActivity(networkIntent);
                        getActivity().finish();
                        if (MainProtocol.mSock != null) {
                            try {
                                MainProtocol.mSock.close();
                                MainProtocol.m_out_stream.close();
                                MainProtocol.m_in_stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                });

        AlertDialog alert = builder.create();
        alert.setTitle(strTitle);
        alert.setIcon(R.drawable.ic_launcher);
        alert.show();
    }

    /**
     * Bound to the main Looper for the download failure paths; msg.obj must hold a title and a
     * message as a String array.
     */
    Handler displayAlertFileDownFailHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            String[] displayAlertMsg = (String[]) inputMessage.obj;
            displayFileDownAlert(displayAlertMsg[0], displayAlertMsg[1]);
        }
    };

    private native static int[] naGetVideoRes();
    private native static int naSetSurface(Surface surface);
    private native static int naFileAvi();
    private native static int naIsFirstFrameReceived();
    private native static int naPrepare(String filePath, String path, int channel);
    private native static int naInit(String url, String path, String fileName, int filesize);
    private native static int naSetup(int imageWidth, int imageHeight);
    private native static int naPlay();
    private native static int renderFrame(Bitmap bitmap);
    private native static void naStop();

    static {
        // The libraries load once, when the class is first initialized; if any is missing,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be initialized.
        System.loadLibrary("avutil-54");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swresample-1");
        System.loadLibrary("swscale-3");
        System.loadLibrary("tutorial02");
    }
}
