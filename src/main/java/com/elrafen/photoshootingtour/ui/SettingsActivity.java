/*
 * Shows the app version and the size of the unchecked-pictures folder, and offers clearing that
 * folder and checking for updates. On open, if the network is up, it asks the server for the
 * latest version with the stored access token. It shows a red dot when the installed version
 * compares as older than the server's version. Clearing the cache deletes and recreates the
 * folder, then refreshes the displayed size.
 */
package com.elrafen.photoshootingtour.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arcns.xfile.FileUtil;
import com.elrafen.photoshootingtour.BuildConfig;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.bean.VersionUpdateBean;
import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.network.RetrofitUtils;
import com.elrafen.photoshootingtour.network.api.ApiService;
import com.elrafen.photoshootingtour.network.callback.ResponseCallback;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.FolderSizeCalculator;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.elrafen.photoshootingtour.util.Utils;

import java.io.File;

import retrofit2.Call;

/**
 * 设置页面
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBackBtn;
    private TextView mVersionTv, mCacheCapacityTv;
    private RelativeLayout mClearCacheRL, mCheckUpdateRL;
    /**
     * A marker on the update row, made visible only by cmpVersion; this screen never hides it
     * again.
     */
    private View mRedDot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        changeStatusBarTextImgColor(true);
        initViewAndData();
        redDot();
    }

    private void redDot() {
        // When offline, the version request is not made and the dot keeps its layout state.
        if (!Utils.isConnected(this)) {
            return;
        }
        ApiService apiService = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
        // The token is read from shared preferences on each call and sent as an HTTP Bearer
        // authorization value.
        String bearerToken = String.format("Bearer %s", SharedPreferenceUtils.getString("access_token"));
        Call<VersionUpdateBean> call = apiService.getLastVersion(bearerToken);
        RetrofitUtils.executeAsync(call, new ResponseCallback<VersionUpdateBean>() {
            @Override
            public void onSuccess(VersionUpdateBean versionUpdateBean) {
                Utils.logI(TAG, "loginInfoBean: " + versionUpdateBean.toString());
                if (versionUpdateBean.getCode() == 200 && versionUpdateBean.getData() != null) {
                    String versionName = versionUpdateBean.getData().getVersionNum();
                    String currentVersion = BuildConfig.VERSION_NAME;
                    // The version string passes through Utils.removeLeadingCharacter before
                    // comparison, and an empty result skips the comparison entirely.
                    versionName = Utils.removeLeadingCharacter(versionName);
                    if (!TextUtils.isEmpty(versionName)) {
                        cmpVersion(currentVersion, versionName);
                    }
                }
            }

            // A failed request is ignored without any message, leaving the dot as it was.
            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }

    private void cmpVersion(String currentVersion, String lastVersion) {
        // Only a negative comparison result shows the dot; zero or positive leaves it untouched.
        if (Utils.compareVersions(currentVersion, lastVersion) < 0) {
            mRedDot.setVisibility(View.VISIBLE);
        }
    }

    private void initViewAndData() {
        mBackBtn = findViewById(R.id.top_back_btn);
        mVersionTv = findViewById(R.id.tv_app_version);
        mCacheCapacityTv = findViewById(R.id.tv_cache_capacity);
        mClearCacheRL = findViewById(R.id.rl_clear_cache);
        mCheckUpdateRL = findViewById(R.id.rl_check_version);
        mRedDot = findViewById(R.id.red_dot);

        mBackBtn.setOnClickListener(this);
        mClearCacheRL.setOnClickListener(this);
        mCheckUpdateRL.setOnClickListener(this);

        mVersionTv.setText(String.format(getString(R.string.app_version), BuildConfig.VERSION_NAME));

        cacheCapacityShow();
    }

    @Override
    public void onClick(View view) {
        if (Utils.isDoubleClick()) {
            return;
        }

        int id = view.getId();
        if (id == R.id.rl_clear_cache) {
            // 清理缓存
            FileUtil.removeFile(FileUtils.DIR_UNCHECKED);
            // Recreated right after removal, so the folder still exists for later file moves and
            // for the size calculation that follows.
            FileUtils.createDirIfNotExist(FileUtils.DIR_UNCHECKED);
            Utils.showToast(this, "缓存清除成功", Toast.LENGTH_SHORT);
            cacheCapacityShow();
        } else if (id == R.id.rl_check_version) {
            // 检查版本更新
            if (!Utils.isConnected(this)) {
                Utils.showToast(this, getString(R.string.network_not_connected), Toast.LENGTH_SHORT);
                return;
            }
            // When the network is up, the update check is left entirely to Utils.checkVersion; its
            // second argument is true.
            Utils.checkVersion(this, true);
        } else if (id == R.id.top_back_btn) {
            finish();
        }
    }

    private void cacheCapacityShow() {
        // Only the unchecked-pictures folder counts as cache, so the shown size covers that folder
        // alone.
        File uncheckFile = new File(FileUtils.DIR_UNCHECKED);
        long uncheckedFileSize = FolderSizeCalculator.calculateFolderSize(uncheckFile);
        mCacheCapacityTv.setText(FolderSizeCalculator.formatSize(uncheckedFileSize));
    }
}
