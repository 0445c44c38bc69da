/*
 * Looks up this app's own version name through PackageManager when the screen is created and shows
 * it in textview_version.
 */
package com.talbelor.w350.setting;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.talbelor.w350.utils.Logger;
import com.lanrinex.R;

/**
 * Shows the app's version name.
 */
public class ActivityAppInfo extends Activity {
    private TextView mTextViewVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        setContentView(R.layout.activity_version_info);

        mTextViewVersion = (TextView) findViewById(R.id.textview_version);
        mTextViewVersion.setText(getAppVersion());
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public String getAppVersion(){
        // Starts empty so that a failed lookup leaves a blank version line instead of throwing out
        // of onCreate.
        String strVersion = "";
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersion = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged; nothing is retried.
            Logger.e("Error: NameNotFoundException");
            e.printStackTrace();
        }

        return strVersion;
    }
}
