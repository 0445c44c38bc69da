package com.lanrinex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talbelor.w350.utils.Logger;

import java.io.InputStream;

/**
 * Full-screen viewer for the photo in the "filename" extra, which is either a MediaStore content
 * URI (Android Q and above) or a file path.
 */
public class MainPhotoView extends Activity
{
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photoview);

        // Cleared so that MainActivity.onStop, which runs while this screen covers it, skips the
        // network and Wi-Fi teardown. MainActivity.onRestart sets it back to true.
        MainProtocol.OnStopFlag = false;

        String fileName = getIntent().getStringExtra("filename");

        // A photo that cannot be read is only logged, and the screen stays empty.
        try {
            Bitmap bitmap;
            if (fileName.startsWith("content:")) {
                InputStream in = getContentResolver().openInputStream(Uri.parse(fileName));
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } else {
                bitmap = BitmapFactory.decodeFile(fileName);
            }

            ImageView imageView = (ImageView) findViewById(R.id.photoview_image);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            Logger.e("e = " + e.toString());
        }
    }

    /**
     * BACK finishes this screen, and the key is still passed on to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
