/*
 * Hosts a four-tab screen and forwards Home and Back key presses to whichever file-list screen a
 * shared number marks as current. onCreate adds the tabs in a fixed order: live stream, file list,
 * car file list, settings. Each tab change disables the other three tab views until a delayed
 * splashhandler re-enables all four. When MainProtocol.OnStopFlag is true, onStop sends a
 * connect-state message, closes the protocol socket and streams, turns Wi-Fi off and kills the
 * process. onRestart sets that flag to true, and the file player screen sets it to false.
 */
package com.lanrinex;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.talbelor.w350.setting.ActivitySetting;
import com.talbelor.w350.utils.Logger;

import java.io.IOException;

public class MainActivity extends FragmentActivity {

	private View mRoot;
	static TabHost tabHost;

	/**
	 * Static reference to the most recent instance, assigned in onCreate.
	 */
	public static MainActivity activity;
	// Wifi
	static WifiManager wifiManager;
	static boolean bQuitAppFirst = true;

	/**
	 * Read by onKeyDown to choose which screen receives Home and Back presses; only 1, 4, 6 and 9
	 * are routed, and this class never assigns it.
	 */
	public static int currentclassNum ;
	static FragmentTabHost mTabHost;
	public static Context context;
	MainProtocol mprotocol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.activity = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The theme is set before setContentView, so the inflated layout uses it.
		setTheme(android.R.style.Theme_Holo_Light_NoActionBar);

		setContentView(R.layout.activity_main);

		MainActivity.context = this;

		
		/* ************************************************************************
		 * 초기 TabFragment 시작
		*************************************************************************/

		Intent intent = new Intent(getIntent());
		// Defaults to 0 when the launching intent has no such extra; the value is only logged.
		int wifi_forward = intent.getIntExtra("wifi_forward", 0);
		Logger.d("wifi_forward = " + wifi_forward);

		MainActivity.mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup must run before any addTab call; each tab's content is placed in
		// android.R.id.tabcontent.
		MainActivity.mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		Intent liveStreamIntent = new Intent().setClass(this, MainFreeView.class);
		// Only the live stream tab's intent carries wifi_forward, with the value 1.
		liveStreamIntent.putExtra("wifi_forward", 1);

		Intent fileListIntent = new Intent().setClass(this, MainFileListViewEntry.class);
		Intent fileCarListIntent = new Intent().setClass(this, MainFileListView_blackbox1.class);
		Intent settingIntent = new Intent().setClass(this, ActivitySetting.class);

		/*************************************************************************
		 * 상단 탭
		*************************************************************************/

		String title_live_stream = getResources().getString(R.string.tab_live_stream);
		// Tab ids are these titles, so the change listener below matches tabs by the same resource
		// strings. The addTab order fixes the indices 0 to 3 used in the rest of this class.
		String title_file_list = getResources().getString(R.string.tab_file_list);
		String title_file_car_list = getResources().getString(R.string.tab_file_car_list);
		String title_setting = getResources().getString(R.string.tab_setting);

		// 라이브 스트리밍
		MainActivity.mTabHost.addTab(mTabHost.newTabSpec(title_live_stream)
				.setIndicator(title_live_stream, ContextCompat.getDrawable(this, android.R.drawable.ic_menu_agenda))
				.setContent(liveStreamIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),
				MainFreeView.class, null);

		// 일반 녹화 리스트
		MainActivity.mTabHost.addTab(mTabHost.newTabSpec(title_file_list)
				.setIndicator(title_file_list, ContextCompat.getDrawable(this, android.R.drawable.ic_menu_edit))
				.setContent(fileListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),
				MainFileListViewEntry.class, null);

		// 블렉 박스 리스트
		MainActivity.mTabHost.addTab(mTabHost.newTabSpec(title_file_car_list)
				.setIndicator(title_file_car_list, ContextCompat.getDrawable(this, android.R.drawable.ic_menu_edit))
				.setContent(fileCarListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),
				MainFileListView_blackbox1.class, null);

		// 설정
		MainActivity.mTabHost.addTab(mTabHost.newTabSpec(title_setting)
						.setIndicator(title_setting, ContextCompat.getDrawable(this, android.R.drawable.ic_menu_help))
						.setContent(settingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),
				ActivitySetting.class, null);

		// Each branch disables every tab except the one just chosen, then posts a splashhandler
		// that re-enables all four. The delay depends on the tab: live stream 3000 ms, file list
		// 1000 ms, car list 5000 ms, settings 1000 ms. For example, choosing the car list tab
		// leaves tabs 0, 1 and 3 unclickable for five seconds. An unknown tab id matches no branch
		// and disables nothing.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {

					/**화면 탭 선택시 Delay 적용**/
					String title_live_stream = getResources().getString(R.string.tab_live_stream);
					String title_file_list = getResources().getString(R.string.tab_file_list);
					String title_file_car_list = getResources().getString(R.string.tab_file_car_list);
					String title_setting = getResources().getString(R.string.tab_setting);

					Logger.e("여기 타니 = " + tabId);

					if (tabId.equals(title_live_stream)) {

						// These indices assume the addTab order above: 0 live stream, 1 file list,
						// 2 car list, 3 settings.
						mTabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(1).setClickable(false);
						mTabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(2).setClickable(false);
						mTabHost.getTabWidget().getChildTabViewAt(3).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(3).setClickable(false);

						// A new Handler is created on each change; an earlier posted re-enable is
						// not cancelled by a later one.
						Handler mSplashHandler = new Handler();
						mSplashHandler.postDelayed(new splashhandler(), 3000);

						Logger.e("onTabChanged 11111 ");

					} else if (tabId.equals(title_file_list)) {

						mTabHost.getTabWidget().getChildTabViewAt(0).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(0).setClickable(false);
						mTabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(2).setClickable(false);
						mTabHost.getTabWidget().getChildTabViewAt(3).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(3).setClickable(false);

						Handler mSplashHandler = new Handler();
						mSplashHandler.postDelayed(new splashhandler(), 1000);

						Logger.e("onTabChanged 22222 ");

					} else if (tabId.equals(title_file_car_list)) {

						mTabHost.getTabWidget().getChildTabViewAt(0).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(0).setClickable(false);
						mTabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(1).setClickable(false);
						mTabHost.getTabWidget().getChildTabViewAt(3).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(3).setClickable(false);

						Handler mSplashHandler = new Handler();
						mSplashHandler.postDelayed(new splashhandler(), 5000);

						Logger.e("onTabChanged 33333 ");

					}
					else if (tabId.equals(title_setting)) {

						mTabHost.getTabWidget().getChildTabViewAt(0).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(0).setClickable(false);
						mTabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(1).setClickable(false);
						mTabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);
						mTabHost.getTabWidget().getChildTabViewAt(2).setClickable(false);

						Handler mSplashHandler = new Handler();
						mSplashHandler.postDelayed(new splashhandler(), 1000);

						Logger.e("onTabChanged 44444 ");
					}



			}
		});

        /**Tab Layout Text Size 설정한다.**/
        TextView tv_title1 =  (TextView)mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        // getChildAt(0) to (3) requires all four tabs to exist; android.R.id.title is the label
        // view inside each default tab indicator.
        TextView tv_title2 =  (TextView)mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        TextView tv_title3 =  (TextView)mTabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        TextView tv_title4 =  (TextView)mTabHost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);

        // Sizes are in density-independent pixels, so every tab label gets the same 10 dip size on
        // any screen density.
        tv_title1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        tv_title2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        tv_title3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        tv_title4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.e("Wanjae onKeyDown");

		// Both keys are routed the same way. Afterwards the event still reaches super.onKeyDown,
		// so Back keeps its default handling as well.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME: {
			if ( currentclassNum == 1 ) {
				// Each target's static activity field must be set whenever currentclassNum holds
				// that class's number, or this call fails.
				MainFileListView.activity.myOnKeyDown(keyCode);
			} else if ( currentclassNum == 4 ) {
				MainFileListViewPhoto.activity.myOnKeyDown(keyCode);
			} else if ( currentclassNum == 6 ) {
				MainFileListView_blackbox2.activity.myOnKeyDown(keyCode);
			} else if ( currentclassNum == 9 ) {				
				MainFileListView_blackbox5.activity.myOnKeyDown(keyCode);
			}

		}
			break;
		
		case KeyEvent.KEYCODE_BACK: {
			if ( currentclassNum == 1 ) {
				MainFileListView.activity.myOnKeyDown(keyCode);
			} else if ( currentclassNum == 4 ) {
				MainFileListViewPhoto.activity.myOnKeyDown(keyCode);
			} else if ( currentclassNum == 6 ) {
				MainFileListView_blackbox2.activity.myOnKeyDown(keyCode);
			} else if ( currentclassNum == 9 ) {				
				MainFileListView_blackbox5.activity.myOnKeyDown(keyCode);
			}
		}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Maps isSoftkeyYn to an int: 1 when it returns true, 0 otherwise.
	 */
	private int checkLgPhone(){
		int isPhoneYn = 0;
		boolean isSoftkeyYn = isSoftkeyYn(this);
		if(isSoftkeyYn){
			isPhoneYn = 1;
		}
		else{
			isPhoneYn = 0;
		}
		return isPhoneYn;
	}
	
	/**
	 * Returns false below API 14. On API 14 and up, for the one manufacturer string tested it
	 * returns true only when the device has neither a permanent menu key nor a back key. For any
	 * other manufacturer it returns true when either key is missing. A device with a back key but
	 * no menu key therefore gives true in general but false for that manufacturer.
	 */
	public static boolean isSoftkeyYn(Context context){
	    boolean isSdkYn = false;
	    boolean isPhoneYn = false;

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	        isSdkYn = true;
	    }

	    if(isSdkYn){
	        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
	        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	        if(Build.MANUFACTURER.equalsIgnoreCase("LGE")) {
	            isPhoneYn = !hasMenuKey && !hasBackKey;
	        }else{
	            isPhoneYn = !hasMenuKey || !hasBackKey;
	        }
	    }

	    return isPhoneYn;

	}
	
	/**
	 * On API 17 and up, compares the full display size with the size available to the app; a
	 * positive gap in either dimension counts as on-screen keys. For example, 1080x1920 real
	 * against 1080x1794 usable leaves a 126 px gap and returns true. Older devices fall back to
	 * checking that neither a menu key nor a back key is present.
	 */
	public boolean hasSoftKeys(){
	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
	    Display d = getWindowManager().getDefaultDisplay();

	    DisplayMetrics realDisplayMetrics = new DisplayMetrics();
	    d.getRealMetrics(realDisplayMetrics);

	    int realHeight = realDisplayMetrics.heightPixels;
	    int realWidth = realDisplayMetrics.widthPixels;

	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    d.getMetrics(displayMetrics);

	    int displayHeight = displayMetrics.heightPixels;
	    int displayWidth = displayMetrics.widthPixels;

	    return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
	  } else {
	    boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
	    boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

	    return !hasMenuKey && !hasBackKey;
	  }
	} 	

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		// Re-arms teardown after this screen has been stopped and is coming back.
		MainProtocol.OnStopFlag = true;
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
		Logger.e("#### " + getClass().getName() + "::onStop ####");

		// When the file player starts, its onCreate runs before this activity's onStop and clears
		// the flag, so this block is skipped at that point.
		if ( MainProtocol.OnStopFlag == true ) {
			Logger.e("????");
			MainProtocol.CNSSimpleIndex info = new MainProtocol.CNSSimpleIndex();
			info.setIndex(0);
			MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, info.getBytes(), -1);

			try {
				// Only the socket is null-checked. If any close throws, the remaining closes are
				// skipped and the exception is only printed.
				if( MainProtocol.mSock != null) {
					MainProtocol.mSock.close();
					MainProtocol.m_out_stream.close();
					MainProtocol.m_in_stream.close();
				}
				Logger.d("MainProtocol.WIFI_SSID = " + MainProtocol.WIFI_SSID);

			} catch (IOException e) {
				e.printStackTrace();
			}

			SystemClock.sleep(100);
			
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// Wi-Fi is disabled only when it is currently enabled.
			if (wifi.isWifiEnabled()) {
				wifi.setWifiEnabled(false);
			}
			
			// When mShareValue is anything but 1, the process is killed at once. When it is 1, the
			// activity finishes now and the process is killed 5000 ms later by the posted
			// runnable.
			if ( MainFileListView.mShareValue!=1 ) {
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				Handler mSplashHandler = new Handler();
				mSplashHandler.postDelayed(new Runnable() { public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());
				}   
				}, 5000);
				this.finish();
				
			}			
		}

		// Reached only when the flag is false or mShareValue is 1; on an immediate kill this call
		// never happens.
		super.onStop();
		


	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}	

	/**
	 * Re-enables all four tab views, whichever three were disabled, so it depends on exactly four
	 * tabs existing.
	 */
	class splashhandler implements Runnable {
		public void run() {

			mTabHost.getTabWidget().getChildTabViewAt(0).setEnabled(true);
			mTabHost.getTabWidget().getChildTabViewAt(0).setClickable(true);
			mTabHost.getTabWidget().getChildTabViewAt(1).setEnabled(true);
			mTabHost.getTabWidget().getChildTabViewAt(1).setClickable(true);
			mTabHost.getTabWidget().getChildTabViewAt(2).setEnabled(true);
			mTabHost.getTabWidget().getChildTabViewAt(2).setClickable(true);
			mTabHost.getTabWidget().getChildTabViewAt(3).setEnabled(true);
			mTabHost.getTabWidget().getChildTabViewAt(3).setClickable(true);


		}
	}


}
