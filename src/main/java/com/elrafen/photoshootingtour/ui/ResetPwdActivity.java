/*
 * Lets a user set a new password for the phone number handed over by the launching screen. Two
 * password fields each have a checkbox that switches that field between hidden and visible text.
 * One text watcher styles the confirm button as usable only while both fields hold text. On
 * confirm, matching passwords are sent with the phone number to the reset-password API; a response
 * code of 200 opens the login screen and closes this one, and any other outcome shows a toast.
 */
package com.elrafen.photoshootingtour.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.bean.BaseBean;
import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.network.RetrofitUtils;
import com.elrafen.photoshootingtour.network.api.ApiService;
import com.elrafen.photoshootingtour.network.callback.ResponseCallback;
import com.elrafen.photoshootingtour.util.Utils;

import retrofit2.Call;

/**
 * 重置密码页面
 */
public class ResetPwdActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher {

    /**
     * Each checkbox controls only its own field: the first one controls the new-password field and
     * the second controls the confirmation field.
     */
    private CheckBox mResetPwdCb, mConfirmPwdCb;
    private EditText mResetPwdEt, mConfirmPwdEt;
    private MaterialButton mConfirmBtn;
    private ImageButton mBackBtn;
    /**
     * Read once in onCreate and sent unchanged with the request; it is null when the launching
     * intent carried no "phone_num" extra.
     */
    private String mPhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        changeStatusBarTextImgColor(true);
        // Views must be looked up before anything else touches the fields, so initView runs first.
        initView();
        initData();
    }

    private void initData() {
        Intent data = getIntent();
        mPhoneNum = data.getStringExtra("phone_num");
    }

    private void initView() {
        mResetPwdCb = findViewById(R.id.cb_pwd_visible);
        mConfirmPwdCb = findViewById(R.id.cb_confirm_visible);
        mResetPwdEt = findViewById(R.id.et_reset_pwd);
        mConfirmPwdEt = findViewById(R.id.et_confirm_pwd);
        mConfirmBtn = findViewById(R.id.btn_confirm);
        mBackBtn = findViewById(R.id.top_back_btn);

        // The activity is the single listener for both checkboxes and both fields, so each
        // callback tells its source apart by comparing against the stored views.
        mResetPwdCb.setOnCheckedChangeListener(this);
        mConfirmPwdCb.setOnCheckedChangeListener(this);
        // Both fields share one watcher, and afterTextChanged rereads both fields instead of using
        // the Editable it is given, so an edit to either field re-evaluates the pair.
        mResetPwdEt.addTextChangedListener(this);
        mConfirmPwdEt.addTextChangedListener(this);
        // Setting a click listener makes the button clickable, so until the first edit it stays
        // clickable whatever its colours show.
        mConfirmBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_confirm) {
            // The comparison is exact, with no trimming: "abc1" against "abc1 " fails and shows
            // the mismatch toast without any request being made.
            if (mResetPwdEt.getText().toString().equals(mConfirmPwdEt.getText().toString())) {
                // A new ApiService proxy is created on every confirm click from the Retrofit
                // instance held by RetrofitManager.
                ApiService apiService = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
                Call<BaseBean> call = apiService.resetPwd(mPhoneNum, mResetPwdEt.getText().toString());
                RetrofitUtils.executeAsync(call, new ResponseCallback<BaseBean>() {
                    @Override
                    public void onSuccess(BaseBean baseBean) {
                        // A body can arrive as a success here yet still carry a non-200 code; in
                        // that case the server's own message is shown instead.
                        if (baseBean.getCode() == 200){
                            Utils.logI(TAG, "reset pwd successfully. ");
                            // 跳转到登录页面
                            Intent resetIntent = new Intent(ResetPwdActivity.this, LoginActivity.class);
                            // Finished, so back from the login page can't return to this form.
                            startActivity(resetIntent);
                            finish();
                        } else {
                            Utils.showToast(ResetPwdActivity.this, baseBean.getMsg(), Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Reached when the request itself fails, as opposed to the server
                        // answering with an error code.
                        Utils.showToast(ResetPwdActivity.this, "网络请求失败，请稍后重试", Toast.LENGTH_SHORT);
                    }
                });
            } else {
                Utils.showToast(ResetPwdActivity.this, "提交失败，您的密码不一致", Toast.LENGTH_SHORT);
            }
        } else if (id == R.id.top_back_btn) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // 设置密码可见
        if (compoundButton == mResetPwdCb) {
            // b is the new checked state: checked shows the characters, unchecked masks them
            // again.
            if (b) {
                mResetPwdEt.setInputType(EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
            } else {
                // Both branches combine TYPE_CLASS_TEXT with the password variation.
                mResetPwdEt.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
            }
        } else if (compoundButton == mConfirmPwdCb) {
            if (b) {
                mConfirmPwdEt.setInputType(EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
            } else {
                mConfirmPwdEt.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
            }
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
        String resetPwd = mResetPwdEt.getText().toString();
        String confirmPwd = mConfirmPwdEt.getText().toString();
        // Example: "abc" and "" gives the disabled look; "abc" and "abd" enables it, and the
        // mismatch is only caught on click.
        if (TextUtils.isEmpty(resetPwd) || TextUtils.isEmpty(confirmPwd)) {
            mConfirmBtn.setClickable(false);
            mConfirmBtn.setBackgroundColor(getColor(R.color.btn_unselected));
            mConfirmBtn.setTextColor(getResources().getColor(R.color.btn_text_cant_press));
        } else {
            mConfirmBtn.setClickable(true);
            mConfirmBtn.setBackgroundColor(getColor(R.color.btn_selected));
            mConfirmBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }
}
