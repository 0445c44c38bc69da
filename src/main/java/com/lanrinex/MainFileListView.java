/*
 * Lists the video recordings of one folder and lets the user open, share or delete them. On Q and
 * later every lookup goes through MediaStore: it takes the rows whose RELATIVE_PATH equals
 * mediaStoreFilePath and then finds the one whose display name matches. Below Q it works on plain
 * files under mRoot. onCreateView picks the folder paths from the fragment argument and wires tap
 * to open the player, long press to share, and swipe to a delete dialog. onResume then fills the
 * list through insertQueryDataToListView, whose rows reach marItem through addItems a short delay
 * later.
 */
package com.lanrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbelor.w350.setting.ActivitySetting;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Fragment for one recordings folder. The tab host creates three instances, one each for normal,
 * event and park. Each keeps its own list, adapter and item list; activity points to whichever
 * instance last ran onCreateView.
 */
public class MainFileListView extends Fragment {
	public static MainFileListView activity;
	View mView;
	private LayoutInflater mInflater;
	/**
	 * Set to 1 just before the share chooser starts on the Q and the N-and-later paths, but not on
	 * the older file-Uri path.
	 */
	public static int mShareValue;
	/**
	 * Folder of plain files used below Q: the public Movies directory plus externalFilePath. It
	 * stays null on Q and later, or when external storage was not mounted when the view was
	 * created.
	 */
	private String mRoot;
	private String mRoot2;
	private String dirPath;
	/**
	 * The content URI whose delete is waiting for user consent; onActivityResult passes it back to
	 * removeFile.
	 */
	private Uri mDeleteUri;
	public ListView mListView;
	public MyListAdapter mMyAdapte;
	/**
	 * Replaced with a fresh list on every rebuild; each adapter stays bound to the list that
	 * existed when it was made.
	 */
	public ArrayList<MyItem> marItem;
	/**
	 * Static, so it holds the last row made by any instance's addItems.
	 */
	public static MyItem items;
	/**
	 * Selectors for sortFileList; any other value makes every pair compare equal.
	 */
	public int COMPARETYPE_NAME = 0;
	public int COMPARETYPE_DATE = 1;

	/**
	 * Matched exactly against the MediaStore RELATIVE_PATH column in every Q-and-later query.
	 */
	public String mediaStoreFilePath;
	/**
	 * Appended to the Movies directory to build mRoot, and to the storage root for ErrorFileDel
	 * and dirPath.
	 */
	public String externalFilePath;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {

		// Only "normal", "event" and "park" set the two paths; any other value, or a missing key,
		// leaves both null.
		String fragmentType = getArguments().getString("Fragment");

		if ("normal".equals(fragmentType)) {
			mediaStoreFilePath = MainProtocol.MEDIASTORE_FILE_PATH_NORMAL;
			externalFilePath = MainProtocol.EXTERNAL_FILE_PATH_NORMAL;
		} else if ("event".equals(fragmentType)) {
			mediaStoreFilePath = MainProtocol.MEDIASTORE_FILE_PATH_EVENT;
			externalFilePath = MainProtocol.EXTERNAL_FILE_PATH_EVENT;
		} else if ("park".equals(fragmentType)) {
			mediaStoreFilePath = MainProtocol.MEDIASTORE_FILE_PATH_PARK;
			externalFilePath = MainProtocol.EXTERNAL_FILE_PATH_PARK;
		}

		activity = this;

		MainActivity.currentclassNum = 1;

		getActivity().setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
		mView = inflater.inflate(R.layout.activity_filelistview2, container, false);

		ActivitySetting.mContext = getContext();

		// Lets disk reads and other blocking work done on this thread, such as the MediaStore
		// queries in the listeners, run without StrictMode flagging them.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		MainFreeView.freeviewstop_flag = 1;

		mListView = (ListView)mView.findViewById(R.id.moreList);
		marItem = new ArrayList<MyItem>();
		mLockListView=true;
		mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter keeps a reference to marItem, so later adds to that same list show up after
		// notifyDataSetChanged.
		mMyAdapte = new MyListAdapter(getContext(), R.layout.activity_fileview_item, marItem);
        mListView.setAdapter(mMyAdapte);
		mMyAdapte.notifyDataSetInvalidated();

		Collections.sort(marItem, myComparator);

		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mListView,
				new SwipeDismissListViewTouchListener.DismissCallbacks() {
					@Override
					public boolean canDismiss(int position) {
						// Every row may be swiped.
						return true;
					}

					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						// Each dismissed row gets its own confirm dialog. No row is taken out of
						// marItem here, so the list only changes when deleteDir2 rebuilds it.
						for (int position : reverseSortedPositions) {
							String item = (String) listView.getAdapter().getItem(position);
							// The adapter item is the file name followed by the one-character type
							// from addItems, so cutting that last character recovers the name.
							String listItem = item.substring(0, item.length() - 1);

							DialogSimple(listItem);
						}
						mMyAdapte.notifyDataSetChanged();
					}
				});
		mListView.setOnTouchListener(touchListener);
		mListView.setOnScrollListener(touchListener.makeScrollListener());
		mMyAdapte.notifyDataSetChanged();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String)parent.getAdapter().getItem(position);
				String listItem = item.substring(0, item.length() - 1);

				// On Q and later the player gets a content URI. The rows in this folder are
				// scanned in name order until DISPLAY_NAME equals the tapped name, and that row's
				// _ID is appended to the video collection URI; for example, id 42 gives the
				// collection URI plus "/42". If no row matches, nothing opens.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
					Cursor cursor =
							ActivitySetting.mContext.getContentResolver().query(
									MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
									new String[]{MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns._ID},
									MediaStore.Video.VideoColumns.RELATIVE_PATH + " = ?",
									new String[]{mediaStoreFilePath},
									MediaStore.Video.VideoColumns.DISPLAY_NAME + " ASC"
							);
					if (cursor != null) {

						while(cursor.moveToNext()) {
							int compare = listItem.compareTo(cursor.getString(0));
							if(compare == 0) {
								Uri videoUri =
										Uri.withAppendedPath(
												MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
												cursor.getLong(1) + "");
								Intent intent = new Intent(getContext(), MainFileDownView2.class);
								intent.putExtra("filename", videoUri.toString());
								startActivity(intent);
								break;
							}
						}
						cursor.close();
					}

				} else {
					// Below Q the extra is the plain concatenation of mRoot and the name, so the
					// player receives either a path or a content URI string under the same key.
					Intent intent = new Intent(getContext(), MainFileDownView2.class);
					intent.putExtra("filename", mRoot+listItem);
					startActivity(intent);
				}

			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String)parent.getAdapter().getItem(position);

				String listItem = item.substring(0, item.length() - 1);

				// Sharing repeats the tap lookup on Q and later; the chooser gets the content URI,
				// with read permission granted to the app the user picks.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
					Cursor cursor =
							ActivitySetting.mContext.getContentResolver().query(
									MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
									new String[] {MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns._ID},
									MediaStore.Video.VideoColumns.RELATIVE_PATH + " = ?",
									new String[]{mediaStoreFilePath},
									MediaStore.Video.VideoColumns.DISPLAY_NAME + " ASC"
							);
					if (cursor != null) {

						while(cursor.moveToNext()) {
							int compare = listItem.compareTo(cursor.getString(0));
							if(compare == 0) {
								Uri videoUri =
										Uri.withAppendedPath(
												MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
												cursor.getLong(1) + "");

								mShareValue = 1;

								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								shareIntent.setType("video/*");
								shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
								Intent chooserIntent = Intent.createChooser(shareIntent, "");
								startActivity(chooserIntent);
								break;
							}
						}
						cursor.close();
					}

				} else {
					File file = new File(mRoot, listItem);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Uri videoUri = FileProvider.getUriForFile(
								ActivitySetting.mContext,
								"com.lanrinex.fileprovider",
								file);

						mShareValue = 1;

						Intent shareIntent = new Intent(Intent.ACTION_SEND);

						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						shareIntent.setType("video/*");
						shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
						Intent chooserIntent = Intent.createChooser(shareIntent, "");
						startActivity(chooserIntent);
					} else {
						Uri videoUri = Uri.fromFile(file);
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("video/*");
						shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
						Intent chooserIntent = Intent.createChooser(shareIntent, "");
						startActivity(chooserIntent);
					}
				}
				return true;
			}
		});

		// mRoot is computed after the listeners are set. They only read it when a row is used, and
		// onResume, which runs after this method, reads it to fill the list.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				mRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)+externalFilePath;
				File file = new File(mRoot);

				if(!file.exists())	{
					// mkdirs also creates any missing parent folders; its result is not checked.
					file.mkdirs();
				}
			}
		}

		// Taken from the application context, so the static field does not hold on to the
		// activity.
		wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceSate) {

		super.onCreate(savedInstanceSate);
	}

	/**
	 * Not cancelable, so only the two buttons close it. Remove hands the bare file name to
	 * deleteDir2, and Cancel does nothing else.
	 */
	private void DialogSimple(final String fileName){
		String cancelStr = getResources().getString(R.string.action_cancel);
		String removeStr = getResources().getString(R.string.action_remove);
		String removeQuest = getResources().getString(R.string.file_remove_quest);

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context).setMessage(removeQuest)
				.setCancelable(false)
				.setPositiveButton(removeStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						deleteDir2(fileName);
					}
				})
				.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.setTitle(removeStr);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.show();
	}

	/**
	 * Below Q, or for a SecurityException that is not recoverable, the failure is rethrown
	 * unchecked. On Q and later, a RecoverableSecurityException instead launches the system
	 * consent screen with request code 0, and onActivityResult retries the delete once allowed.
	 */
	private void removeFile(Uri fileUri) {

		try {
			// On Q and later, deleting a video owned by another app can raise SecurityException
			// instead of returning a count.
			ActivitySetting.mContext.getContentResolver().delete(fileUri, null, null);
		} catch (SecurityException e) {

			PendingIntent pendingIntent = null;

			if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
				throw new RuntimeException(e.getMessage(), e);
			} else {
				if (e instanceof RecoverableSecurityException) {
					RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e;
					pendingIntent =
							recoverableSecurityException.getUserAction().getActionIntent();
				} else {
					throw new RuntimeException(e.getMessage(), e);
				}

				// Ask the user for permission to delete a media file owned by another app
				mDeleteUri = fileUri;
				// pendingIntent is set here, because the non-recoverable branch has already
				// thrown.
				IntentSender sender = pendingIntent.getIntentSender();
				try {
					// Called on the fragment, so the result comes back to this fragment's
					// onActivityResult with request code 0; no fill-in intent or flags are passed.
					startIntentSenderForResult(sender, 0, null, 0, 0, 0, null);
				} catch (IntentSender.SendIntentException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The user allowed the delete that removeFile asked for. onResume then rebuilds the list.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK && mDeleteUri != null) {
			removeFile(mDeleteUri);
		}
	}

	/**
	 * Below Q the name is joined to mRoot with File(parent, child), which inserts the separator,
	 * and the boolean from delete is ignored. On Q, when removeFile has to ask for consent, the
	 * rebuild at the end still lists the file. The list is only corrected when onResume rebuilds
	 * it after the consent screen closes.
	 */
	public void deleteDir2(String fileName) {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			Cursor cursor =
					ActivitySetting.mContext.getContentResolver().query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							new String[] {MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns._ID},
							MediaStore.Video.VideoColumns.RELATIVE_PATH + " = ?",
							new String[]{mediaStoreFilePath},
							MediaStore.Video.VideoColumns.DISPLAY_NAME + " ASC"
					);
			if (cursor != null) {
				while(cursor.moveToNext()) {
					int compare = fileName.compareTo(cursor.getString(0));
					if(compare == 0) {
						// Same URI as Uri.withAppendedPath builds in the listeners: the collection
						// URI, a slash, then the _ID text.
						Uri uri = Uri.parse(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + cursor.getString(1));
						removeFile(uri);
						break;
					}
				}
				cursor.close();
			}

		} else {
			File file = new File(mRoot, fileName);
			file.delete();
		}
		// Rebuilds at once; on Q the root passed in is not used.
		insertQueryDataToListView(mRoot);
	}

	/**
	 * Each call discards the old rows: ErrorFileDel runs first, marItem is replaced, and a new
	 * adapter is bound to the new list. The adapter is still empty when this method returns. Rows
	 * arrive through addItems about 100 ms later, in the order they were posted, because equal
	 * delays posted one after another run first-in first-out on the Looper's queue.
	 */
	public void insertQueryDataToListView(String root) {

		ErrorFileDel();
		marItem = new ArrayList<MyItem>();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			Cursor cursor =
					ActivitySetting.mContext.getContentResolver().query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							new String[] {MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns._ID},
							MediaStore.Video.VideoColumns.RELATIVE_PATH + " = ?",
							new String[]{mediaStoreFilePath},
							MediaStore.Video.VideoColumns.DISPLAY_NAME + " ASC"
					);
			if (cursor != null) {
				while(cursor.moveToNext()) {
					// Rows come from the query in ascending DISPLAY_NAME order; the type is always
					// 1.
					addItems(cursor.getString(0),1);
				}
				cursor.close();
			}
		} else {
			// listFiles returns null when the folder is missing or unreadable, and root is null
			// when storage was not mounted. The list then stays empty.
			File[] files = root == null ? null : new File(root).listFiles();
			if (files != null) {
				// sortFileList orders the files by modification time, then Arrays.sort orders them
				// by their abstract path names, which decides the final order.
				files = sortFileList(files, COMPARETYPE_DATE);
				Arrays.sort(files);
				for (File file : files) {
					addItems(file.getName(), 1);
				}
			}
		}
		mMyAdapte = new MyListAdapter(getContext(), R.layout.activity_fileview_item, marItem);
        mListView.setAdapter(mMyAdapte);
		mMyAdapte.notifyDataSetChanged();
	}

	/**
	 * Sorts the given array in place and returns that same array. By date, the two lastModified
	 * values are compared as decimal strings, character by character; for equal digit counts this
	 * matches numeric order, for example "1500" before "1600".
	 */
	public File[] sortFileList(File[] files, final int compareType) {
		Arrays.sort(files, new Comparator<Object>() {
			@Override
			public int compare(Object arg0, Object arg1) {
				String arg1String = "";
				String arg2String = "";

				if (compareType == COMPARETYPE_NAME) {
					arg1String = ((File) arg0).getName();
					arg2String = ((File) arg1).getName();
				} else if (compareType == COMPARETYPE_DATE) {
					arg1String = (((File) arg0).lastModified() + "");
					arg2String = (((File) arg1).lastModified() + "");
				}
				return arg1String.compareTo(arg2String);
			}
		});

		return files;
	}

	/**
	 * Appends the files of dirPath to the current marItem in sortFileList date order, each with
	 * type 1. Unlike insertQueryDataToListView, it neither clears the list nor binds a new
	 * adapter. A missing folder adds nothing.
	 */
	private void getDir(String dirPath) {

		File[] files = new File(dirPath).listFiles();

		if (files != null) {

			files = sortFileList(files, COMPARETYPE_DATE);

			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				addItems(file.getName(), 1);
			}
		}
	}

	/**
	 * Must be called on a thread with a Looper, because the no-argument Handler posts to the
	 * calling thread. The item is added to whatever this fragment's marItem holds when the runnable
	 * runs, not when it was posted.
	 */
	public void addItems(final String filename, final int fileType) {
		// Set true while an add is pending, and back to false once a posted add has run.
		mLockListView = true;
		Runnable addRunnable = new Runnable() {
			@Override
			public void run() {
				items = new MyItem(filename, String.valueOf(fileType));
				marItem.add(items);
				mMyAdapte.notifyDataSetChanged();
				mLockListView = false;
			}
		};

		// Each add runs about 100 ms after its call and calls notifyDataSetChanged on whichever
		// adapter is current at that time.
		Handler handler = new Handler();
		handler.postDelayed(addRunnable, 100);
	}
	static WifiManager wifiManager;

	private static boolean mLockListView;

	/**
	 * Treats every pair as equal, so Collections.sort with it keeps the list's current order.
	 */
	private static final Comparator myComparator = new Comparator() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(Object o1, Object o2) {

			return 0;
		}
	};


	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Back asks for confirmation. On Yes the app sends NAT_CMD_NET_CONNECT_STATE3 with index 0,
	 * closes the socket and then its streams, turns Wi-Fi off if it is on, and kills its own
	 * process. No only closes the dialog. Home kills the process at once, without the message or
	 * the closes.
	 */
	public void myOnKeyDown(int keyCode) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			String app_exit = getResources().getString(R.string.app_exit);
			String app_exit_quest = getResources().getString(R.string.app_exit_quest);
			String action_yes = getResources().getString(R.string.action_yes);
			String action_no = getResources().getString(R.string.action_no);
			new AlertDialog.Builder(MainActivity.context).setTitle(app_exit).setMessage(app_exit_quest).setPositiveButton(action_yes,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					MainProtocol.CNSSimpleIndex end = new MainProtocol.CNSSimpleIndex();
					end.setIndex(0);
					MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, end.getBytes(), -1);
					try {
						// All three closes share one try, so an IOException from the socket close
						// skips the two stream closes.
						if(MainProtocol.mSock != null) {
							MainProtocol.mSock.close();
							MainProtocol.m_out_stream.close();
							MainProtocol.m_in_stream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(wifiManager != null) {
						if(wifiManager.isWifiEnabled()) {
							wifiManager.setWifiEnabled(false);
						}
					}
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}).setNegativeButton(action_no,null).show();
		}else if(keyCode == KeyEvent.KEYCODE_HOME){
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	@Override
	public void onResume() {
		// Runs each time the fragment returns to the foreground, for example after the player, the
		// share chooser or the delete consent screen, so the list is rebuilt after every one of
		// them.
		dirPath = Environment.getExternalStorageDirectory() + externalFilePath;
		insertQueryDataToListView(mRoot);

		super.onResume();
	}

	/**
	 * Lists the names in the storage root plus externalFilePath. list returns null when that is
	 * not a readable folder, and then nothing is deleted.
	 */
	public void ErrorFileDel() {
		String path = Environment.getExternalStorageDirectory() + externalFilePath;
		File file = new File(path);
		String[] savefilename = file.list();

		if(savefilename != null) {
			for( int ii=0; ii < savefilename.length; ii++) {
				// Names shorter than 22 characters are deleted outright, which also keeps
				// substring(18, 22) in range. For longer names, the four characters at indices 18
				// to 21 are compared with MainProtocol.EXT_PCM; for a 25-character name, its 19th
				// to 22nd characters decide it.
				String filename =savefilename[ii];
				// Remove files with truncated names and leftover .pcm files
				if(filename.length() < 22){
					file = new File(path+filename);
					if(file.exists())
						file.delete();
				}else if(MainProtocol.EXT_PCM.equals(filename.substring(18, 22))) {
					file = new File(path+filename);
					if(file.exists())
						file.delete();
				}
			}
		}
	}
	/**
	 * One row: sCustId is the file name, and sCustId2 is the type text, "1" for every row addItems
	 * makes.
	 */
	public static class MyItem{
		String sCustId;
		String sCustId2;

		MyItem(String sId, String sId2){
			sCustId=sId;
			sCustId2=sId2;
		}

	}

	/**
	 * Reads its rows straight from the list it was given, so it sees adds made to that list after
	 * it was created.
	 */
	class MyListAdapter extends BaseAdapter
	{
		Context cContext;
		LayoutInflater lInflater;
		ArrayList<MyItem> alSrc;
		int layout;

		public MyListAdapter(Context context, int alayout, ArrayList<MyItem> aalSrc)
		{
			cContext = context;
			lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			alSrc = aalSrc;
			layout = alayout;
		}

		public int getCount()
		{
			return alSrc.size();
		}

		public Object getItem(int position)
		{
			// Returns name and type joined, which is why callers cut the one-character type back
			// off.
			return alSrc.get(position).sCustId+alSrc.get(position).sCustId2;
		}

		public long getItemId(int position){

			return position;
		}

		/**
		 * Reuses convertView when the ListView offers one. The type text is set but hidden with
		 * GONE, and sendBtn is made INVISIBLE, so it still takes up its space.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null) {
				view = lInflater.inflate(layout, parent, false);
			}
			TextView cTvId = (TextView) view.findViewById(R.id.tvCoustId);
			cTvId.setText(alSrc.get(position).sCustId);
			TextView cTvId2 = (TextView) view.findViewById(R.id.tvCoustId2);
			cTvId2.setText(alSrc.get(position).sCustId2);
			cTvId2.setVisibility(View.GONE);
			view.findViewById(R.id.sendBtn).setVisibility(View.INVISIBLE);

			return view;
		}
	}
}
