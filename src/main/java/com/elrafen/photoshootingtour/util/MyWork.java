/*
 * A WorkManager worker that stops KeepAliveService through the application context and logs
 * whether a running service was stopped.
 */
package com.elrafen.photoshootingtour.util;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elrafen.photoshootingtour.KeepAliveService;

/**
 * Run by WorkManager at 03:00 (KeepAliveService.createDelayTask): stops the foreground service.
 * It starts again the next time HomePageActivity runs.
 */
public class MyWork extends Worker {
    public static final String TAG = "MyWork";

    public MyWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        boolean stopped = context.stopService(new Intent(context, KeepAliveService.class));
        Utils.logI(TAG, "stop KeepAliveService: " + stopped);
        // Success is reported even when no service was running, so WorkManager does not retry the
        // work.
        return Result.success();
    }
}
