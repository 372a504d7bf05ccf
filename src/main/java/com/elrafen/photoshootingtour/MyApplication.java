/*
 * Sets up global state once per process, in order. It keeps the application context, creates the
 * app's directories, initialises the OSS client, configures the shared thread pool, starts the
 * WorkThread singleton, points Retrofit at the server, starts crash reporting and gives the album
 * library its Glide loader.
 */
package com.elrafen.photoshootingtour;

import android.app.Application;
import android.content.Context;

import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.OSSUtils;
import com.elrafen.photoshootingtour.util.ThreadPoolUtils;
import com.tencent.bugly.crashreport.CrashReport;

import io.github.tellerel.EasyAlbum;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Application类用于管理全局状态
 * <p>
 * Application类是android中的一个基类，android系统会为每个程序运行时创建一个Application类的对象且仅创建一个
 */

/**
 * 在自己的项目中使⽤Album，需要在Application的onCreate中初始化相应的参数
 */
public class MyApplication extends Application {

    public static final String TAG = "MyApplication";

    private static Context mContext;

    private WorkThread thread;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static getContext returns this application context.
        mContext = getApplicationContext();
        FileUtils.createDirForApp();
        OSSUtils.initOSSClient(this);
        new ThreadPoolUtils.Builder()
                .corePoolSize(3)
                .maximumPoolSize(5)
                .keepAliveTime(60L)
                .unit(TimeUnit.SECONDS)
                .workQueue(new LinkedBlockingQueue<Runnable>())
                .build();
        thread = WorkThread.getInstance(this);
        thread.start();
        RetrofitManager.getInstance().setBaseUrl(System.getProperty("photo.server", "https://photo.service.example/") + "api/");
        CrashReport.initCrashReport(mContext,"YOUR_BUGLY_APP_ID",false);
        EasyAlbum.config()
                .setImageLoader(new GlideImageLoader());
    }

    public static Context getContext() {
        return mContext;
    }

}
