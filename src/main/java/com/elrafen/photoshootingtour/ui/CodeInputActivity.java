/*
 * Lets the user type the SMS code sent to the number in the "phone_num" extra and checks it with
 * the server. A match opens ResetPwdActivity with the number and the code. A 60-second
 * MyCountDownTimer, started in initView, locks the resend link while it runs and unlocks it when
 * it ends. A click on the link asks for a new code only after the countdown has ended, and then
 * starts the countdown again. Server replies with a code other than 200 are shown as toasts with
 * the server's message.
 */
package com.elrafen.photoshootingtour.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cocoas.view.VerifyCodeInputView;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.bean.BaseBean;
import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.network.RetrofitUtils;
import com.elrafen.photoshootingtour.network.api.ApiService;
import com.elrafen.photoshootingtour.network.callback.ResponseCallback;
import com.elrafen.photoshootingtour.util.Utils;

import retrofit2.Call;

/**
 * @objective 验证码输入界面
 */
public class CodeInputActivity extends BaseActivity implements View.OnClickListener {

    private VerifyCodeInputView mVerifyCodeView;
    private TextView mRegainVerifyCode;
    private TextView mShowInfoTv;
    private ImageButton mBackBtn;
    /**
     * Runs from initView until onDestroy, where clearTimer cancels it and sets it to null.
     */
    private MyCountDownTimer countDownTimer;

    private String mPhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_input);
        changeStatusBarTextImgColor(true);
        initView();
        initData();
    }

    private void initData() {
        mPhoneNum = getIntent().getStringExtra("phone_num");
        // Only a non-empty number replaces the info text; e.g. 12345678901 is shown as
        // 123****8901.
        if (!TextUtils.isEmpty(mPhoneNum)) {
            mShowInfoTv.setText(String.format(getString(R.string.code_input_show_info), maskPhoneNum(mPhoneNum)));
        }
    }

    private void initView() {
        mVerifyCodeView = findViewById(R.id.vcv_verify);
        mRegainVerifyCode = findViewById(R.id.tv_regain_verify_code);
        mRegainVerifyCode.setOnClickListener(this);
        mShowInfoTv = findViewById(R.id.tv_show_info);
        mBackBtn = findViewById(R.id.top_back_btn);
        mBackBtn.setOnClickListener(this);
        mVerifyCodeView.setOnInputFinishedListener(new VerifyCodeInputView.OnInputFinishedListener() {
            @Override
            public void onFinish(String code) {
                Utils.logI(TAG, "input code is : " + code);
                // The finished code goes to the server together with the number from the intent
                // extra.
                checkSMSCode(code);
            }
        });

        countDownTimer = new MyCountDownTimer(60 * 1000, 1000);
        countDownTimer.start();
    }

    private void checkSMSCode(String smsCode) {
        Call<BaseBean> call = RetrofitManager.getInstance().getRetrofit().create(ApiService.class).checkSmsCode(mPhoneNum, smsCode);
        RetrofitUtils.executeAsync(call, new ResponseCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean response) {
                Utils.logD(TAG, "check smsCode: " + response);
                // Only code 200 moves on, passing the number and the code to the password-reset
                // page; this page stays on the back stack.
                if (response.getCode() == 200) {
                    Utils.logI(TAG, "checkSMSCode successful.");
                    Intent intent = new Intent(CodeInputActivity.this, ResetPwdActivity.class);
                    intent.putExtra("phone_num", mPhoneNum);
                    intent.putExtra("sms_verify_code", smsCode);
                    startActivity(intent);
                } else {
                    Utils.showToast(CodeInputActivity.this, response.getMsg(), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Utils.showToast(CodeInputActivity.this, "网络请求失败，请稍后重试", Toast.LENGTH_SHORT);
            }
        });
    }


    private void requestSMSCode(String phoneNum) {
        Call<BaseBean> call = RetrofitManager.getInstance().getRetrofit().create(ApiService.class).checkPhoneNum(phoneNum);
        Utils.logD(TAG, "mPhoneNum: " + phoneNum);
        RetrofitUtils.executeAsync(call, new ResponseCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean response) {
                Utils.logI(TAG, "checkPhoneNum response: " + response);
                // Success needs no action here, because the code is sent by SMS; a reply that is
                // null or has code 200 shows nothing.
                if (null != response && response.getCode() != 200) {
                    Utils.showToast(CodeInputActivity.this, response.getMsg(), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Utils.showToast(CodeInputActivity.this, "网络请求失败，请稍后重试", Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_regain_verify_code) {
            // 倒计时结束后才重新发送验证码
            if (mRegainVerifyCode.getText().equals(getString(R.string.input_code_regain))) {
                requestSMSCode(mPhoneNum);
            }
            // Restarts the 60-second countdown after every click on the link, whether or not a
            // request was sent.
            countDownTimer.start();
        } else if (id == R.id.top_back_btn) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick updates the views after the activity is destroyed.
        clearTimer();
    }

    private void clearTimer() {
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private String maskPhoneNum(String srcNum) {
        // Masks the middle four digits of any 11-digit run: 3 kept, 4 starred, 4 kept; input
        // without such a run is returned unchanged.
        return srcNum.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    private class MyCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick keeps the link unclickable and shows whole seconds left, e.g. 59500 ms
            // left shows 59.
            mRegainVerifyCode.setClickable(false);
            mRegainVerifyCode.setText(String.format(getResources().getString(R.string.input_code_regain_after_some_seconds), millisUntilFinished / 1000));
            mRegainVerifyCode.setTextColor(getColor(R.color.tv_unselected));
        }

        @Override
        public void onFinish() {
            mRegainVerifyCode.setText(R.string.input_code_regain);
            mRegainVerifyCode.setTextColor(getColor(R.color.regain_btn_color));
            // The link becomes clickable again only here, when the countdown has run out.
            mRegainVerifyCode.setClickable(true);
        }
    }
}
