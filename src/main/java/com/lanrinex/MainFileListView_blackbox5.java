/*
 * Lists the photo files kept on a camera reached over Wi-Fi, and lets the user preview or download
 * each one. onCreateView checks that the Wi-Fi gateway is the camera's address and shows a loading
 * dialog. It then sends a record command at 300 ms and the photo list request at 350 ms. Entries
 * are added through the static liststart/addItems, which append to marItem and refresh the shared
 * adapter. A row tap opens MainFileFreeView with the file's index, and a row's send button asks
 * the camera for that file, then streams it on a TCPclient thread into MediaStore or a picture
 * folder.
 */
package com.lanrinex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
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

public class MainFileListView_blackbox5 extends Fragment
{
	/**
	 * Download progress dialog, set on the UI thread by FileDownDialog and dismissed by whichever
	 * download path finishes or fails.
	 */
	private ProgressDialog mProgressDialog;
	public static ProgressDialog mProgressDialog2;
	public static Context mContext;
	private String m_fileroot;
	static int file_flag ;
	/**
	 * Backing list of the adapter; created in onCreateView and filled only by addItems, so
	 * onCreateView must have run before any entry arrives.
	 */
	public static  ArrayList<MyItem> marItem;
	private Handler mHandler;
	public static MainFileListView_blackbox5 activity;
	View mView;
    private String country;
	private static boolean mLockListView;
	public static MyItem items;
	private LayoutInflater mInflater;
	static int flag_count=1;
	public static ListView mListView;
	public static MyListAdapter mMyAdapte;
	/**
	 * Sorts items by ascending order value; addItems then reverses the list, so orders 1, 3, 2 end
	 * up as 3, 2, 1.
	 */
	private static final Comparator<MyItem> myComparator = new Comparator<MyItem>()
	{
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(MyItem object1, MyItem object2)
		{
			// Only order is compared, so the result depends on order alone.
			// Collections.sort is stable, so equal orders keep insertion order until the reverse
			// flips them.
			return object1.order <object2.order ? -1 : (object1.order > object2.order ) ? 1:0;
		}
	};

	/**
	 * Sort direction read from the "save_edit" preference: 0 picks the "up" button icon, any other
	 * value the "down" icon, and it is passed to FileList, which stores it in file_flag.
	 */
	int up_down_flag = 0;
	/**
	 * One list row: sCustId is the shown name, sCustId2 holds the second number as text (hidden in
	 * the row), and order is the sort key.
	 */
	public static class MyItem
	{
		String   sCustId;
	    String   sCustId2;
	    int      order;
		  MyItem(String   CustId,String   CustId2,int order)
		  {
			  this.order = order;
			  this.sCustId = CustId;
			  this.sCustId2 = CustId2;
		  }
	}

	public static TextView tvCustId2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Static handle to the current fragment, replaced every time a view is created.
		activity = this;
		MainActivity.currentclassNum = 9;
		// 액션바 투명 영역을 사용하는 테마로 설정한다.
		getActivity().setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);

		mView = inflater.inflate(R.layout.activity_filelistviewblackbox5, container,
				false);

		getActivity().setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
		// permitAll lets network calls run on the main thread without
		// NetworkOnMainThreadException; the commands sent from the Handler callbacks rely on this.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		mContext = getContext();
		//경로가 없으면 자동으로 생성
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			boolean SD_flag = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (SD_flag) {
				String sdPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + MainProtocol.EXTERNAL_FILE_PATH_PHOTO;
				File backupDir = new File(sdPath);
				if (!backupDir.exists()) {
					backupDir.mkdirs();
				}
			}
		}

		// The country picks the icon: KR gets the plain icon and any other country the English
		// one, which TW, HK, CN, VN and JP then overwrite. For "JP", updown_up_eng is set first
		// and is then replaced by updown_up_ja.
		country = getResources().getConfiguration().locale.getCountry();

		SharedPreferences sf = getActivity().getSharedPreferences("save_edit", Context.MODE_PRIVATE);
			// The stored value defaults to 0, which selects the "up" branch below, when nothing
			// has been saved yet.
			if (sf != null) {
				up_down_flag = sf.getInt("save_edit", 0);
			}

		if(up_down_flag == 0) {
			if (country.equals("KR")) {
				MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up);
			}
			else {
				MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_eng);
			}

			if(country.equals("TW") || country.equals("HK") || country.equals("CN"))
			{
				MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_chn);
			}
			else if(country.equals("VN"))
			{
				MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_viet);
			}
			else if(country.equals("JP"))
			{
				MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_ja);
			}
		}
		else
		{
			if (country.equals("KR")) {
				MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down);
			}
			else {
				MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_eng);
			}
			if(country.equals("TW") || country.equals("HK") || country.equals("CN"))
			{
				MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_chn);
			}
			else if(country.equals("VN"))
			{
				MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_viet);
			}
			else if(country.equals("JP"))
			{
				MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_ja);
			}
		}
		flag_count=1;
		MainFreeView.freeviewstop_flag = 1;
		tvCustId2 = (TextView)mView.findViewById(R.id.tvCoustId2);
		WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		int gateway = wifiManager.getDhcpInfo().gateway;
		String gatewayAddress = String.format(
				"%d.%d.%d.%d",
				(gateway & 0xff),
				(gateway >> 8 & 0xff),
				(gateway >> 16 & 0xff),
				(gateway >> 24 & 0xff));

		// The record command and list request go out only when the phone's gateway is the
		// camera's address; any other network just shows the toast.
		if(gatewayAddress.equals(MainProtocol.SERVERIP)) {

			// The list dialog appears first, the record command goes out at 300 ms, and the list
			// request at 350 ms, so the request always follows the command.
			FilListDialog();

			new Handler().postDelayed(new Runnable() {
				public void run() {
					MainProtocol.sendCommandRecordOnOff();
				}
			}, 300);

			new Handler().postDelayed(new Runnable() {
				public void run() {
					FileList(up_down_flag);
				}
			}, 350);
		}else {
			String Connection_required= getResources().getString(R.string.wifi_connection_required);
			Toast.makeText(MainFileListView_blackbox5.this.getContext(),
					Connection_required, Toast.LENGTH_LONG).show();
		}


	    mLockListView = true;
		//Create our ListView;
		mListView = (ListView)mView.findViewById(R.id.moreList);
		// The list request above runs from a delayed callback after this method returns, so
		// marItem and the adapter exist by the time FileList clears the list.
		marItem = new ArrayList<MyItem>();

		mLockListView = true;
		mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//Our adapter
		mMyAdapte = new MyListAdapter(getContext(),R.layout.activity_fileviewblackboc_item,marItem);
		//set the adapter to the list
		mListView.setAdapter(mMyAdapte);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int file_pos = position;
				// When file_flag is 1 the list is shown reversed, so the row position is mapped
				// back to the camera's index: with 10 files, row 0 becomes index 9.
				if(file_flag==1) file_pos = total_filecount - 1-position;
				// getItem returns sCustId and sCustId2 joined into one string, not the MyItem
				// itself.
				file_vo = (String)parent.getAdapter().getItem(position);

				// The character at index 16 is sent on as the file state, and the one at index 21
				// selects the channel; an entry shorter than 22 characters throws here.
				String file_stae = file_vo.substring(16, 17);

				String file_ch = file_vo.substring(21, 22);

				// Only a "2" at that position offers the front/rear choice; any other entry
				// previews channel 0 directly.
				if (file_ch.equals("2")) {
					showPlayMenuChannel(file_stae, 1, file_pos);
				} else {
					requestPreview(file_pos, file_stae, 0);
				}
			}
		});


		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			  @Override
			  public void onScrollStateChanged(AbsListView view, int scrollState) {
				  // 스크롤 중에는 정렬 버튼을 비활성화한다.
				  switch (scrollState) {
				  case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					  MainFileListView_blackbox1.btn_descend.setEnabled(false);
					  break;

				  case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					  MainFileListView_blackbox1.btn_descend.setEnabled(true);
					  break;

				  case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					  MainFileListView_blackbox1.btn_descend.setEnabled(false);
						break;

				  }
			  }

			  // The interface requires this method; the sort button only reacts to scroll state
			  // changes.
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
	 * Entry point for a new list entry; it only forwards to addItems.
	 */
	public static void liststart(String CustId,int CustId2,int order) {
		addItems(CustId ,CustId2 ,order);
	}

	/**
	 * The Runnable runs 100 ms later on the Looper of the calling thread, since new Handler()
	 * binds to it; a caller without a Looper throws.
	 */
	public static void addItems(String CustId,int CustId2,int order) {
		mLockListView = true;
		Runnable run = new Runnable() {
			@Override
			public void run() {

				// add the needed items here:
				items = new MyItem(CustId + "g", (CustId2 +""), order);
				marItem.add(items);
				// With a non-zero file_flag, the whole list is re-sorted and reversed on every
				// insert: orders [3, 2] plus a new 5 give [3, 2, 5], then [2, 3, 5], then [5, 3,
				// 2]. With 0, entries stay in arrival order.
				if(file_flag != 0) {
					Collections.sort(marItem, myComparator);
					Collections.reverse(marItem);
				}
				flag_count++;
				mMyAdapte.notifyDataSetChanged();
				mLockListView = false;
			}
		};

		Handler task = new Handler();
		task.postDelayed(run, 100); // delay .1 seconds

	}

	/**
	 * The direction is saved in file_flag before the list is emptied, so entries added for this
	 * request are ordered by it; the request carries index 3 and the photo-list activity id.
	 */
	public void FileList(int direction) {
		MainProtocol.CNSSimpleIndex cmd = new MainProtocol.CNSSimpleIndex();
		cmd.setIndex(3);
		file_flag = direction;
		marItem.clear();
		MainProtocol.send(MainProtocol.NAT_CMD_GET_FILE_LIST3, cmd.getBytes(), MainProtocol.ACTIVITY_ID_FILELIST_PHOTO);
	}

	String file_vo;
	/**
	 * Row count used to map rows to camera indexes; getView refreshes it each time a row is drawn.
	 */
	int total_filecount ;

	/**
	 * Choice 0 (front) previews channel 0 and choice 1 (rear) previews channel 1, both with the
	 * same file index and state.
	 */
	public void showPlayMenuChannel(final String file_stae, int channel , final int file_pos) {
		String pbtitle = getResources().getString(R.string.file_playback_title);
		String front = getResources().getString(R.string.blackbox_camera_front);
		String rear = getResources().getString(R.string.blackbox_camera_rear);

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
		CharSequence[] strings = { front,rear};

		builder.setTitle(pbtitle)
		.setIcon(R.drawable.ic_launcher)
		.setItems(strings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0	: // front camera
								requestPreview(file_pos, file_stae, 0);
						break;

					case 1 	:  // rear camera
						requestPreview(file_pos, file_stae, 1);
						break;
				}
			}})
		.show();
	}

	/**
	 * Connection used by onBtnConnect and mCheckRecv; mCheckRecv resets it to null when done, so
	 * the next onBtnConnect opens a new one.
	 */
	Socket socket = null;
	int time_sec = 5000;
	/**
	 * Camera index for the send button's delayed command; it is read when that command runs, one
	 * second after the tap.
	 */
	int down_pos = 0;

	/**
	 * Stores the file name in m_fileroot, which requestDownload hands to TCPclient two seconds
	 * after a choice; the two entries download channel 0 and channel 1.
	 */
	public void showDownloadMenuChannel2(final String fileroot, int channel, final int file_pos) {

		m_fileroot = fileroot;

		String pbtitle = getResources().getString(R.string.file_download_title);

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
		CharSequence[] strings = { "????", "???"};

		builder.setTitle(pbtitle)
		.setIcon(R.drawable.ic_launcher)
		.setItems(strings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0	: // channel 0
								requestDownload(file_pos,0);
						break;

					case 1 	:  // channel 1
						requestDownload(file_pos,1);
						break;
				}
			}
		})
		.show();
	}

	/**
	 * Offers a single entry showing the file name; only choosing it (index 0) starts a channel 0
	 * download.
	 */
	public void showDownloadMenuChannel1(final String fileroot, final int channel, final int file_pos) {

		m_fileroot = fileroot;

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
		CharSequence[] strings = { fileroot};

		builder.setTitle("???? ???\u03b5?")
				.setIcon(R.drawable.ic_launcher)
				.setItems(strings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0	: // channel 0
									requestDownload(file_pos,0);
							break;

						}
					}
				})
				.show();
	}

	public void onBtnConnect(String value) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (socket == null) {
				// An existing connection is reused; mCheckRecv closes and clears it after each
				// transfer.
				socket = new Socket(MainProtocol.SERVERIP, MainProtocol.FILEDOWNPORT);
			}
			in = socket.getInputStream();
			// resolveInDir rejects a name that would leave the photo folder, and any failure here
			// dismisses the download dialog.
			out = new FileOutputStream(resolveInDir(sd + MainProtocol.EXTERNAL_FILE_PATH_PHOTO, value));
			new Thread(mCheckRecv).start();

		} catch (Exception e) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Streams shared by onBtnConnect, mCheckRecv and every TCPclient; each download overwrites
	 * them when it starts.
	 */
	private InputStream in;
	private FileOutputStream out;

	/**
	 * Both paths are made canonical, so "." and ".." parts are resolved before the check. With dir
	 * "/sd/P", "a.jpg" gives "/sd/P/a.jpg", while "../x.jpg" gives "/sd/x.jpg", which lacks the
	 * "/sd/P/" prefix and throws. The trailing separator also stops a sibling such as
	 * "/sd/PX/a.jpg" from passing.
	 */
	private static File resolveInDir(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * Removes an earlier copy of a photo so that a new download does not sit beside an old one; it
	 * uses the static mContext set in onCreateView.
	 */
	private static void isExistAndDelete(String fileName) {

		if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q) {	// android 10이상 처리
			String sline[] = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID};	// display name
			String whereClause = MediaStore.Images.Media.RELATIVE_PATH + " = ?";	// where 절
			String[] whereArg = {MainProtocol.MEDIASTORE_FILE_PATH_PHOTO};						// where 인자

			ContentResolver cr = mContext.getContentResolver();
			// Lists the name and row id of every image under the photo relative path; only the
			// first row whose name matches exactly is deleted.
			Cursor cu = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sline, whereClause, whereArg, MediaStore.Images.Media.DISPLAY_NAME + " ASC");

			if(cu != null){
				while(cu.moveToNext()){
					if((fileName.compareTo(cu.getString(0)) == 0)){ 							//찾고자 하는 파일이 있으면
						// The row's content URI is the images collection URI followed by "/" and
						// its _ID.
						Uri delete_uri =Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + cu.getString(1));	// 파일이 있을 경우 삭제
						mContext.getContentResolver().delete(delete_uri ,null,null);
						break;
					}
				}
			cu.close();	// 메모리 해제
			}

		}
		else {
		//경로설정 및 파일 변수 선언
		File file;
		try {
			// A name that resolves outside the folder makes resolveInDir throw, and then nothing
			// is deleted.
			file = resolveInDir(Environment.getExternalStorageDirectory() + "/Pictures/talbelor/Photo/", fileName);
		} catch (IOException e) {
			return;
		}

			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * A Thread object can be started only once, so onBtnConnect runs this on a new Thread each
	 * time. The file and the socket are closed at the end, so the next call connects anew.
	 */
	private Thread mCheckRecv = new Thread() {
		// Copies the socket into the file until read returns -1, then dismisses the dialog; the
		// dialog is dismissed on failure too.
		public void run() {

			try {
				byte[] buff = new byte[8192];
				int read;

				while( (read = in.read(buff)) > 0 ) {
					out.write(buff, 0, read);
				}
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
				}

			} catch (Exception e) {

				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
				}
			} finally {
				try {
					out.close();
					socket.close();
				} catch (IOException e) {
				}
				// Clearing the field makes onBtnConnect open a new connection next time instead of
				// reusing a closed one.
				socket = null;
			}
		}
	};

	/**
	 * The libraries are loaded once, when the class is initialized; if one is missing, loading the
	 * class fails with an UnsatisfiedLinkError.
	 */
	static
	{
	    System.loadLibrary("avutil-54");
	    System.loadLibrary("avcodec-56");
	    System.loadLibrary("avformat-56");
	    System.loadLibrary("swresample-1");
	    System.loadLibrary("swscale-3");
	    System.loadLibrary("tutorial02");
	}

	private static native int naSetup(int width, int height);
	private static native int[] naGetVideoRes();
	private static native int naInit(String url, String rateControl, String writeLog, int debugLevel);
	private static native int naPrepare(String classUrl, String rateControl, int debugLevel);
	private static native int naPlay();
	private static native void naStop();
	private static native int renderFrame(Bitmap bmp);
	private static native int naFileAvi();
	private static native int naSetSurface(Surface rhs);
	private static native int naIsFirstFrameReceived();

	/**
	 * ProgressDialog.show must run on the UI thread, so it is posted through runOnUiThread; the
	 * indeterminate dialog is kept in mProgressDialog for the download code to dismiss.
	 */
	public void FileDownDialog() {
		this.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				String str = getResources().getString(R.string.file_downloading);
				mProgressDialog = ProgressDialog.show(MainActivity.context,
						"", str, true);
			}
		});
	}
	/**
	 * Shows the list-loading dialog on the UI thread and keeps it in the public static
	 * mProgressDialog2; this class only shows it.
	 */
	public void FilListDialog() {
		this.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				String str = getResources().getString(R.string.file_list_loading);
				mProgressDialog2 = ProgressDialog.show(MainActivity.context,
						"", str, true);
			}
		});
	}

	/**
	 * Opens MainFileFreeView, passing the camera file index, the state character and the channel
	 * as extras.
	 */
	private void requestPreview(int file_index, String file_stae, int file_ch)
	{
		Intent intent = new Intent(getContext(), MainFileFreeView.class);
		intent.putExtra("file_index", file_index);
		intent.putExtra("file_stae", file_stae);
		intent.putExtra("file_ch", file_ch);
		startActivity(intent);
	}

	/**
	 * Downloads under the name in m_fileroot, which the download menu methods set; the name is
	 * read when the 2 s callback runs.
	 */
	private void requestDownload(final int index,final int file_ch)
	{
		FileDownDialog();
		// The device is asked for the file at 1 s and the client connects at 2 s, so the command
		// always goes out before the connection. TCPclient runs on its own thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				MainProtocol.sendCommandFileDownload(index, file_ch , (byte) 03);
			}
		}, 1000);


		new Handler().postDelayed(new Runnable() {
			public void run() {

				new Thread(new TCPclient(m_fileroot)).start();
			}
		}, 2000);
	}


/**
 * Inner adapter, so it reads and writes the fragment's file_flag, total_filecount and down_pos
 * directly.
 */
class MyListAdapter extends BaseAdapter
{
	Context cContext;
	LayoutInflater lInflater;
	ArrayList<MyItem> alSrc;
	int layout;
    public MyListAdapter(Context context,int layout, ArrayList<MyItem> alSrc)
    {
        cContext = context;
        lInflater = (LayoutInflater) cContext
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.alSrc = alSrc;
        this.layout = layout;
	}
    @Override
    public int getCount()
	{
		return alSrc.size();
	}
    @Override
    public Object getItem(final int position)
	{
		// Returns the two stored strings joined; onItemClick reads state and channel from fixed
		// positions in this text.
		return alSrc.get(position).sCustId+alSrc.get(position).sCustId2;
	}
    @Override
    public long getItemId(int position)
	{
        return position;
	}
    @Override
    public View getView(final int pos, View view, ViewGroup parent)
	{
        View v = view;
        if (v == null)
		{
            // A recycled row keeps its views, and every field below is set again, so no text or
            // listener is left from an earlier row.
            v = lInflater.inflate(layout, parent, false);
        }
			TextView tv1 = (TextView)v.findViewById(R.id.tvCoustId);
			tv1.setText(alSrc.get(pos).sCustId);

			TextView tv2 = (TextView)v.findViewById(R.id.tvCoustId2);
			tv2.setText(alSrc.get(pos).sCustId2);
			v.findViewById(R.id.tvCoustId2).setVisibility(View.GONE);

		// The count is refreshed here, so it matches the list only after at least one row has been
		// drawn.
		total_filecount = alSrc.size();
		Button sendBtn = (Button)v.findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				down_pos = pos;
				// Maps the row to the camera's index when the list is reversed: with 5 files, row
				// 1 becomes index 3.
				if(file_flag == 1) down_pos = total_filecount -1 - down_pos;
				FileDownDialog();
				// The file is saved under the displayed name, including the suffix addItems
				// appended.
				final String filename = alSrc.get(pos).sCustId;
				// Same 1 s / 2 s order and own thread as requestDownload.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						MainProtocol.sendCommandFileDownload(down_pos, 0 , (byte) 03);
					}
				}, 1000);

				new Handler().postDelayed(new Runnable() {
					public void run() {

						new Thread(new TCPclient(filename)).start();
					}
				}, 2000);



			}
		});

		return v;
    }
}

	/**
	 * Downloads one photo per thread: it removes an older file of the same name, connects to the
	 * camera, writes the bytes to a pending MediaStore image from Android 10 on or to the picture
	 * folder before it, then publishes the image. Its local socket hides the fragment's socket
	 * field.
	 */
	private class TCPclient implements Runnable {
		private String filename;

		public TCPclient(String filename) {
			this.filename = filename;
		}

		public void run() {
			Socket socket = null;
			Uri imageUri = null;

			try

			{
				//파일 이름 중복 확인 후 삭제
				isExistAndDelete(filename);

				socket = new Socket(MainProtocol.SERVERIP, MainProtocol.FILEDOWNPORT);
				// A read that blocks for more than 5 s throws, and the catch below ends the
				// download with the error message.
				socket.setSoTimeout(5000);
				in = socket.getInputStream();

				String sPath = null;
				ContentValues values = null;
				ContentResolver contentResolver = null;
				ParcelFileDescriptor pfd = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					values = new ContentValues();
					values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.Media.RELATIVE_PATH, MainProtocol.MEDIASTORE_FILE_PATH_PHOTO);
					values.put(MediaStore.Images.Media.IS_PENDING, 1);
					contentResolver = getContext().getContentResolver();
					// The row is inserted as pending, so other apps do not see a half-written
					// image while bytes are copied.
					imageUri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

					pfd = contentResolver.openFileDescriptor(imageUri, "w", null);
					if (pfd == null) return;
					out = new FileOutputStream(pfd.getFileDescriptor());
				}
				else{
					sPath = Environment.getExternalStorageDirectory() + "/Pictures/talbelor/Photo/";
					out = new FileOutputStream(resolveInDir(sPath, filename));
				}

				BufferedOutputStream bos = new BufferedOutputStream(out);
				byte[] buff = new byte[2048];
				int readBytes = 0;
				int received = 0;

				while ((readBytes = in.read(buff, 0, buff.length)) != -1) {
					bos.write(buff, 0, readBytes);
					// Each chunk is flushed at once, so data written so far reaches the file
					// before any later read fails.
					bos.flush();
					received += readBytes;
				}
				// A camera that refused the photo closes the connection without sending any of it.
				if (received == 0) throw new IOException("no photo data");

				bos.close();
				out.close();

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();

				}

				out.flush();
				out.close();
				socket.close();

				// Until IS_PENDING is reset to 0, the image stays hidden from other apps; values
				// and contentResolver are only set on this branch.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// IS_PENDING 해제
					values.clear();
					values.put(MediaStore.Images.Media.IS_PENDING, 0);
					contentResolver.update(imageUri, values, null, null);
				}
			} catch(
			Exception e)

				{
					// The partial photo or its pending entry is dropped, and the user is told.
					try {
						if (out != null) out.close();
						if (socket != null) socket.close();
					} catch (IOException e2) {
					}
					// On Android 10 and later the pending row is deleted through its URI;
					// otherwise the file is deleted by name.
					if (imageUri != null) mContext.getContentResolver().delete(imageUri, null, null);
					else isExistAndDelete(filename);
					if (mProgressDialog != null) mProgressDialog.dismiss();
					// This code runs on a download thread, so the toast is posted to the main
					// Looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, R.string.file_download_error, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
	}


	/**
	 * Back asks for confirmation before quitting, while Home ends the process at once.
	 */
	public void myOnKeyDown(int keyCode)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			    String app_exit= getResources().getString(R.string.app_exit); 
			    String app_exit_quest= getResources().getString(R.string.app_exit_quest); 
			    String action_yes= getResources().getString(R.string.action_yes); 
			    String action_no= getResources().getString(R.string.action_no); 
				new AlertDialog.Builder(MainActivity.context)
						.setTitle(app_exit)
						.setMessage(app_exit_quest)
						.setPositiveButton(action_yes,new android.content.DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
								MainProtocol.CNSSimpleIndex cmd = new MainProtocol.CNSSimpleIndex();
								cmd.setIndex(0);
								// The camera is sent the connect-state command with index 0 before
								// the shared socket and its streams are closed.
								MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, cmd.getBytes(), -1);

								try {
									if (MainProtocol.mSock != null) {
										MainProtocol.mSock.close();
										MainProtocol.m_out_stream.close();
										MainProtocol.m_in_stream.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								// After a 100 ms pause, Wi-Fi is turned off if it is on, and the
								// process then ends itself.
								SystemClock.sleep(100);
								if (wifiManager != null && wifiManager.isWifiEnabled()) {
									wifiManager.setWifiEnabled(false);
								}
									android.os.Process.killProcess(android.os.Process.myPid());
							}
						})
						.setNegativeButton(action_no,null)
						.show();
			break;
			case  KeyEvent.KEYCODE_HOME:
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
		}
	}
}
