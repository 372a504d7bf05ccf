/*
 * Login screen that sends the phone number and password to the server and, on success, opens
 * HomePageActivity. On first run a consent dialog asks once for location permissions. The login
 * button is clickable only when both fields are filled and the agreement box is checked, and the
 * text watcher and checkbox listener recompute it on every change. A successful login (code 200)
 * stores the user's id, token, name, credentials and the has_logined flag in SharedPreferences. If
 * the account differs from the last one, photo files are moved and the stored material code is
 * cleared. The screen also toggles password visibility, links to the agreement and privacy pages,
 * opens the forgot-password screen, and keeps typed text across recreation.
 */
package com.elrafen.photoshootingtour.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.bean.LoginInfoBean;
import com.elrafen.photoshootingtour.bean.LoginRequestBody;
import com.elrafen.photoshootingtour.dialog.AlertDialog;
import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.network.RetrofitUtils;
import com.elrafen.photoshootingtour.network.api.ApiService;
import com.elrafen.photoshootingtour.network.callback.ResponseCallback;
import com.elrafen.photoshootingtour.util.Constants;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.elrafen.photoshootingtour.util.Utils;

import retrofit2.Call;

public class LoginActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher {
    private EditText mPhoneNum; //手机号输入框
    private EditText mSecretNum;
    private MaterialButton mLoginBtn; //登录按钮
    private CheckBox mCheckBox; //阅读并同意已阅读
    /**
     * Checkbox that switches the password field between hidden and visible.
     */
    private CheckBox mPwdCB;
    private TextView mForgetPwdTv; //忘记密码

    private TextView mUserProtocolTv; //用户协议
    private SpannableString spannableString;

    /**
     * Request code sent with Constants.LOCATION_PERMISSIONS when the user agrees in
     * checkPermission's dialog.
     */
    private final int LOCATION_REQUEST_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        // Runs on every onCreate but shows the dialog only while is_location_requested is false.
        checkPermission();
        // Restoring comes after initView so the fields exist, and each setText fires
        // afterTextChanged, which recomputes the login button from the restored values.
        if (savedInstanceState != null) {
            String phoneNum = savedInstanceState.getString("phone_num");
            String pwd = savedInstanceState.getString("pwd");
            if (!TextUtils.isEmpty(phoneNum)) {
                mPhoneNum.setText(phoneNum);
            }
            if (!TextUtils.isEmpty(pwd)) {
                mSecretNum.setText(pwd);
            }
            Utils.logD(TAG, "onCreate: mPhoneNum=" + mPhoneNum + ";mSecretNum=" + mSecretNum);
        }
    }

    private void checkPermission() {
        boolean isRequested = SharedPreferenceUtils.getBoolean("is_location_requested");
        if (!isRequested) {
            new AlertDialog(this).builder()
                    .setTitle("欢迎使用 高升拍拍")
                    .setCancelable(false)
                    .setMsg(getString(R.string.location_dialog_text))
                    .setPositiveButton("同意并继续", new
                            View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(Constants.LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
                                    // The flag is set by both buttons, so the dialog appears only
                                    // once whether the user agrees or not, and only agreeing
                                    // triggers the system permission request.
                                    SharedPreferenceUtils.putBoolean("is_location_requested", true);
                                }
                            }).setNegativeButton("不同意", new
                            View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SharedPreferenceUtils.putBoolean("is_location_requested", true);
                                }
                            })
                    .show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        Utils.logD(TAG, "onSaveInstanceState");
        // Read back in onCreate under the same keys phone_num and pwd.
        outstate.putString("phone_num", mPhoneNum.getText().toString());
        outstate.putString("pwd", mSecretNum.getText().toString());
    }

    private void initView() {
        mPhoneNum = findViewById(R.id.et_phone_num);
        mSecretNum = findViewById(R.id.et_secret_num);
        mLoginBtn = findViewById(R.id.btn_login);
        mCheckBox = findViewById(R.id.cb_select);
        mPwdCB = findViewById(R.id.cb_pwd_visible);
        mForgetPwdTv = findViewById(R.id.tv_forget_secret);
        mUserProtocolTv = findViewById(R.id.user_protocol);

        // Both fields share one TextWatcher, and afterTextChanged reads both fields rather than
        // the edited Editable, so it does not need to know which one fired.
        mPhoneNum.addTextChangedListener(this);
        mSecretNum.addTextChangedListener(this);
        mLoginBtn.setTag(false);
        mLoginBtn.setOnClickListener(this);
        mForgetPwdTv.setOnClickListener(this);
        mCheckBox.setOnCheckedChangeListener(this);
        mPwdCB.setOnCheckedChangeListener(this);
        // Sets the starting look, since no text change has fired yet; with empty fields and an
        // unchecked box the button is unclickable.
        loginBtnChange(mPhoneNum.getText().toString(), mSecretNum.getText().toString(), mCheckBox.isChecked());
        spannableString = new SpannableString(getString(R.string.login_page_useragreement));
        // Span offsets are character positions in the agreement string with exclusive ends, so
        // 11–15 and 16–20 each cover four characters. The first opens page 0 and the second page
        // 1, and the same offsets are reused for colour and underline below, so a changed string
        // resource needs all of them moved.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {//用户协议
                // A tap for which Utils.isDoubleClick returns true is ignored.
                if (!Utils.isDoubleClick()) {
                    Utils.logD(TAG, "跳转到用户协议页面");
                    toProtocolPage(0);
                }

            }
        }, 11, 15, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {//隐私政策
                if (!Utils.isDoubleClick()) {
                    Utils.logD(TAG, "跳转到隐私页面");
                    toProtocolPage(1);
                }

            }
        }, 16, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.btn_selected)), 11, 15, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), 11, 15, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.btn_selected)), 16, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), 16, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what delivers taps to the ClickableSpans.
        mUserProtocolTv.setMovementMethod(LinkMovementMethod.getInstance());
        //解决由于设置了ClickableSpan，文本的部分区域会高亮显示的问题
        mUserProtocolTv.setHighlightColor(Color.TRANSPARENT);
        mUserProtocolTv.setText(spannableString);
    }

    /**
     * WebViewActivity gets 0 for the user agreement or 1 for the privacy policy under the extra
     * param.
     */
    private void toProtocolPage(int param) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("param", param);
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btn_login) {
            String phoneNum = mPhoneNum.getText().toString();
            String pwd = mSecretNum.getText().toString();
            // The length is checked only when the number is non-empty. A 10-digit number is
            // rejected here and an 11-digit one goes on to the request.
            if (!TextUtils.isEmpty(phoneNum) && phoneNum.length() != 11) {
                Utils.showToast(this, "您输入的电话号码不是11位", Toast.LENGTH_SHORT);
                return;
            }

            //调用网络接口，再进入首页
            ApiService apiService = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
            LoginRequestBody requestBody = new LoginRequestBody();
            requestBody.setPhonenumber(phoneNum);
            requestBody.setPassword(pwd);

            Call<LoginInfoBean> loginInfoBeanCall = apiService.login(requestBody);
            RetrofitUtils.executeAsync(loginInfoBeanCall, new ResponseCallback<LoginInfoBean>() {
                @Override
                public void onSuccess(LoginInfoBean loginInfoBean) {
                    Utils.logD(TAG, "loginInfoBean: " + loginInfoBean.toString());
                    if (loginInfoBean.getCode() == 200) {
                        //将拍到的照片转移到未审核状态
                        String userId = loginInfoBean.getData().getUserId();
                        String originUserId = SharedPreferenceUtils.getString("userId");
                        if (!TextUtils.isEmpty(userId) && !userId.equals(originUserId)) {
                            Utils.logI(TAG, "switch account successfully. ");
                            // JPG and RAW photos left from the previous account are moved into the
                            // unchecked directory.
                            FileUtils.moveFilesToDir(FileUtils.DIR_JPG, FileUtils.DIR_UNCHECKED);
                            FileUtils.moveFilesToDir(FileUtils.DIR_RAW, FileUtils.DIR_UNCHECKED);
                            //切换账号时清除物料码
                            SharedPreferenceUtils.remove("materialCode");
                        }
                        SharedPreferenceUtils.putString("userId", loginInfoBean.getData().getUserId());
                        SharedPreferenceUtils.putString("access_token", loginInfoBean.getData().getAccess_token());
                        SharedPreferenceUtils.putString("userName", loginInfoBean.getData().getUserName());
                        SharedPreferenceUtils.putString("phone_num", phoneNum);
                        SharedPreferenceUtils.putString("pwd", pwd);
                        // HomePageActivity reads has_logined when it starts, and without it the
                        // user is sent back to this screen.
                        SharedPreferenceUtils.putBoolean("has_logined", true);

                        Intent intent = new Intent(LoginActivity.this, HomePageActivity.class);
                        startActivity(intent);
                        // Finishing removes the login screen, so Back from the home page does not
                        // return to it.
                        finish();
                    } else {
                        Utils.logW(TAG, "loginInfoBean.getMsg" + loginInfoBean.getMsg());
                        Utils.showToast(LoginActivity.this, loginInfoBean.getMsg(), Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Utils.showToast(LoginActivity.this, "网络请求失败，请稍后重试", Toast.LENGTH_SHORT);
                }
            });
        } else if (vId == R.id.tv_forget_secret) {
            Intent intent = new Intent(this, ForgetPwdActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // mPwdCB only swaps the password field's input type between visible and hidden. The
        // agreement box mCheckBox recomputes the login button using isChecked from the event,
        // because the box's new state is passed in here.
        if (buttonView == mPwdCB) {
            if (isChecked) {
                mSecretNum.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                mSecretNum.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        } else if (buttonView == mCheckBox) {
            String phoneNum = mPhoneNum.getText().toString();
            String pwd = mSecretNum.getText().toString();
            loginBtnChange(phoneNum, pwd, isChecked);

        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String phoneNum = mPhoneNum.getText().toString();
        String pwd = mSecretNum.getText().toString();
        loginBtnChange(phoneNum, pwd, mCheckBox.isChecked());
    }

    /**
     * All three must hold: a non-empty phone, a non-empty password and a checked agreement box.
     * For example, filled fields with the box unchecked leave the button unclickable, and the
     * 11-digit length is checked in onClick instead.
     */
    private void loginBtnChange(String phoneNum, String pwd, boolean isChecked) {
        if (!TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(pwd) && isChecked) {
            mLoginBtn.setClickable(true);
            mLoginBtn.setBackgroundColor(getColor(R.color.btn_selected));
            mLoginBtn.setTextColor(getResources().getColor(R.color.white));
        } else {
            mLoginBtn.setClickable(false);
            mLoginBtn.setBackgroundColor(getColor(R.color.btn_unselected));
            mLoginBtn.setTextColor(getResources().getColor(R.color.btn_text_cant_press));
        }
    }
}
