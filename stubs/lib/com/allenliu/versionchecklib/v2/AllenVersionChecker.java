// Stand-in for versionchecklib's AllenVersionChecker (library not served here): entry point and the running missions.
package com.allenliu.versionchecklib.v2;

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.RequestVersionBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class AllenVersionChecker {
    private static final AllenVersionChecker INSTANCE = new AllenVersionChecker();

    private final OkHttpClient mClient = new OkHttpClient();
    private final List<DownloadBuilder> mMissions = new ArrayList<>();

    public static AllenVersionChecker getInstance() {
        return INSTANCE;
    }

    public RequestVersionBuilder requestVersion() {
        return new RequestVersionBuilder();
    }

    /**
     * Stops every running version request and package download, and closes their dialogs.
     */
    public void cancelAllMission() {
        List<DownloadBuilder> missions;
        synchronized (mMissions) {
            missions = new ArrayList<>(mMissions);
            mMissions.clear();
        }
        for (DownloadBuilder mission : missions) {
            mission.cancel();
        }
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    public void addMission(DownloadBuilder mission) {
        synchronized (mMissions) {
            mMissions.add(mission);
        }
    }

    public void removeMission(DownloadBuilder mission) {
        synchronized (mMissions) {
            mMissions.remove(mission);
        }
    }
}
