package com.elrafen.photoshootingtour.util;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.arcns.xfile.FileUtil;
import com.elrafen.photoshootingtour.AutoRefreshTokenProvider;
import com.elrafen.photoshootingtour.BuildConfig;
import com.elrafen.photoshootingtour.bean.STSTokenBean;
import com.elrafen.photoshootingtour.bean.UploadBodyBean;
import com.elrafen.photoshootingtour.bean.UploadPicAddressBean;
import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.network.api.ApiService;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uploads the photos of the ready folder to object storage with STS credentials from the server
 * and binds them to their material code there.
 */
public class OSSUtils {
    public static final String TAG = "OSSUtils";

    /**
     * Failed uploads: path -> failure count. WorkThread's five-minute sweep walks it while uploads
     * on the pool write to it, hence a concurrent map.
     */
    public static Map<String, Integer> failedMap = new ConcurrentHashMap<>();

    private static OSS sOss;

    public static void initOSSClient(Context context) {
        String endpoint = System.getProperty("photo.oss", "https://oss-cn-hangzhou.aliyuncs.com");
        // Credentials come from AutoRefreshTokenProvider, which the SDK asks again when they expire.
        sOss = new OSSClient(context, endpoint, new AutoRefreshTokenProvider(), new ClientConfiguration());
    }

    /**
     * Runs on the pool. Success deletes the local file (its DELETE event updates the
     * notification); any failure counts in failedMap for WorkThread's retry.
     */
    public static void uploadPic(String path) {
        File file = new File(path);
        String fileName = file.getName();
        // The stored material code is removed at unbinding, so it is read from the file name.
        String materialNum = materialCodeOf(fileName);
        String bearerToken = String.format("Bearer %s", SharedPreferenceUtils.getString("access_token"));
        try {
            ApiService apiService = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
            Map<String, String> params = new HashMap<>();
            params.put("materialNum", materialNum);
            STSTokenBean sts = apiService.getSTSToken(bearerToken, params).execute().body();
            if (sts == null || sts.getCode() != 200 || sts.getData() == null) {
                throw new IOException("getSTSToken: " + sts);
            }
            String directoryPath = sts.getData().getDirectoryPath();
            String objectKey = directoryPath + fileName;
            long size = file.length();
            sOss.putObject(new PutObjectRequest(BuildConfig.bucket, objectKey, path));

            UploadBodyBean.ImagInfosDTO imagInfo = new UploadBodyBean.ImagInfosDTO();
            imagInfo.setImagUrl(objectKey);
            imagInfo.setSize(size);
            UploadBodyBean body = new UploadBodyBean();
            body.setDirectoryPath(directoryPath);
            body.setPhotographerId(SharedPreferenceUtils.getString("userId"));
            body.setMaterialNum(materialNum);
            body.setImagInfos(Collections.singletonList(imagInfo));
            UploadPicAddressBean result = apiService.sendPicAddress(bearerToken, body).execute().body();
            if (result == null || result.getCode() != 200) {
                throw new IOException("sendPicAddress: " + result);
            }
            Utils.logI(TAG, "uploaded " + objectKey);
            FileUtil.removeFile(file);
        } catch (Exception e) {
            Utils.logW(TAG, "upload failed: " + path + ", " + e);
            failedMap.merge(path, 1, Integer::sum);
        }
    }

    /**
     * File names are "<materialCode>_<rest>"; the code is what comes before the first '_'.
     */
    private static String materialCodeOf(String fileName) {
        int end = fileName.indexOf('_');
        return end > 0 ? fileName.substring(0, end) : fileName;
    }
}
