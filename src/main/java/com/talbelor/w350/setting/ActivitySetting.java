/*
 * Shows a device's settings as a list fragment and exchanges them with the device over
 * MainProtocol. onCreateView builds rows from SettingDefs and an adapter over a shared CNSConfig,
 * and onResume asks the device for the current config. The static onReceive takes device replies
 * and hands them to main-looper handlers that fill the config, enable the list, show error alerts
 * or run the reboot sequence. Tapping a row opens a child screen that returns an edited config
 * through onActivityResult, or asks to confirm an SD-card format or factory reset. The static
 * config, adapter, context and progress dialog are shared between the fragment and the static
 * handlers, so onCreateView must have run before any reply arrives.
 */
package com.talbelor.w350.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbelor.w350.utils.Logger;
import com.lanrinex.MainActivity;
import com.lanrinex.MainFreeView;
import com.lanrinex.MainProtocol;
import com.lanrinex.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * List rows follow SettingDefs order, and row position is the only key used by getSubTitle, the
 * click listener and the VER_CHECK greying, so reordering SETTING_LIST changes which setting each
 * position stands for.
 */
public class ActivitySetting extends Fragment {
	View mView;
	/**
	 * One config object, created in onCreateView. The adapter holds this same object, so setBytes
	 * in listUpdateHandler and update in onActivityResult change what rows show without rebuilding
	 * the adapter.
	 */
	private static CNSConfig mConfig;
	/**
	 * Static so that onReceive and the static handlers can enable, disable and redraw the list;
	 * onCreateView replaces it each time it runs.
	 */
	private static SettingListviewAdapter mSettingAdapter;
	private ArrayList<SettingItem> mAlSettingList;
	/**
	 * Set in onCreateView and used by the static alert and restart code, which have no fragment
	 * instance to take a Context from.
	 */
	public static Context mContext = null;
	public static SettingDefs settingDefs;
	/**
	 * True while a child screen launched from this list is open, so the next onResume skips the
	 * config request and keeps the values returned by that screen.
	 */
	private boolean mGoingForwards;

	private Toast mToast = null;
	boolean m_bOnceButton = false;

	private ListView mListView;
	private Handler mHandler;
	/**
	 * Shared by displayProgress and restartHandler; each show replaces the reference, and the
	 * later dismiss steps check it for null first.
	 */
	private static ProgressDialog mProgressDialog;
public static boolean ver_check = false;
	/**
	 * One list row. getSettingListItems sets its cell type, its title and an empty subtitle; the
	 * values shown under sub rows come from the config through getSubTitle instead.
	 */
	public class SettingItem {
		/** Index. */
		private int nIndex;

		/** Cell type. */
		private int nCellType;

		/** Title. */
		private String strTitle;

		/** Sub title. */
		private String strSubTitle;

		/**
		 * Constructor
		 */
		public SettingItem() {

		}

		/**
		 * Set index.
		 */
		public void setIndex(int nIndex) {
			this.nIndex = nIndex;
		}

		/**
		 * Get index.
		 */
		public int getIndex() {
			return nIndex;
		}

		/**
		 * Set cell type.
		 */
		public void setCellType(int nCellType) {
			this.nCellType = nCellType;
		}

		/**
		 * Get cell type.
		 */
		public int getCellType() {
			return nCellType;
		}

		/**
		 * Set title.
		 */
		public void setTitle(String strTitle) {
			this.strTitle = strTitle;
		}

		/**
		 * Get title.
		 */
		public String getTitle() {
			return strTitle;
		}

		/**
		 * Set sub title.
		 */
		public void setSubTitle(String strSubTitle) {
			this.strSubTitle = strSubTitle;
		}

		/**
		 * Get sub title.
		 */
		public String getSubTitle() {
			return strSubTitle;
		}

	}

	/**
	 * Draws three row layouts (section, title, sub). The value under each sub row is shown only
	 * while mEnable is true, and mEnable stays false until a config reply or a child screen's
	 * result enables it.
	 */
	public class SettingListviewAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<SettingItem> item;
		private CNSConfig mConfig;
		/**
		 * When false, sub rows hide their value and the click listener refuses most taps with a
		 * toast.
		 */
		private boolean mEnable;

		public SettingListviewAdapter(Context context,
				ArrayList<SettingItem> item, CNSConfig config, boolean enable) {
			this.context = context;
			this.item = item;
			mConfig = config;
			mEnable = enable;
		}

		public int getCount() {
			return item.size();
		}

		public Object getItem(int position) {
			return item.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Each layout stores its ViewHolder under its own layout id as the tag key. A recycled
		 * view of another cell type therefore has no tag for the requested key, and a fresh view
		 * of the right layout is inflated instead of reusing the wrong one.
		 */
		public View getView(int position, View view, ViewGroup parentview) {
			int nCellType = item.get(position).getCellType();
			ViewHolder viewholder;

			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);

				if (nCellType == settingDefs.CELL_SECTION) {
					view = inflater.inflate(
							R.layout.setting_listview_item_section, parentview,
							false);
					viewholder = new ViewHolder();
					view.setTag(R.layout.setting_listview_item_section,
							viewholder);
				} else if (nCellType == settingDefs.CELL_TITLE) {
					view = inflater.inflate(
							R.layout.setting_listview_item_title, parentview,
							false);
					viewholder = new ViewHolder();
					view.setTag(R.layout.setting_listview_item_title,
							viewholder);
				} else {
					view = inflater.inflate(R.layout.setting_listview_item_sub,
							parentview, false);
					viewholder = new ViewHolder();
					view.setTag(R.layout.setting_listview_item_sub, viewholder);
				}
			} else {
				viewholder = null;

				if (nCellType == settingDefs.CELL_SECTION) {
					Object viewHolderObject = view
							.getTag(R.layout.setting_listview_item_section);

					if (viewHolderObject == null) {
						LayoutInflater inflater = LayoutInflater.from(context);
						view = inflater.inflate(
								R.layout.setting_listview_item_section,
								parentview, false);
						viewholder = new ViewHolder();
						viewholder.tvTitle = (TextView) view
								.findViewById(R.id.textViewTitle);
						view.setTag(R.layout.setting_listview_item_section,
								viewholder);
					} else {
						viewholder = (ViewHolder) viewHolderObject;
					}
				} else if (nCellType == settingDefs.CELL_TITLE) {
					Object viewHolderObject = view
							.getTag(R.layout.setting_listview_item_title);

					if (viewHolderObject == null) {
						LayoutInflater inflater = LayoutInflater.from(context);
						view = inflater.inflate(
								R.layout.setting_listview_item_title,
								parentview, false);
						viewholder = new ViewHolder();
						viewholder.tvTitle = (TextView) view
								.findViewById(R.id.textViewTitle);
						view.setTag(R.layout.setting_listview_item_title,
								viewholder);
					} else {
						viewholder = (ViewHolder) viewHolderObject;
					}
				} else {
					Object viewHolderObject = view
							.getTag(R.layout.setting_listview_item_sub);

					if (viewHolderObject == null) {
						LayoutInflater inflater = LayoutInflater.from(context);
						view = inflater.inflate(R.layout.setting_listview_item_sub,
								parentview, false);
						viewholder = new ViewHolder();
						viewholder.tvTitle = (TextView) view
								.findViewById(R.id.textViewTitle);
						viewholder.tvSubTitle = (TextView) view
								.findViewById(R.id.textViewSubTitle);
						view.setTag(R.layout.setting_listview_item_sub,
								viewholder);
					} else {
						viewholder = (ViewHolder) viewHolderObject;
					}
				}
			}
			// The TextViews are looked up again on every call, so the holder fields are filled
			// even for views made in the first branch, which creates the holder without them.
			if (nCellType == settingDefs.CELL_SECTION) {
				viewholder.tvTitle = (TextView) view
						.findViewById(R.id.textViewTitle);
				viewholder.tvTitle.setText(item.get(position).getTitle());
			} else if (nCellType == settingDefs.CELL_TITLE) {
				viewholder.tvTitle = (TextView) view
						.findViewById(R.id.textViewTitle);
				viewholder.tvTitle.setText(item.get(position).getTitle());
			} else {
				viewholder.tvTitle = (TextView) view
						.findViewById(R.id.textViewTitle);
				viewholder.tvSubTitle = (TextView) view
						.findViewById(R.id.textViewSubTitle);
				viewholder.tvTitle.setText(item.get(position).getTitle());

				// Example: before the first config arrives mEnable is false, so a sub row shows
				// only its title.
				if (mEnable) {
					viewholder.tvSubTitle.setText(getSubTitle(position));
					viewholder.tvSubTitle.setVisibility(View.VISIBLE);
				} else {
					viewholder.tvSubTitle.setVisibility(View.GONE);
				}
				// With VER_CHECK at 1, positions 7 and 11 (LCD_BRIGHTNESS and SWITCH_SCREEN in
				// getSubTitle) are drawn grey with no value. Every other sub row is set back to
				// black, because a recycled view keeps the colour it was last given.
				if(MainProtocol.VER_CHECK==1)
				{
					if(position==7 || position == 11){
						Logger.i("position = "+position);
						viewholder.tvTitle.setTextColor(Color.parseColor("#888888"));
						viewholder.tvSubTitle.setVisibility(View.GONE);
					}
					else
					{
						viewholder.tvTitle.setTextColor(Color.parseColor("#000000"));
					}
				}
			}
			return view;
		}

		/**
		 * Holds a row's TextViews; tvSubTitle is filled only for sub rows.
		 */
		public class ViewHolder {
			TextView tvTitle;
			TextView tvSubTitle;
		}

		public void setEnable(boolean bEnable) {
			mEnable = bEnable;
		}

		public boolean getEnable() {
			return mEnable;
		}

		/**
		 * Swaps the backing list only; the caller must call notifyDataSetChanged for the rows to
		 * redraw.
		 */
		public void invalidateAdapterItems(ArrayList<SettingItem> al) {
			item = al;
		}

		/**
		 * Maps a row position to the label for the current config value. The config field is an
		 * index into the matching SettingDefs array: position 3 with nRecordQuality 2 returns
		 * RECORD_QUALITY[2]. Each index must lie inside its array, or the lookup throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public String getSubTitle(int position) {
			String strSubTitle;

			switch (position) {
			case 3:
				strSubTitle = settingDefs.RECORD_QUALITY[mConfig.nRecordQuality];
				break;

			case 4:
				strSubTitle = settingDefs.NORMAL_IMPACT_SENSITIVITY[mConfig.nNormalImpactSensitivity];
				break;

			case 5:
				strSubTitle = settingDefs.VOICE_VOLUME[mConfig.nVoiceVolume];
				break;

			case 6:
				strSubTitle = settingDefs.VOICE_RECORD[mConfig.nMute];
				break;

			case 7:
				strSubTitle = settingDefs.LCD_BRIGHTNESS[mConfig.nLCDBrightness];
				break;

			case 8:
				strSubTitle = settingDefs.WHITE_BALANCE[mConfig.nWhiteBalance];
				break;

			case 9:
				strSubTitle = settingDefs.CONTRAST[mConfig.nContrast];
				break;

			case 10:
				strSubTitle = settingDefs.EXPOSURE[mConfig.nExposure];
				break;

			case 11:
				strSubTitle = settingDefs.SWITCH_SCREEN[mConfig.nSwitchScreen];
				break;

			case 13:
				strSubTitle = settingDefs.CRASH_EVENT_ALARM[mConfig.nCrashEventAlarm];
				break;

			case 14:
				strSubTitle = settingDefs.PARKING_LOW_POWER[mConfig.nParkingLowPower];
				break;

			case 15:
				strSubTitle = settingDefs.PARK_IMPACT_SENSITIVITY[mConfig.nParkImpactSensitivity];
				break;

			case 16:
				strSubTitle = settingDefs.PARKING_OPTIME[mConfig.nParkingOPTime];
				break;

			case 17:
				strSubTitle = settingDefs.VOICE_GUIDE[mConfig.nVoiceGuide];
				break;

			case 19:
				strSubTitle = settingDefs.PARTITION[mConfig.nPartition];
				break;

			// Positions that open screens or dialogs carry no stored value and get an empty
			// subtitle; any position not listed falls to default, is logged and also gets an empty
			// subtitle.
			case 0:
			case 1:
			case 2:
			case 12:
			case 18:
			case 20:
			case 22:
			case 23:
				strSubTitle = "";
				break;

			default:
				Logger.d("what????????");
				strSubTitle = "";
				break;
			}

			return strSubTitle;
		}
	}

	/**
	 * Builds the list, wires BACK handling and row clicks, and shows a short wait dialog when the
	 * Wi-Fi gateway matches MainProtocol.SERVERIP.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_setting, container, false);
		// The view takes focus so that its key listener receives BACK.
		mView.setFocusableInTouchMode(true);
		mView.requestFocus();

		mView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Stops a second exit dialog from stacking while one is open. The NO button,
					// BACK or a touch outside the dialog clears the flag again.
					if (m_bOnceButton == false) {
						Logger.d("????? ???????");

						String title = getResources().getString(
								R.string.app_exit);
						String message = getResources().getString(
								R.string.app_exit_quest);
						String buttonYES = getResources().getString(
								R.string.action_yes);
						String buttonNO = getResources().getString(
								R.string.action_no);

						new AlertDialog.Builder(MainActivity.context)
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton(buttonYES,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// YES ends the device session and leaves. It sends
												// NAT_CMD_NET_CONNECT_STATE3 with index 0 and
												// activity id -1, closes the socket and both
												// streams, waits 100 ms on the UI thread, turns
												// Wi-Fi off if it is on, and finishes the host
												// activity.
												WifiManager wm = (WifiManager) getActivity()
														.getApplicationContext()
														.getSystemService(
																android.content.Context.WIFI_SERVICE);
												MainProtocol.CNSSimpleIndex simpleIndex = new MainProtocol.CNSSimpleIndex();
												simpleIndex.setIndex(0);

												// end the settings session
												int ret = MainProtocol
														.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3,
																simpleIndex
																.getBytes(),
																-1);
												// A failed send is only logged; the exit carries on
												// either way.
												if (ret < 0) {
													Logger.d("????? ???? ????");
												} else {
													Logger.d("?????  ???? ????");
												}

												try {
													// Only the socket is checked for null; the two
													// streams are closed along with it.
													if (MainProtocol.mSock != null) {
														MainProtocol.mSock
														.close();
														MainProtocol.m_out_stream
														.close();
														MainProtocol.m_in_stream
														.close();
													}
												} catch (java.io.IOException ex) {
													ex.printStackTrace();
												}
												SystemClock.sleep(100);
												if (wm.isWifiEnabled()) {
													wm.setWifiEnabled(false);
												}
												getActivity().finish();
											}
										})
								.setNegativeButton(buttonNO,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												Logger.d("환경설정 취소했습니다???");
												Logger.d("MainFreeView 아니오???");
												m_bOnceButton = false;
											}
										})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										m_bOnceButton = false;
									}
								}).create().show();

						// Set once the dialog is shown. Until NO or a cancel clears it, later BACK
						// events skip this branch and return false.
						m_bOnceButton = true;
						return true;
					}
				} else if (keyCode == KeyEvent.KEYCODE_HOME) {
					// HOME ends the whole process at once, without the session-ending send that
					// the exit dialog performs.
					android.os.Process.killProcess(android.os.Process.myPid());
					return true;
				}
				// Other keys, and BACK while the flag is set, are left for default handling.
				return false;
			}
		});

		MainFreeView.freeviewstop_flag = 1;
		mContext = getContext();
		// SettingDefs and the config must exist before getSettingListItems and the adapter read
		// them. The adapter starts disabled until a config arrives.
		settingDefs = new SettingDefs(mContext);
		mConfig = new CNSConfig();
		mListView = (ListView) mView.findViewById(R.id.setting_listview);
		mAlSettingList = getSettingListItems();
		mSettingAdapter = new SettingListviewAdapter(getContext(),
				mAlSettingList, mConfig, false);

		mListView.setAdapter(mSettingAdapter);
		mListView.setOnItemClickListener(ibSettingListviewClickListener);
		mGoingForwards = false;

		WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wm.getDhcpInfo();
		int gateway = dhcp.gateway;

		// DhcpInfo.gateway keeps the first dotted part in its lowest byte, so the shifts read the
		// bytes from low to high. An int whose bytes from low to high are 1, 2, 3, 4 formats as
		// 1.2.3.4.
		String ipAddress = String.format("%d.%d.%d.%d",
				(gateway & 0xff), (gateway >> 8 & 0xff),
				(gateway >> 16 & 0xff), (gateway >> 24 & 0xff));
		Logger.e("mainFREEviw ipAddress ="+ipAddress);
		if (ipAddress.equals(MainProtocol.SERVERIP)) {
			displayProgress();
		}
		return mView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// Returning from a child screen launched here only clears mGoingForwards. Any other resume
		// asks the device for the config, whose reply reaches onReceive and then
		// listUpdateHandler.
		if (mGoingForwards) {
			mGoingForwards = false;
		} else {
			// request the current settings
			int ret = MainProtocol.send(MainProtocol.NAT_CMD_GET_CONFIG, null, MainProtocol.ACTIVITY_ID_SETTING);

			// If the request cannot be sent, the list is disabled and redrawn, so values are
			// hidden and taps are refused.
			if (ret < 0) {
				mSettingAdapter.setEnable(false);
				mSettingAdapter.notifyDataSetChanged();
			}
		}
		super.onResume();
	}



	@Override
	public void onPause() {
		super.onPause();
	}



	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Makes one item per SETTING_LIST entry, in order, so a list position equals its SettingDefs
	 * index. CELL_TYPE must have at least as many entries as SETTING_LIST.
	 */
	public ArrayList<SettingItem> getSettingListItems() {

		ArrayList<SettingItem> settingList = new ArrayList<SettingItem>();

		for (int i = 0; i < settingDefs.SETTING_LIST.length; i++) {
			SettingItem item = new SettingItem();

			item.setCellType(settingDefs.CELL_TYPE[i]);
			item.setTitle(settingDefs.SETTING_LIST[i]);
			item.setSubTitle("");
			settingList.add(item);
		}
		return settingList;
	}
	/**
	 * Routes taps by cell type and position. Section rows do nothing, title rows open a screen or
	 * a confirm dialog, and sub rows open a chooser for that setting.
	 */
	AdapterView.OnItemClickListener ibSettingListviewClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Logger.e("setting pos = " + position);

			int nCellType = ((SettingItem) mSettingAdapter.getItem(position)).getCellType();
			if (nCellType == settingDefs.CELL_TITLE) {
				// Position 24 stays usable while the list is disabled; any other title row shows
				// the setting_error toast instead.
				if ((mSettingAdapter.getEnable() == false) && (position != 24)) {
					String strMessage = getResources().getString(
							R.string.setting_error);
					displayInfoToast(strMessage);
					return;
				} else {
					if (position == 1) {
						Intent i = new Intent(getContext(),
								ActivityWifiPassword.class);
						// Each launch sets mGoingForwards, so that onResume on return skips the
						// config request, and clears MainProtocol.OnStopFlag before starting the
						// screen.
						mGoingForwards = true;
						MainProtocol.OnStopFlag = false;
						startActivity(i);
					} else if (position == 12) {
						Intent i = new Intent(getContext(),
								ActivityDateAndTime.class);
						mGoingForwards = true;
						MainProtocol.OnStopFlag = false;
						startActivity(i);
					} else if (position == 18) {
						displaySDCardFormatAlert();
					} else if (position == 20) {
						displayFactoryResetAlert();
					} else if (position == 22) {
						// The firmware string is built from the config's raw bytes using the
						// platform default charset and passed under its extra key.
						String firmware = new String(mConfig.byteProductFWVersion,
								0, mConfig.byteProductFWVersion.length);

						Intent i = new Intent(getContext(),
								ActivityFirmware.class);
						i.putExtra("talbelor.w350.firmware.version", firmware);
						mGoingForwards = true;
						MainProtocol.OnStopFlag = false;
						startActivity(i);
					} else if (position == 23) {
						Intent i = new Intent(getContext(),
								ActivityAppInfo.class);
						mGoingForwards = true;
						MainProtocol.OnStopFlag = false;
						startActivity(i);
					}
				}
			} else if (nCellType == settingDefs.CELL_SUB) {
				if (mSettingAdapter.getEnable() == false) {
					String strMessage = getResources().getString(
							R.string.setting_error);
					displayInfoToast(strMessage);
					return;
				} else {
					// With VER_CHECK at 1, positions 7 and 11 show setting_error_ver instead of
					// opening, which matches their grey drawing in getView.
					if(MainProtocol.VER_CHECK==1)
					{
						if(position == 7 ||position == 11)
						{
							String strMessage = getResources().getString(
									R.string.setting_error_ver);
							displayInfoToast(strMessage);
							return;
						}
					}
				}
				// Position 19 has its own chooser. Both choosers receive the position and the
				// config, and their results come back through onActivityResult with request code
				// 0.
				if (position == 19) {
					Intent i = new Intent(getContext(),
							ActivityPartitionSelect.class);
					i.putExtra("talbelor.w350.menu.position", position);
					i.putExtra("talbelor.w350.config", mConfig);
					mGoingForwards = true;
					MainProtocol.OnStopFlag = false;
					startActivityForResult(i, 0);
				} else {
					Intent i = new Intent(getContext(), ActivitySelect.class);
					i.putExtra("talbelor.w350.menu.position", position);
					i.putExtra("talbelor.w350.config", mConfig);
					mGoingForwards = true;
					MainProtocol.OnStopFlag = false;
					startActivityForResult(i, 0);
				}
			}
		}
	};

	/**
	 * Shows an indeterminate wait dialog on the UI thread and dismisses it after 1500 ms through
	 * mHandler. mHandler is created on the calling thread, so this must be called from a thread
	 * with a Looper, such as the main thread from onCreateView.
	 */
	public void displayProgress() {
		mHandler = new Handler();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String strMessage = mContext.getResources().getString(
						R.string.file_download_wait);
				mProgressDialog = ProgressDialog.show(MainActivity.context, "", strMessage,
						true);
				mHandler.postDelayed(new Runnable() {
					public void run() {
						try{
							// The null and isShowing checks skip a dialog that is already gone;
							// any exception from dismiss is printed and ignored.
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}, 1500);
			}
		});

	}

	/**
	 * Reuses one Toast per fragment, so a new message replaces the text of the toast on screen
	 * rather than queueing another.
	 */
	public void displayInfoToast(String strText) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, strText, Toast.LENGTH_LONG);
		}

		else {
			mToast.setText(strText);
		}

		mToast.show();
	}

	/**
	 * Static so displayAlertHandler can call it. It builds, on mContext, a non-cancelable alert
	 * whose only button just closes it.
	 */
	public static void displayInfoAlert(String strTitle, String strMessage) {
		String strPositive = mContext.getResources().getString(
				R.string.action_confirm);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setMessage(strMessage)
		.setCancelable(false)
		.setPositiveButton(strPositive,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		AlertDialog alert = builder.create();
		alert.setTitle(strTitle);
		alert.setIcon(R.drawable.ic_launcher);
		alert.show();
	}

	/**
	 * Asks before formatting; confirm sends NAT_CMD_FORMAT_TF_CARD with a CNSSimpleIndex whose
	 * index is never set. A send failure disables the list and shows the error here, while the
	 * device's reply is handled later in onReceive.
	 */
	public void displaySDCardFormatAlert() {
		final String msgTitle = getResources().getString(
				R.string.setting_sdcard_format_title);
		String msgInfo = getResources()
				.getString(R.string.setting_sdcard_format_info);
		String msgPositive = getResources().getString(R.string.action_confirm);
		String msgNegative = getResources().getString(R.string.action_cancel);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setMessage(msgInfo)
		.setCancelable(false)
		.setPositiveButton(msgPositive,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MainProtocol.CNSSimpleIndex simpleIndex = new MainProtocol.CNSSimpleIndex();
				// format the SD card
				int ret = MainProtocol.send(MainProtocol.NAT_CMD_FORMAT_TF_CARD,
						simpleIndex.getBytes(),
						MainProtocol.ACTIVITY_ID_SETTING);

				if (ret < 0) {
					final String msgInfo = getResources().getString(
							R.string.setting_sdcard_format_error);
					mSettingAdapter.setEnable(false);
					mSettingAdapter.notifyDataSetChanged();
					displayInfoAlert(msgTitle, msgInfo);
				}
			}
		})
		.setNegativeButton(msgNegative,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.setTitle(msgTitle);
		alert.setIcon(R.drawable.ic_launcher);
		alert.show();
	}

	/**
	 * Same flow as displaySDCardFormatAlert but with NAT_CMD_FACTORY_RESET. A successful reply
	 * leads onReceive to the reboot sequence in restartHandler.
	 */
	public void displayFactoryResetAlert() {
		final String msgTitle = getResources().getString(
				R.string.setting_factory_format_title);
		String msgInfo = getResources().getString(
				R.string.setting_factory_format_info);
		String msgPositive = getResources().getString(R.string.action_confirm);
		String msgNegative = getResources().getString(R.string.action_cancel);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(msgInfo).setCancelable(false)
		.setPositiveButton(msgPositive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MainProtocol.CNSSimpleIndex simpleIndex = new MainProtocol.CNSSimpleIndex();

				// factory reset
				int ret = MainProtocol.send(MainProtocol.NAT_CMD_FACTORY_RESET,
						simpleIndex.getBytes(),
						MainProtocol.ACTIVITY_ID_SETTING);

				if (ret < 0) {
					final String msgInfo = getResources().getString(
							R.string.setting_factory_format_error);
					mSettingAdapter.setEnable(false);
					mSettingAdapter.notifyDataSetChanged();
					displayInfoAlert(msgTitle, msgInfo);
				}
			}
		})
		.setNegativeButton(msgNegative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.setTitle(msgTitle);
		alert.setIcon(R.drawable.ic_launcher);
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("#### " + getClass().getName() + "::onActivityResult ####");

		// Only RESULT_OK results are applied; a cancelled chooser leaves the config and the enable
		// state as they were.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		Logger.d("requestCode = " + requestCode + ", resultCode = "
				+ resultCode);

		// data must be non-null here, since it is read without a check.
		CNSConfig config = data.getParcelableExtra("talbelor.w350.config");
		// The enable flag defaults to true when the child screen does not send it.
		boolean bEnable = data.getBooleanExtra("talbelor.w350.enable", true);

		// The returned config is copied into the shared mConfig with update, so the adapter's
		// reference to it stays valid.
		mConfig.update(config);
		mSettingAdapter.setEnable(bEnable);
		mSettingAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the main looper. A non-null byte array is a config reply: it is loaded into mConfig
	 * with setBytes and enables the list. A null payload only redraws and keeps the current enable
	 * state.
	 */
	static final Handler listUpdateHandler = new Handler(
			Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				mConfig.setBytes((byte[]) msg.obj);
				mSettingAdapter.setEnable(true);
			}
			mSettingAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Expects a two-element String array, title then message, and shows it with displayInfoAlert
	 * on the main thread.
	 */
	static final Handler displayAlertHandler = new Handler(
			Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			final String[] msgArray = (String[]) msg.obj;

			displayInfoAlert(msgArray[0], msgArray[1]);
		}
	};

	/**
	 * Shows the reboot wait dialog. After 50000 ms (50 s) it dismisses the dialog, sends
	 * NAT_CMD_NET_CONNECT_STATE3 with index 0, starts MainActivity, closes the socket and streams,
	 * and kills the process.
	 */
	static final Handler restartHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			String strMessage = mContext.getResources().getString(
					R.string.blackbox_reboot_info);
			mProgressDialog = ProgressDialog.show(mContext, "", strMessage,
					true);

			// wait for the device to reboot, then restart the app
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					MainProtocol.CNSSimpleIndex simpleIndex = new MainProtocol.CNSSimpleIndex();
					simpleIndex.setIndex(0);
					MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, simpleIndex.getBytes(), -1);
					Intent i = new Intent(mContext, MainActivity.class);
					mContext.startActivity(i);
					if (MainProtocol.mSock != null) {
						try {
							MainProtocol.mSock.close();
							MainProtocol.m_out_stream.close();
							MainProtocol.m_in_stream.close();
							Logger.e("???? ?????");
						} catch (IOException e) {
							e.printStackTrace();
							Logger.e("???? ????? = " + e);
						}
					}
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}, 50000);
		}
	};


	/**
	 * Static entry for device replies to this screen; it uses only static state and posts all UI
	 * work to main-looper handlers. Every reply, whatever its command, ends by posting
	 * listUpdateHandler, with the body as payload only for NAT_CMD_GET_CONFIG_RESP and null for
	 * all others.
	 */
	public static void onReceive(int nCmd, byte[] body) {
		Logger.d("#### onReceive cmd = " + nCmd + " ####");
		MainProtocol.CNSResult result;
		byte[] record = null;
		switch (nCmd) {
		// settings response
		case MainProtocol.NAT_CMD_GET_CONFIG_RESP: {
			// Fills the shared config in place on the main thread, below, so the adapter and later
			// child screens see the new values and rows are never drawn from a half-filled config.
			record = body;
			break;
		}

		// SD card format response
		case MainProtocol.NAT_CMD_FORMAT_TF_CARD_RESP: {
			// A negative result shows the format error through displayAlertHandler; otherwise the
			// list is disabled and the reboot sequence in restartHandler starts.
			result = new MainProtocol.CNSResult(body);
			if (result.getResult() < 0) {
				String[] msgArray = new String[2];
				msgArray[0] = mContext.getResources().getString(
						R.string.setting_sdcard_format_title);
				msgArray[1] = mContext.getResources().getString(
						R.string.setting_sdcard_format_error);

				Message m = displayAlertHandler.obtainMessage();
				m.obj = msgArray;
				displayAlertHandler.sendMessage(m);
			} else {
				// setEnable is called here directly. The listUpdateHandler message posted below
				// then carries null, so it only redraws the now disabled rows.
				mSettingAdapter.setEnable(false);
				Message m = restartHandler.obtainMessage();
				restartHandler.sendMessage(m);
			}
			break;
		}

		// factory reset response
		case MainProtocol.NAT_CMD_FACTORY_RESET_RESP: {
			result = new MainProtocol.CNSResult(body);
			Logger.d("#### factory reset resp = " + result.getResult());

			// Same split as the format reply: a negative result shows the reset error, and
			// anything else disables the list and starts the reboot sequence.
			if (result.getResult() < 0) {
				String[] msgArray = new String[2];
				msgArray[0] = mContext.getResources().getString(
						R.string.setting_factory_format_title);
				msgArray[1] = mContext.getResources().getString(
						R.string.setting_factory_format_error);

				Message m = displayAlertHandler.obtainMessage();
				m.obj = msgArray;
				displayAlertHandler.sendMessage(m);
			} else {
				mSettingAdapter.setEnable(false);
				Message m = restartHandler.obtainMessage();
				restartHandler.sendMessage(m);
			}
			break;
		}

		default: {
			Logger.d("what????????");
			break;
		}
		}

		// For a config reply, record holds the body, so listUpdateHandler loads it with setBytes
		// and enables the list; for every other command it is null and the list is only redrawn.
		Message m = listUpdateHandler.obtainMessage();
		m.obj = record;
		listUpdateHandler.sendMessage(m);
	}


}
