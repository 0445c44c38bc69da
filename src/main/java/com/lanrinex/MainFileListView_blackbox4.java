/*
 * Lists the recorded files of a device reached over Wi-Fi and lets the user play or download them.
 * onCreateView checks that the Wi-Fi gateway equals MainProtocol.SERVERIP and opens a loading
 * dialog. It then sends a record command after 1.5 s and a file-list request after 2 s; rows
 * arrive through the static liststart and addItems into marItem, which MyListAdapter shows. A row
 * tap opens MainFileFreeView, after a camera choice for two-channel rows. A row's send button
 * sends a download command, then TCPclient and TCPclient_audio fetch video and audio over two
 * sockets, MainMP4Parser muxes them, and handlers report the outcome on the main thread.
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

public class MainFileListView_blackbox4 extends Fragment {
	/**
	 * Download progress dialog, opened by FileDownDialog or fileDownDialogHandler and closed by
	 * TCPclient on success or by dismissProgress on failure.
	 */
	private ProgressDialog mProgressDialog;
	Socket socket = null; 
	 View mView; 
	 MainProtocol mprotocol; 
	 /**
	  * Seconds counted by checkUpdate; once it reaches 5 the file-list dialog is dismissed.
	  */
	 int time_sec = 0; 
	 /**
	  * Device-side index of the file to download, recomputed on every send-button click before it
	  * is passed to SetupDownList or SetupDownList2.
	  */
	 int down_pos = 0; 
	 /**
	  * The stream fields are assigned inside TCPclient.run (in, out) and TCPclient_audio.run
	  * (in_audio, out_audio), so they hold the streams of the most recent transfer.
	  */
	 private InputStream in; 
	 private InputStream in_audio; 
	 private FileOutputStream out;
	 private FileOutputStream out_audio;
	 /**
	  * Sort mode read from the "save_edit" preference: 0 picks the "up" button images and is
	  * handed to FileList unchanged; any other value picks the "down" images and makes addItems
	  * sort and reverse the list.
	  */
	 int up_down_flag =0; 
	 /**
	  * Text of the last tapped row, sCustId followed by sCustId2, as returned by
	  * MyListAdapter.getItem.
	  */
	 String file_vo; 
	 /**
	  * Region code of the configured locale, used only to choose the sort button's drawable.
	  */
	 private String country = null; 
	 /**
	  * Static so the message handlers and the download threads can reach string resources; set in
	  * onCreateView before any of them run.
	  */
	 private static Context mContext;

	public static MainFileListView_blackbox4 activity = null; 

	/**
	 * Shows the download progress dialog on the main thread whenever a message arrives and keeps
	 * it in mProgressDialog; the message content is ignored.
	 */
	final Handler fileDownDialogHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			String str = mContext.getResources().getString(R.string.file_downloading); 
			mProgressDialog = ProgressDialog.show(MainActivity.context, "",
					str, true);
		}
	};
	/**
	 * Dismisses the file-list dialog about 5 s after start. Trace: each pass sleeps 1 s and
	 * increments; at time_sec 5 it dismisses, the loop test 5 <= 5 still passes, so it sleeps
	 * again, reaches 6, dismisses once more and exits. Any exception, including an interrupt, ends
	 * the thread silently.
	 */
	private Thread checkUpdate = new Thread() { 
		public void run() {
			try {
				while (time_sec <= 5) {
					sleep(1000);
					time_sec++;

					if (time_sec >= 5) {
						if (mProgressDialog2 != null) { 
							mProgressDialog2.dismiss(); 
						}
					}
				}
			} catch (Exception e) {
			} finally { 
			}
			
		}
	}; 
	/**
	 * Expects msg.obj to be a String[] holding title then message, and shows an information alert
	 * on the main thread; TCPclient uses it after a successful download.
	 */
	Handler displayAlertHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String[] str = (String[]) msg.obj;
			displayInfoAlert(str[0], str[1]);
		}

    };
	/**
	 * Same String[] contract as displayAlertHandler, but the alert it shows restarts MainActivity
	 * and ends the process when confirmed.
	 */
	Handler displayAlertFileDownFailHandler = new Handler(Looper.getMainLooper()) { 
		@Override
		public void handleMessage(Message msg) {
			String[] str = (String[]) msg.obj;
			displayFileDownAlert(str[0], str[1]);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Static reference so code outside this instance can reach the latest created view.
		activity = this;
		MainActivity.currentclassNum = 8;
		       getActivity().setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
		mView = inflater.inflate(R.layout.activity_filelistviewblackbox4,
				container, false);
		
		 // Must be set before the delayed runnables and download threads below read string
		 // resources through it.
		 mContext =  getContext();

		
		// Allowing everything lets RecordOnOff and Filedown write to the socket from main-thread
		// Handler callbacks.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		File dir_sdcard = Environment.getExternalStorageDirectory();

		String state = Environment.getExternalStorageState();

		// Creates the download directory only when external storage is mounted; TCPclient later
		// writes its raw and muxed files under this path.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// SDcard 연결됨

			String downLoad_Path = dir_sdcard + MainProtocol.EXTERNAL_FILE_PATH_PARK;

			File DirSave = new File(downLoad_Path);
			if (DirSave.exists() == false) // 현재 폴더가 있는지 확인
				DirSave.mkdirs(); // 없으면 폴더 만들기

		}
		country = getResources().getConfiguration().locale.getCountry();
		SharedPreferences pref = getActivity().getSharedPreferences("save_edit", Context.MODE_PRIVATE);

        // getInt returns 0 when the key was never saved, so a first run uses the "up" mode.
        if (pref != null) { 
        	up_down_flag = pref.getInt("save_edit", 0); 

        }

         if(up_down_flag == 0){ 
        	 if(country.equals("KR")) 
           	  MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up);	 
        	 else  
        		 MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_eng); 
			 // These checks run after the KR/else choice and overwrite the English image; for "JP"
			 // the button first gets updown_up_eng and then updown_up_ja, while "KR" keeps its
			 // Korean image.
			 if(country.equals("TW") || country.equals("HK") || country.equals("CN"))
				 MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_chn); 
			 if(country.equals("VN"))
				 MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_viet); 
			 if(country.equals("JP"))
				 MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_up_ja);

         } 
         else{ 
        	 if(country.equals("KR")) 
         	 MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down); 
        	 else 
        	 MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_eng); 
        	 // Same overriding order as the "up" branch, using the "down" drawables.
        	 if(country.equals("TW") || country.equals("HK") || country.equals("CN"))
        		 MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_chn); 
        	 if(country.equals("VN"))
        		 MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_viet); 
        	 if(country.equals("JP"))
        		 MainFileListView_blackbox1.btn_descend.setBackgroundResource(R.drawable.updown_down_ja);

         }

         		// A Thread object can be started only once, so a second onCreateView on the same
         		// instance skips the start rather than throwing IllegalThreadStateException.
         		if (checkUpdate.getState() == Thread.State.NEW) {
		 checkUpdate.start(); 
         }

		// Reset here and incremented by addItems once per appended row.
		flag_count=1;
		MainFreeView.freeviewstop_flag =1;  

		tvCustId2 = (TextView) mView.findViewById(R.id.tvCoustId2);

		WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int gateway = wifiMgr.getDhcpInfo().gateway;
		String gatewayAddress = String.format("%d.%d.%d.%d", gateway & 0xff, gateway >> 8 & 0xff, gateway >> 16 & 0xff, gateway >> 24 & 0xff);

		// Commands are sent only when the phone's gateway is the device; otherwise a toast is
		// shown and the list stays empty.
		if (gatewayAddress.equals(MainProtocol.SERVERIP)) {

			FilListDialog(); 
			// The posted runnables run on the main thread after onCreateView returns, so marItem
			// and mMyAdapte created below already exist when FileList clears and refills them; the
			// record command goes 500 ms before the list request.
			new Handler().postDelayed(new Runnable() { 
				public void run() {

					RecordOnOff(); 

				}
			}, 1500); 

			new Handler().postDelayed(new Runnable() { 
				public void run() {


					FileList(up_down_flag); 

				}
			}, 2000); 
		} else {
			String dlgWifiConnection = getResources().getString(R.string.wifi_connection_required); 
			Toast.makeText(getContext(), dlgWifiConnection, Toast.LENGTH_LONG).show();
		}

		
		mListView = (ListView) mView.findViewById(R.id.moreList);

		
		// Replaces the static list on each view creation; addItems and FileList always work on the
		// current instance.
		marItem = new ArrayList<MyItem>();
		
		mLockListView = true;
	
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  
		// The adapter keeps a reference to marItem itself, so rows added by addItems appear after
		// notifyDataSetChanged without copying.
		mMyAdapte = new MyListAdapter(getContext(), R.layout.activity_fileviewblackboc_item, // listview
				marItem);

		// adapter setting
		mListView.setAdapter(mMyAdapte);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int file_pos = position;

				// In mode 1 the list is shown newest-first, so the visible position is mirrored
				// back to the device index: with 10 files, position 0 becomes 9.
				if(file_flag == 1){ 

					file_pos = total_filecount-1 - position;  
				}


				Object obj = parent.getAdapter().getItem(position); 

				file_vo = (String) obj;
				// Character 16 of the row text is passed on as file_stae.
				String file_str = file_vo.substring(16, 17); 

				// Index 21 lands on the first character of sCustId2 only when sCustId has exactly
				// 21 characters; with fewer than 17 the substring above throws.
				String file_ch = file_vo.substring(21, 22);
	

				// A channel count of "2" asks which camera to play; any other value opens the
				// front camera (file_ch 0) directly.
				if(file_ch.equals("2")){ 
					SetupList(file_str, 1, file_pos); 
				}else{

				Intent i = new Intent(getContext(), MainFileFreeView.class);
				i.putExtra("file_index", file_pos);
				i.putExtra("file_stae", file_str);
				i.putExtra("file_ch", 0);
				startActivity(i);
				}
			}
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override 
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				
				
				
				// The shared sort button is disabled while the list moves and re-enabled once
				// scrolling stops.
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
				}
			}

		});

		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	private LayoutInflater mInflater;

	public static ProgressDialog mProgressDialog2;

	public static TextView tvCustId2; 

    public static MyListAdapter mMyAdapte;  
	public static ListView mListView; 
	private static boolean mLockListView;
	/**
	 * Orders rows by MyItem.order ascending; equal orders return 0, and because Collections.sort
	 * is stable they keep their insertion order.
	 */
	private static final Comparator<MyItem> myComparator = new Comparator<MyItem>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(MyItem dat1, MyItem dat2) {

			return dat1.order < dat2.order ? -1 : dat1.order > dat2.order ? 1
					: 0;
			
		}
	};
	

	public static ArrayList<MyItem> marItem; 
	/**
	 * Copy of the sort mode set by FileList; read by addItems and by the index mirroring in both
	 * click handlers.
	 */
	static int file_flag;
	 /**
	  * Refreshed from the list size in getView and used to mirror positions in mode 1.
	  */
	 int total_filecount;

	/**
	 * Adapter over marItem that hides each row's channel text and gives every row a download
	 * button.
	 */
	class MyListAdapter extends BaseAdapter { 
		Context cContext;
		LayoutInflater lInflater;
		ArrayList<MyItem> alSrc;

		int layout;

		public MyListAdapter(Context context, int layout,
				ArrayList<MyItem> aSrc) {
			cContext = context;
			lInflater = (LayoutInflater) cContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.alSrc = aSrc;
			this.layout = layout;
		}

		@Override
		public int getCount() {
			return alSrc.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the row text as one String, not the MyItem; onItemClick relies on this when
			// it casts and slices the result.
			return alSrc.get(position).sCustId + alSrc.get(position).sCustId2;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) { 

		
			View view = convertView;
			// Reuses a recycled row view when the list supplies one and inflates a new row only
			// when none is available.
			if (view == null) {
				view = lInflater.inflate(layout, parent, false);

			}

			TextView tvCustId = (TextView) view.findViewById(R.id.tvCoustId);
			
			tvCustId.setText(alSrc.get(pos).sCustId);

			TextView tvCustId2 = (TextView) view.findViewById(R.id.tvCoustId2);

										
			tvCustId2.setText(alSrc.get(pos).sCustId2);
			
			// The channel count is still written to the hidden view so each row carries it, though
			// only the file name is visible.
			view.findViewById(R.id.tvCoustId2).setVisibility(View.GONE); 
			total_filecount = alSrc.size(); 

			Button btn_list_send = (Button) view.findViewById(R.id.sendBtn);
			btn_list_send.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {

					// Captures the row's position at bind time; in mode 1 it is mirrored, so with
					// 10 files row 2 asks for index 7.
					down_pos = pos;


					if(file_flag == 1){
					down_pos = total_filecount-1 - down_pos;
					}


					String file_n = alSrc.get(pos).sCustId;
					String file_n2 = alSrc.get(pos).sCustId2;
	
					// Requires sCustId to have at least 18 characters; the dialog methods then
					// keep the first 17 as the file root.
					String file_str = file_n.substring(0, 18);

					// Two-channel rows offer front and rear and pass channel 1; other rows offer
					// front only with channel 0.
					if(file_n2.equals("2"))
					SetupDownList(file_str, 1, down_pos); 
				else
					SetupDownList2(file_str, 0, down_pos); 
				}
			});
			return view;
		}

	}


	public static MyItem items;

	/**
	 * Static entry point that lets code without an instance append a row; it only forwards to
	 * addItems.
	 */
	public static void liststart(String file_name, int file_ch, int info) {

		addItems(file_name, file_ch, info);
	
	}

	static int flag_count = 1;
	
	
	/**
	 * The new Handler() binds to the calling thread's Looper, so the caller must be on a thread
	 * with a Looper; the row is appended 100 ms later on that thread.
	 */
	public static void addItems(final String file_name, final int file_ch,
			final int info) {

		mLockListView = true;

		Runnable addData = new Runnable() {
			@Override
			public void run() {

				// The static items field is overwritten on every call and ends up holding the last
				// appended row.
				items = new MyItem(file_name, String.valueOf(file_ch), info);
				

				marItem.add(items);

				// In a descending mode the whole list is sorted ascending by order and then
				// reversed after each append; orders 1, 3, 2 become 1, 2, 3 and then 3, 2, 1.
				if (file_flag != 0) {
					Collections.sort(marItem, myComparator);
				
					Collections.reverse(marItem); 
				}
		
				flag_count++;  
	
				mMyAdapte.notifyDataSetChanged();
	
				mLockListView = false;
			}
		};

		new Handler().postDelayed(addData, 100);
	}

	/**
	 * One list row: sCustId is the file name, sCustId2 the channel count as text, and order the
	 * info value used for sorting.
	 */
	public static class MyItem { 
		int order;
		String sCustId, sCustId2;

		MyItem(String sCustId, String sCustId2, int order) {
			this.order = order;
			this.sCustId = sCustId;
			this.sCustId2 = sCustId2;
		}
	}

	
	private native static int naInit(String filePath, String height,
									 String fps, int max_slices);

	private native static int naPrepare(String fileName, String format,
										int timeout);

	private native static int naSetup(int display_width, int display_height);

	private native static int[] naGetVideoRes();

	private native static int naSetSurface(Surface surface);

	private native static int naPlay();

	private native static void naStop();

	private native static int naIsFirstFrameReceived();

	private native static int naFileAvi();

	private native static int renderFrame(Bitmap bitmap);

	static {
		// Runs once when the class is initialized, in this order; if any library cannot be found,
		// loadLibrary throws UnsatisfiedLinkError and the class cannot be loaded.
		System.loadLibrary("avutil-54");
		System.loadLibrary("avcodec-56");
		System.loadLibrary("avformat-56");
		System.loadLibrary("swresample-1");
		System.loadLibrary("swscale-3");
		System.loadLibrary("tutorial02");

	}

	/**
	 * Sends a 13-byte command frame over MainProtocol.m_out_stream, which must already be open; an
	 * IOException is printed and the command is not resent.
	 */
	public void RecordOnOff() { 


		byte[] out_data_body = new byte[256];

		out_data_body[0] = MainProtocol.HEAD_PHONE;				// Start
		out_data_body[1] = (byte) MainProtocol.NAT_CMD_RECORD_ON_OFF;		// type
		out_data_body[2] = (byte) MainProtocol.NAT_CMD_RECORD_ON_OFF2;		// channel
		out_data_body[3] = (byte) 0x04;		// data length
		out_data_body[4] = 0;				// option
		out_data_body[5] = 0;				// option
		out_data_body[6] = 0;				// option
		out_data_body[7] = 0;				// option
		out_data_body[8] = 0;				// Timestamp
		out_data_body[9] = 0;				// Timestamp
		out_data_body[10] = 0;				// Timestamp
		out_data_body[11] = MainProtocol.EXT;				// End
		// The checksum starts as byte 0 and is XORed with bytes 1 through 11, so byte 12 holds the
		// XOR of every byte before it; only those 13 bytes of the 256-byte buffer are written.
		out_data_body[0xC] = out_data_body[0];

		// XOR checksum over the frame
		for (int data_index = 1; data_index < 0xc; data_index++) {
			out_data_body[0xc] = (byte) (out_data_body[0xc] ^ out_data_body[data_index]);
		}

		try { 

			MainProtocol.m_out_stream.write(out_data_body, 0, 0xD); 
			MainProtocol.m_out_stream.flush();
		} catch (IOException e) {

			e.printStackTrace();
		}
		

	} 

	/**
	 * Stores the sort mode, empties the list and sends the file-list request with index 2; it adds
	 * no rows itself, they come later through addItems.
	 */
	public void FileList(int un_file_flag) { 


		MainProtocol.CNSSimpleIndex smpindex = new MainProtocol.CNSSimpleIndex();
		smpindex.setIndex(2); 
		
		file_flag = un_file_flag;

		marItem.clear(); 

		MainProtocol.send(MainProtocol.NAT_CMD_GET_FILE_LIST3, smpindex.getBytes(), MainProtocol.ACTIVITY_ID_FILELIST_PARK); 


	}

	/**
	 * Lets the user choose front (file_ch 0) or rear (file_ch 1) playback of the file at file_pos;
	 * the channel argument does not affect the result.
	 */
	public void SetupList(final String file_stae, int channel, final int file_pos) { 



		String title_name = getResources().getString(R.string.file_playback_title); 
		String blackbox_camera_front = mContext.getResources().getString(R.string.blackbox_camera_front); 

		String blackbox_camera_rear = mContext.getResources().getString(R.string.blackbox_camera_rear); 

		final CharSequence[] items = { blackbox_camera_front,
				blackbox_camera_rear};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context); 
		
		builder.setTitle(title_name).setIcon(R.drawable.ic_launcher)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:


								Intent i = new Intent(getContext(), MainFileFreeView.class);
								i.putExtra("file_index", file_pos);
								i.putExtra("file_stae", file_stae);
								i.putExtra("file_ch", 0);
								startActivity(i);
								break;
							case 1:


								Intent i2 = new Intent(getContext(), MainFileFreeView.class);
								i2.putExtra("file_index", file_pos);
								i2.putExtra("file_stae", file_stae);
								i2.putExtra("file_ch", 1);
								startActivity(i2);

								break;
						}
					}
				}).show();


	}




	public void SetupDownList(String file_n, int channel, final int file_pos) { 

		// Keeps the first 17 characters; "A" is appended for the front camera and "B" for the
		// rear, and TCPclient uses that name for both its local files.
		final String fileroot = file_n.substring(0, 17);
		
		String title_name = mContext.getResources().getString(R.string.file_download_title);

		String blackbox_camera_front = mContext.getResources().getString(R.string.blackbox_camera_front); 

		String blackbox_camera_rear = mContext.getResources().getString(R.string.blackbox_camera_rear);
		
		CharSequence[] items = { blackbox_camera_front,
				blackbox_camera_rear};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
		
		builder.setTitle(title_name).setIcon(R.drawable.ic_launcher)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:


							// Sequence for each choice: the progress dialog opens at once, the
							// download command goes out 1 s later, and the TCP transfer starts 3 s
							// after that; for rear and file_pos 5 that is Filedown(5, 1) and then
							// TCPclient(fileroot + "B", 1).
							FileDownDialog(); 


							new Handler().postDelayed(new Runnable() {
								public void run() {

									Filedown(file_pos, 0);
								}
							}, 1000);

							new Handler().postDelayed(new Runnable() { 
								public void run() {

									TCPclient clickTCPclient = new TCPclient(
											fileroot + "A", 0);
									Thread thread = new Thread(clickTCPclient);
									thread.start();
								}
							}, 4000);


							break;
						case 1:

							
							FileDownDialog(); 
						
							new Handler().postDelayed(new Runnable() {
								public void run() {
								
									Filedown(file_pos, 1); 
								}
							}, 1000);

							new Handler().postDelayed(new Runnable() {
								public void run() {
								

									TCPclient clickTCPclient = new TCPclient(
											fileroot + "B", 1);
									Thread thread = new Thread(clickTCPclient);
									thread.start();
								}
							}, 4000);


							break;
						}
					}
				}).show();


	}

	/**
	 * Offers only the front camera. channel is passed through as the TCPclient channel.
	 */
	public void SetupDownList2(String file_n, final int channel, final int file_pos) {

		// The name always gets suffix "A" and the command always asks for channel 0, while the
		// TCPclient channel comes from the caller, which is 0 from getView.
		final String fileroot = file_n.substring(0, 17);
		
		String title_name = mContext.getResources().getString(R.string.file_download_title);


		String blackbox_camera_front = mContext.getResources().getString(R.string.blackbox_camera_front);



		CharSequence[] items = { blackbox_camera_front};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);

		builder.setTitle(title_name).setIcon(R.drawable.ic_launcher)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
			
						switch (which) {
						case 0:

						
							FileDownDialog(); 


							new Handler().postDelayed(new Runnable() {
								public void run() {

									Filedown(file_pos, 0);
								}
							}, 1000); 

							new Handler().postDelayed(new Runnable() {
								public void run() {
									

									TCPclient clickTCPclient = new TCPclient(
											fileroot + "A", channel);
									Thread thread = new Thread(clickTCPclient);
									thread.start();
								}
							}, 4000);


							break;

						}
					}
				}).show();

	}

	/**
	 * Builds a 21-byte download command for the file at file_index and camera channel and writes
	 * it to the shared output stream; an IOException is only printed.
	 */
	public void Filedown(int file_index, int channel) {



		byte[] out_data_body = new byte[256];

		int data_index = 0x01;


		

		

		out_data_body[0] = MainProtocol.HEAD_PHONE;		// Start
		out_data_body[0x01] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_FILE_TRANS_START;
		out_data_body[0x02] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_FILE_TRANS_START2;
		out_data_body[0x03] = (byte) 0x0c;
		out_data_body[0x04] = 0;
		out_data_body[0x05] = 0;
		out_data_body[0x06] = 0;
		out_data_body[0x07] = (byte) 0x02;
		out_data_body[0x08] = 0;
		out_data_body[0x09] = 0;
		out_data_body[0xa] = 0;
		// The index is stored little-endian in bytes 0x0b to 0x0e; for 258 they are 0x02, 0x01,
		// 0x00, 0x00.
		out_data_body[0xb] = (byte)(file_index & 0xff); 
		out_data_body[0xc] = (byte)((file_index >> 8) & 0xff);
		out_data_body[0xd] = (byte)((file_index >> 16) & 0xff);
		out_data_body[0xe] = (byte)((file_index >> 24) & 0xff);
		out_data_body[0xf] = (byte) channel; 

		out_data_body[0x10] = 0;
		out_data_body[0x11] = 0;
		out_data_body[0x12] = 0;
		out_data_body[0x13] = MainProtocol.EXT;
		out_data_body[0x14] = out_data_body[0];

		// As in RecordOnOff, byte 0x14 ends as the XOR of bytes 0x00 through 0x13, and 0x15 bytes
		// are sent.
		for (data_index = 1; data_index < 0x14; data_index++) { 
		out_data_body[0x14] = (byte) (out_data_body[0x14] ^ out_data_body[data_index]);
		}

		try {

		MainProtocol.m_out_stream.write(out_data_body, 0, 0x15); 
		MainProtocol.m_out_stream.flush();
		} catch (IOException e) { 

		e.printStackTrace();
		}
		}


	/**
	 * Copies everything from the audio port into filename plus EXT_PCM, running beside TCPclient's
	 * video transfer; any failure is kept in error instead of being reported.
	 */
	private class TCPclient_audio implements Runnable {

		private String filename;
		private int file_ch;
		private Exception error; // why the audio failed, for the video thread

		public TCPclient_audio(String filename, int file_ch) {
			super();
			this.filename = filename;
			this.file_ch = file_ch;

		}
		
		@Override
		public void run() {
			try {
				File dir_sdcard = Environment.getExternalStorageDirectory();

				Socket socket = new Socket(MainProtocol.SERVERIP,
						MainProtocol.AUDIOPORT);

				try {

					in_audio = socket.getInputStream();
					out_audio = new FileOutputStream(dir_sdcard
							+ MainProtocol.EXTERNAL_FILE_PATH_PARK + filename + MainProtocol.EXT_PCM);

					BufferedOutputStream outstream = new BufferedOutputStream(
							out_audio);
					int nread = 0;
					byte[] buffer = new byte[2048];
					// Reads until the device closes the connection (read returns -1), flushing
					// each chunk to the file.
					while ((nread = in_audio.read(buffer, 0, 2048)) != -1) {
						outstream.write(buffer, 0, nread);
						outstream.flush();

					}
					outstream.close();
					out_audio.close();
				} catch (Exception e) {
					error = e;
				} finally {
					// Closing an already closed FileOutputStream has no effect, so this second
					// close is harmless after a normal finish.
					if (out_audio != null) out_audio.close();
					socket.close();
				}

			} catch (Exception e) {
				error = e;
			} finally {
			}
		
		}

	}
	
	/**
	 * Downloads one recording: video from the file port, audio through TCPclient_audio, then
	 * muxes, deletes the raw files and reports the result.
	 */
	private class TCPclient implements Runnable {

		private String filename;
		private int file_ch;

		public TCPclient(String filename, int file_ch) { 

			super();
			this.filename = filename;
			this.file_ch = file_ch;
			
		}


		
		@Override
		public void run() {
			try {

				File dir_sdcard = Environment.getExternalStorageDirectory();



				Socket socket = new Socket(MainProtocol.SERVERIP,
						MainProtocol.FILEDOWNPORT);


				// The audio thread starts only after the video socket is open; if that connection
				// fails, no audio transfer starts and the outer catch reports the error.
				TCPclient_audio audioClient = new TCPclient_audio(filename,
						file_ch);
				Thread audioThread = new Thread(audioClient);
				audioThread.start();

				try {

					in = socket.getInputStream();
					out = new FileOutputStream(dir_sdcard
							+ MainProtocol.EXTERNAL_FILE_PATH_PARK + filename);


					BufferedOutputStream outstream = new BufferedOutputStream(
							out);

					int nread = 0;
					byte[] buffer = new byte[4096];
					// Reads until the device closes the video connection, flushing each 4096-byte
					// chunk.
					while ((nread = in.read(buffer, 0, 4096)) != -1) { 
						outstream.write(buffer, 0, nread);
						outstream.flush();

					}
					outstream.close();
					out.close();
					// Muxes once the audio thread has written all of the .pcm; a failed audio
					// transfer fails the download.
					audioThread.join();
					// join also makes the audio thread's error value visible here; rethrowing it
					// sends control to the catch below, which deletes the partial files and shows
					// the failure alert.
					if (audioClient.error != null) throw audioClient.error;

					MainMP4Parser.MP4Parser(getContext(), // Context
							dir_sdcard + MainProtocol.EXTERNAL_FILE_PATH_PARK + filename, // filename
							dir_sdcard + MainProtocol.EXTERNAL_FILE_PATH_PARK + filename + MainProtocol.EXT_PCM, 
							file_ch, // file channel
							filename, // file save
							MainProtocol.MEDIASTORE_FILE_PATH_PARK);
					
					/*
					*	file delete
					*
					*/


					// After muxing, the raw video, the .pcm and the .aac under PARK are deleted.
					// The muxed result is written under "Movies/talbelor/Park/".
					File mp4_fileName = new File(dir_sdcard + MainProtocol.EXTERNAL_FILE_PATH_PARK + filename ); 
				

					File pcm_fileName = new File(dir_sdcard + MainProtocol.EXTERNAL_FILE_PATH_PARK + filename +MainProtocol.EXT_PCM); 


					File aac_fileName = new File(dir_sdcard + MainProtocol.EXTERNAL_FILE_PATH_PARK + filename +MainProtocol.EXT_AAC); 

					// File.delete returns false rather than throwing when a file is absent, so a
					// missing .aac does not stop this path.
					mp4_fileName.delete();
					pcm_fileName.delete();
					aac_fileName.delete();
						
						// Closes the dialog opened by FileDownDialog, then posts the completion
						// alert to the main thread through displayAlertHandler.
						mProgressDialog.dismiss(); 

						String[] strings = new String[2];
						strings[0] = mContext.getResources().getString(R.string.file_download_title2); 
						strings[1] = mContext.getResources().getString(R.string.file_download_complete);

						Message msg = displayAlertHandler.obtainMessage(); 
						msg.obj = strings; 
						displayAlertHandler.sendMessage(msg); 

				} catch (Exception e) { 
					// Any failure after the video socket opened ends here: the dialog closes,
					// whichever of the three files exist are removed, and the failure alert that
					// restarts the app is posted.
					dismissProgress(); 
					
					File mp4_fileName = new File(dir_sdcard + MainProtocol.EXTERNAL_FILE_PATH_PARK + filename );

					File pcm_fileName = new File(dir_sdcard + MainProtocol.EXTERNAL_FILE_PATH_PARK + filename +MainProtocol.EXT_PCM);


					File aac_fileName = new File(dir_sdcard + MainProtocol.EXTERNAL_FILE_PATH_PARK + filename +MainProtocol.EXT_AAC); 

					if(mp4_fileName.exists() == true) 
					mp4_fileName.delete(); 

					if(pcm_fileName.exists() == true)
					pcm_fileName.delete();

					if(aac_fileName.exists() == true)
					aac_fileName.delete();

					String[] strings = new String[2];
					strings[0] = mContext.getResources().getString(R.string.file_download_title2); 
					strings[1] = mContext.getResources().getString(R.string.file_download_error);

					Message msg = displayAlertFileDownFailHandler.obtainMessage(); 
					msg.obj = strings; 
					displayAlertFileDownFailHandler.sendMessage(msg);
				} finally { 
					// Closes the video file and the socket whether or not the steps above
					// succeeded.
					if (out != null) {
						out.flush();
						out.close();
					}
					socket.close();
				}
				
			} catch (Exception e) { 
				// Reached when the video socket cannot be opened or the finally block throws; no
				// files are deleted on this path.
				dismissProgress(); 

				String[] strings = new String[2];
				strings[0] = mContext.getResources().getString(R.string.file_download_title2);
				strings[1] = mContext.getResources().getString(R.string.file_download_error);

				Message msg = displayAlertFileDownFailHandler.obtainMessage(); 
				msg.obj = strings; 
				displayAlertFileDownFailHandler.sendMessage(msg); 
			}
		}
	}

	/**
	 * Does nothing when no download dialog exists or it is already closed, so both failure paths
	 * can call it unconditionally.
	 */
	public void dismissProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}


	/**
	 * Runs on the UI thread so it may be called from dialog callbacks; each call replaces the
	 * reference in mProgressDialog.
	 */
	public void FileDownDialog() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				String str = mContext.getResources().getString(R.string.file_downloading); 

                mProgressDialog = ProgressDialog.show(MainActivity.context, "",
						str, true); 

			}
		});

	}

	/**
	 * Kept in the static mProgressDialog2 so the checkUpdate thread can dismiss it about 5 s
	 * later.
	 */
	public void FilListDialog() { 

		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				String str = getResources().getString(R.string.file_list_loading); 

				mProgressDialog2 = ProgressDialog.show(MainActivity.context, "",
						str, true); 



			}
		});

	}

	/**
	 * Back asks for confirmation before exiting; Home ends the process at once; other keys are
	 * ignored.
	 */
	public void myOnKeyDown(int keyCode) {


		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String app_exit = getResources().getString(R.string.app_exit); 

			String app_exit_quest = getResources().getString(R.string.app_exit_quest); 
			
			String action_yes = getResources().getString(R.string.action_yes); 
			
			String action_no = getResources().getString(R.string.action_no); 
		
			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(
					MainActivity.context);
		
			alert_confirm
					.setTitle(app_exit)
					.setMessage(app_exit_quest)
					.setPositiveButton(action_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									final WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

									MainProtocol.CNSSimpleIndex smpindex = new MainProtocol.CNSSimpleIndex();
									smpindex.setIndex(0);

									// Exit order: tell the device with index 0 and activity id -1,
									// close the socket and both streams, pause 100 ms, turn Wi-Fi
									// off, then kill the process, after which nothing more runs.
									MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, smpindex.getBytes(), -1); 

									if (MainProtocol.mSock != null) { 
										try {
										

											MainProtocol.mSock.close();
											MainProtocol.m_out_stream.close();
											MainProtocol.m_in_stream.close(); 
											
										} catch (IOException e) {
											e.printStackTrace();
										}
									}

									SystemClock.sleep(100);

									if (wifiMgr != null && wifiMgr.isWifiEnabled())
									{
										wifiMgr.setWifiEnabled(false); 
									}
									android.os.Process.killProcess(android.os.Process
											.myPid());
								
								}
							})
					.setNegativeButton(action_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// ignore, just dismiss
								}
							}).show();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
	
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Shows a non-cancelable alert whose only button just closes it; it is built with
	 * MainActivity.context and so must run on the main thread, as displayAlertHandler ensures.
	 */
	public void displayInfoAlert(String title, String msg) { 

		String action_confirm = MainActivity.context.getResources()
				.getString(R.string.action_confirm); 

	
		AlertDialog.Builder build =  new AlertDialog.Builder(MainActivity.context);
		build.setMessage(msg)

		.setCancelable(false)

		.setPositiveButton(action_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// OK

					}
				});
		
		AlertDialog dialog = build.create();

		dialog.setTitle(title);

		dialog.setIcon(R.drawable.ic_launcher);

		dialog.show();

	}

	/**
	 * Shows a non-cancelable alert whose button starts MainActivity, finishes the host activity,
	 * closes the device connection and kills the process, so a failed download ends the session.
	 */
	public void displayFileDownAlert(String title, String msg) { 

		String action_confirm = MainActivity.context.getResources()
				.getString(R.string.action_confirm);

				
		AlertDialog.Builder build =  new AlertDialog.Builder(MainActivity.context);
		build.setMessage(msg)

		.setCancelable(false)

		.setPositiveButton(action_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					

						Intent i = new Intent(mContext, MainActivity.class);
						
						mContext.startActivity(i);

						getActivity().finish(); 

					
						
						if(MainProtocol.mSock != null)
						{
							try {

								MainProtocol.mSock.close();
								MainProtocol.m_out_stream.close();
								MainProtocol.m_in_stream.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						android.os.Process.killProcess(android.os.Process
								.myPid());
						

					}

				});
		
		
		AlertDialog dialog = build.create();
	
		dialog.setTitle(title);

		dialog.setIcon(R.drawable.ic_launcher);

		dialog.show();

	}

}
