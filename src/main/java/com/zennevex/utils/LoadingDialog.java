package com.zennevex.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal "please wait" dialog: a spinner and a message. It cannot be cancelled by the user;
 * close() takes it down and may be called any number of times, shown or not.
 */
public class LoadingDialog {
    private Dialog mDialog;
    private TextView mTvMsg;

    public LoadingDialog(Context context, String msg) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(context));
        mTvMsg = new TextView(context);
        mTvMsg.setPadding(pad, 0, 0, 0);
        mTvMsg.setText(msg);
        layout.addView(mTvMsg);
        mDialog.setContentView(layout);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void show(String msg) {
        mTvMsg.setText(msg);
        show();
    }

    public void close() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
