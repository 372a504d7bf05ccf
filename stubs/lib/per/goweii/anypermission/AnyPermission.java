// Stand-in for AnyPermission (library not served here): asks for the right to show notifications.
package per.goweii.anypermission;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * with(context).notificationShow().onWithoutPermission(process).start(listener): with
 * notifications on, onSuccess at once. Otherwise the app's process step runs first; its
 * processor.next() asks the system (the POST_NOTIFICATIONS request on Android 13+ from an
 * Activity, the app's notification settings otherwise), and when an activity of the app resumes
 * afterwards the setting is read again: on → onSuccess, still off → onFailed.
 */
public class AnyPermission {
    private static final int REQUEST_CODE = 0x4e4f;

    private final Context mContext;

    private AnyPermission(Context context) {
        mContext = context;
    }

    public static AnyPermission with(Context context) {
        return new AnyPermission(context);
    }

    public NotificationShowRequester notificationShow() {
        return new NotificationShowRequester(mContext);
    }

    public static class NotificationShowRequester {
        private final Context mContext;
        private OnPermissionProcess<Void> mWithoutPermission;

        NotificationShowRequester(Context context) {
            mContext = context;
        }

        public NotificationShowRequester onWithoutPermission(OnPermissionProcess<Void> process) {
            mWithoutPermission = process;
            return this;
        }

        public void start(final RequestListener listener) {
            if (isEnabled()) {
                listener.onSuccess();
                return;
            }
            if (mWithoutPermission != null) {
                mWithoutPermission.process(null, () -> askSystem(listener));
            } else {
                askSystem(listener);
            }
        }

        private boolean isEnabled() {
            return NotificationManagerCompat.from(mContext).areNotificationsEnabled();
        }

        private void askSystem(final RequestListener listener) {
            final Application app = (Application) mContext.getApplicationContext();
            // The answer is read when the user is back in the app, whichever way it was given.
            app.registerActivityLifecycleCallbacks(new ResumeOnce() {
                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                    if (isEnabled()) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed();
                    }
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mContext instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
            } else {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
                if (!(mContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                mContext.startActivity(intent);
            }
        }
    }

    private abstract static class ResumeOnce implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
