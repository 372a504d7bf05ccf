/*
 * Single background thread that feeds image files from the ready directory to uploads. When run
 * starts, it resumes the offline copies recorded in shared preferences, queues the files already
 * in the ready directory, and starts a FileObserver that queues each file closed after writing.
 * The loop then rescans the directory when setNetSwitchToAvailable(true) has been called, sweeps
 * OSSUtils.failedMap every five minutes, and, while connected, takes one path per pass and hands
 * it to the ThreadPoolUtils pool for OSSUtils.uploadPic. The queue is filled both from the
 * observer callback and from the loop.
 */
package com.elrafen.photoshootingtour;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.FileObserver;
import android.text.TextUtils;

import com.arcns.xfile.FileUtil;
import com.google.gson.Gson;
import com.elrafen.photoshootingtour.bean.OfflinePicsRecord;
import com.elrafen.photoshootingtour.event.NotificationEvent;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.OSSUtils;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.elrafen.photoshootingtour.util.ThreadPoolUtils;
import com.elrafen.photoshootingtour.util.Utils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class WorkThread extends Thread {
    public static final String TAG = "WorkThread";
    private static WorkThread workThread;
    private Context context;

    /**
     * Full file paths waiting for upload; addFileToQueue keeps each path in it at most once.
     */
    private LinkedBlockingDeque<String> queue = new LinkedBlockingDeque<>();
    /**
     * Volatile because it is set from another thread and read by the loop, which clears it after
     * the rescan.
     */
    private volatile boolean netSwitchToAvailable = false;

    public void setNetSwitchToAvailable(boolean netSwitchToAvailable) {
        this.netSwitchToAvailable = netSwitchToAvailable;
    }

    /**
     * Zero marks the first pass, which only records the time, so the first failure sweep happens
     * at least five minutes after start.
     */
    private long lastRecordTime = 0;
    /**
     * 5 * 60 * 1000 = 300000 ms between failure sweeps.
     */
    private final long CHECK_PERIOD = 5 * 60 * 1000;
    /**
     * An entry is dropped only when its count is above this, so a count of 4 drops it and 3 queues
     * it again.
     */
    private final int MAX_FAILED_COUNT = 3;
    private FileObserver observer;
    private String observeDir = FileUtils.DIR_READY;

    private WorkThread(Context context) {
        this.context = context;
    }

    /**
     * Lazy singleton with a double-checked null test; only the first caller's context is kept, and
     * later contexts are ignored.
     */
    public static WorkThread getInstance(Context context) {
        if (workThread == null) {
            synchronized (ThreadPoolUtils.class) {
                if (workThread == null) {
                    workThread = new WorkThread(context);
                }
            }
        }
        return workThread;
    }

    /**
     * A path already waiting is skipped, so a file seen by both the directory scan and the
     * observer is queued once.
     */
    public void addFileToQueue(String fileName) {
        if (!queue.contains(fileName))
            queue.add(fileName);
    }

    @Override
    public void run() {

        /*继续拷贝未完成的拍摄图片*/

        continueCopyOfflinePic();

        // Existing files are queued before the observer starts, so files written earlier are not
        // missed.
        performReadyDir();

        while (true) {
            //网络切换到可用
            if (netSwitchToAvailable) {
                // Re-adds every file still in the ready directory; paths already queued are
                // skipped.
                for (String fileName : FileUtils.getAllFiles(observeDir)) {
                    addFileToQueue(fileName);
                }
                netSwitchToAvailable = false;
            }

            if (lastRecordTime == 0) {
                lastRecordTime = System.currentTimeMillis();
            } else if (lastRecordTime + CHECK_PERIOD < System.currentTimeMillis()) {
                lastRecordTime = System.currentTimeMillis();
                //每五分钟处理一次失败记录。遇到空文件时删除并跳出
                Iterator<Map.Entry<String, Integer>> iterator = OSSUtils.failedMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> next = iterator.next();
                    String key = next.getKey();
                    File file = new File(key);
                    if (!TextUtils.isEmpty(key) && file.exists()) {
                        if (file.length() == 0) {
                            //处理空文件
                            Utils.logW(TAG, "remove empty file: " + key);
                            FileUtil.removeFile(file);
                            iterator.remove();
                            // The sweep stops after the first empty file; the remaining entries
                            // wait for the next sweep.
                            break;
                        }
                        if (next.getValue() > MAX_FAILED_COUNT) {
                            Utils.logW(TAG, key + " upload failed more than three times.");
                            CrashReport.postCatchedException(new Throwable("upload error: can not upload file, which name is " + key));
                            iterator.remove();
                        } else {
                            Utils.logI(TAG, key + " rejoins the queue. ");
                            addFileToQueue(next.getKey());
                        }
                    } else {
                        // Entries with an empty key or a missing file are removed from the failure
                        // map.
                        iterator.remove();
                    }
                }
            }

            // When offline, queued paths stay in place and the thread sleeps two seconds before
            // checking again.
            if (queue.peek() != null && Utils.isConnected(context)) {
                try {
                    String fileName = queue.poll(1000, TimeUnit.MILLISECONDS);
                    Utils.logI(TAG, "队列中取出数据，FileName：" + fileName);
                    // Each upload runs on the pool, so the loop can take the next path without
                    // waiting for an upload to finish.
                    ThreadPoolUtils.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            OSSUtils.uploadPic(fileName);
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupt ends the thread by throwing from run.
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Every preference entry is read as a numeric key mapped to an OfflinePicsRecord JSON string;
     * Integer.valueOf throws on a key that is not numeric.
     */
    private void continueCopyOfflinePic() {
        //启动线程时，把未完成的拍摄图片继续拷贝
        SharedPreferences sharedPreferences = SharedPreferenceUtils.sharedPreferences;
        Map<String, ?> all = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            Utils.logW(TAG, String.format("%s, copy unfinished.", key));
            String json = (String) entry.getValue();
            Gson gson = new Gson();
            OfflinePicsRecord record = gson.fromJson(json, OfflinePicsRecord.class);
            Uri uri = Uri.parse(record.getUriString());
            FileUtils.savePicToLocalStorage(MyApplication.getContext(), uri, record.getMaterialCode(), Integer.valueOf(key));
        }
    }

    private void performReadyDir() {
        for (String fileName : FileUtils.getAllFiles(observeDir)) {
            addFileToQueue(fileName);
        }
        // Only CLOSE_WRITE queues a file, with the observer's relative path joined to observeDir;
        // both CLOSE_WRITE and DELETE post a NotificationEvent.
        observer = new FileObserver(observeDir, FileObserver.CLOSE_WRITE | FileObserver.DELETE) {
            @Override
            public void onEvent(int event, String path) {
                Utils.logI(TAG, String.format("Path: %s", path));

                if (event == FileObserver.CLOSE_WRITE) {
                    addFileToQueue(observeDir + "/" + path); // 添加新文件的路径到队列中
                }
                EventBus.getDefault().post(new NotificationEvent());
            }
        };
        // The observer is kept in a field so it stays reachable while it is watching.
        observer.startWatching();
    }
}
