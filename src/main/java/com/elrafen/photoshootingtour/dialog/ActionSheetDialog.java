/*
 * Builds a bottom sheet of choices on an android.app.Dialog, and its calls must follow an order.
 * builder() inflates the layout and creates the dialog, so setTitle, setCancelable and
 * setCanceledOnTouchOutside throw a NullPointerException if called before it. addSheetItem only
 * records items, and show() turns the recorded list into rows each time it runs. A row's click
 * passes its 1-based number to its listener and then dismisses the sheet, while the cancel row
 * only dismisses.
 */
package com.elrafen.photoshootingtour.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrafen.photoshootingtour.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of choices sliding up from the bottom, with a title and a cancel row. Items are numbered
 * from 1 in the order they were added; picking one calls its listener and closes the sheet.
 */
public class ActionSheetDialog {
    private final Context mContext;
    private Dialog mDialog;
    private TextView mTitleTv;
    private LinearLayout mContentLayout;
    /**
     * Holds items in the order they were added and is never cleared, so every show() redraws all
     * items added so far.
     */
    private final List<SheetItem> mSheetItems = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.mContext = context;
    }

    public ActionSheetDialog builder() {
        // Inflated with a null parent, so the root's layout params from the XML are not applied,
        // and the width comes from setMinimumWidth below.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_actionsheet, null);
        // 铺满屏幕宽度
        view.setMinimumWidth(mContext.getResources().getDisplayMetrics().widthPixels);
        mTitleTv = view.findViewById(R.id.txt_title);
        // Hidden until setTitle makes it visible, so a sheet without a title shows no empty
        // header.
        mTitleTv.setVisibility(View.GONE);
        mContentLayout = view.findViewById(R.id.lLayout_content);
        TextView cancelTv = view.findViewById(R.id.txt_cancel);
        cancelTv.setOnClickListener(v -> mDialog.dismiss());

        mDialog = new Dialog(mContext, R.style.ActionSheetDialogStyle);
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        if (window != null) {
            // Pins the window to the bottom-left corner, and with x and y at 0 and the content as
            // wide as the screen, the sheet spans the bottom edge.
            window.setGravity(Gravity.START | Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.x = 0;
            lp.y = 0;
            window.setAttributes(lp);
        }
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        mTitleTv.setVisibility(View.VISIBLE);
        mTitleTv.setText(title);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
        mSheetItems.add(new SheetItem(name, color, listener));
        return this;
    }

    public void show() {
        // Clears the rows of an earlier show(), so calling show() twice does not duplicate them.
        mContentLayout.removeAllViews();
        // Converts 45 dp to pixels for the current density, e.g. 90 px at a density of 2.0.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45,
                mContext.getResources().getDisplayMetrics());
        for (int i = 0; i < mSheetItems.size(); i++) {
            // Copied into a final local so that the click lambda captures this item's number, e.g.
            // the first added item reports 1 and the third reports 3.
            final int which = i + 1;
            final SheetItem item = mSheetItems.get(i);
            TextView itemTv = new TextView(mContext);
            itemTv.setText(item.name);
            itemTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            itemTv.setGravity(Gravity.CENTER);
            SheetItemColor color = item.color == null ? SheetItemColor.Blue : item.color;
            itemTv.setTextColor(mContext.getResources().getColor(color.colorRes));
            itemTv.setOnClickListener(v -> {
                if (item.listener != null) {
                    item.listener.onClick(which);
                }
                mDialog.dismiss();
            });
            mContentLayout.addView(itemTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        mDialog.show();
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    public enum SheetItemColor {
        Blue(R.color.actionsheet_blue), Red(R.color.actionsheet_red), Gray(R.color.actionsheet_gray);

        // R fields are not constants here, so the id is read when the enum loads.
        private final int colorRes;

        SheetItemColor(int colorRes) {
            this.colorRes = colorRes;
        }
    }

    private static class SheetItem {
        final String name;
        final SheetItemColor color;
        final OnSheetItemClickListener listener;

        SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
            this.name = name;
            this.color = color;
            this.listener = listener;
        }
    }
}
