/*
 * A foreground service that keeps the app process alive and shows a notification while it runs. A
 * NotificationEvent starts a polling loop that counts the files in the ready directory and
 * rewrites the notification text every 10 seconds until none are left. When the service is
 * created, it also queues one unique WorkManager job to run at the next 3:00 local time.
 */
package com.elrafen.photoshootingtour;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.elrafen.photoshootingtour.event.NotificationEvent;
import com.elrafen.photoshootingtour.ui.HomePageActivity;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.MyWork;
import com.elrafen.photoshootingtour.util.Utils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 前台服务用来提高应用进程的优先级，防止应用进程长期没操作被杀死
 */
public class KeepAliveService extends Service {

    private static final String TAG = "KeepAliveService";
    public static final int NOTICE_ID = 100;

    private static final String CHANNEL_ID = "show_background_task";
    private NotificationManager notificationManager;
    private Notification.Builder builder;
    /**
     * True while a recount loop is running, so repeated events don't start parallel loops.
     */
    private boolean isUpdating = false;
    /**
     * Message 0 means count the ready files again; it is only sent by updateNotificationText while
     * files remain.
     */
    private Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    updateNotificationText(FileUtils.getAllFiles(FileUtils.DIR_READY).size());
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        notificationManager = getSystemService(NotificationManager.class);
        Intent intent = new Intent(this, HomePageActivity.class);
        // CLEAR_TOP brings back an existing home screen instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        //安卓8.0以上，必须传入channelId，否则无法正常使用通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has its sound cleared, so the frequent text updates don't make a sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setSmallIcon(R.mipmap.icon_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_is_running))
                .setContentIntent(pendingIntent)
                .setSound(null);

        //startForeground 启动一个前台服务，创建服务状态栏通知
        startForeground(NOTICE_ID, builder.build());
        notificationManager.notify(NOTICE_ID, builder.build());

        //每天凌晨3点后台定时关闭前台服务的定时器
        long delay = getRemainTime(3, 0, 0);
        // Because the work is unique and uses REPLACE, each recreation of the service moves the
        // job instead of adding a second one.
        createDelayTask(delay);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager systemService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        systemService.cancel(NOTICE_ID);
        // A pending recount would post the notification again.
        mUpdateHandler.removeCallbacksAndMessages(null);
        Utils.logD(TAG,"DaemonService---->onDestroy，前台service被杀死");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateNotification(NotificationEvent event) {
        // Events that arrive while a loop is running are ignored, because that loop will already
        // see the new files.
        if (!isUpdating) {
            isUpdating = true;
            updateNotificationText(FileUtils.getAllFiles(FileUtils.DIR_READY).size());
        }
    }

    private void updateNotificationText(int count) {
        // Example: 3 ready files show the upload text with 3 and queue a recount in 10000 ms. At 0
        // the flag is cleared and the text resets, so the next event can start a new loop.
        if (count > 0) {
            builder.setContentText(String.format(getString(R.string.keep_network_normal_for_upload), count));
            mUpdateHandler.sendEmptyMessageDelayed(0, 10000);
        } else {
            isUpdating = false;
            builder.setContentText(getString(R.string.app_is_running));
        }
        notificationManager.notify(NOTICE_ID, builder.build());
    }

    /**
     * 获取到达某个时间点的时间差
     */
    private long getRemainTime(int hour, int minute, int second) {
        // Example: at 14:30, today's 3:00 has already passed, so the target moves to tomorrow's
        // 3:00, about 12.5 hours away. At 02:00 the target is today's 3:00, one hour away.
        Calendar specifiedTime = Calendar.getInstance();
        specifiedTime.set(Calendar.HOUR_OF_DAY, hour);
        specifiedTime.set(Calendar.MINUTE, minute);
        specifiedTime.set(Calendar.SECOND, second);
        specifiedTime.set(Calendar.MILLISECOND, 0);
        Calendar targetTime = Calendar.getInstance();
        targetTime.setTime(specifiedTime.getTime());
        Calendar currentTime = Calendar.getInstance();
        //如果到这个时间点已经过去
        if (specifiedTime.before(currentTime)) {
            //设置为第二天这个时间点
            targetTime.add(Calendar.DATE, 1);
        }
        return targetTime.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * 创建一个延迟任务
     */
    private void createDelayTask(long delay) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MyWork.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(this).enqueueUniqueWork("stop_foreground_service", ExistingWorkPolicy.REPLACE, workRequest);
    }
}
