/*
 * Shows the pictures held in a static list as a two-column checkable grid, newest first, and turns
 * the user's choice into file moves. A select-all box, per-item check events arriving on the
 * EventBus and the preview screen's result all edit the same beans. checkStateChange keeps the
 * select-all box and the upload button consistent with those beans. Upload queues a move of each
 * file into a ready or unchecked folder on a thread pool, posts a scan-finished event and closes.
 * A separate button walks the storages of an active PTP camera and opens the camera import screen
 * with the image handles found.
 */
package com.elrafen.photoshootingtour.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arcns.xfile.FileUtil;
import com.donkingliang.imageselector.PreviewActivity;
import com.donkingliang.imageselector.entry.Image;
import com.google.android.material.button.MaterialButton;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.adapters.BaseRecyclerAdapter;
import com.elrafen.photoshootingtour.adapters.SelectPicAdapter;
import com.elrafen.photoshootingtour.bean.SelectPicBean;
import com.elrafen.photoshootingtour.event.ScanFinishedEvent;
import com.elrafen.photoshootingtour.event.SelectPicCheckEvent;
import com.elrafen.photoshootingtour.ptp.Camera;
import com.elrafen.photoshootingtour.ptp.PtpCamera;
import com.elrafen.photoshootingtour.ptp.PtpService;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.ThreadPoolUtils;
import com.elrafen.photoshootingtour.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 图片选择页面
 */
public class SelectPicActivity extends BaseActivity implements View.OnClickListener {
    private SelectPicAdapter mAdapter;
    /**
     * Static and shared with whoever calls setData; it must be set before onCreate, because
     * initData and every handler read it without a null check.
     */
    private static ArrayList<SelectPicBean> mData;
    private RecyclerView mRecyclerView;
    private CheckBox mSelectAllCB;
    private MaterialButton mUploadBtn, mCameraImportBtn;
    private ImageButton mBackBtn;
    /**
     * Set just before checkStateChange changes the select-all box itself, so the box's listener
     * consumes it and skips its bulk loop.
     */
    private boolean isFromItem;
    /**
     * Rebuilt on each item click: every bean goes into the preview list, and only checked beans go
     * into the selection list. SelectPicBean is added to these lists directly.
     */
    private ArrayList<Image> mPreviewData = new ArrayList<>();
    private ArrayList<Image> mSelectData = new ArrayList<>();
    /**
     * Created on the thread that builds the activity, so delayed camera callbacks run there;
     * onDestroy removes all its pending posts.
     */
    private Handler mHandler = new Handler();

    /**
     * Reverses the caller's list in place and keeps that very list, cast to ArrayList; a list of
     * any other type makes the cast throw ClassCastException.
     */
    public static void setData(List<SelectPicBean> data) {
        // 使拍到的照片逆序展示
        Collections.reverse(data);
        mData = (ArrayList<SelectPicBean>) data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pic);
        // Registered here and unregistered in onDestroy, so checkStateChange and updateData
        // receive events only while the activity exists.
        EventBus.getDefault().register(this);
        changeStatusBarTextImgColor(true);
        initView();
        initData();
    }

    private void initData() {
        // 设置两列网格列表样式
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter is given the layout manager as well as the context.
        mAdapter = new SelectPicAdapter(this, layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setData(mData);

        // 全选按钮监听
        mSelectAllCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A programmatic change from checkStateChange only mirrors the items, so the items
                // must not be rewritten. Without this return, unchecking one item would uncheck
                // every item.
                if (isFromItem) {
                    isFromItem = false;
                    return;
                }
                int size = mData.size();
                SelectPicBean data;
                for (int i=0; i<size; i++) {
                    data = mData.get(i);
                    // Only beans whose state actually differs are changed and rebound; passing a
                    // payload lets RecyclerView do a partial rebind instead of a full one.
                    if (data.isChecked() != b) {
                        data.setChecked(b);
                        mAdapter.notifyItemChanged(i, "1");
                    }
                }
            }
        });

        mAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object data) {
                // Utils.isDoubleClick filters rapid repeat taps so the preview screen is not
                // opened twice.
                if (!Utils.isDoubleClick()) {
                    mSelectData.clear();
                    mPreviewData.clear();
                    for (SelectPicBean selectPicBean : mData) {
                        if (selectPicBean.isChecked()) {
                            mSelectData.add(selectPicBean);
                        }
                        mPreviewData.add(selectPicBean);
                    }
                    // position is the tapped grid index, which matches the index in the preview
                    // list because both lists follow mData's order.
                    PreviewActivity.openActivity(SelectPicActivity.this, mPreviewData, mSelectData, false, -1, position);
                }
            }
        });
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.rv_select_pic);
        mSelectAllCB = findViewById(R.id.cb_select_all);
        mUploadBtn = findViewById(R.id.btn_upload);
        mUploadBtn.setOnClickListener(this);
        mBackBtn = findViewById(R.id.top_back_btn);
        mBackBtn.setOnClickListener(this);
        // 初始化上传按钮为不可点击状态
        mUploadBtn.setClickable(false);
        mCameraImportBtn = findViewById(R.id.btn_camera_import);
        // The camera-import button goes through the same onClick as the others, including its
        // double-click check.
        mCameraImportBtn.setOnClickListener(this::onClick);
    }

    @Override
    public void onClick(View view) {
        if (Utils.isDoubleClick()) {
            return;
        }

        int id = view.getId();
        if (id == R.id.btn_upload) {
            // Beans with no file path are skipped; every other file is moved whether checked or
            // not.
            for (SelectPicBean data : mData) {
                if (TextUtils.isEmpty(data.getFilePath())) {
                    continue;
                }
                // Each task captures its own bean and reads isChecked only when it runs. The event
                // is posted and the activity finishes without waiting for the queued moves;
                // clearing mData in onDestroy does not affect them because they hold the beans,
                // not the list.
                ThreadPoolUtils.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (data.isChecked()) {
                            // 选中的图片移到待上传文件夹
                            FileUtil.moveFile(data.getFilePath(), FileUtils.DIR_READY);
                        } else {
                            // 未选择的图片移到未选中文件夹
                            FileUtil.moveFile(data.getFilePath(), FileUtils.DIR_UNCHECKED);
                        }
                    }
                });
            }
            // 发送扫描完成事件
            ScanFinishedEvent scanFinishedEvent = new ScanFinishedEvent();
            // Posted with binding set to false.
            scanFinishedEvent.setBinding(false);
            EventBus.getDefault().post(scanFinishedEvent);

            finish();
        } else if (id == R.id.top_back_btn) {
            // Leaving by the back button drops every selection so the shared beans come back
            // unchecked.
            for (SelectPicBean data : mData) {
                if (data.isChecked()) {
                    data.setChecked(false);
                }
            }
            finish();
        } else if (id == R.id.btn_camera_import) {
            PtpCamera camera = PtpService.Singleton.getInstance(this).getCamera();
            // 已连接相机，打开相机浏览页面
            if (camera != null && camera.getState() == PtpCamera.State.Active) {
                openCamera(camera);
            } else {
                Utils.showToast(this, "请先连接相机", Toast.LENGTH_SHORT);
            }
        }
    }

    private void openCamera(PtpCamera camera) {
        camera.retrieveStorages(new Camera.StorageInfoListener() {
            // storageIds and labels are parallel lists, so labels.get(k) names the k-th distinct
            // storage reported.
            List<Integer> storageIds = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            // Counts handle callbacks and is used to pick the label, which assumes handle results
            // arrive in the same order the storages were requested.
            int index = 0;
            int[] globalHandles;
            // The first non-empty storage opens the import screen at once, and later ones follow
            // after 500 ms; FLAG_ACTIVITY_SINGLE_TOP lets a later one reach an import screen
            // already on top instead of stacking a new one.
            boolean hasStarted = false;

            @Override
            public void onStorageFound(int storageId, String label) {
                // A storage reported twice is ignored, so its handles are requested only once.
                if (!storageIds.contains(storageId)) {
                    storageIds.add(storageId);
                    labels.add(label);
                    camera.retrieveImageHandles(this, storageId,0);
                }
            }

            @Override
            public void onAllStoragesFound() {
                Utils.logW(TAG, "onAllStoragesFound");
            }

            @Override
            public void onImageHandlesRetrieved(PtpCamera camera, int[] handles) {
                Utils.logW(TAG, "onImageHandlesRetrieved: " + "handles" + (handles != null ? handles.length: null));
                // Example with two storages, the first empty and the second holding 10 images.
                // Callback 1 schedules a 5-second check and sets index to 1. Callback 2 takes
                // labels.get(1) and opens the import screen at once. When the check runs,
                // globalHandles has length 10, so no toast appears.
                if (handles != null && handles.length > 0) {
                    globalHandles = handles;
                    String label = labels.get(index);
                    if (!hasStarted) {
                        openCameraImport(label, handles);
                        hasStarted = true;
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openCameraImport(label, handles);
                            }
                        }, 500);
                    }
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The toast appears only if no storage has delivered handles by the
                            // time this delayed check runs.
                            if (globalHandles == null || globalHandles.length == 0) {
                                Utils.showToast(SelectPicActivity.this, "请确认相机中是否有照片", Toast.LENGTH_SHORT);
                            }
                        }
                    }, 5000);
                }
                // Incremented for empty and non-empty results alike, so the label pairing stays
                // aligned.
                index++;
            }

            private void openCameraImport(String label, int[] handles) {
                Intent cameraIntent = new Intent(SelectPicActivity.this, CameraImportActivity.class);
                cameraIntent.putExtra("label", label);
                cameraIntent.putExtra("handles", handles);
                cameraIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(cameraIntent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Passing null removes every pending runnable, so a delayed import or toast cannot fire
        // after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        // This clears the shared static list in place, so a caller still holding the list passed
        // to setData sees it emptied.
        if (mData != null) {
            mData.clear();
        }
    }

    /**
     * Keeps the select-all box and the upload button in step with single item changes; updateData
     * also calls this directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkStateChange(SelectPicCheckEvent selectPicCheckEvent) {
        // Checking an item can only complete the selection and unchecking can only break it, so
        // each branch checks just one direction.
        if (selectPicCheckEvent.isChecked()) {
            // 选中后判断是否需要勾选全选按钮
            if (!mSelectAllCB.isChecked()) {
                boolean isAllSelected = true;
                for (SelectPicBean data : mData) {
                    if (!data.isChecked()) {
                        isAllSelected = false;
                        break;
                    }
                }
                if (isAllSelected) {
                    // The flag is set only when the box is about to change, because setChecked
                    // with an unchanged state fires no listener and would leave the flag stuck.
                    isFromItem = true;
                    mSelectAllCB.setChecked(true);
                }
            }
            // The upload button's clickable state doubles as a record of whether anything is
            // selected, so the full scan below is needed only while it is enabled.
            if (!mUploadBtn.isClickable()) {
                mUploadBtn.setClickable(true);
                mUploadBtn.setBackgroundColor(getColor(R.color.tv_selected));
                mUploadBtn.setTextColor(getColor(R.color.white));
            }
        } else {
            // 取消选中一个文件后取消全选状态
            if (mSelectAllCB.isChecked()) {
                isFromItem = true;
                mSelectAllCB.setChecked(false);
            }
            // 判断list中是否有文件被选中
            if (mUploadBtn.isClickable()) {
                // Becomes true once any checked item is found; with no break, the whole list is
                // scanned.
                boolean isAnySelected = false;
                for (SelectPicBean data : mData) {
                    if (data.isChecked()) {
                        isAnySelected = true;
                    }
                }

                // Example: three items with only B checked, and B is then unchecked. The scan
                // finds none checked, so the button is disabled and greyed.
                if (!isAnySelected) {
                    mUploadBtn.setClickable(false);
                    mUploadBtn.setBackgroundColor(getColor(R.color.upload_btn_dis_clickable));
                    mUploadBtn.setTextColor(getColor(R.color.tv_unselected));
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateData(SelectPicBean data) {
        // Flag 1 inserts a new bean at the head, keeping the newest-first order set by setData.
        // Flag 2 removes the matching bean, which must be present, because indexOf gives -1
        // otherwise and remove(-1) throws. Any other flag is ignored.
        if (data.getAddFlag() == 1) {
            // 新增
            mData.add(0, data);
            mAdapter.setData(mData);
            mAdapter.notifyDataSetChanged();
            // After an insert, this re-evaluates the select-all box and the upload button as
            // though an item had just been unchecked.
            checkStateChange(new SelectPicCheckEvent(false));
        } else if (data.getAddFlag() == 2) {
            // 删除
            int index = mData.indexOf(data);
            mData.remove(index);
            mAdapter.setData(mData);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the result of request code 18; other codes pass through untouched.
        if (requestCode == 18) {
            boolean isConfirm = data != null && data.getBooleanExtra("is_confirm", false);
            // 预览页面是否点击确定按钮
            if (isConfirm) {
                // 选择的照片的数量
                Utils.logI(TAG, String.format("select count: %s", mSelectData.size()));
                for (int i=0; i<mData.size(); i++) {
                    // Membership in mSelectData decides each bean's state. Example with A and B
                    // checked and mSelectData holding only A: A stays checked, B becomes
                    // unchecked, an unchecked C is left as is, and all three are rebound.
                    if (mSelectData.contains(mData.get(i))) {
                        mData.get(i).setChecked(true);
                    } else if (!mSelectData.contains(mData.get(i)) && mData.get(i).isChecked()) {
                        // 预览页面中取消选中的图片
                        mData.get(i).setChecked(false);
                    }
                    mAdapter.notifyItemChanged(i, "1");
                }
            } else {
                Utils.logI(TAG, "preview page do not select pic.");
            }
        }
    }
}
