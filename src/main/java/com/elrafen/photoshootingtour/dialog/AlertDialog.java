/*
 * A prompt dialog assembled in two phases. builder() inflates the layout, hides every part and
 * sizes the card; then setTitle, setMsg and the button setters fill in parts and mark them shown,
 * and show() turns the marks into visibility. builder() must come first, since every other method
 * dereferences the views it sets. A button setter wraps the caller's listener so that the dialog
 * closes after it runs, even when the listener is null.
 */
package com.elrafen.photoshootingtour.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elrafen.photoshootingtour.R;

/**
 * The app's own prompt dialog: title, message, and one or two buttons. Each button calls its
 * listener and closes the dialog. The positive button carries the id the version checker looks
 * for, so the same dialog serves as the update dialog.
 */
public class AlertDialog {
    private final Context mContext;
    private Dialog mDialog;
    private View mBgLayout;
    private TextView mTitleTv;
    private TextView mMsgTv;
    private Button mNegBtn;
    private Button mPosBtn;
    private View mLineImg;
    /**
     * These visibility marks are set by the setters and read only in show(), so a part that is
     * never set stays hidden.
     */
    private boolean mShowTitle = false;
    private boolean mShowMsg = false;
    private boolean mShowPosBtn = false;
    private boolean mShowNegBtn = false;

    public AlertDialog(Context context) {
        this.mContext = context;
    }

    public AlertDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_alertdialog, null);
        mBgLayout = view.findViewById(R.id.lLayout_bg);
        mTitleTv = view.findViewById(R.id.txt_title);
        mMsgTv = view.findViewById(R.id.txt_msg);
        mNegBtn = view.findViewById(R.id.dialog_cancel);
        mPosBtn = view.findViewById(R.id.versionchecklib_version_dialog_commit);
        mLineImg = view.findViewById(R.id.img_line);
        mTitleTv.setVisibility(View.GONE);
        mMsgTv.setVisibility(View.GONE);
        mNegBtn.setVisibility(View.GONE);
        mPosBtn.setVisibility(View.GONE);
        mLineImg.setVisibility(View.GONE);

        mDialog = new Dialog(mContext, R.style.AlertDialogStyle);
        mDialog.setContentView(view);
        // 宽度取屏幕的85%
        ViewGroup.LayoutParams lp = mBgLayout.getLayoutParams();
        // For example, a screen 1080 px wide gives a card 918 px wide.
        lp.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.85);
        // When the card is the root view itself, its height is forced to wrap content, while a
        // nested card keeps the height from its layout.
        if (mBgLayout == view) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        mBgLayout.setLayoutParams(lp);
        return this;
    }

    public AlertDialog setTitle(String title) {
        mShowTitle = true;
        // Null or empty text becomes "", so the title row is still shown but blank.
        mTitleTv.setText(TextUtils.isEmpty(title) ? "" : title);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        mShowMsg = true;
        mMsgTv.setText(TextUtils.isEmpty(msg) ? "" : msg);
        return this;
    }

    /**
     * Unlike the other setters it returns nothing, so it cannot sit in a call chain.
     */
    public void setContentGravity(int gravity) {
        mMsgTv.setGravity(gravity);
    }

    public AlertDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    /**
     * Calling it again replaces both the text and the click handler, and the button stays marked
     * as shown.
     */
    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        mShowPosBtn = true;
        mPosBtn.setText(text);
        mPosBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            mDialog.dismiss();
        });
        return this;
    }

    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        mShowNegBtn = true;
        mNegBtn.setText(text);
        mNegBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            mDialog.dismiss();
        });
        return this;
    }

    /**
     * Exposes the inner Dialog to callers that need more than these setters, and it is null before
     * builder().
     */
    public Dialog getDialog() {
        return mDialog;
    }

    public void show() {
        mTitleTv.setVisibility(mShowTitle ? View.VISIBLE : View.GONE);
        mMsgTv.setVisibility(mShowMsg ? View.VISIBLE : View.GONE);
        mPosBtn.setVisibility(mShowPosBtn ? View.VISIBLE : View.GONE);
        mNegBtn.setVisibility(mShowNegBtn ? View.VISIBLE : View.GONE);
        // The divider only sits between two buttons.
        mLineImg.setVisibility(mShowPosBtn && mShowNegBtn ? View.VISIBLE : View.GONE);
        mDialog.show();
    }
}
