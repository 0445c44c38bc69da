/*
 * Lists the recordings of one type (normal, event or park) held by a camera device reached over
 * Wi-Fi, and lets the user preview or download them. onCreateView picks the storage paths and
 * record type from the "Fragment" argument and checks that the Wi-Fi gateway equals
 * MainProtocol.SERVERIP. If it does, it shows a loading dialog and, after short delays, sends a
 * record command and a file-list request. Entries handed to the static liststart go through
 * addItems into the list that MyListAdapter shows. Tapping a row opens MainFileFreeView for
 * preview, and the row button opens a channel menu that leads to requestDownload. TCPclient then
 * fetches the video while TCPClientAudio fetches the audio on a second socket, and both files are
 * passed to MainMP4Parser before the temporary files are deleted. Many fields are static, so the
 * list, adapter and dialogs belong to whichever instance last ran onCreateView.
 */
package com.lanrinex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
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

public class MainFileListView_blackbox2 extends Fragment {
    /**
     * Dialog id that onCreateDialog answers with the horizontal download progress dialog.
     */
    static final int PROGRESS_DIALOG = 0;
    public static ListView mListView;
    private LayoutInflater mInflater;

/**
 * Set true when addItems queues an item and false once the queued runnable has added it.
 */
private static boolean mLockListView;
    public static MainFileListView_blackbox2 activity;
    /**
     * Loading dialog shown by FilListDialog; static so the checkUpdate thread can dismiss it after
     * about 5 seconds.
     */
    public static ProgressDialog mProgressDialog2;
    /**
     * Seconds counted by checkUpdate; its loop ends once the value passes 5.
     */
    int time_sec=0;
    private static Context mContext;

    /**
     * ProgressThread reports this value as the current progress total on every tick.
     */
    int max_downfilesize=0;
    /**
     * Set from the transfer-start response in onReceive; used as the progress dialog maximum and
     * as the threshold at which the handler stops ProgressThread.
     */
    static int max_filesize;
    int total=0;


    View mView;
    /**
     * Index of the row whose download button was tapped, mirrored from the other end of the list
     * when file_flag is 1.
     */
    int down_pos=0;
    /**
     * Reset to 1 in onCreateView and incremented once for each item that addItems adds.
     */
    static int flag_count=1;
    /**
     * Sort mode copied from up_down_flag by FileList. Any non-zero value makes addItems keep the
     * list in descending order, and the value 1 also makes the click handlers mirror the position
     * with total_filecount - 1 - position.
     */
    static int file_flag=0;
    /**
     * Text of the tapped row as returned by the adapter's getItem: the item name followed by its
     * channel text.
     */
    String file_vo;
    public String mediaStoreFilePath; // (subFragment 에 따라 설정) ex) Movies/talbelor/Normal/
    public String externalFilePath;   // (subFragment 에 따라 설정) ex) /talbelor/NORMAL/
    public String mRecordType; // (subFragment 에 따라 설정) ex) normal, event, park

    public static TextView tvCustId2;
    public static ArrayList<MyItem> marItem;
    /**
     * Read from the "save_edit" preferences in onCreateView; 0 selects the "up" sort-button images
     * and any other value selects the "down" images.
     */
    int up_down_flag=0; // flag for up <-> down

    ProgressDialog progressDialog;

    ProgressThread progressThread;
    private ProgressDialog mProgressDialog;


    /**
     * Row count refreshed in getView and used to mirror positions when file_flag is 1.
     */
    int total_filecount ;
    private Handler mHandler;
    /**
     * Locale country code, used only to choose which language variant of the sort-button image is
     * shown.
     */
    private String country;
    /**
     * First 17 characters of the chosen row's name, set by the download menus. TCPclient adds the
     * "A" or "B" letter to it to form the local file name.
     */
    private String m_fileroot;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 넘어온 데이터 받기
        Bundle extra = getArguments();
        // If the argument is none of the three values below, the paths and mRecordType stay null,
        // and FileList then sends no list request.
        String whichFragment = extra.getString("Fragment");

        if ("normal".equals(whichFragment)){
            mediaStoreFilePath = MainProtocol.MEDIASTORE_FILE_PATH_NORMAL;
            externalFilePath   = MainProtocol.EXTERNAL_FILE_PATH_NORMAL;
            mRecordType = "normal";
        }
        else if ("event".equals(whichFragment)){
            mediaStoreFilePath = MainProtocol.MEDIASTORE_FILE_PATH_EVENT;
            externalFilePath   = MainProtocol.EXTERNAL_FILE_PATH_EVENT;
            mRecordType = "event";
        }
        else if ("park".equals(whichFragment)) {
            mediaStoreFilePath = MainProtocol.MEDIASTORE_FILE_PATH_PARK;
            externalFilePath   = MainProtocol.EXTERNAL_FILE_PATH_PARK;
            mRecordType = "park";
        }

        // Publishes this instance through the static field, which replaces any earlier instance.
        activity = this;
        MainActivity.currentclassNum = 6;
        getActivity().setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        mView = inflater.inflate(R.layout.activity_filelistviewblackbox2, container, false);
        // Stored statically because the static paths and the background download threads read
        // resources through it.
        mContext = this.getContext();
        // permitAll turns off StrictMode checks for this thread, so disk or network work on the
        // main thread is not flagged.
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // SDK 29 미만에서 external storage 사용 준비
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            String ext = Environment.getExternalStorageState();

            if(ext.equals(Environment.MEDIA_MOUNTED)) {
                // The folder is the public Movies directory plus externalFilePath; it is created
                // when missing, and the result of mkdirs is not checked.
                final String userRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + externalFilePath;
                File pathFile = new File(userRoot);
                if (!pathFile.exists()) {
                    pathFile.mkdirs();
                }
            }
        }

        //============================
        // country
        country = this.getResources().getConfiguration().locale.getCountry();
        // variable for ascending, descending
        SharedPreferences prefs = getActivity().getSharedPreferences("save_edit", Context.MODE_PRIVATE);
        if(prefs != null) {
            // Falls back to 0 (the "up" order) when the key has never been saved.
            up_down_flag = prefs.getInt("save_edit", 0);
        }

        // The KR or English image is set first, and the later TW/HK/CN, VN and JP checks overwrite
        // it. For country "JP", the button first gets updown_up_eng and then updown_up_ja. The
        // button is a static field of MainFileListView_blackbox1.
        if(up_down_flag == 0) {
            if(country.equals("KR")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up);
            }
            else {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_eng);
            }

            if(country.equals("TW") || country.equals("HK") || country.equals("CN")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_chn);
            }
            if(country.equals("VN")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_viet);
            }

            if(country.equals("JP")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_ja);
            }

        }
        else
        {
            if(country.equals("KR")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down);
            }
            else{
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_eng);
            }
            if(country.equals("TW") || country.equals("HK") || country.equals("CN")){
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_chn);
            }

            if(country.equals("VN")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_viet);
            }

            if(country.equals("JP")) {
                MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_ja);
            }

        }
        // closes the file list loading dialog after about 5 seconds
        if (checkUpdate.getState() == Thread.State.NEW) {
            checkUpdate.start();
        }
        flag_count=1;
        tvCustId2 = (TextView) mView.findViewById(R.id.tvCoustId2);
        MainFreeView.freeviewstop_flag=1;
        WifiManager wifiMgr = (WifiManager)this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
        int gateway = dhcpInfo.gateway;
        // The DHCP gateway int keeps the first octet in its lowest byte, so the bytes are printed
        // from low to high to build the dotted string.
        String gatewayAddress = String.format("%d.%d.%d.%d", (gateway & 0xff), (gateway >> 8 & 0xff), (gateway >> 16 & 0xff), (gateway >> 24 & 0xff));

        // request the file list only when connected to the device's Wi-Fi
        if(gatewayAddress.equals(MainProtocol.SERVERIP) ) {
            FilListDialog();
            // Timeline on the main looper: the loading dialog appears now, the record command goes
            // out at 1.5 s, and the file-list request goes out at 2 s.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainProtocol.sendCommandRecordOnOff();
                }
            }, 1500);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This runs after onCreateView has returned, so marItem and the adapter
                    // created below already exist when FileList clears the list.
                    FileList(up_down_flag, mRecordType);
                }
            }, 2000);
        }else{
            String message = getResources().getString(R.string.wifi_connection_required);
            Toast.makeText(this.getContext(), message, Toast.LENGTH_LONG).show();
        }

        mListView = (ListView) mView.findViewById(R.id.moreList);
        // A fresh list is created on each onCreateView, replacing the static list that addItems
        // writes to.
        marItem = new ArrayList<MyItem>();
        mLockListView = true;
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Static so the static addItems can notify it after each insertion.
        mMyAdapte = new MyListAdapter(this.getContext(),R.layout.activity_fileviewblackboc_item, marItem);
        mListView.setAdapter(mMyAdapte);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The visible position is mirrored only when file_flag is 1. With 10 rows, tapping
                // row 0 sends index 9 and tapping row 9 sends index 0.
                int pos;
                if (file_flag == 1)
                    pos = total_filecount -1 - position;
                else
                    pos = position;


                // getItem returns a String rather than a MyItem, so this cast relies on the
                // adapter building the row text.
                Object obj = parent.getAdapter().getItem(position);

                file_vo = (String) obj;
                // The character at index 16 is taken as the state and the one at index 21 as the
                // channel. The row text must be at least 22 characters long, or substring throws.
                String file_stae = file_vo.substring(16, 17);
                String file_ch= file_vo.substring(21, 22);

                // A channel of "2" offers a front or rear choice; any other value previews channel
                // 0 directly.
                if (file_ch.equals("2")) {
                    showPlayMenuChannel(file_stae, 1, pos);
                }
                else {
                    requestPreview(pos, file_stae, 0);
                }

            }
        });

        // The sort button is disabled while the list is being touched or flung and enabled again
        // once scrolling stops.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {

                switch (scrollState) {
                    case SCROLL_STATE_IDLE:


                        MainFileListView_blackbox1.btn_descend.setEnabled(true);
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:


                        MainFileListView_blackbox1.btn_descend.setEnabled(false);
                        break;
                    case SCROLL_STATE_FLING:

                        MainFileListView_blackbox1.btn_descend.setEnabled(false);
                        break;
                }// end switch
            }

            @Override

            public void onScroll(AbsListView view, int firstVisibleItem,

                                 int visibleItemCount, int totalItemCount) {



            }


        });

        return mView;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Called with each file list entry. file_ch becomes the item's channel text, and order is the
     * sort key used when file_flag is not 0.
     */
    public static void liststart(String file_name,int file_ch,int order){
        // Only forwards to addItems, which adds the entry on a later turn of the calling thread's
        // looper.
        addItems(file_name, file_ch,order);
    }

    /**
     * The constructor stores sCustId (the displayed name) and sCustId2 (the channel value as
     * text).
     */
    public static class MyItem {
        String sCustId = "";
        String sCustId2 = "";
        /**
         * Sort key that myComparator compares; addItems ignores it when file_flag is 0.
         */
        int order=0;
        MyItem(String sCustId,String sCustId2, int order) {
            this.order = order;
            this.sCustId = sCustId;
            this.sCustId2 = sCustId2;
        }
    }

    /**
     * alSrc is the same list object as marItem, so items added through addItems show up after
     * notifyDataSetChanged.
     */
    class MyListAdapter extends BaseAdapter {
        Context cContext;
        LayoutInflater lInflater;
        ArrayList<MyItem> alSrc;
        int layout;

        public MyListAdapter(Context context, int alayout,ArrayList<MyItem> aarSrc){
            cContext = context;
            lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            alSrc = aarSrc;
            layout = alayout;
        }

        @Override
        public int getCount() {
            return alSrc.size();
        }

        @Override
        public Object getItem(int position) {
            // Joins the name and the channel text. For a name N and channel 2, the result is N
            // followed by "2", and the click handler reads the channel back by its character
            // index.
            return alSrc.get(position).sCustId + alSrc.get(position).sCustId2;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View convertview, ViewGroup parent) {
            View view = convertview;
            // Recycled row views are reused and only re-inflated when the list supplies none.
            if (view == null)
                view = lInflater.inflate(layout, parent, false);

            ((TextView)view.findViewById(R.id.tvCoustId)).setText(alSrc.get(pos).sCustId);
            ((TextView)view.findViewById(R.id.tvCoustId2)).setText(alSrc.get(pos).sCustId2);


           // The channel text is set on the row but hidden; only the name is visible.
           view.findViewById(R.id.tvCoustId2).setVisibility(View.GONE);
            // Refreshed on every bind so the mirroring in both click paths uses the current size.
            total_filecount = alSrc.size();

            ((Button)view.findViewById(R.id.sendBtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    down_pos = pos;
                    if (file_flag == 1)
                        down_pos = total_filecount -1 - down_pos;


                    String Custid = alSrc.get(pos).sCustId;

                    String Custid2 = alSrc.get(pos).sCustId2;
                    // The name must be at least 18 characters long; the download menus trim this
                    // root further to 17.
                    String fileroot = Custid.substring(0,18);
                    // Channel text "2" opens the front/rear download menu; anything else opens the
                    // front-only menu with channel 0.
                    if (Custid2.equals("2")){
                        showDownloadMenuChannel2(fileroot, 1,down_pos);
                    }
                    else{
                        showDownloadMenuChannel1(fileroot, 0,down_pos);
                    }
                }
            });

            return view;
        }
    }

    /**
     * new Handler() binds to the looper of the calling thread and throws if that thread has none.
     * The 1 ms post moves the insertion, sorting and notify onto that looper instead of running
     * them inline.
     */
    public static void addItems(final String file_name, final int file_ch, final int order){
        mLockListView = true;
        Runnable addData = new Runnable() {
            public void run() {
                items = new MyItem(file_name, String.valueOf(file_ch),order);
                marItem.add(items);
                // With orders 1, 3, 2 the list becomes 1, 2, 3 after the sort and 3, 2, 1 after
                // the reverse, so the largest order ends up on top. The whole list is re-sorted on
                // every insertion.
                if (file_flag != 0) {
                    Collections.sort(marItem, myComparator);
                    Collections.reverse(marItem);
                }
                flag_count++;
                mMyAdapte.notifyDataSetChanged();
                mLockListView = false;
            }
        };
        new Handler().postDelayed(addData, 1);

    }

    static public MyItem items;
    static public MyListAdapter mMyAdapte;
    /**
     * Compares only the order field, returning -1, 0 or 1 for ascending order.
     */
    private static final Comparator<MyItem> myComparator = new Comparator<MyItem>() {
        private final Collator collator = Collator.getInstance();

        public int compare(MyItem object1, MyItem object2) {
            if (object1.order < object2.order)
                return -1;
            else if (object1.order > object2.order)
                return 1;
            else
                return 0;
        }
    };



    /**
     * Type codes sent to the device: 0 for normal, 1 for event, 2 for park; any other string sends
     * nothing.
     */
    public void FileList(int file_flag2,String Record_type){
        file_flag = file_flag2;
        // The adapter sees the emptied list on the next notifyDataSetChanged, which addItems
        // triggers.
        marItem.clear();
        mRecordType = Record_type;
        if (Record_type == "normal")
            MainProtocol.sendCommandFileList(0);
        else if (Record_type == "event")
            MainProtocol.sendCommandFileList(1);
        else if (Record_type == "park")
            MainProtocol.sendCommandFileList(2);
    }


    //--------------------------------------------------------------------------------------------
    //-- Channel 1,2
    //--------------------------------------------------------------------------------------------
    public void showPlayMenuChannel(String file_stae, final int channel, final int file_pos){

    final String title = getResources().getString(R.string.file_playback_title);
    final String action2 = mContext.getResources().getString(R.string.blackbox_camera_front);
    final String action1 = mContext.getResources().getString(R.string.blackbox_camera_rear);

    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
    final CharSequence[] titles = {action2, action1};
    builder.setTitle(title).setIcon(R.drawable.ic_launcher).setItems(titles, new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case 0:	// front
                    requestPreview(file_pos, file_stae, 0);
                    break;

                case 1:	// rear
                    requestPreview(file_pos, file_stae, 1);
                    break;
            }
        }
    }).show();
}

    /**
     * Front maps to channel 0 with file suffix "A", and rear maps to channel 1 with suffix "B".
     * The local file name is the 17-character root plus that letter.
     */
    public void showDownloadMenuChannel2(String fileroot, final int channel, final int file_pos){
        m_fileroot = fileroot.substring(0, 17);
        final String title = mContext.getResources().getString(R.string.file_download_title);
        final String action2 = mContext.getResources().getString(R.string.blackbox_camera_front);
        final String action1 = mContext.getResources().getString(R.string.blackbox_camera_rear);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
        final CharSequence[] titles = {action2, action1};
        builder.setTitle(title).setIcon(R.drawable.ic_launcher).setItems(titles, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:	// front
                        requestDownload(file_pos, 0, "A");
                        break;
                    case 1:	// rear
                        requestDownload(file_pos,1, "B");
                        break;
                }
            }
        }).show();
    }

    /**
     * Offers only the front camera, for rows whose channel text is not "2".
     */
    public void showDownloadMenuChannel1(String fileroot, final int channel, final int file_pos){
        m_fileroot = fileroot.substring(0, 17);
        final String title = mContext.getResources().getString(R.string.file_download_title);
        final String action2 = mContext.getResources().getString(R.string.blackbox_camera_front);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
        final CharSequence[] titles = {action2};
        builder.setTitle(title).setIcon(R.drawable.ic_launcher).setItems(titles, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:	// front
                        // channel is 0 from the caller, so this is the same channel 0 and "A" pair
                        // as the front choice in the two-channel menu.
                        requestDownload(file_pos, channel, "A");
                        break;
                }
            }
        }).show();
    }


    /**
     * Guards against the dialog not yet existing or already being closed, so the download error
     * paths can call it at any point.
     */
    public void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


    /**
     * Posted to the UI thread so it can be called from any thread; mProgressDialog is assigned
     * only when that runnable runs.
     */
    public void FileDownDialog() {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String fileDown = mContext.getResources().getString(R.string.file_downloading);
                mProgressDialog = ProgressDialog.show(MainActivity.context, "", fileDown, true);
            }
        });
    }

    /**
     * The dialog goes into the static mProgressDialog2, which checkUpdate dismisses.
     */
    public void FilListDialog() {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String Filelist = getResources().getString(R.string.file_list_loading);
                mProgressDialog2 = ProgressDialog.show(MainActivity.context, "", Filelist, true);
            }
        });
    }


    /**
     * Passes the row index, the state character and the channel to MainFileFreeView as extras.
     */
    private void requestPreview(final int index, final String state, final int channel){
        Intent intent = new Intent(this.getContext(), MainFileFreeView.class);
        intent.putExtra("file_index", index);
        intent.putExtra("file_stae", state);
        intent.putExtra("file_ch",channel);
        startActivity(intent);
    }


    /**
     * Timeline: the progress dialog appears now, the download command with type byte 0, 1 or 2
     * goes out at 1 s, and the TCP client thread starts at 4 s. If mRecordType matches none of the
     * types, no command is sent, but the client still starts.
     */
    private void requestDownload(final int index, final int channel, final String letter) {
        FileDownDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRecordType == "normal")
                    MainProtocol.sendCommandFileDownload(index, channel, (byte)0);
                else if (mRecordType == "event")
                    MainProtocol.sendCommandFileDownload(index, channel, (byte)1);
                else if (mRecordType == "park")
                    MainProtocol.sendCommandFileDownload(index, channel, (byte)2);
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // m_fileroot is read when this runs, 4 s after the tap. A second menu choice made
                // in between would change the name used here.
                TCPclient client = new TCPclient(m_fileroot + letter, channel);
                // The socket transfer runs on its own thread so the looper that posted it is not
                // blocked.
                Thread runThread = new Thread(client);
                runThread.start();
            }
        }, 4000);
    }



    /**
     * Bound to the main looper so the download threads can show alerts. msg.obj must be a String[]
     * with the title at index 0 and the message at index 1.
     */
    Handler displayAlertHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String contents[] = (String[]) msg.obj;
            displayInfoAlert(contents[0], contents[1]);
        }
    };

    /**
     * Same message layout as displayAlertHandler, but it leads to the failure alert, whose OK
     * button ends the process.
     */
    Handler displayAlertFileDownFailHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String contents[] = (String[]) msg.obj;
            displayFileDownAlert(contents[0], contents[1]);
        }
    };



    /**
     * Back asks for confirmation before shutting down, while Home kills the process at once.
     */
    public void myOnKeyDown(int keyCode) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            final String title = getResources().getString(R.string.app_exit);
            final String msg_eixt = getResources().getString(R.string.app_exit_quest);
            final String action_yes = getResources().getString(R.string.action_yes);
            final String action_no = getResources().getString(R.string.action_no);

            new AlertDialog.Builder(MainActivity.context).setTitle(title).setMessage(msg_eixt)
                    .setPositiveButton(action_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                            // tell the device the app is closing
                            MainProtocol.CNSSimpleIndex simpleIndex = new MainProtocol.CNSSimpleIndex();
                            simpleIndex.setIndex(0);
                            MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, simpleIndex.getBytes(), -1);

                            try {
                                // The streams are closed only when the socket exists, and an
                                // IOException on any close skips the closes after it.
                                if (MainProtocol.mSock != null) {
                                    MainProtocol.mSock.close();
                                    MainProtocol.m_out_stream.close();
                                    MainProtocol.m_in_stream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Blocks the UI thread for 100 ms after the sockets are closed and
                            // before Wi-Fi is switched off.
                            SystemClock.sleep(100);

                            if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
                                // On Android 10 and later, regular apps cannot toggle Wi-Fi this
                                // way; the call returns false and has no effect.
                                wifiMgr.setWifiEnabled(false);
                            }
                            // Ends the process whether or not the socket and Wi-Fi steps
                            // succeeded.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).setNegativeButton(action_no, null).show();
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Non-cancelable alert whose OK button only closes it.
     */
    public void displayInfoAlert(String title, String msg) {
        String ok = MainActivity.context.getResources().getString(R.string.action_confirm);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.context);
        dialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton(ok,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog alert = dialogBuilder.create();
        alert.setTitle(title);
        alert.setIcon(R.drawable.ic_launcher);
        alert.show();
    }



    /**
     * Pressing OK restarts MainActivity, finishes the host activity, closes the device socket and
     * then kills the process, so a failed download ends the app.
     */
    public void displayFileDownAlert(String title, String msg) {
        String ok = MainActivity.context.getResources().getString(R.string.action_confirm);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.context);
        dialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton(ok,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(mContext, MainActivity.class);
                mContext.startActivity(intent);
                getActivity().finish();


                // TCP client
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

        AlertDialog alert = dialogBuilder.create();
        alert.setTitle(title);
        alert.setIcon(R.drawable.ic_launcher);
        alert.show();
    }

    /**
     * Dismisses the loading dialog at 5 s and tries again at 6 s, when time_sec reaches 6 and the
     * loop ends. Any exception, including an interrupt, silently ends the thread.
     */
    private Thread checkUpdate = new Thread() {
        public void run() {
            try {
                while (time_sec <=5) {
                    Thread.sleep(1000);
                    time_sec++;
                    if(time_sec >=5) {
                        if(mProgressDialog2 != null)
                            mProgressDialog2.dismiss();
                    }
                }
            } catch (Exception e) {

            }
        }
    };


    /**
     * Only the transfer-start response is handled. It switches MainProtocol.targetActivity and
     * records the announced file size; any other protocol value is ignored.
     */
    public static void onReceive(int protocol, byte[] extra) {
        if ( protocol == MainProtocol.AW_IOTYPE_USER_IPCAM_FILE_TRANS_START_RESP){
            MainProtocol.targetActivity = MainProtocol.ACTIVITY_ID_SETTING;
            MainProtocol.CNSResultFileStart fileStart = new MainProtocol.CNSResultFileStart(extra);
            max_filesize = fileStart.getFileSize();
        }
        return;
    }


    /**
     * Builds a horizontal progress dialog scaled to max_filesize and starts a new ProgressThread
     * that feeds the handler below.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(MainActivity.context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("Loading...");
                progressThread = new ProgressThread(handler);
                progressDialog.setMax(max_filesize);
                progressThread.start();
                return progressDialog;

            default:
                return null;
        }
    }


    //--------------------------------------
    // updates the progress dialog from ProgressThread
    //--------------------------------------
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            total = msg.getData().getInt("total");

            progressDialog.setProgress(total);
            if (total >= max_filesize)
            {
                progressDialog.dismiss();
                progressThread.setState(ProgressThread.STATE_DONE);
            }
        }
    };



    /**
     * These native methods are resolved from the libraries loaded in the static block below.
     */
    private static native int naInit(String fileName,String audio_file,String filepath,int ch);
    private static native int[] naGetVideoRes();

    private static native int naPlay();
    private static native void naStop();
    private static native int naSetSurface(Surface surface);
    private static native int naPrepare(String FileName,String audio_file, int renderview);
    private static native int renderFrame(Bitmap bmp);
    private static native int naIsFirstFrameReceived();

    private static native int naFileAvi();
    private static native int naSetup(int width, int height);

    static {
        // Runs once, when the class is initialized; if any library is missing, loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("avutil-54");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swresample-1");
        System.loadLibrary("swscale-3");
        System.loadLibrary("tutorial02");
    }


    /**
     * Posts a progress message every 100 ms until setState(STATE_DONE) is called, which the
     * handler does once total reaches max_filesize.
     */
    private class ProgressThread extends Thread {
        // Class constants defining state of the thread
        final static int STATE_DONE = 0;
        final static int STATE_RUNNING = 1;

        Handler mHandler;
        int total;

        ProgressThread(Handler h) {
            mHandler = h;
        }

        // reports the download size to the handler every 100 ms while running
        public void run() {
            mState = STATE_RUNNING;
            total = 0;

            while (mState == STATE_RUNNING) {
                try {
                    // An interrupt is ignored, so only the state change stops the loop.
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
                // Each tick reports the current max_downfilesize, not a running sum.
                total = max_downfilesize;


                // Send message with the current value
                Message msg = mHandler.obtainMessage();

                Bundle b = new Bundle();
                b.putInt("total", total);
                msg.setData(b);

                mHandler.sendMessage(msg);


            }
        }

        // Set the current state of the thread
        public void setState(int state) {
            mState = state;
        }

        // Current state of the thread
        int mState;
    }




    //-------------- (AUDIO) file download module
    private class TCPClientAudio implements Runnable {
        /**
         * Base name; the audio is saved as this name plus MainProtocol.EXT_PCM in the app's
         * external files directory.
         */
        private String filename;
        private Exception error; // why the audio failed, for the video thread

        public TCPClientAudio(String filename) {
            this.filename = filename;
        }

        @Override
        public void run() {
            try {

                // If the fragment is detached, getContext() returns null and the resulting
                // exception is kept in error.
                File externalFilesDir = getContext().getExternalFilesDir(null);
                // Reads from the audio port until the device closes the stream, which read signals
                // by returning -1.
                Socket s = new Socket(MainProtocol.SERVERIP, MainProtocol.AUDIOPORT);
                FileOutputStream out = null;

                try {
                    InputStream in = s.getInputStream();
                    out = new FileOutputStream(externalFilesDir + "/" + filename + MainProtocol.EXT_PCM);
                    BufferedOutputStream bos = new BufferedOutputStream(out);
                    byte[] inb = new byte[2048];
                    int bytesRead;
                    while ((bytesRead = in.read(inb, 0, inb.length)) != -1) {
                        bos.write(inb, 0, bytesRead);

                        // Each 2048-byte chunk is flushed to the file before the next read.
                        bos.flush();
                    }
                    bos.close();
                    out.close();
                    in.close();

                } catch (Exception e) {
                    error = e;

                } finally {
                    // Closing the FileOutputStream a second time after a normal close has no
                    // effect; a failure here is caught by the outer catch and kept in error.
                    if (out != null) out.close();
                    s.close();
                }

            } catch (Exception e) {
                error = e;
            }
        } }


    //-------------- (VIDEO) file download module
    private class TCPclient implements Runnable {
        /**
         * Already carries the "A" or "B" letter added in requestDownload; the same name is used
         * for the audio file.
         */
        private String filename;
        /**
         * Channel number passed to MainMP4Parser.
         */
        private int file_ch;
        public TCPclient(String filename, int file_ch) {
            this.filename = filename;
            this.file_ch = file_ch;
        }
        @Override
        public void run() {

            FileOutputStream fos = null ;
            try {
                File externalFilesDir = getContext().getExternalFilesDir(null);
		        	/* Download File */
                Socket s = new Socket(MainProtocol.SERVERIP, MainProtocol.FILEDOWNPORT);

                // the audio track is downloaded in parallel
                TCPClientAudio audioClient = new TCPClientAudio(filename);
                Thread audioThread = new Thread(audioClient);
                // The audio thread is started after the video socket has connected, so both
                // downloads run at the same time.
                audioThread.start();


                try {
                    InputStream in = s.getInputStream();
                    // The video is written under the bare name, with no extension, next to the
                    // .pcm file.
                    fos = new FileOutputStream(externalFilesDir + "/" + filename);

                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    byte[] inb = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = in.read(inb, 0, inb.length)) != -1) {
                        bos.write(inb, 0, bytesRead);

                        bos.flush();
                    }
                    bos.close();
                    fos.close();
                    in.close();


                    // The parser reads the .pcm file once the audio thread has written all of it;
                    // a failed audio download fails the whole download.
                    audioThread.join();
                    if (audioClient.error != null) throw audioClient.error;

                    // Combines the video and PCM files for channel file_ch and passes
                    // mediaStoreFilePath as the destination folder.
                    MainMP4Parser.MP4Parser(MainFileListView_blackbox2.this.getContext(),
                            externalFilesDir + "/" + filename, externalFilesDir + "/" + filename + MainProtocol.EXT_PCM, file_ch, filename, mediaStoreFilePath);


                    // Deletes every regular file in the app's external files directory, not only
                    // the two files from this download.
                    DeleteTempFiles();

                    mProgressDialog.dismiss();

                    String[] infoMsg = {mContext.getResources().getString(R.string.file_download_title2), mContext.getResources().getString(R.string.file_download_complete)};
                    // The alert is sent through the main-looper handler because this code runs on
                    // the download thread.
                    Message msg = displayAlertHandler.obtainMessage();
                    msg.obj = infoMsg;
                    displayAlertHandler.sendMessage(msg);

                } catch (Exception e) {
                    // Any failure in the video transfer, the audio thread or the parser ends here:
                    // the temporary files are removed and the failure alert is shown.
                    dismissProgress();
                    // file delete
                    DeleteTempFiles();

                    String[] infoMsg = {mContext.getResources().getString(R.string.file_download_title2), mContext.getResources().getString(R.string.file_download_error)};
                    Message msg = displayAlertFileDownFailHandler.obtainMessage();
                    msg.obj = infoMsg;
                    displayAlertFileDownFailHandler.sendMessage(msg);



                } finally {
                    // Runs after both success and failure, so the progress dialog is closed in
                    // every case.
                    mProgressDialog.dismiss();

                    if(fos != null){
                        fos.flush();
                        fos.close();
                    }
                    s.close();
                }


            }

            catch (Exception e) {
                dismissProgress();
                String[] infoMsg = {mContext.getResources().getString(R.string.file_download_title2), mContext.getResources().getString(R.string.file_download_error)};
                Message msg = displayAlertFileDownFailHandler.obtainMessage();
                msg.obj = infoMsg;
                displayAlertFileDownFailHandler.sendMessage(msg);

            }


        }
        // removes the downloaded temporary files
        private void DeleteTempFiles()
        {
            // Subdirectories are kept; files are deleted one by one and each delete result is
            // ignored.
            File targetDir = getContext().getExternalFilesDir(null);
            if (targetDir.exists()){
                File[] files = targetDir.listFiles();

                for(File f : files)
                    if (f.isFile())
                        f.delete();
            }
        }
    }

}
