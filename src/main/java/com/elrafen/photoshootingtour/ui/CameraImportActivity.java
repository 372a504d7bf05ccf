/*
 * Shows the pictures of a connected camera, grouped into card slots, in a four-column grid where
 * the user picks items by tap or drag and then queues their handles for copying through
 * PtpService. Slot data arrives as intent extras in onCreate and onNewIntent, and updateData
 * merges it into mData by label. The first slot received becomes currentSlot, which feeds both the
 * grid (through mAdapter.update) and the dropdown slot list. That list is a RecyclerView placed in
 * folderContainer and shown or hidden by two reused AnimatorSets, with isSlotRVShowing holding the
 * wanted state. A lost camera connection closes the page two seconds after a toast.
 */
package com.elrafen.photoshootingtour.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.adapters.CameraImportAdapter;
import com.elrafen.photoshootingtour.adapters.CardSlotAdapter;
import com.elrafen.photoshootingtour.bean.PictureData;
import com.elrafen.photoshootingtour.event.CardSlot;
import com.elrafen.photoshootingtour.event.ConnectionEvent;
import com.elrafen.photoshootingtour.ptp.PtpService;
import com.michaelflisar.dragselectrecyclerview.DragSelectTouchListener;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import io.github.tellerel.Utils;
import io.github.tellerel.ui.ClickHelper;
import io.github.tellerel.ui.GridItemDecoration;
import io.github.tellerel.ui.RoundedBottomProvider;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @desc 相机导入的页面
 */
public class CameraImportActivity extends BaseActivity implements View.OnClickListener {

    private AppCompatImageView mBackBtn;
    private RecyclerView mRecyclerView;
    private TextView mCameraImportTv, mDoneTv;
    private CameraImportAdapter.EventListener mEventListener;
    private CameraImportAdapter mAdapter;
    private SmartRefreshLayout mRefreshLayout;
    private View emptyView;
    private ProgressBar progressBar;
    private Handler mHandler;
    private DragSelectTouchListener.OnDragSelectListener onDragSelectionListener;
    private DragSelectTouchListener mDragSelectTouchListener;
    /**
     * Position where the current drag selection began, kept so onSelectionFinished can tell
     * whether the drag ended on the item it started from.
     */
    private int global_start;

    private ImageView dropdownIv;
    private TextView folderNameTv;
    private FrameLayout folderContainer;

    // 用来标记文件夹选择条目是否正在展示的状态
    private boolean isSlotRVShowing = false;
    private RecyclerView slotRv;

    /**
     * Known card slots in the order their labels first arrived; entries are updated in place, not
     * replaced, so the identity checks against currentSlot keep matching.
     */
    private List<CardSlot> mData = new ArrayList<>();
    private CardSlotAdapter cardSlotAdapter;
    private CardSlot currentSlot;
    /**
     * Both sets are built on first use and then reused; each reads slotRv's height once, at build
     * time, as its slide distance.
     */
    private AnimatorSet showFolderSet;
    private AnimatorSet hideFolderSet;
    /**
     * Lets only the first updateData call select a slot; later calls just refresh the slot list.
     */
    private boolean isFirstUpdate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_import);
        EventBus.getDefault().register(this);
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateData(intent);
    }

    private void initView() {
        // 修改状态栏字体图标的颜色
        changeStatusBarTextImgColor(false);
        getWindow().setStatusBarColor(Color.parseColor("#333333"));

        emptyView = findViewById(R.id.camera_import_empty_view);
        emptyView.setBackgroundColor(Color.TRANSPARENT);
        progressBar = findViewById(R.id.progress_bar);
        // Created on the main thread, so runnables posted to it (the delayed finish) run there.
        mHandler = new Handler();

        mCameraImportTv = findViewById(R.id.tv_camera_import);
        mRecyclerView = findViewById(R.id.rv_select_pic);
        mBackBtn = findViewById(R.id.top_back_btn);
        mBackBtn.setOnClickListener(this);

        // Same view id as mCameraImportTv, so the enabled state and the count text set below land
        // on the import button.
        mDoneTv = findViewById(R.id.tv_camera_import);
        mDoneTv.setOnClickListener(this);
        mEventListener = new CameraImportAdapter.EventListener() {
            @Override
            public void onItemLongClick(int position) {
                // 进入拖动选择时需要打开的功能：选中刚刚长按的这个位置的条目，并通知IDragSelectTouchListener组件可以开启了
                // as soon as the user long clicks an item we enter selection mode and select this
                // item. We pass this event to the touch listener to initiate dragging
                mDragSelectTouchListener.startDragSelection(position);
            }

            @Override
            public void onSelectedListChange() {
                // The button is enabled and shows the count only while something is selected, e.g.
                // 3 pictures give 完成(3); with none it is disabled and shows the default label.
                int size = mAdapter.getSelectedPicList().size();
                if (size > 0) {
                    mDoneTv.setEnabled(true);
                    mDoneTv.setText(String.format("完成(%d)", size));
                } else {
                    mDoneTv.setEnabled(false);
                    mDoneTv.setText(getString(io.github.tellerel.R.string.album_done));
                }
            }

            @Override
            public void showLoadingView(boolean showLoadingView) {
                if (showLoadingView) {
                    // emptyView is reused here as the loading cover the adapter asks for.
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        };
        mAdapter = new CameraImportAdapter(this, mEventListener);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        mRecyclerView.addItemDecoration(new GridItemDecoration(4, Utils.dp2px(1.5f)));
        mRecyclerView.setAdapter(mAdapter);

        // 拖动选择的回调监听
        onDragSelectionListener = new DragSelectTouchListener.OnAdvancedDragSelectListener() {
            @Override
            public void onSelectionStarted(int firstSelectedPos) {
                // The first item is passed to afterSelectItem at once, and its position is
                // remembered for the finish check.
                global_start = firstSelectedPos;
                mAdapter.afterSelectItem(firstSelectedPos);
            }

            @Override
            public void onSelectionFinished(int lastSelectedPos) {
                // When the drag ends on the item it started from, afterSelectItem is called a
                // second time for that position.
                if (lastSelectedPos == global_start) {
                    mAdapter.afterSelectItem(lastSelectedPos);
                }
            }

            @Override
            public void onSelectChange(int start, int end, boolean isSelected) {
                // Range is inclusive and isSelected is not used: start 3, end 5 passes positions
                // 3, 4 and 5 to afterSelectItem.
                for (int i = start; i <= end; i++) {
                    mAdapter.afterSelectItem(i);
                }
            }
        };
        mDragSelectTouchListener = new DragSelectTouchListener()
                .withSelectListener(onDragSelectionListener)
                .withDebug(true);
        mRecyclerView.addOnItemTouchListener(mDragSelectTouchListener);

        mRefreshLayout = findViewById(R.id.refresh_layout);
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        // Pull-to-refresh is off; only the load-more footer is used, and it pages through
        // mAdapter.
        mRefreshLayout.setEnableRefresh(false);
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                boolean loadMore = mAdapter.loadMore();
                if (loadMore) {
                    // 手动调用refreshLayout.finishLoadMore(2000)表示2秒后加载完成
                    refreshLayout.finishLoadMore(2000);
                } else {
                    // When the adapter has nothing more to load, the footer switches to its
                    // no-more-data state.
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
            }
        });

        folderContainer = findViewById(io.github.tellerel.R.id.folder_list_container);
        folderNameTv = findViewById(io.github.tellerel.R.id.folder_name_tv);
        dropdownIv = findViewById(io.github.tellerel.R.id.album_dropdown_iv);
        folderContainer.setOnClickListener(v -> {
            // 点击空白部分消失
            if (isSlotRVShowing)
                hideSlotRV();
        });

        ClickHelper.listen(findViewById(R.id.select_folder_layout), () -> {
            if (isSlotRVShowing)
                hideSlotRV();
            else
                showSlotRV();
        });
        // initSlot must run before updateData, because the first updateData calls updateSlot,
        // which uses cardSlotAdapter and folderNameTv.
        initSlot();
        updateData(getIntent());
    }

    private void showSlotRV() {
        // The flag changes before the animation check, so a call made while a show or hide is
        // still running changes only the flag.
        isSlotRVShowing = true;
        if (slotRv == null) {
            initSlot();
        }
        startShowAnimate();
    }

    private void startShowAnimate() {
        if (hasAnimation())
            return;

        // The container is made visible before it fades in; the hide set's end listener sets it
        // back to GONE.
        folderContainer.setVisibility(View.VISIBLE);
        if (null == showFolderSet) {
            showFolderSet = new AnimatorSet();
            showFolderSet.playTogether(
                    ObjectAnimator.ofFloat(slotRv, "translationY", -slotRv.getHeight(), 0),
                    ObjectAnimator.ofFloat(dropdownIv, "rotation", 0, 180),
                    ObjectAnimator.ofFloat(folderContainer, "alpha", 0, 1)
            );
            showFolderSet.setDuration(300).start();
        } else {
            showFolderSet.start();
        }
    }

    private void hideSlot() {
        if (hasAnimation())
            return;
        if (null == hideFolderSet) {
            hideFolderSet = new AnimatorSet();
            hideFolderSet.playTogether(ObjectAnimator.ofFloat(slotRv, "translationY", 0, -slotRv.getHeight()),
                    ObjectAnimator.ofFloat(dropdownIv, "rotation", 180, 360),
                    ObjectAnimator.ofFloat(folderContainer, "alpha", 1, 0)
            );
            // Added once when the set is built, so every later run of the reused set also ends
            // with the container GONE.
            hideFolderSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    folderContainer.setVisibility(View.GONE);
                }
            });
            hideFolderSet.setDuration(300).start();
        } else {
            hideFolderSet.start();
        }
    }

    private boolean hasAnimation() {
        // isStarted stays true from start() until the set ends or is cancelled, so a new show or
        // hide is refused until the current one is over.
        return (null != showFolderSet && showFolderSet.isStarted()) || (null != hideFolderSet && hideFolderSet.isStarted());
    }

    private void initSlot() {
        slotRv = new RecyclerView(this);
        slotRv.setBackgroundColor(getResources().getColor(io.github.tellerel.R.color.album_primary));
        slotRv.setLayoutManager(new LinearLayoutManager(this));
        slotRv.setOutlineProvider(new RoundedBottomProvider(Utils.dp2px(10)));
        slotRv.setClipToOutline(true);
        cardSlotAdapter = new CardSlotAdapter(this, new CardSlotAdapter.SelectedCallback() {
            @Override
            public boolean isSelected(CardSlot cardSlot) {
                // Compared by identity, which works because updateData edits existing CardSlot
                // objects in place.
                return currentSlot == cardSlot;
            }
        }, this::updateSlot);
        slotRv.setAdapter(cardSlotAdapter);
        // The 80dp bottom padding leaves part of the container uncovered below the list, and a tap
        // there reaches the container listener that hides the list.
        folderContainer.setPadding(0, 0, 0, Utils.dp2px(80));
        folderContainer.addView(slotRv, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cardSlotAdapter.update(mData);
    }

    private void updateSlot(CardSlot slot) {
        if (isSlotRVShowing)
            hideSlotRV();
        // Picking the slot that is already current only hides the list; a different slot updates
        // the label, redraws the list so the mark moves, and reloads the grid.
        if (currentSlot != slot) {
            currentSlot = slot;
            folderNameTv.setText(currentSlot.getLabel());
            cardSlotAdapter.update(mData);
            if (isSlotRVShowing) {
                hideSlotRV();
            }
            mAdapter.update(slot);
        }
    }

    private void hideSlotRV() {
        isSlotRVShowing = false;
        hideSlot();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.top_back_btn) {
            finish();
        } else if (id == R.id.tv_camera_import) {
            // Disabled first so that further taps before the activity finishes are ignored.
            mCameraImportTv.setEnabled(false);

            // 点击【从相机导入】的处理逻辑
            List<PictureData> selectedPicList = mAdapter.getSelectedPicList();
            for (PictureData item : selectedPicList) {
                // Each selected picture's handle is queued on the camera held by the PtpService
                // singleton; this page waits for no result before finishing.
                PtpService.Singleton.getInstance(this).getCamera().queueCopyNewImage(item.getHandle());
            }
            // 结束这个界面
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void connectEvent(ConnectionEvent connectionEvent) {
        // Events that report a live connection are ignored.
        boolean disconnected = !connectionEvent.isConnected();
        if (disconnected) {
            com.elrafen.photoshootingtour.util.Utils.showToast(this, "相机连接已断开，即将退出当前页面。", Toast.LENGTH_SHORT);
            // The 2000 ms delay gives the toast time to be seen before the page closes.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    public void updateData(Intent i) {
        // When mData is not empty, the "label" extra must be non-null because equals is called on
        // it. If mData holds A and B and the intent brings B, B gets the new handles and nothing
        // is added; a new label C is appended as a new slot.
        String newLabel = i.getStringExtra("label");
        int[] newHandles = i.getIntArrayExtra("handles");
        int len = mData.size();
        CardSlot tempSlot = null;
        if (len > 0) {
            for (CardSlot s : mData) {
                if (newLabel.equals(s.getLabel())) {
                    s.setHandles(newHandles);
                    tempSlot = s;
                }
            }
        }
        if (tempSlot == null) {
            tempSlot = new CardSlot(newLabel, newHandles);
            mData.add(tempSlot);
        }

        // Only the first call selects a slot. Later calls refresh the list, so the current
        // selection stays as it is even when its handles were replaced.
        if (isFirstUpdate) {
            isFirstUpdate = false;
            updateSlot(tempSlot);
        } else {
            cardSlotAdapter.update(mData);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注册了EventBus，这里需要取消注册
        EventBus.getDefault().unregister(this);

        // mData is cleared after the activity leaves the event bus.
        mData.clear();
    }
}
