/*
 * Lists the camera's card slots as folder rows, each with a cover, a label, a picture count and a
 * check mark for the chosen slot. update replaces the slots and rebinds all rows. Binding asks the
 * PTP camera for the image of the slot's first handle and loads the bitmap with Glide on the UI
 * thread. A tap passes the slot to SelectSlotListener and rebinds every row, so SelectedCallback
 * decides again which row shows the check.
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
import com.elrafen.photoshootingtour.event.CardSlot;
import com.elrafen.photoshootingtour.ptp.Camera;
import com.elrafen.photoshootingtour.ptp.PtpService;
import com.elrafen.photoshootingtour.ptp.model.ObjectInfo;
import com.elrafen.photoshootingtour.ui.CameraImportActivity;

import io.github.tellerel.R;

import java.util.ArrayList;
import java.util.List;

public class CardSlotAdapter extends RecyclerView.Adapter<CardSlotAdapter.SlotViewHolder> {

    /**
     * Slots being shown; a null or empty list passed to update leaves this empty.
     */
    private List<CardSlot> mData = new ArrayList<>();
    private Context mContext;
    private SelectedCallback mCallback;
    private SelectSlotListener mListener;
    private final LayoutInflater inflater;

    public CardSlotAdapter(Context context, SelectedCallback callback,
                           SelectSlotListener listener) {
        this.mContext = context;
        this.mCallback = callback;
        this.mListener = listener;
        inflater = LayoutInflater.from(context);
    }

    public void update(List<CardSlot> cardSlots) {
        mData.clear();
        if (cardSlots != null && !cardSlots.isEmpty()) {
            mData.addAll(cardSlots);
        }
        refreshUI();
    }

    private void refreshUI() {
        notifyDataSetChanged();
    }

    @Override
    public SlotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.album_folder, parent, false);
        final SlotViewHolder holder = new SlotViewHolder(itemView);
        // holder.cardSlot is read at click time, so a recycled row passes the slot it shows now.
        // Rebinding all rows after onSelect lets isSelected move the check mark, and it also
        // requests every cover again.
        holder.itemView.setOnClickListener(v -> {
            mListener.onSelect(holder.cardSlot);
            refreshUI();
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SlotViewHolder holder, int position) {
        final CardSlot cardSlot = mData.get(position);
        // Stored before the camera request so the callback can compare it and skip a cover for a
        // slot this row no longer shows.
        holder.cardSlot = cardSlot;

        int[] handles = cardSlot.getHandles();

        if (handles == null || handles.length == 0) {
            // With no handles there is no cover to request, so any cover left from a previous slot
            // is cleared.
            holder.folderCoverIv.setImageDrawable(null);
        } else {

            // The cover is requested from the camera on every bind, using only the first handle.
            // Loading into the view is posted with runOnUiThread, which requires mContext to be a
            // CameraImportActivity, and skipped if the row shows another slot by then.
            PtpService.Singleton.getInstance(mContext).getCamera().retrieveImageInfo(
                    new Camera.RetrieveImageInfoListener() {
                        @Override
                        public void onImageInfoRetrieved(int objectHandle, ObjectInfo objectInfo, Bitmap bitmap) {
                            if (bitmap != null) {
                                ((CameraImportActivity) mContext).runOnUiThread(() -> {
                                    if (holder.cardSlot != cardSlot) return;
                                    Glide.with(holder.folderCoverIv)
                                            .load(bitmap)
                                            .placeholder(mContext.getDrawable(com.elrafen.photoshootingtour.R.drawable.no_picture))
                                            .into(holder.folderCoverIv);
                                });
                            } else {
                                // The camera returned no bitmap for the first handle, so the cover
                                // is cleared.
                                holder.folderCoverIv.setImageDrawable(null);
                            }
                        }
                    }, handles[0]);

        }
        // Appending an empty string turns the label into text and prints "null" if the label is
        // null.
        holder.folderTitleTv.setText(cardSlot.getLabel() + "");
        // The count is the number of handles in the slot, and 0 when it has none.
        holder.mediaCountTv.setText((handles == null ? 0 : handles.length) + "");
        holder.checkFolderIv.setVisibility(mCallback.isSelected(cardSlot) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class SlotViewHolder extends RecyclerView.ViewHolder {
        final ImageView folderCoverIv;
        final TextView folderTitleTv;
        final TextView mediaCountTv;
        final ImageView checkFolderIv;
        CardSlot cardSlot;

        SlotViewHolder(View itemView) {
            super(itemView);
            folderCoverIv = itemView.findViewById(R.id.folder_cover_iv);
            folderTitleTv = itemView.findViewById(R.id.folder_title_tv);
            mediaCountTv = itemView.findViewById(R.id.media_count_tv);
            checkFolderIv = itemView.findViewById(R.id.check_folder_iv);
        }
    }

    /**
     * Asked on every bind whether a slot shows the check mark.
     */
    public interface SelectedCallback {
        boolean isSelected(CardSlot cardSlot);
    }

    public interface SelectSlotListener {
        void onSelect(CardSlot cardSlot);
    }

}
