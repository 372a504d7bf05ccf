// Stand-in for versionchecklib's DownloadBuilder (library not served here): runs the version request, the update dialog, the download and the install hand-off.
package com.allenliu.versionchecklib.v2.builder;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.allenliu.versionchecklib.core.http.HttpHeaders;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One version-check mission. executeMission sends a GET with the headers off the main thread.
 * Any HTTP answer goes to onRequestVersionSuccess on the main thread (the app's server states its
 * own result code in the body, 401 included); only a failed transport goes to
 * onRequestVersionFailure. A returned UIData brings up the app's dialog; its commit view downloads
 * the package into the app's files and hands it to the package installer.
 */
public class DownloadBuilder {
    private static final String TAG = "DownloadBuilder";

    private final String mRequestUrl;
    private final HttpHeaders mHttpHeaders;
    private final RequestVersionListener mRequestVersionListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ForceUpdateListener mForceUpdateListener;
    private CustomVersionDialogListener mCustomVersionDialogListener;
    private boolean mShowDownloadingDialog = false;
    private boolean mRunOnForegroundService = false;

    private volatile boolean mCancelled = false;
    private boolean mUpdating = false;
    private Call mRequestCall;
    private Call mDownloadCall;
    private Dialog mVersionDialog;
    private ProgressDialog mProgressDialog;

    public DownloadBuilder(String requestUrl, HttpHeaders httpHeaders, RequestVersionListener listener) {
        this.mRequestUrl = requestUrl;
        this.mHttpHeaders = httpHeaders;
        this.mRequestVersionListener = listener;
    }

    public DownloadBuilder setForceUpdateListener(ForceUpdateListener forceUpdateListener) {
        mForceUpdateListener = forceUpdateListener;
        return this;
    }

    public DownloadBuilder setCustomVersionDialogListener(CustomVersionDialogListener listener) {
        mCustomVersionDialogListener = listener;
        return this;
    }

    public DownloadBuilder setShowDownloadingDialog(boolean show) {
        mShowDownloadingDialog = show;
        return this;
    }

    // Kept only: the download here runs on OkHttp's own threads, with or without a service.
    public DownloadBuilder setRunOnForegroundService(boolean runOnForegroundService) {
        mRunOnForegroundService = runOnForegroundService;
        return this;
    }

    public void executeMission(final Context context) {
        AllenVersionChecker.getInstance().addMission(this);
        Request.Builder builder = new Request.Builder().url(mRequestUrl).get();
        if (mHttpHeaders != null) {
            for (Map.Entry<String, String> header : mHttpHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        mRequestCall = AllenVersionChecker.getInstance().getClient().newCall(builder.build());
        mRequestCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mMainHandler.post(() -> {
                    if (mCancelled) {
                        return;
                    }
                    AllenVersionChecker.getInstance().removeMission(DownloadBuilder.this);
                    mRequestVersionListener.onRequestVersionFailure(String.valueOf(e.getMessage()));
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The response code is never checked here, so a 4xx or 5xx answer also reaches
                // onRequestVersionSuccess, unlike the library, which sends an unsuccessful
                // response to onRequestVersionFailure.
                ResponseBody body = response.body();
                final String result = body == null ? "" : body.string();
                response.close();
                mMainHandler.post(() -> {
                    if (mCancelled) {
                        return;
                    }
                    UIData uiData = mRequestVersionListener.onRequestVersionSuccess(DownloadBuilder.this, result);
                    if (uiData == null) {
                        AllenVersionChecker.getInstance().removeMission(DownloadBuilder.this);
                    } else {
                        showVersionDialog(context, uiData);
                    }
                });
            }
        });
    }

    private void showVersionDialog(final Context context, final UIData uiData) {
        if (mCustomVersionDialogListener == null) {
            Log.w(TAG, "no version dialog given, update offer dropped");
            AllenVersionChecker.getInstance().removeMission(this);
            return;
        }
        final Dialog dialog = mCustomVersionDialogListener.getCustomVersionDialog(context, uiData);
        // No R of this library here: the app's own resources carry the id.
        int commitId = context.getResources().getIdentifier("versionchecklib_version_dialog_commit", "id", context.getPackageName());
        View commit = commitId == 0 ? null : dialog.findViewById(commitId);
        if (commit == null) {
            throw new IllegalStateException("the version dialog needs a view with id versionchecklib_version_dialog_commit");
        }
        mVersionDialog = dialog;
        commit.setOnClickListener(v -> {
            mUpdating = true;
            dialog.dismiss();
            download(context, uiData);
        });
        dialog.setOnDismissListener(d -> {
            if (!mUpdating) {
                AllenVersionChecker.getInstance().removeMission(this);
                if (!mCancelled && mForceUpdateListener != null) {
                    mForceUpdateListener.onShouldForceUpdate();
                }
            }
        });
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void download(final Context context, UIData uiData) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        File apkDir = new File(dir, "apk");
        apkDir.mkdirs();
        final File target = new File(apkDir, fileName(uiData.getDownloadUrl()));

        if (mShowDownloadingDialog) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle("正在下载");
            mProgressDialog.setMax(100);
            // A forced update can't be walked away from by Back.
            mProgressDialog.setCancelable(mForceUpdateListener == null);
            mProgressDialog.setOnCancelListener(d -> {
                cancel();
                AllenVersionChecker.getInstance().removeMission(this);
            });
            mProgressDialog.show();
        }

        mDownloadCall = AllenVersionChecker.getInstance().getClient()
                .newCall(new Request.Builder().url(uiData.getDownloadUrl()).get().build());
        mDownloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mMainHandler.post(() -> downloadFailed(context, e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (Response r = response) {
                    ResponseBody body = r.body();
                    if (!r.isSuccessful() || body == null) {
                        mMainHandler.post(() -> downloadFailed(context, "HTTP " + r.code()));
                        return;
                    }
                    long total = body.contentLength();
                    long done = 0;
                    int lastPercent = -1;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                mMainHandler.post(() -> {
                                    if (mProgressDialog != null) {
                                        mProgressDialog.setProgress(percent);
                                    }
                                });
                            }
                        }
                    }
                    mMainHandler.post(() -> downloaded(context, target));
                } catch (IOException e) {
                    mMainHandler.post(() -> downloadFailed(context, e.getMessage()));
                }
            }
        });
    }

    private void downloaded(Context context, File apk) {
        if (mCancelled) {
            return;
        }
        dismissProgress();
        AllenVersionChecker.getInstance().removeMission(this);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no package installer", e);
        }
    }

    private void downloadFailed(Context context, String message) {
        if (mCancelled) {
            return;
        }
        Log.w(TAG, "download failed: " + message);
        dismissProgress();
        AllenVersionChecker.getInstance().removeMission(this);
        Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
        if (mForceUpdateListener != null) {
            mForceUpdateListener.onShouldForceUpdate();
        }
    }

    private void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    private static String fileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name == null || name.isEmpty() ? "update.apk" : name;
    }

    /**
     * Stops the request and the download of this mission; called through cancelAllMission.
     */
    public void cancel() {
        mCancelled = true;
        if (mRequestCall != null) {
            mRequestCall.cancel();
        }
        if (mDownloadCall != null) {
            mDownloadCall.cancel();
        }
        mMainHandler.post(() -> {
            dismissProgress();
            if (mVersionDialog != null && mVersionDialog.isShowing()) {
                mVersionDialog.dismiss();
            }
        });
    }
}
