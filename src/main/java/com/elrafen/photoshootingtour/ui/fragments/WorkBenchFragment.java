/*
 * Runs the workbench screen where a scanned QR code is bound to the session, and the photos saved
 * for that code are listed and kept current. A scan result arrives as a ScanFinishedEvent and is
 * checked with the server through checkMaterial. On success the code is stored in preferences and
 * the field, and updateData lists matching files under observeDir and starts a FileObserver that
 * adds or removes entries as files change. Photos come from the phone album, copied in the
 * background, or from a PTP camera through CameraImportActivity, and the button that opens
 * SelectPicActivity hands it a copy of the list. EventBus registration and the network receiver
 * last from view creation to onDestroyView.
 */
package com.elrafen.photoshootingtour.ui.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.elrafen.photoshootingtour.MyApplication;
import com.elrafen.photoshootingtour.NetworkReceiver;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.adapters.SinglePicAdapter;
import com.elrafen.photoshootingtour.bean.MaterialCheckBean;
import com.elrafen.photoshootingtour.bean.OfflinePicsRecord;
import com.elrafen.photoshootingtour.bean.SelectPicBean;
import com.elrafen.photoshootingtour.dialog.ActionSheetDialog;
import com.elrafen.photoshootingtour.dialog.AlertDialog;
import com.elrafen.photoshootingtour.event.ConnectionEvent;
import com.elrafen.photoshootingtour.event.ScanBtnClickableEvent;
import com.elrafen.photoshootingtour.event.ScanFinishedEvent;
import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.network.RetrofitUtils;
import com.elrafen.photoshootingtour.network.api.ApiService;
import com.elrafen.photoshootingtour.network.callback.ResponseCallback;
import com.elrafen.photoshootingtour.ptp.Camera;
import com.elrafen.photoshootingtour.ptp.PtpCamera;
import com.elrafen.photoshootingtour.ptp.PtpService;
import com.elrafen.photoshootingtour.ui.CameraImportActivity;
import com.elrafen.photoshootingtour.ui.CaptureActivity;
import com.elrafen.photoshootingtour.ui.SelectPicActivity;
import com.elrafen.photoshootingtour.util.Constants;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.elrafen.photoshootingtour.util.ThreadPoolUtils;
import com.elrafen.photoshootingtour.util.Utils;

import io.github.tellerel.AlbumResult;
import io.github.tellerel.EasyAlbum;
import io.github.tellerel.MediaData;
import io.github.tellerel.interfaces.ResultCallback;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;
import retrofit2.Call;

/**
 * @ClassName WorkBenchFragment
 * @Description 工作台 fragment
 */
public class WorkBenchFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    public static final String TAG = "WorkBenchFragment";

    private TextView mConnectStatusTv;
    private TextView mStorageSpaceTv;
    private RecyclerView mRecyclerView;
    private MaterialButton mScanBtn;
    private MaterialButton mSelectPicBtn;
    private TextView mReminderTv;

    /**
     * Directory that is both listed by updateData and watched by the FileObserver. The observer
     * builds absolute paths as observeDir + "/" + name, so its duplicate and delete checks only
     * match beans whose paths FileUtils.getAllFiles returns in that same form.
     */
    private String observeDir = FileUtils.DIR_JPG;
    /**
     * Read once when the fragment is created. It is later updated on a successful bind, and
     * emptied on unbinding.
     */
    private String materialCode = SharedPreferenceUtils.getString("materialCode");

    /**
     * Backing list for the adapter, which receives this same instance. It is filled by updateData,
     * changed by the observer on the UI thread, and cleared on unbinding.
     */
    private List<SelectPicBean> mData = new ArrayList<>();
    private SinglePicAdapter mAdapter;

    /**
     * Replaced by each updateData call. It is stopped on unbinding and in onDestroyView.
     */
    private FileObserver observer;

    /**
     * Shown as a busy indicator while camera storages are read, and hidden once handles arrive.
     */
    private View emptyView;

    private SpannableString spannableString;

    private NetworkReceiver mNetworkReceiver;

    /**
     * Upper bound passed to the album picker, so a single selection holds at most 200 pictures.
     */
    private final int maxNumPhotos = 200;
    /**
     * The two request codes let onPermissionsGranted and onPermissionsDenied tell the album
     * request from the location request.
     */
    private final int OPEN_ALBUM_REQUEST_CODE = 1;
    /**
     * Requested on API 33 and above, where image access has its own permission.
     */
    private String[] permissions = new String[]{
            android.Manifest.permission.READ_MEDIA_IMAGES};
    /**
     * Requested below API 33 instead of READ_MEDIA_IMAGES.
     */
    private String[] permissions_before_api_33 = new String[]{
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private final int LOCATION_REQUEST_CODE = 2;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * observer relies on it to move its events onto the main thread. onDestroyView removes
     * everything still pending here.
     */
    private Handler mHandler = new Handler();

    /**
     * Opens the album picker and, for each chosen picture, records it and copies it to local
     * storage under the currently bound code, then posts an unbind event so the next session
     * starts from a fresh scan.
     */
    private void openAlbum() {
        EasyAlbum.from(getContext())
                .setSelectedLimit(maxNumPhotos)
                .start(new ResultCallback() {
                    @Override
                    public void onResult(AlbumResult result) {
                        List<MediaData> selectedList = result.selectedList;
                        int number = selectedList.size();
                        Utils.logI(TAG, "selected list size: " + number);

                        // The code is read from preferences rather than the field, and an empty
                        // value becomes "unknown". That makes the next check return before
                        // anything is recorded, copied or unbound.
                        String code;
                        if (TextUtils.isEmpty(SharedPreferenceUtils.getString("materialCode")))
                            code = "unknown";
                        else
                            code = SharedPreferenceUtils.getString("materialCode");

                        if (code.equals("unknown")) {
                            Utils.logW(TAG, "cannot copy pic, have not scanned code.");
                            return;
                        }

                        // %d is the count of selected items. For example, 3 picks show
                        // "3张图片被选中，正在上传...".
                        Utils.showToast(MyApplication.getContext(), String.format("%d张图片被选中，正在上传...", number), Toast.LENGTH_LONG);

                        List<Uri> uris = new ArrayList<>();
                        for (MediaData mediaData : selectedList) {
                            uris.add(mediaData.getUri());
                            // The record of media id, URI and code is stored before the copy task
                            // runs, so it exists even while the copy is still pending.
                            SharedPreferenceUtils.putPicId(mediaData.mediaId, new OfflinePicsRecord(mediaData.getUri().toString(), code));
                            Utils.logI(TAG, "media Id is: " + mediaData.mediaId);
                            // One pool task per picture, so copies may run in parallel and finish
                            // in any order. The code is captured in a local, so it stays fixed per
                            // task.
                            ThreadPoolUtils.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    FileUtils.savePicToLocalStorage(getContext(), mediaData.getUri(), code, mediaData.mediaId);
                                }
                            });
                        }

                        // Posting binding=false goes to onScanFinished() in this fragment. It
                        // removes the stored materialCode and returns the UI to the scan state. The
                        // copy tasks above captured the old code, so they still use it.
                        ScanFinishedEvent scanFinishedEvent = new ScanFinishedEvent();
                        scanFinishedEvent.setBinding(false);
                        EventBus.getDefault().post(scanFinishedEvent);
                    }
                });
    }

    /**
     * Registering here and unregistering in onDestroyView ties the subscriptions to the view's
     * lifetime. EventBus throws if the same subscriber is registered twice without unregistering.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_work_bench, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();
        // 检查相机连接状态
        Utils.checkCameraConnect(getActivity().getIntent());
        registerNetworkBroadcast();
    }

    /**
     * Warns once if the device is offline right now. It then listens for connectivity changes
     * until onDestroyView unregisters the receiver.
     */
    private void registerNetworkBroadcast() {
        if (!Utils.isConnected(getContext())) {
            Utils.showToast(getContext(), getString(R.string.network_not_connected), Toast.LENGTH_SHORT);
        }
        mNetworkReceiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        getContext().registerReceiver(mNetworkReceiver, intentFilter);
    }

    private void initData() {
        showStorageSpace();

        mAdapter = new SinglePicAdapter(getContext(), mRecyclerView);
        // Returning false turns off user drag scrolling of the horizontal row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager.setItemPrefetchEnabled(true);
        // Lets the layout manager prepare the next two items ahead of time while laying out the
        // row.
        linearLayoutManager.setInitialPrefetchItemCount(2);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setData(mData);
        // The empty layout is shown by the adapter when mData has no items.
        mAdapter.setEmptyView(getContext(), mRecyclerView, R.layout.empty_iv_layout);

        // A code left in preferences from an earlier bind restores the bound state: scan hidden,
        // select and reminder shown, and files listed and watched.
        if (!TextUtils.isEmpty(materialCode)) {
            mScanBtn.setVisibility(View.GONE);
            mSelectPicBtn.setVisibility(View.VISIBLE);
            mReminderTv.setVisibility(View.VISIBLE);
            // update data(from materialCode) if exist before.
            updateData();
        }
    }

    /**
     * Finds the views and wires clicks. It also builds the reminder text with a clickable range
     * that starts the camera import flow.
     */
    private void initView(View view) {
        mConnectStatusTv = view.findViewById(R.id.tv_connection);
        mStorageSpaceTv = view.findViewById(R.id.tv_storage_space);
        mRecyclerView = view.findViewById(R.id.rv_work_bench);
        mScanBtn = view.findViewById(R.id.btn_scan_code);
        mScanBtn.setOnClickListener(this);
        mSelectPicBtn = view.findViewById(R.id.btn_to_select_pic);
        mSelectPicBtn.setOnClickListener(this);
        mReminderTv = view.findViewById(R.id.tv_reminder);
        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setOnClickListener(this);


        spannableString = new SpannableString(getString(R.string.workbench_reminder));
        // Camera import: reads the camera's storages, asks each new storage for its image handles,
        // and opens CameraImportActivity once per storage that has photos.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                if (Utils.isDoubleClick())
                    return;

                Utils.logD(TAG, "打开相机导入照片");
                // The connection state is read back from the status text that connectEvent sets,
                // so the two must use the same string resource.
                if (mConnectStatusTv.getText().equals(getString(R.string.connect_failed))) {
                    Utils.showToast(MyApplication.getContext(), "请先连接相机", Toast.LENGTH_SHORT);
                    return;
                }
                emptyView.setVisibility(View.VISIBLE);
                PtpService ptpService = PtpService.Singleton.getInstance(getContext());
                PtpCamera camera = ptpService.getCamera();
                // No camera object means no PTP session. The status is switched to disconnected by
                // calling the subscriber directly, and the busy view is hidden again.
                if (camera == null) {
                    Utils.showToast(getContext(), "请先连接相机", Toast.LENGTH_SHORT);
                    connectEvent(new ConnectionEvent(false));
                    emptyView.setVisibility(View.GONE);
                    return;
                }
                // 获取相机中的存储器信息
                camera.retrieveStorages(new Camera.StorageInfoListener() {
                    // storageIds and labels are parallel lists in discovery order, and a label is
                    // later looked up by position.
                    List<Integer> storageIds = new ArrayList<>();
                    List<String> labels = new ArrayList<>();

                    // Advanced once per handles callback, whether empty or not. It pairs each
                    // result with labels.get(index), so results must arrive in the order storages
                    // were added. For example, storages A then B give A's handles label 0 and B's
                    // label 1.
                    int index = 0;

                    // Only the first storage with photos opens the import page at once; later ones
                    // are delayed.
                    boolean hasStarted = false;

                    @Override
                    public void onStorageFound(int storageId, String label) {
                        // A storage reported twice is ignored, so its handles are requested only
                        // once.
                        if (!storageIds.contains(storageId)) {
                            storageIds.add(storageId);
                            labels.add(label);
                            // 获取该存储器中的照片句柄
                            camera.retrieveImageHandles(this, storageId, 0);
                        }
                    }

                    @Override
                    public void onAllStoragesFound() {
                        Utils.logW(TAG, "onAllStoragesFound");
                    }

                    // With FLAG_ACTIVITY_SINGLE_TOP, an import activity already on top receives
                    // the new intent instead of a second instance being stacked.
                    private void openCameraImport(String label, int[] handles) {
                        Intent intent = new Intent(getActivity(), CameraImportActivity.class);
                        intent.putExtra("label", label);
                        intent.putExtra("handles", handles);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }

                    // Holds the last non-empty handle array, so the delayed empty-storage check
                    // can tell whether any storage had photos.
                    private int[] global_handles;

                    @Override
                    public void onImageHandlesRetrieved(PtpCamera ptpCamera, int[] handles) {
                        Utils.logW(TAG, "onImageHandlesRetrieved: handles" + (handles == null ? null : handles.length));
                        if (handles != null && handles.length > 0) {
                            global_handles = handles;
                            String label = labels.get(index);
                            if (!hasStarted) {
                                // 打开相机导入页面
                                openCameraImport(label, handles);
                                hasStarted = true;
                            } else {
                                // 之后的存储器延迟 500ms 再打开导入页面
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        openCameraImport(label, handles);
                                    }
                                }, 500);
                            }
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    emptyView.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            // An empty storage waits 5000 ms before warning. If storage 1 is empty
                            // and storage 2 returns 30 handles within that time, global_handles is
                            // set and the runnable returns without a toast. If no storage has
                            // photos, the toast is shown.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (global_handles != null && global_handles.length != 0) {
                                        return;
                                    }
                                    Utils.showToast(getContext(), "请确认相机中是否有照片", Toast.LENGTH_SHORT);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            }, 5000);
                        }
                        index++;
                    }
                });
            }
        }, 12, 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Colour and underline cover the same indexes as the clickable span, 12 up to but not
        // including 16. setSpan throws if the reminder string is shorter than 16 characters.
        spannableString.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.btn_selected)), 12, 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), 12, 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod. The
        // transparent highlight hides the press colour.
        mReminderTv.setMovementMethod(LinkMovementMethod.getInstance());
        mReminderTv.setHighlightColor(Color.TRANSPARENT);
        mReminderTv.setText(spannableString);
    }

    @Override
    public void onClick(View view) {

        if (Utils.isDoubleClick())
            return;

        int id = view.getId();
        if (id == R.id.btn_scan_code) {
            // The scan button stays disabled and grey until setScanBtnValid runs. That happens on
            // a ScanBtnClickableEvent or on any server reply or failure for a scanned code.
            mScanBtn.setEnabled(false);
            mScanBtn.setBackgroundColor(Color.GRAY);
            // The integrator is built on the activity, so the scan result goes to the hosting
            // activity and not to this fragment. Any barcode format is accepted, and the scan
            // times out after 10000 ms.
            new IntentIntegrator(getActivity())
                    .setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                    .setCaptureActivity(CaptureActivity.class)
                    .setTimeout(10000)
                    .initiateScan();
        } else if (id == R.id.btn_to_select_pic) {
            // Disabled only while this branch runs; it is enabled again below in the same call.
            mSelectPicBtn.setEnabled(false);
            // With no photos listed, a disconnected camera offers a choice of source, while a
            // connected camera only asks the user to shoot first.
            if (mData.size() == 0) {
                if (mConnectStatusTv.getText().equals(getString(R.string.connect_failed))) {
                    new ActionSheetDialog(getContext()).builder()
                            .setCancelable(false).setCanceledOnTouchOutside(false)
                            .setTitle("请选择片源")
                            .addSheetItem("手机相册", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    // TIRAMISU is API 33. From there on the media permission is
                                    // used, and below it the storage pair. A missing permission is
                                    // requested, and the album opens later from
                                    // onPermissionsGranted.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        if (EasyPermissions.hasPermissions(getContext(), permissions))
                                            openAlbum();
                                        else
                                            requestPermissions(permissions, OPEN_ALBUM_REQUEST_CODE);
                                    } else {
                                        if (EasyPermissions.hasPermissions(getContext(), permissions_before_api_33))
                                            openAlbum();
                                        else
                                            requestPermissions(permissions_before_api_33, OPEN_ALBUM_REQUEST_CODE);
                                    }
                                }
                            })
                            .addSheetItem("相机传输", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    Utils.showToast(MyApplication.getContext(), "请先连接相机并拍照", Toast.LENGTH_SHORT);
                                }
                            })
                            .show();
                } else
                    Utils.showToast(MyApplication.getContext(), "请先拍照，拍完照才能选片哦！", Toast.LENGTH_SHORT);
            } else {
                // SelectPicActivity gets a new list copied from mData, so later adds and removes
                // here do not change it. The bean objects themselves are shared.
                SelectPicActivity.setData(new ArrayList<>(mData));
                startActivity(new Intent(getContext(), SelectPicActivity.class));
            }
            mSelectPicBtn.setEnabled(true);
        }
    }

    /**
     * Undoes what onCreateView and onViewCreated set up. Removing all handler callbacks also drops
     * delayed camera-import opens and observer events still queued.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (mNetworkReceiver != null)
            getContext().unregisterReceiver(mNetworkReceiver);
        // The next view starts its own observer in initData; what this view still had queued is
        // dropped.
        if (observer != null)
            observer.stopWatching();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the main thread, so the button can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scanClickEnable(ScanBtnClickableEvent event) {
        setScanBtnValid();
    }

    /**
     * Re-enables the scan button and restores its colour after a scan attempt.
     */
    private void setScanBtnValid() {
        mScanBtn.setEnabled(true);
        mScanBtn.setBackgroundColor(getContext().getColor(R.color.tv_selected));
    }

    /**
     * A binding event checks the scanned code with the server and binds it on success. A
     * non-binding event unbinds: it restores the scan state, removes the stored code, stops
     * watching and empties the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanFinished(ScanFinishedEvent event) {
        if (event.isBinding()) {
            String materialNum = event.getCode();
            Utils.logI(TAG, "materialNum: " + materialNum);
            // deal with url in the form <host>/qr/t/<code>
            if (materialNum.startsWith("https://p.shoot-qr.example")) {
                String[] splits = materialNum.split("(?<!/)/(?!/)");
                if (splits.length == 4) {
                    if (splits[1].equals("qr") && splits[2].equals("t"))
                        event.setCode(splits[3]);
                }
            }
            Utils.logI(TAG, "materialNum after spilt: " + event.getCode());

            // check material already bind
            ApiService apiService = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
            Call<MaterialCheckBean> call = apiService.checkMaterial(String.format(
                            "Bearer %s", SharedPreferenceUtils.getString("access_token")),
                    event.getCode());
            RetrofitUtils.executeAsync(call, new ResponseCallback<MaterialCheckBean>() {
                @Override
                public void onSuccess(MaterialCheckBean materialCheckBean) {
                    // An answer that comes after the user has left the screen is dropped.
                    if (!isAdded()) return;
                    setScanBtnValid();
                    if (materialCheckBean != null) {
                        Utils.logD(TAG, "materialCheckBean: " + materialCheckBean.toString());
                        // 200 binds the code: the buttons swap, the code goes to the field and
                        // preferences, free space is refreshed, and existing files are listed and
                        // watched. Any code other than 200 or 500 only re-enables the scan button.
                        if (materialCheckBean.getCode() == 200) {
                            Utils.showToast(getActivity(), "已绑定成功", Toast.LENGTH_LONG);
                            mScanBtn.setVisibility(View.GONE);
                            mSelectPicBtn.setVisibility(View.VISIBLE);
                            mReminderTv.setVisibility(View.VISIBLE);
                            materialCode = event.getCode();
                            // save material code
                            SharedPreferenceUtils.putString("materialCode", materialCode);
                            showStorageSpace();

                            updateData();

                            // Location is only asked for after a bind. The dialog explains it
                            // first, and the system request starts only on agreement.
                            if (!EasyPermissions.hasPermissions(getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
                                new AlertDialog(getContext()).builder()
                                        .setTitle("需要访问您的位置信息")
                                        .setCancelable(false)
                                        .setMsg(MyApplication.getContext().getString(R.string.location_dialog_text))
                                        .setPositiveButton("同意", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                requestPermissions(Constants.LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
                                            }
                                        })
                                        .setNegativeButton("不同意", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();
                            }
                        } else if (materialCheckBean.getCode() == 500) {
                            Utils.logW(TAG, "checkMaterial: " + materialCheckBean.getMsg());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = materialCheckBean.getMsg();
                                    Utils.showToast(getActivity(), TextUtils.isEmpty(msg) ? getString(R.string.qr_code_invalidate): msg, Toast.LENGTH_LONG);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    Utils.logW(TAG, "logout failed. ");
                    if (!isAdded()) return;
                    // A failed request still re-enables scanning so the user can try again.
                    setScanBtnValid();
                }
            });

        } else {
            // Unbinding also clears the adapter and notifies it, but only when there was something
            // listed.
            mScanBtn.setVisibility(View.VISIBLE);
            mSelectPicBtn.setVisibility(View.GONE);
            mReminderTv.setVisibility(View.GONE);
            SharedPreferenceUtils.remove("materialCode");
            materialCode = "";
            if (observer != null) {
                observer.stopWatching();
            }
            if (mData.size() > 0) {
                mData.clear();
                mAdapter.clearData();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows free space in GB with one decimal, rounded down. For example, 5,500,000,000 bytes
     * divided by 1,073,741,824 is 5.12, shown as "5.1GB(可用)". A result of -1 from FileUtils shows
     * "0GB(可用)".
     */
    private void showStorageSpace() {
        long availableExternalMemorySize = FileUtils.getAvailableExternalMemorySize();
        if (availableExternalMemorySize != -1) {
            BigDecimal result = new BigDecimal(availableExternalMemorySize)
                    .divide(new BigDecimal(1024L * 1024L * 1024L), 1, BigDecimal.ROUND_DOWN);
            mStorageSpaceTv.setText(result + "GB(可用)");
        } else {
            mStorageSpaceTv.setText("0GB(可用)");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void connectEvent(ConnectionEvent event) {
        // Colours and text follow the connection state. The camera import click and the select
        // button compare against the failed text set here.
        if (event.isConnected()) {
            mConnectStatusTv.setText(getString(R.string.connect_success));
            mConnectStatusTv.setTextColor(getResources().getColor(R.color.wire_transmission));
        } else {
            mConnectStatusTv.setText(getString(R.string.connect_failed));
            mConnectStatusTv.setTextColor(getResources().getColor(R.color.no_connection));
        }
    }

    /**
     * Lists every file under observeDir whose full path contains materialCode as a substring. For
     * example, code "AB12" matches ".../AB12_01.jpg". It then starts a new FileObserver for later
     * changes.
     */
    private void updateData() {
        // A recreated view lists the pictures afresh.
        mData.clear();
        List<String> allFiles = FileUtils.getAllFiles(observeDir);
        for (String path : allFiles) {
            if (path.contains(materialCode)) {
                File file = new File(path);
                // FileProvider throws IllegalArgumentException if the file is not under a root
                // configured for this authority.
                Uri uri = FileProvider.getUriForFile(getContext(), "com.elrafen.photoshootingtour.fileprovider", file);
                SelectPicBean bean = new SelectPicBean(path, 0, "", "", uri);
                mData.add(bean);
            }
        }
        // The adapter is only notified when at least one matching file was found.
        if (mData.size() > 0) {
            mAdapter.setData(mData);
            mAdapter.notifyDataSetChanged();
        }
        // CLOSE_WRITE fires once a writer closes the file, so a picture is only listed after it
        // has been fully written. DELETE removes it again.
        observer = new FileObserver(observeDir, FileObserver.CLOSE_WRITE | FileObserver.DELETE) {
            @Override
            public void onEvent(int event, @Nullable String path) {
                // FileObserver delivers events on its own background thread. Each event is handed
                // to the UI thread, which alone changes mData and the adapter.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mHandler.post(() -> onEvent(event, path));
                    return;
                }
                Utils.logI(TAG, String.format("current Thread: %s, Path: %s", Thread.currentThread().getName(), path));
                // path is relative to observeDir and may be null for some events. It is joined
                // with observeDir to match the stored absolute paths. Once unbound, nothing is listed.
                if (TextUtils.isEmpty(path) || TextUtils.isEmpty(materialCode))
                    return;
                // A picture counts only when its name contains the bound code.
                if (path.contains(materialCode) && event == FileObserver.CLOSE_WRITE) {

                    String imagePath = observeDir + "/" + path;

                    // A path already listed is skipped, so a rewrite of the same file does not add
                    // a second entry.
                    for (SelectPicBean bean : mData) {
                        if (imagePath.equals(bean.getFilePath())) {
                            // 已经接收过这个图片，直接返回
                            return;
                        }
                    }

                    File file = new File(imagePath);
                    Uri uri = FileProvider.getUriForFile(getContext(), "com.elrafen.photoshootingtour.fileprovider", file);
                    SelectPicBean selectPicBean = new SelectPicBean(imagePath, 0, "", "", uri);

                    mData.add(selectPicBean);

                    mAdapter.setData(mData);
                    // The bean is posted with flag 1 when added and with flag 2 when deleted, so
                    // subscribers elsewhere can tell the two apart.
                    selectPicBean.setAddFlag(1);
                    EventBus.getDefault().post(selectPicBean);
                } else if (path.contains(materialCode) && event == FileObserver.DELETE) {
                    for (SelectPicBean bean : mData) {
                        if ((observeDir + "/" + path).equals(bean.getFilePath())) {
                            bean.setAddFlag(2);
                            EventBus.getDefault().post(bean);
                            // Removing inside the for-each is only possible because the loop
                            // breaks at once; going on to the next element would throw
                            // ConcurrentModificationException.
                            mData.remove(bean);
                            mAdapter.setData(mData);
                            break;
                        }
                    }
                }

                // Every handled event ends by refreshing the row and scrolling to the newest
                // picture.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        if (mData.size() > 0)
                            mRecyclerView.scrollToPosition(mData.size() - 1);
                    }
                });
            }
        };
        observer.startWatching();
    }

    /**
     * EasyPermissions turns the raw result into calls to onPermissionsGranted or
     * onPermissionsDenied below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Completes the album request that was deferred while waiting for permission.
        if (requestCode == OPEN_ALBUM_REQUEST_CODE) {
            openAlbum();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A denied album permission is explained to the user, while a denied location permission
        // is only logged.
        if (requestCode == OPEN_ALBUM_REQUEST_CODE) {
            Utils.showToast(MyApplication.getContext(), "请授予权限，否则影响使用离线上传功能", Toast.LENGTH_SHORT);
        } else if (requestCode == LOCATION_REQUEST_CODE) {
            Utils.logW(TAG, "Users are not allowed to use location permissions");
        }
    }
}
