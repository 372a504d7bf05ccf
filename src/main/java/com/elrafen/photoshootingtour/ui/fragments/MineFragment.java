/*
 * Shows the signed-in user's name and four activity counts for one day, and handles opening
 * settings and logging out. The name is first read from SharedPreferences, then refreshed by a
 * user-info request that writes the nick name, user name, phone and userId back to preferences.
 * The counts come from onUpdatePersonalData, which initData calls directly when the network is
 * connected. The same method also runs on the main thread whenever an UpdatePersonalData event is
 * posted to the default EventBus, from registration in onCreateView until unregistration in
 * onDestroyView. Logout clears the stored token and login flag, then opens the login screen.
 */
package com.elrafen.photoshootingtour.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.elrafen.photoshootingtour.MyApplication;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.bean.BaseBean;
import com.elrafen.photoshootingtour.bean.PersonalCenterBean;
import com.elrafen.photoshootingtour.bean.UserInfoBean;
import com.elrafen.photoshootingtour.event.UpdatePersonalData;
import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.network.RetrofitUtils;
import com.elrafen.photoshootingtour.network.api.ApiService;
import com.elrafen.photoshootingtour.network.callback.ResponseCallback;
import com.elrafen.photoshootingtour.ui.LoginActivity;
import com.elrafen.photoshootingtour.ui.SettingsActivity;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.elrafen.photoshootingtour.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class MineFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "MineFragment";
    private TextView mNameTv, mServiceCountsTv, mChargeCountsTv, mShotCountsTv, mBindingCountsTv;
    private ImageView mToSettingsIv;
    private MaterialButton mLogOutBtn;

    public MineFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registration here is paired with unregistration in onDestroyView, so a recreated view
        // registers again.
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();

    }

    private void initData() {
        mNameTv.setText(SharedPreferenceUtils.getString("nick_name"));
        if (Utils.isConnected(getContext())) {
            ApiService service = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
            // The stored access_token is sent as a Bearer authorization header, and the stored
            // phone number identifies the user.
            Call<UserInfoBean> call = service.getUserInfo(String.format("Bearer %s", SharedPreferenceUtils.getString("access_token")),
                    SharedPreferenceUtils.getString("phone_num"));
            RetrofitUtils.executeAsync(call, new ResponseCallback<UserInfoBean>() {
                @Override
                public void onSuccess(UserInfoBean userInfoBean) {
                    Utils.logI(TAG, "UserInfoBean: " + userInfoBean.toString());
                    // Only code 200 updates preferences and the name; any other code leaves both
                    // as they were.
                    if (userInfoBean.getCode() == 200) {
                        UserInfoBean.DataDTO data = userInfoBean.getData();
                        SharedPreferenceUtils.putString("nick_name", data.getNickName());
                        SharedPreferenceUtils.putString("userName", data.getUserName());
                        SharedPreferenceUtils.putString("phone_num", data.getPhonenumber());
                        SharedPreferenceUtils.putString("userId", data.getUserId());
                        mNameTv.setText(SharedPreferenceUtils.getString("nick_name"));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Utils.logW(TAG, "request user data failed. ");
                }
            });

            // This runs right after the user-info request is queued, not after it answers, so the
            // counts request reads the userId already stored before this refresh.
            onUpdatePersonalData(new UpdatePersonalData());
        }
    }

    private void initView(View view) {
        mNameTv = view.findViewById(R.id.tv_name);
        mServiceCountsTv = view.findViewById(R.id.tv_server_counts);
        mChargeCountsTv = view.findViewById(R.id.tv_charger_counts);
        mShotCountsTv = view.findViewById(R.id.tv_shot_counts);
        mBindingCountsTv = view.findViewById(R.id.tv_binding_counts);
        mToSettingsIv = view.findViewById(R.id.iv_to_settings);
        mLogOutBtn = view.findViewById(R.id.btn_log_out);
        mLogOutBtn.setOnClickListener(this);
        mToSettingsIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Repeated taps in quick succession are dropped, so one tap cannot start settings or
        // logout twice.
        if (Utils.isDoubleClick()) {
            return;
        }
        if (v.getId() == R.id.iv_to_settings) {
                startActivity(new Intent(MyApplication.getContext(), SettingsActivity.class));
        } else if (v.getId() == R.id.btn_log_out) {
                ApiService service = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
                Call<BaseBean> call = service.logout(String.format("Bearer %s", SharedPreferenceUtils.getString("access_token")));
                RetrofitUtils.executeAsync(call, new ResponseCallback<BaseBean>() {
                    @Override
                    public void onSuccess(BaseBean baseBean) {
                        Utils.logI(TAG, "logout respond: " + baseBean);
                        if (baseBean != null) {
                            // A 401 means the server already rejects the token, so it is treated
                            // like a successful logout. Only access_token and has_logined are
                            // removed; the nick name, phone and userId stay stored.
                            if (baseBean.getCode() == 200 || baseBean.getCode() == 401) {
                                SharedPreferenceUtils.remove("access_token");
                                SharedPreferenceUtils.remove("has_logined");
                                // The response arrives asynchronously, and the fragment may have
                                // been detached by then. Without this check, starting an activity
                                // or calling getActivity could fail.
                                if (isAdded()) {
                                    startActivity(new Intent(MyApplication.getContext(), LoginActivity.class));
                                    getActivity().finish();
                                }
                            }
                        }
                    }

                    // On a network failure nothing is cleared, so the user stays logged in on this
                    // device.
                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatePersonalData(UpdatePersonalData event) {
        ApiService service = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
        Map<String, String> map = new HashMap<>();
        map.put("photographerId", SharedPreferenceUtils.getString("userId"));
        // Appending the start and end clock times to the same date from Utils.getTime(0) makes the
        // range cover that whole day, from 00:00:00 to 23:59:59.
        map.put("startTime", Utils.getTime(0) + " 00:00:00");
        map.put("endTime", Utils.getTime(0) + " 23:59:59");
        Call<PersonalCenterBean> call = service.getPersonalData(String.format("Bearer %s", SharedPreferenceUtils.getString("access_token")), map);
        RetrofitUtils.executeAsync(call, new ResponseCallback<PersonalCenterBean>() {
            @Override
            public void onSuccess(PersonalCenterBean personalCenterBean) {
                Utils.logI(TAG, "PersonalCenterBean: " + personalCenterBean.toString());
                if (personalCenterBean.getCode() == 200) {
                    PersonalCenterBean.DataDTO data = personalCenterBean.getData();
                    // A 200 response with no data leaves the previously shown counts untouched.
                    if (data != null) {
                        mServiceCountsTv.setText(String.valueOf(data.getServiceCount()));
                        mChargeCountsTv.setText(String.valueOf(data.getPayCount()));
                        mShotCountsTv.setText(String.valueOf(data.getPhotoCount()));
                        mBindingCountsTv.setText(String.valueOf(data.getBindingCount()));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops events from reaching this fragment while it has no view.
        EventBus.getDefault().unregister(this);
    }
}
