/*
 * Shows thumbnails of the images on a camera card and lets the user pick them in order. update or
 * refreshData sets a reversed array of object handles and resets paging. loadMore then asks the
 * PTP camera for image info 50 handles at a time, and each answer with a bitmap is appended to
 * picList on the UI thread. Tapping a row's select view toggles it in selectedPicList, whose order
 * gives the number shown on each selected thumbnail, and payload "1" rebinds only that badge. The
 * EventListener hears about selection changes, long clicks and whether the list is still empty.
 */
package com.elrafen.photoshootingtour.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elrafen.photoshootingtour.bean.PictureData;
import com.elrafen.photoshootingtour.event.CardSlot;
import com.elrafen.photoshootingtour.ptp.Camera;
import com.elrafen.photoshootingtour.ptp.PtpService;
import com.elrafen.photoshootingtour.ptp.listener.StorageInfoListenerImpl;
import com.elrafen.photoshootingtour.ptp.model.ObjectInfo;
import com.elrafen.photoshootingtour.ui.CameraImportActivity;
import com.elrafen.photoshootingtour.util.RotateTransformation;
import com.elrafen.photoshootingtour.util.Utils;

import io.github.tellerel.R;

import java.util.ArrayList;
import java.util.List;

public class CameraImportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "CameraImportAdapter";

    private Context mContext;
    private RotateTransformation mRotateTransformation;

    /**
     * Thumbnails loaded so far, in the order the camera's answers reached the UI thread.
     */
    private List<PictureData> picList = new ArrayList<>();

    /**
     * Selected pictures in the order they were picked; the entry at i is shown as the number i +
     * 1.
     */
    private List<PictureData> selectedPicList = new ArrayList<>();

    private EventListener mEventListener;

    private final LayoutInflater inflater;

    /**
     * Handles to page through, and the next handle index loadMore will request. index is reset to
     * 0 whenever globalHandles is replaced.
     */
    private int[] globalHandles;
    private volatile int index = 0;

    public CameraImportAdapter(Context context, EventListener listener) {
        this.mContext = context;
        this.mEventListener = listener;
        this.inflater = LayoutInflater.from(context);
        mRotateTransformation = new RotateTransformation(mContext, 0);
    }

    /**
     * Clears what is shown, switches to the slot's handles and starts the first batch. A slot with
     * no handles gets an empty array, so loadMore returns false at once. Unlike refreshData, this
     * keeps the current selection.
     */
    public void update(CardSlot cardSlot) {
        picList.clear();
        index = 0;
        notifyDataSetChanged();
        int[] handles = cardSlot.getHandles();
        if (handles == null || handles.length == 0) {
            this.globalHandles = new int[0];
        } else {
            this.globalHandles = Utils.reverseArray(handles);
        }
        loadMore();
    }
    /**
     * Reloads from the handles StorageInfoListenerImpl keeps globally and also drops the
     * selection, telling the listener so that selection-dependent UI updates.
     */
    public void refreshData() {
        globalHandles = Utils.reverseArray(StorageInfoListenerImpl.GLOBAL_HANDLES);
        picList.clear();
        selectedPicList.clear();
        notifyDataSetChanged();
        mEventListener.onSelectedListChange();
        index = 0;
        loadMore();
    }
    /**
     * Returns false once every handle has been requested and true after issuing another batch.
     */
    public boolean loadMore() {
        if (globalHandles == null || index >= globalHandles.length) {
            Utils.logW(TAG, "load more, no more pics. size: " + picList.size());
            Utils.logW(TAG, "load more, no more pics. global length: " + (globalHandles == null ? 0 : globalHandles.length));
            return false;
        }
        // The batch end is capped at the array length: with index 100 and 130 handles this
        // requests handles 100 to 129 and leaves index at 130, so the next call returns false.
        int size = Math.min(index + 50, globalHandles.length);
        // Keeps this array so each callback can tell whether globalHandles has since been set to
        // another array object.
        int[] requested = globalHandles;
        for (int i = index; i < size; i++) {
            PtpService.Singleton.getInstance(mContext).getCamera().retrieveImageInfo(
                    new Camera.RetrieveImageInfoListener() {
                        @Override
                        public void onImageInfoRetrieved(int objectHandle, ObjectInfo objectInfo, Bitmap bitmap) {
                            // Callbacks may arrive on another thread, so list changes are posted
                            // to the UI thread; this cast needs mContext to be a
                            // CameraImportActivity.
                            if (bitmap != null) {

                                ((CameraImportActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An answer for the handles shown before update or
                                        // refreshData is dropped.
                                        if (requested != globalHandles) return;
                                        picList.add(new PictureData(objectHandle, bitmap));
                                        notifyItemInserted(picList.size() - 1);
                                    }
                                });
                            } else {
                                // Handles without a bitmap never enter picList, so the list can be
                                // shorter than the number of handles requested.
                                Utils.logI(TAG, "objectHandle: " + objectHandle + " is not a jpg");
                            }

                        }
                    }, globalHandles[i]);
        }
        // index moves on as soon as the requests are issued, not when the answers arrive, so an
        // immediate second call asks for the next 50.
        index = size;
        return true;
    }

    public List<PictureData> getSelectedPicList() {
        return selectedPicList;
    }

    /**
     * Toggles the selection of the row at pos. A removal notifies that row itself, since it is no
     * longer in selectedPicList. Then every row still selected is rebound with payload "1" so the
     * numbers close up: deselecting A from [A, B, C] turns B from 2 to 1 and C from 3 to 2. A
     * newly added item is refreshed by the same loop.
     */
    public void afterSelectItem(int pos) {
        PictureData selectedItem = picList.get(pos);
        boolean selected = getIndex(selectedItem) >= 0;
        if (selected) {
            selectedPicList.remove(selectedItem);
            notifyItemChanged(pos, "1");
        } else {
            selectedPicList.add(selectedItem);
        }

        if (selectedPicList.size() > 0) {
            for (PictureData item : selectedPicList) {
                notifyItemChanged(picList.indexOf(item), "1");
            }
        }
        mEventListener.onSelectedListChange();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.album_media_item, parent, false);
        final PictureItemViewHolder viewHolder = new PictureItemViewHolder(itemView);
        // The click and long-click handlers read viewHolder.position, which onBindViewHolder
        // updates, so a recycled holder reports the row it shows now.
        viewHolder.selectView.setOnClickListener(v-> {afterSelectItem(viewHolder.position);});
        viewHolder.itemView.setOnLongClickListener(v -> {
            mEventListener.onItemLongClick(viewHolder.position);
            return true;
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PictureData item = picList.get(position);
        PictureItemViewHolder viewHolder = (PictureItemViewHolder) holder;
        viewHolder.item = item;
        viewHolder.position = position;
        Glide.with(viewHolder.itemIv).load(item.getThumbnail())
                .transform(mRotateTransformation)
                .placeholder(mContext.getDrawable(com.elrafen.photoshootingtour.R.drawable.no_picture))
                .into(viewHolder.itemIv);
        // index is the item's place in selection order; -1 means not selected and clears the badge
        // and the mask.
        int index = getIndex(item);
        if (index >= 0) {
            viewHolder.selectTv.setText(Integer.toString(index + 1));
            viewHolder.selectTv.setBackgroundResource(R.drawable.album_bg_select_p);
            viewHolder.selectedMask.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectTv.setText("");
            viewHolder.selectTv.setBackgroundResource(R.drawable.album_bg_select_n);
            viewHolder.selectedMask.setVisibility(View.GONE);
        }
    }

    public static class PictureItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView itemIv;
        final TextView selectTv;
        final View selectView;
        final ImageView cameraIv;
        final View selectedMask;
        final TextView durationTv;
        final ImageView gifIv;
        int position;
        PictureData item;

        PictureItemViewHolder(View itemView) {
            super(itemView);
            itemIv = itemView.findViewById(R.id.album_item_iv);
            selectTv = itemView.findViewById(R.id.album_select_tv);
            selectView = itemView.findViewById(R.id.album_select_v);
            cameraIv = itemView.findViewById(R.id.album_camera_iv);
            selectedMask = itemView.findViewById(R.id.album_selected_mask);
            durationTv = itemView.findViewById(R.id.album_duration_tv);
            gifIv = itemView.findViewById(R.id.album_gif_iv);
        }
    }

    /**
     * Payload "1" refreshes only the selection badge and mask and leaves the Glide load alone. Any
     * other call falls to the base method, which runs the full two-argument bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads == null || payloads.size() <= 0 || !"1".equals(payloads.get(0))) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            PictureItemViewHolder viewHolder = (PictureItemViewHolder) holder;
            // viewHolder.item was set by the last full bind, so the badge is computed for the item
            // this holder currently shows.
            int index = getIndex(viewHolder.item);
            if (index >= 0) {
                viewHolder.selectTv.setText(Integer.toString(index + 1));
                viewHolder.selectTv.setBackgroundResource(R.drawable.album_bg_select_p);
                viewHolder.selectedMask.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectTv.setText("");
                viewHolder.selectTv.setBackgroundResource(R.drawable.album_bg_select_n);
                viewHolder.selectedMask.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取文件索引
     *
     * @param picData 文件
     * @return int:索引下标, -1没找到
     */
    private int getIndex(PictureData picData) {
        int index = selectedPicList.indexOf(picData);
        if (index != -1) {
            return index;
        }
        // 当前图片被刷新过, 故id相等, 而对象不相等, 需修改引用
        int size = selectedPicList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (picData.getHandle() == selectedPicList.get(i).getHandle()) {
                    selectedPicList.set(i, picData);
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Reports to the listener on every count query: the loading view shows while no thumbnail has
     * arrived and is hidden once one has.
     */
    @Override
    public int getItemCount() {
        if (picList.size() == 0) {
            mEventListener.showLoadingView(true);
        } else {
            mEventListener.showLoadingView(false);
        }
        return picList.size();
    }

    /**
     * Callbacks to the hosting screen; onItemLongClick gets the adapter position of the pressed
     * row.
     */
    public interface EventListener {
        void onSelectedListChange();

        void showLoadingView(boolean show);

        void onItemLongClick(int position);
    }

}
