/*
 * Static helpers shared across the app: gated logging, connectivity and foreground checks, date
 * strings, click throttling, camera start-up, notification permission and in-app updates. The
 * update path starts in checkVersion, which asks the server for version info using the stored
 * access token. It compares the app's version name with the minimum and latest versions through
 * removeLeadingCharacter and compareVersions, then returns the dialog data built by forceUpdate to
 * the version checker. On a 401 reply it refreshes the token with updateToken on a worker thread
 * and runs itself again on the UI thread. State kept between calls is lastClickTime and the
 * "update_ignore_record" timestamp in SharedPreferenceUtils.
 */
package com.elrafen.photoshootingtour.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.allenliu.versionchecklib.core.http.HttpHeaders;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.google.gson.Gson;
import com.elrafen.photoshootingtour.BuildConfig;
import com.elrafen.photoshootingtour.KeepAliveService;
import com.elrafen.photoshootingtour.MyApplication;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.bean.LoginInfoBean;
import com.elrafen.photoshootingtour.bean.LoginRequestBody;
import com.elrafen.photoshootingtour.bean.VersionUpdateBean;
import com.elrafen.photoshootingtour.dialog.AlertDialog;
import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.network.api.ApiService;
import com.elrafen.photoshootingtour.ptp.PtpService;
import com.elrafen.photoshootingtour.ptp.listener.CameraListenerImpl;
import com.elrafen.photoshootingtour.ui.LoginActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import per.goweii.anypermission.AnyPermission;
import per.goweii.anypermission.OnPermissionProcess;
import per.goweii.anypermission.RequestListener;

import retrofit2.Call;

public class Utils {
    /**
     * As a compile-time false constant it turns logD into a no-op, while the info, warning and
     * error helpers always write.
     */
    public static final boolean DEBUG = false;

    public static void logD(String tag, String msg) {
        if (DEBUG)
            Log.d(tag, msg);
    }

    public static void logI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * 判断手机是否处于联网状态
     *
     * @param context
     * @return
     */
    public static boolean isConnected(Context context) {
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network the answer is false; the connected
        // flag and the CONNECTED state must both hold for true.
        if (connectivityManager != null) {
            // 获取NetworkInfo对象
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()
                    && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the current date shifted by intervalDays in the default time zone, as yyyy-MM-dd.
     * Negative values go back, 0 gives today, and Calendar.add rolls across month and year ends,
     * so -1 on the first of a month gives the last day of the previous month.
     */
    public static String getTime(int intervalDays) {
        /// 获取当前日期
        Calendar c = Calendar.getInstance();
        //用Calendar的add方法，第一个参数是想要增加或减少的单位，这里是Calendar.DATE是“天”，其它还有year,month等，第二个参数是在原基础上增加/减少多少
        c.add(Calendar.DATE, intervalDays);
        Date date = c.getTime();

        // A formatter is created per call, so concurrent callers never share one SimpleDateFormat,
        // which is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);

    }

    /**
     * 更新token,就是登录一次，登录肯定会返回一个token的
     */
    public static boolean updateToken() {
         // Blocking network call, so run it off the main thread, as the 401 branch of checkVersion
         // does. It returns true only when code 200 came back and the new token was saved. An
         // IOException returns false without opening the login screen; an HTTP error opens it.
         boolean isSuccess = false;

        // Each call builds a fresh ApiService proxy from the shared Retrofit instance.
        ApiService apiService = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
        LoginRequestBody loginRequestBody = new LoginRequestBody();
        // The phone number and password sent are the ones saved in the encrypted preferences; if
        // none were saved, empty strings go out.
        loginRequestBody.setPhonenumber(SharedPreferenceUtils.getString("phone_num"));
        //取加密后的明文发送去验证
        loginRequestBody.setPassword(SharedPreferenceUtils.getString("pwd"));

        Call<LoginInfoBean>  loginRespCall=apiService.login(loginRequestBody);
        try {
        LoginInfoBean loginInfoBean = loginRespCall.execute().body();
                // The business code in the body is checked apart from the HTTP status, so a 2xx
                // reply whose code isn't 200 also leads to the login screen.
                if (loginInfoBean != null && loginInfoBean.getCode()==200) {//返回码为200代表成功
                    // The new token overwrites the stored one, which checkVersion reads for its
                    // Authorization header.
                    SharedPreferenceUtils.putString("access_token", loginInfoBean.getData().getAccess_token());
                    Utils.logI("RetrofitManager", "======token更新成功=====");
                    isSuccess = true;

                } else {
                    //跳转登录
                    Intent intent = new Intent(MyApplication.getContext(), LoginActivity.class);
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getContext().startActivity(intent);
                }
        } catch (IOException e) {
            e.printStackTrace();

        }
        return isSuccess;
    }



    /**
     * 检查相机是否已经连接，如果是，则触发相机初始化操作
     */
    public static void checkCameraConnect(Intent intent) {
        //注册监听器
        PtpService.Singleton.getInstance(MyApplication.getContext()).setCameraListener(CameraListenerImpl.getInstance());
        // The listener is set on the same singleton first, so it is already registered when
        // initialize runs with the given intent.
        PtpService.Singleton.getInstance(MyApplication.getContext()).initialize(MyApplication.getContext(), intent);

    }

    private static long lastClickTime = 0;

    /**
     * 防止短时间内多次点击
     *
     * @return true method invoke frequently
     * false otherwise
     */
    public static synchronized boolean isDoubleClick() {
        boolean flag = false;
        long currentClickTime = System.currentTimeMillis();
        long elapsedTime = currentClickTime - lastClickTime;
        //如果时间间隔小于SPACE_TIME，则说明是快速点击
        if (elapsedTime <= SPACE_TIME) {
            flag = true;
        }
        // Every call stamps the time, even a rejected one, so taps 400 ms apart keep returning
        // true until a gap longer than SPACE_TIME occurs.
        lastClickTime = currentClickTime;
        return flag;
    }

    /**
     * Threshold in milliseconds; a gap of exactly 500 still counts as a double click.
     */
    private static final int SPACE_TIME = 500;

    /**
     * 如果在前台，再显示toast
     *
     * @param context
     * @param message
     * @param duration
     */
    public static void showToast(Context context, String message, int duration) {
        // Toasts are dropped silently while the app is in the background.
        if (isAppOnForeground(context)) {
            Toast.makeText(context, message, duration).show();
        }
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> procList =
                am.getRunningAppProcesses();
        if (procList == null) return false;

        for (ActivityManager.RunningAppProcessInfo process : procList) {
            // Only a process whose name equals the package name counts, and only at
            // IMPORTANCE_FOREGROUND, so processes with a suffixed name are ignored; a null list
            // counts as background.
            if (process.processName.equals(packageName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    /**
     * 比较两个版本号的大小
     * 点分十进制版本比较
     *
     * @param version1
     * @param version2
     * @return 比较结果，如果version1 大于 version2，返回1；如果version1 等于 version2，返回0；如果version1 小于 version2，返回-1
     */
    public static int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");

        // 逐个版本号部分进行比较
        int maxLength = Math.max(parts1.length, parts2.length);
        // Missing parts count as 0, so "1.2" equals "1.2.0". Parts compare as integers, so "1.10"
        // is greater than "1.9", and the first differing part decides. A part such as "0-beta"
        // makes Integer.parseInt throw NumberFormatException.
        for (int i = 0; i < maxLength; i++) {
            int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;

            if (num1 < num2) {
                return -1;
            } else if (num1 > num2) {
                return 1;
            }

        }
        return 0;
    }


    /**
     * Strips only one leading v or V, so "v1.2" becomes "1.2" and "vv1" becomes "v1". Null, empty
     * and one-character input, even "v", come back unchanged.
     */
    public static String removeLeadingCharacter(String input) {
        // 检查输入字符串是否为空或长度小于2，若是则直接返回原字符串
        if (input == null || input.length() <= 1) {
            return input;
        }

        // 检查第一个字符是否为小写字母 'v' 或大写字母 'V'
        char firstChar = input.charAt(0);
        if (firstChar == 'v' || firstChar == 'V') {
            // 返回去掉第一个字符的子字符串
            return input.substring(1);
        } else {
            // 如果第一个字符不是 'v' 或 'V'，返回原字符串
            return input;
        }
    }
    /**
     * 版本更新检查
     * @param activity
     * @param isManualCheck 是否由用户主动检查（如设置页），是则不受忽略时间限制，且无更新时弹窗提示
     */
    public static void checkVersion(final Activity activity, boolean isManualCheck) {
        // When offline it returns without any request or dialog.
        if(!Utils.isConnected(activity)){
            return;
        }
        final String TAG = activity.getClass().getSimpleName();
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.put("content-language", "zh_CN");
        // The stored access token goes into the Bearer header; a 401 code in the reply is handled
        // below by refreshing it.
        httpHeaders.put("Authorization", String.format("Bearer %s", SharedPreferenceUtils.getString("access_token")));
        // The base comes from the "photo.server" system property, else the default. It must end
        // with a slash because the path is appended directly.
        DownloadBuilder downloadBuilder = AllenVersionChecker.getInstance().requestVersion()
                .setRequestUrl(System.getProperty("photo.server", "https://app-server.example/") + "api/system/api/version/latest")
                .setHttpHeaders(httpHeaders)//需添加token
                .request(new RequestVersionListener() {
                    @Override
                    public UIData onRequestVersionSuccess(DownloadBuilder downloadBuilder, String result) {
                        // The UIData returned from this method is what the checker uses to offer
                        // an update; null offers none.
                        VersionUpdateBean versionUpdateBean = new Gson().fromJson(result, VersionUpdateBean.class);
                        Utils.logW(TAG, versionUpdateBean.toString());
                        if (versionUpdateBean.getCode() == 200) {
                            if (versionUpdateBean.getData() != null) {
                                // versionStart is the oldest version still allowed. Its leading v
                                // is dropped before comparing, and an empty value skips every
                                // version branch.
                                String versionCodeStart = removeLeadingCharacter(versionUpdateBean.getData().getVersionStart());
                                if (!TextUtils.isEmpty(versionCodeStart)) {
                                    // With VERSION_NAME "2.1.0" and versionStart "v2.0.0" the
                                    // result is 1. If versionNum is then "v2.2.0", the app is
                                    // behind, so an optional update is offered, subject to the
                                    // one-day ignore window in forceUpdate.
                                    int compared_result = compareVersions(BuildConfig.VERSION_NAME, versionCodeStart);//0，1，-1
                                    Utils.logI(TAG, "version compared result: " + compared_result);
                                    if (compared_result == 1) {//当前版本大于设置的起始版本，需要判断是否有版本可更新
                                        if (compareVersions(BuildConfig.VERSION_NAME, removeLeadingCharacter(versionUpdateBean.getData().getVersionNum())) < 0) {
                                            return forceUpdate(activity, versionUpdateBean, downloadBuilder,false,isManualCheck);
                                        } else if (isManualCheck) {//无可用更新包
                                            // Shown only for a manual check; the method then falls
                                            // through to return null, so no update UI follows.
                                            AlertDialog dialog = new AlertDialog(activity).builder();
                                            dialog.setCancelable(false)
                                                    .setTitle("提示")
                                                    .setMsg("没有可用的更新版本")
                                                    .setPositiveButton("确认", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {


                                                        }
                                                    }).show();

                                        }else //其它情况不弹窗
                                            return null;
                                    } else if(compared_result == 0){//需要判断是否是最新版本
                                        // At exactly the minimum version the update is still
                                        // optional, and a manual check with nothing newer shows no
                                        // message.
                                        if (compareVersions(BuildConfig.VERSION_NAME, removeLeadingCharacter(versionUpdateBean.getData().getVersionNum())) < 0) {
                                            return forceUpdate(activity, versionUpdateBean, downloadBuilder,false,isManualCheck);
                                        }else return null;

                                    }else {//当前版本低于起始版本，强制更新
                                        // Below the minimum the update is forced, and the
                                        // checker's force-update listener finishes this activity.
                                        downloadBuilder.setForceUpdateListener(() -> activity.finish());
                                        return forceUpdate(activity, versionUpdateBean, downloadBuilder,true,isManualCheck);
                                    }
                                }
                            }
                        } else if (versionUpdateBean.getCode() == 401) {
                            //如果token过期，那就是要更新的token并重新发请求
                            ThreadPoolUtils.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again only with a new token, so a refused login isn't repeated.
                                    if (!Utils.updateToken()) return;
                                    // The retry goes back to the UI thread because checkVersion
                                    // builds dialogs and starts the checker for this activity.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.checkVersion(activity,isManualCheck);
                                        }
                                    });
                                }
                            });
                        }

                        // Codes other than 200 and 401, a missing data block or an empty start
                        // version all end here with no update offered.
                        return null;
                    }

                    @Override
                    public void onRequestVersionFailure(String message) {
                        // A failed request is only logged; nothing is shown to the user.
                        Utils.logW(TAG, "version update failed: " + message);
                    }
                });
        downloadBuilder.setShowDownloadingDialog(true);
        downloadBuilder.setRunOnForegroundService(true);
        // executeMission starts the request, and the listener above runs only on the reply, by
        // which time these download options are set.
        downloadBuilder.executeMission(activity);
    }

    private static UIData forceUpdate(Context context, VersionUpdateBean versionUpdateBean, DownloadBuilder downloadBuilder,boolean isForce,boolean isManualCheck) {
        // The dialog is offered when the check is manual, when the update is forced, or when at
        // least 24*3600*1000 = 86,400,000 ms have passed since "下次再说" was last pressed. A record
        // never written reads as 0, so the window has passed; otherwise null means no dialog.
        if(isManualCheck||isForce||System.currentTimeMillis()-SharedPreferenceUtils.getLong("update_ignore_record")>=24*3600*1000) {
            // The download URL and description come from the server data; the title comes from the
            // app's string resources.
            UIData uiData = UIData.create()
                    .setDownloadUrl(versionUpdateBean.getData().getPackageUrl())
                    .setTitle(context.getString(R.string.version_update_title))
                    .setContent(versionUpdateBean.getData().getVersionDescribe());
            downloadBuilder.setCustomVersionDialogListener(new CustomVersionDialogListener() {
                @Override
                public Dialog getCustomVersionDialog(Context context, UIData versionBundle) {
                    AlertDialog alertDialog =new AlertDialog(context).builder()
                            .setTitle(versionBundle.getTitle())
                            .setCancelable(false)
                            .setMsg(versionBundle.getContent())
                            .setPositiveButton("确认", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                }
                            });
                    // Only an optional update gets the second button, so a forced update cannot be
                    // dismissed from this dialog.
                    if (!isForce){//非强更
                        alertDialog.setNegativeButton("下次再说", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Storing the current time starts the one-day quiet period checked
                                // above, and cancelAllMission stops the pending check and any
                                // download.
                                SharedPreferenceUtils.putLong("update_ignore_record", System.currentTimeMillis());
                                AllenVersionChecker.getInstance().cancelAllMission();
                            }
                        });
                    }
                    alertDialog.setContentGravity(Gravity.START);
                    alertDialog.show();
                    // The checker receives the underlying Dialog inside the custom AlertDialog,
                    // which is already showing.
                    return alertDialog.getDialog();
                }
            });
            return uiData;
        }else return null;

    }


    public static void notificationAccess(Context context, final String TAG) {
        // When notification permission is missing, the explanation dialog runs first, and the
        // request only goes on once processor.next() is called from "允许".
        AnyPermission.with(context)
                .notificationShow()
                .onWithoutPermission(new OnPermissionProcess<Void>() {
                    @Override
                    public void process(Void callbackobj, Processor processor) {
                        AlertDialog dialog = new AlertDialog(context).builder();
                        dialog.setTitle("是否允许”示例应用“发送通知")
                                .setCancelable(true)
                                .setMsg("包括消息推送、桌面图标角标、声音和震动提醒以及后台图片上传进度等，请在“设置”中授予权限").setPositiveButton("允许", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        processor.next();

                                    }
                                }).setNegativeButton("不允许", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    }
                })
                .start(new RequestListener() {
                    @Override
                    public void onSuccess() {
                        Utils.logW(TAG, "通知权限，授权成功");
                        Intent intent = new Intent(context, KeepAliveService.class);
                        // startForegroundService exists only from Android O, so on older versions
                        // the keep-alive service is not started here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent);
                        }
                    }

                    @Override
                    public void onFailed() {
                        // A refusal is only logged.
                        Utils.logW(TAG, "通知权限，授权失败");
                    }
                });

    }

 public static int[] reverseArray(int[] array) {
    int length = array.length;
    // A new array is returned and the input is left unchanged; {1, 2, 3} gives {3, 2, 1}, and an
    // empty array gives an empty one.
    int[] reversedArray = new int[length];

    for (int i = 0; i < length; i++) {
        reversedArray[i] = array[length - 1 - i];
    }

    return reversedArray;
  }
}
