/*
 * Collects a phone number and checks it with the server before the password-reset code step. As
 * the user types, the next-step button is turned clickable and coloured when the field has text,
 * and greyed out when it is empty. A click first checks that the number is non-empty and exactly
 * 11 characters long. It then sends ApiService.checkPhoneNum through RetrofitUtils.executeAsync. A
 * response with code 200 opens CodeInputActivity with the number, any other code shows the
 * server's message, and a network failure shows a retry toast.
 */
package com.elrafen.photoshootingtour.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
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

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher {
    private EditText mPhoneNum;
    private MaterialButton mNextStepBtn;
    private ImageButton mBackBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        changeStatusBarTextImgColor(true);

        initView();
    }

    private void initView() {
        mBackBtn = findViewById(R.id.top_back_btn);
        mBackBtn.setOnClickListener(this);
        mNextStepBtn = findViewById(R.id.btn_next_step);
        mPhoneNum = findViewById(R.id.et_phone_num);
        mNextStepBtn.setOnClickListener(this);
        mNextStepBtn.setTag(false);
        // Every edit re-evaluates the button through afterTextChanged, so until the first edit the
        // button keeps the look it has in the layout.
        mPhoneNum.addTextChangedListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_next_step) {
            String phoneNum = mPhoneNum.getText().toString();
            // An empty field stops here, so the length check below only sees non-empty text:
            // "12345" (5 characters) is rejected, and any 11-character string passes.
            if (TextUtils.isEmpty(phoneNum)) {
                Utils.showToast(this, "请输入手机号后，再进行下一步", Toast.LENGTH_SHORT);
                return;
            }
            if (!TextUtils.isEmpty(phoneNum) && phoneNum.length() != 11) {
                Utils.showToast(this, "您输入的电话号码不是11位", Toast.LENGTH_SHORT);
                return;
            }

//            验证手机号码
            ApiService apiService = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
            // phoneNum is effectively final, so the anonymous callback below can capture it and
            // pass it on to the next screen.
            Call<BaseBean> baseBeanCall = apiService.checkPhoneNum(phoneNum);
            Utils.logD(TAG, "mPhoneNum: " + phoneNum);
            RetrofitUtils.executeAsync(baseBeanCall, new ResponseCallback<BaseBean>() {
                @Override
                public void onSuccess(BaseBean baseBean) {
                    Utils.logI(TAG, "checkPhoneNum response: " + baseBean);
                    // A null body leads to neither navigation nor a message. Code 200 is the only
                    // success value, and any other code shows the server's msg text.
                    if (null != baseBean) {
                        if (baseBean.getCode() == 200) {
                            Intent codeIntent = new Intent(ForgetPwdActivity.this, CodeInputActivity.class);
                            // CodeInputActivity gets the number under the key phone_num, and this
                            // activity is not finished, so Back returns here.
                            codeIntent.putExtra("phone_num", phoneNum);
                            startActivity(codeIntent);
                        } else {
                            Utils.showToast(ForgetPwdActivity.this, baseBean.getMsg(), Toast.LENGTH_SHORT);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Utils.showToast(ForgetPwdActivity.this, "网络请求失败，请稍后重试", Toast.LENGTH_SHORT);
                }
            });
        } else if (id == R.id.top_back_btn) {
            finish();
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
        nextBtnChange(phoneNum);
    }

    /**
     * Only emptiness matters here, not the 11-digit rule. Any non-empty text makes the button
     * active, which is why onClick still checks the length.
     */
    private void nextBtnChange(String phoneNum) {
        if (!TextUtils.isEmpty(phoneNum)) {
            mNextStepBtn.setClickable(true);
            mNextStepBtn.setBackgroundColor(getColor(R.color.btn_selected));
            mNextStepBtn.setTextColor(getResources().getColor(R.color.white));

        } else {
            mNextStepBtn.setClickable(false);
            mNextStepBtn.setBackgroundColor(getColor(R.color.btn_unselected));
            mNextStepBtn.setTextColor(getResources().getColor(R.color.btn_text_cant_press));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }
}
