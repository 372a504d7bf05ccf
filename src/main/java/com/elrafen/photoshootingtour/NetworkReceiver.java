/*
 * Listens for connectivity broadcasts and shows a toast when the network connects or drops. On a
 * usable connection it flags the WorkThread singleton so pending uploads can start.
 */
package com.elrafen.photoshootingtour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.elrafen.photoshootingtour.util.Utils;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Broadcasts without this extra are ignored.
            NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
            if (networkInfo != null) {//网络状态改变了
                // Only a connected and available network counts. Every other state, including
                // connecting, gets the disconnected toast.
                if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                    Utils.showToast(context, context.getString(R.string.network_connected), Toast.LENGTH_SHORT);
                    //网络改变并可用时，准备开始上传
                    WorkThread.getInstance(context).setNetSwitchToAvailable(true);
                } else {
                    Utils.showToast(context, context.getString(R.string.network_disconnected), Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
