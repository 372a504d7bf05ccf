// Stand-in for the cocoas VerifyCodeInputView (library not available here): a 6-digit code entry built in code.
package com.cocoas.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Six boxes showing the digits typed so far, under one transparent EditText that takes the input
 * (digits only, at most six). When the sixth digit arrives the listener gets the whole code.
 */
public class VerifyCodeInputView extends FrameLayout {
    private static final int CODE_LENGTH = 6;
    private static final int COLOR_BOX = Color.parseColor("#CCCCCC");
    private static final int COLOR_BOX_CURRENT = Color.parseColor("#1E88E5");

    private final TextView[] mBoxes = new TextView[CODE_LENGTH];
    private final EditText mEditText;
    private OnInputFinishedListener mListener;

    public VerifyCodeInputView(Context context) {
        this(context, null);
    }

    public VerifyCodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < CODE_LENGTH; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            box.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(48), 1);
            lp.setMargins(dp(4), 0, dp(4), 0);
            row.addView(box, lp);
            mBoxes[i] = box;
        }
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mEditText = new EditText(context);
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH),
                DigitsKeyListener.getInstance("0123456789")});
        mEditText.setBackground(null);
        mEditText.setTextColor(Color.TRANSPARENT);
        mEditText.setCursorVisible(false);
        mEditText.setLongClickable(false);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showCode(s.toString());
                if (s.length() == CODE_LENGTH && mListener != null) {
                    mListener.onFinish(s.toString());
                }
            }
        });
        addView(mEditText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showCode("");
    }

    private void showCode(String code) {
        for (int i = 0; i < CODE_LENGTH; i++) {
            mBoxes[i].setText(i < code.length() ? String.valueOf(code.charAt(i)) : "");
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(4));
            // The box that takes the next digit is highlighted.
            bg.setStroke(dp(1), i == Math.min(code.length(), CODE_LENGTH - 1) ? COLOR_BOX_CURRENT : COLOR_BOX);
            mBoxes[i].setBackground(bg);
        }
    }

    public void setOnInputFinishedListener(OnInputFinishedListener listener) {
        mListener = listener;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public interface OnInputFinishedListener {
        void onFinish(String code);
    }
}
