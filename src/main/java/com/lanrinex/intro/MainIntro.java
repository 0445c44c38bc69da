/*
 * Shows a splash screen that records whether mobile data is on, checks two runtime permissions,
 * and once they are held opens MainActivity after one second while displaying the app version. On
 * Android 6.0 and later, permissions that are already granted lead straight to the delayed launch.
 * Otherwise a request is made, and onRequestPermissionsResult either launches or posts to the
 * main-thread handler, whose dialog closes the screen. Below 6.0 the launch is scheduled directly.
 * mMobileData is a public static, so other classes can read the recorded state as 1 or 0.
 */
package com.lanrinex.intro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.TextView;

import com.talbelor.w350.utils.Logger;
import com.lanrinex.MainActivity;
import com.lanrinex.R;

import java.lang.reflect.Method;

public class MainIntro extends Activity {

    private static final String TAG = "MainIntro";

    /**
     * Set in onCreate to 1 when the reflective mobile-data check returns true, and to 0 otherwise,
     * including when the check fails and yields null.
     */
    public static int mMobileData = 0;

    /**
     * Set to 1 by checkPermission only when both permissions are already granted, and read by
     * onCreate right afterwards to decide whether to launch now. Otherwise it stays 0 and the
     * launch waits for onRequestPermissionsResult.
     */
    private int m_AppAuthority;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0; // 권한 요청 코드
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;          // 권한 요청 코드

    /**
     * This is the request code that requestPermission sends, so the combined result arrives in the
     * third case of onRequestPermissionsResult.
     */
    private static final int ACCESS_COARSE_LOCATION_WRITE_EXTERNAL_STORAGE = 2; // 권한 요청 코드

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so that the layout is inflated with this theme.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        setContentView(R.layout.mainintro);

        // Uses Boolean.TRUE.equals instead of unboxing because isMobileDataEnabled returns null on
        // failure; a null is then treated as data off instead of throwing.
        if ( Boolean.TRUE.equals(isMobileDataEnabled()) ) {
            Logger.e("Minsu Data On");
            mMobileData = 1;
        } else {
            Logger.e("Minsu Data Off");
            mMobileData = 0;
        }


      // Runtime permissions start at API 23, and older versions grant them at install time, so the
      // launch is scheduled there without a check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {  // 6.0 마시멜로우
          checkPermission();
          // When the permissions are not yet held, nothing is scheduled here, and the flow resumes
          // from the permission dialog's callback.
          if ( m_AppAuthority == 1 ) {
              GotoActivityWarningAndQuit();
          }
      } else {
          GotoActivityWarningAndQuit();
      }

    }

 //Intro 메시지 발생
    private final Handler authorityNoticeHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper and ignores the message contents. Every message builds and shows
        // a dialog explaining the required permissions, and its confirm button finishes this
        // activity so the app does not go on.
        @Override
        public void handleMessage(Message msg) {
            AlertDialog.Builder alert = new AlertDialog.Builder(MainIntro.this);
            alert.setPositiveButton(getResources().getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i("WAN1", "111111");
                    MainIntro.this.finish();
                    Log.i("WAN1", "222222");
                }
            });



            Log.i("WAN1", "333333");
            alert.setIcon(R.drawable.ic_launcher);
            alert.setTitle(getResources().getString(R.string.App_authority));
            alert.setMessage(getResources().getString(R.string.App_authority_content));
            alert.show();

        }
    };

    /**
     * Looks up getMobileDataEnabled on the manager's runtime class, makes it accessible and
     * invokes it. Returns the boxed result, or null if the lookup or the invocation throws for any
     * reason.
     */
    private Boolean isMobileDataEnabled(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);

        try{
            Class<?> c = Class.forName(cm.getClass().getName());
            Method m = c.getDeclaredMethod("getMobileDataEnabled");
            m.setAccessible(true);
            return (Boolean)m.invoke(cm);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

  /**
   * Schedules MainActivity to start and this activity to finish 1000 ms later, then fills the
   * version label at once, so the version is visible during the one-second wait.
   */
  private void GotoActivityWarningAndQuit()
  {
        //Handler 객체를 이용해서 코드의 실행을 시간차를 가지도록 처리한다.
        Handler handler = new Handler();

        //시간차 실행코드
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //새로 실행할 액티비티 지정
                Intent i = new Intent(MainIntro.this , MainActivity.class);
                startActivity(i);
                //현재 액티비티 종료
                finish();
            }
        }, 1000);

        // Relies on setContentView having already run in onCreate, or the view lookup finds
        // nothing.
        TextView textView_firmware = findViewById(R.id.textview_firmware);
        textView_firmware.setText(getAppVersion());
  }

    /**
     * Returns the versionName of this app's own package, or an empty string when the package
     * lookup fails.
     */
    public String getAppVersion(){
        String strVersion = "";
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersion = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error: NameNotFoundException");
            e.printStackTrace();
        }

        return strVersion;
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

    //권한 요청
    private void requestPermission(){
        // Asks for both permissions in one system dialog; grantResults comes back in the same
        // order as this array, storage first and location second.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION},
                ACCESS_COARSE_LOCATION_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * If both permissions are already granted, this only sets the flag. Otherwise it starts the
     * request, and the rationale checks that follow only log which permissions were denied before,
     * without changing the flow.
     */
    private void checkPermission()
    {
        //권한 체크
        if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.i("WAN1", "WRITE_EXTERNAL_STORAGE ?? ?? ?? ??");
            m_AppAuthority = 1;

        } else {
            requestPermission();
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                Log.i("WAN1", "???? ?? ?? ??? ??? ?? ??, ?? ??? ? ? ??? ??? ?? ??");
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                Log.i("WAN1", "???? ?? ?? ??? ??? ?? ??, WRITE_EXTERNAL_STORAGE ?? ??? ??? ??? ?? ??");
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                Log.i("WAN1", "???? ?? ?? ??? ??? ?? ??, ACCESS_COARSE_LOCATION ?? ??? ??? ??? ?? ??");
            }
            else
            {
                Log.i("WAN1", "???? ??? ??? ?");
            }

        }
    }

    //권한 체크
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        Log.i("WAN1", "case?  ??");

        // Each case launches MainActivity when the reported permissions are granted, and otherwise
        // posts to authorityNoticeHandler, so the dialog and the finish happen on the main thread.
        switch(requestCode){
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:{
                //권한 거절(User의 동의를 안얻었을 경우 해당 app을 종료시킨다.)
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    Log.i("WAN1", "case?  WRITE_EXTERNAL_STORAGE ? ?? ??");
                    GotoActivityWarningAndQuit();
                } else {
                    // The message carries no data; any message sent to authorityNoticeHandler shows
                    // the dialog.
                    Message message = authorityNoticeHandler.obtainMessage();
                    authorityNoticeHandler.sendMessage(message);
                    Log.i("WAN1", "case? WRITE_EXTERNAL_STORAGE ? ?? ??");
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("WAN1", "case? ACCESS_COARSE_LOCATION ? ?? ??");
                    GotoActivityWarningAndQuit();
                } else {
                    Message message = authorityNoticeHandler.obtainMessage();
                    authorityNoticeHandler.sendMessage(message);
                    Log.i("WAN1", "case? ACCESS_COARSE_LOCATION ? ?? ??");
                }
                break;
            }

            // For example, storage granted and location denied gives grantResults {GRANTED,
            // DENIED}; the second check fails, so the dialog is shown instead of the launch.
            case ACCESS_COARSE_LOCATION_WRITE_EXTERNAL_STORAGE: {
                // An empty array, which the system can deliver when the request is interrupted,
                // fails the length test and also leads to the dialog.
                if( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED )
                { // 권한 허용을 눌렀을 때
                    Log.i("WAN1", "case?  ? ?? ??");
                    GotoActivityWarningAndQuit();
                }else
                { // 권한을 거절했을 때
                    Message message = authorityNoticeHandler.obtainMessage();
                    authorityNoticeHandler.sendMessage(message);
                    Log.i("WAN1", "case? ? ?? ??");
                }
                break;
            }
        }
    }

}
