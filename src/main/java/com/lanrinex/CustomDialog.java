/*
 * Builds a title-less dialog from the custom_dialog layout, filling its title and message views
 * with the constructor's strings and attaching the two given listeners to the left and right
 * buttons. The constructor only stores these values. The views are looked up and filled in
 * onCreate, which Dialog runs the first time show is called.
 */
package com.lanrinex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Two-button dialog. The left button gets leftListener and the right one rightListener; neither
 * closes the dialog by itself, so each listener dismisses it when it is done.
 */
public class CustomDialog extends Dialog {
    private String mTitle;
    private String mMessage;
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;

    public CustomDialog(Context context, String title, String message,
            View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context);
        mTitle = title;
        mMessage = message;
        mLeftClickListener = leftListener;
        mRightClickListener = rightListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform throws if a window feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);

        TextView titleView = (TextView) findViewById(R.id.custom_dialog_title);
        TextView messageView = (TextView) findViewById(R.id.custom_dialog_message);
        Button leftButton = (Button) findViewById(R.id.custom_dialog_left);
        Button rightButton = (Button) findViewById(R.id.custom_dialog_right);

        titleView.setText(mTitle);
        messageView.setText(mMessage);
        // A null listener leaves that button with no click handler, so tapping it does nothing and
        // the dialog stays open.
        leftButton.setOnClickListener(mLeftClickListener);
        rightButton.setOnClickListener(mRightClickListener);
    }
}
