/*
 * Main screen after login, with a bottom tab bar tied to a ViewPager2 of three fragments. If the
 * stored has_logined flag is false, it only redirects to LoginActivity and finishes. Otherwise it
 * builds the tabs and pager, registers a USB attach/detach receiver, runs a version check and
 * tries to start the keep-alive foreground service. Starting the service may first need a
 * notification permission request, whose answer comes back through EasyPermissions. Barcode scan
 * results arriving in onActivityResult are turned into EventBus events (ScanFinishedEvent or
 * ScanBtnClickableEvent) for the fragments.
 */
package com.elrafen.photoshootingtour.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.elrafen.photoshootingtour.KeepAliveService;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.USBReceiver;
import com.elrafen.photoshootingtour.adapters.HomePageAdapter;
import com.elrafen.photoshootingtour.bean.TabEntity;
import com.elrafen.photoshootingtour.event.ScanBtnClickableEvent;
import com.elrafen.photoshootingtour.event.ScanFinishedEvent;
import com.elrafen.photoshootingtour.event.UpdatePersonalData;
import com.elrafen.photoshootingtour.ui.fragments.JobAccountFragment;
import com.elrafen.photoshootingtour.ui.fragments.MineFragment;
import com.elrafen.photoshootingtour.ui.fragments.WorkBenchFragment;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.elrafen.photoshootingtour.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

public class HomePageActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private CommonTabLayout mTabLayout; //底部按钮
    private ViewPager2 viewPager;
    /**
     * Order must match mTabEntities (0 job account, 1 workbench, 2 mine), because the tab position
     * is passed straight to setCurrentItem.
     */
    private List<Fragment> fragments = new ArrayList<>();  // 创建Fragment列表
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();

    private USBReceiver mUsbReceiver;


    /**
     * Requested together with request code 0 from startKeepAlive, and onPermissionsGranted keys on
     * that same code.
     */
    private String[] permissions = {Manifest.permission.ACCESS_NOTIFICATION_POLICY
            , Manifest.permission.POST_NOTIFICATIONS
    };
    /**
     * Used only to pick out this request's result in onActivityResult, where it is just logged.
     */
    private final int NOTIFICATION_REQUEST_ID = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LoginActivity writes this flag as true after a successful login. When it is false, the
        // layout and receiver are never set up, so mUsbReceiver stays null and onDestroy's null
        // check matters.
        boolean isLogined = SharedPreferenceUtils.getBoolean("has_logined");
        if (!isLogined) {
            startActivity(new Intent(this, LoginActivity.class));
            this.finish();
        } else {
            setContentView(R.layout.activity_home_page);
            // initViews must run first, because initPager uses mTabLayout and viewPager.
            initViews();
            initPager();
            registerUsbReceiver();
            Utils.checkVersion(this, false);
//            保活方案
            startKeepAlive();

        }
    }

    private void startKeepAlive() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // The service starts here only when notifications are already enabled or the manager is
        // null. Otherwise it asks for the permissions on API 33+, with onPermissionsGranted
        // starting the service later, or calls Utils.notificationAccess on older versions, where
        // this class does not start the service.
        if (null != notificationManager && !notificationManager.areNotificationsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(permissions, 0);
            } else {
                Utils.notificationAccess(this, TAG);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), KeepAliveService.class);
            // startForegroundService exists only from API 26, so below that no service is started
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utils.logD(TAG, "onNewIntent======");
        Utils.checkCameraConnect(intent);
    }

    private void registerUsbReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mUsbReceiver = new USBReceiver();
        // Both attach and detach broadcasts go to the same USBReceiver, which onDestroy
        // unregisters.
        registerReceiver(mUsbReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initPager() {
        mTabEntities.add(new TabEntity(getString(R.string.job_account), R.drawable.job_account_press, R.drawable.job_account));
        mTabEntities.add(new TabEntity(getString(R.string.workbench), R.drawable.workbench_press, R.drawable.workbench));
        mTabEntities.add(new TabEntity(getString(R.string.me), R.drawable.me_press, R.drawable.me));
        mTabLayout.setTabData(mTabEntities);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Tab index and pager index are the same number, so tab 2 shows fragments.get(2),
                // the MineFragment.
                mTabLayout.setCurrentTab(position);
                viewPager.setCurrentItem(position);    //  手动设置ViewPager2的当前页码

                //修改状态栏文字颜色
                changeStatusBarTextImgColor(position == 0);

                // Personal data is refreshed each time the Mine tab is selected, not only the
                // first time.
                if (position == 2) {//跳到个人中心
                    EventBus.getDefault().post(new UpdatePersonalData());//更新个人数据标签和统计信息
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        // 将Fragment添加到Fragment列表中
        fragments.add(new JobAccountFragment());//作业台帐
        fragments.add(new WorkBenchFragment());//工作台
        fragments.add(new MineFragment());//我的

        //然后创建一个Adapter来管理这些Fragment，并将其设置到ViewPager2上。
        HomePageAdapter homePageAdapter = new HomePageAdapter(getSupportFragmentManager(), getLifecycle(), fragments);
        viewPager.setAdapter(homePageAdapter);

        // With swiping off, the page changes only through onTabSelect, which keeps tab and page in
        // step.
        viewPager.setUserInputEnabled(false);  // 禁用ViewPager2的滑动切换页面的功能
        // Pager and tab highlight are both set to index 1, so the screen opens on the workbench
        // with the matching tab selected.
        viewPager.setCurrentItem(1);  // 设置初始页面为索引为1的Fragment
        mTabLayout.setCurrentTab(1); //工作台
    }

    //初始化布局元素
    private void initViews() {
        viewPager = findViewById(R.id.viewPager);
        mTabLayout = findViewById(R.id.tl_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with code 999 are only logged, and every other code is treated as a possible
        // barcode scan result.
        if (requestCode == NOTIFICATION_REQUEST_ID) {
            Utils.logI(TAG, "onActivityResult: notification result." + data);
        } else {
            // parseActivityResult returns null when the request code is not the scanner's, and
            // that case is handled in the last branch.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                    data);
            //处理超时的情况
            boolean timeOut = data != null && data.getBooleanExtra("TIMEOUT", false);
            if (timeOut) {
                Utils.showToast(this, "无有效物料码", Toast.LENGTH_LONG);
                EventBus.getDefault().post(new ScanBtnClickableEvent());//更新扫描按钮的状态
            } else {

                if (result != null) {
                    // Null contents means the scan was cancelled, so the button is re-enabled and
                    // no code is sent.
                    if (result.getContents() == null) {
                        Utils.showToast(this, "取消扫描", Toast.LENGTH_LONG);
                        EventBus.getDefault().post(new ScanBtnClickableEvent());//更新扫描按钮的状态
                    } else {
                        String code = result.getContents();
                        ScanFinishedEvent scanFinishedEvent = new ScanFinishedEvent();
                        scanFinishedEvent.setCode(code);
                        // Subscribers receive the scanned text with binding set to true.
                        scanFinishedEvent.setBinding(true);
                        EventBus.getDefault().post(scanFinishedEvent);
                    }
                } else {
                    // Even when this is not a scan result, the scan button is re-enabled so it
                    // does not stay unclickable.
                    super.onActivityResult(requestCode, resultCode, data);
                    EventBus.getDefault().post(new ScanBtnClickableEvent());//更新扫描按钮的状态
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null when onCreate redirected to login before registering it.
        if (mUsbReceiver != null) {
            unregisterReceiver(mUsbReceiver);
        }
        // Cancels pending AllenVersionChecker tasks so none outlive this activity.
        AllenVersionChecker.getInstance().cancelAllMission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        switch (requestCode) {
            // Code 0 is the request from startKeepAlive. EasyPermissions calls this whenever at
            // least one requested permission was granted, so the service starts even if the other
            // was refused.
            case 0:
                Intent intent = new Intent(getApplicationContext(), KeepAliveService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                }
                break;
        }

    }

    /**
     * Denial does nothing, so the keep-alive service is not started and is only tried again on the
     * next onCreate.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }
}
