/*
 * Shows local picture files as a checkable grid built on BaseRecyclerAdapter. Each bound row is
 * sized from the grid width, loads its file through Glide with a rotation transform and shows the
 * SelectPicBean's checked flag in a CheckBox. Toggling the box writes the flag back and posts a
 * SelectPicCheckEvent on the default EventBus. A payload of "1" refreshes only the check state.
 */
package com.elrafen.photoshootingtour.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.bumptech.glide.Glide;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.bean.SelectPicBean;
import com.elrafen.photoshootingtour.event.SelectPicCheckEvent;
import com.elrafen.photoshootingtour.util.RotateTransformation;
import com.elrafen.photoshootingtour.util.Utils;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SelectPicAdapter extends BaseRecyclerAdapter<SelectPicBean> {
    public static final String TAG = "SelectPicAdapter";
    private Context mContext;
    private GridLayoutManager mLayoutManager;
    private RotateTransformation mRotateTransformation;

    public SelectPicAdapter(Context mContext, GridLayoutManager mLayoutManager) {
        this.mContext = mContext;
        this.mLayoutManager = mLayoutManager;
        mRotateTransformation = new RotateTransformation(mContext, 0);
    }

    @Override
    protected BaseRecyclerViewHolder onCreateRecyclerViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_select_pic_layout, parent, false);
        return new SelectPicHolder(view);
    }

    @Override
    public void bindData(BaseRecyclerViewHolder holder, int position) {
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // The height is one column's width minus padding and margin on both sides: a width of 1080
        // with 3 spans, padding 4 and margin 2 gives 360 - 8 - 4 = 348. The cast needs the row's
        // layout params to be margin params.
        layoutParams.height = mLayoutManager.getWidth() / mLayoutManager.getSpanCount() -
                holder.itemView.getPaddingLeft() * 2 - ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin * 2;
        SelectPicHolder selectPicHolder = (SelectPicHolder) holder;
        // The base onBindViewHolder passes the adapter position, so the item is read from mData by
        // that position directly.
        SelectPicBean selectPicBean = mData.get(position);
        // The recycled holder's old listener is removed first so that setting the new item's state
        // neither writes to the previous bean nor posts an event.
        selectPicHolder.selectCb.setOnCheckedChangeListener(null);
        selectPicHolder.selectCb.setChecked(selectPicBean.isChecked());

        Utils.logW(TAG, String.format("bindData position: %d, ischecked: %s", position, String.valueOf(selectPicBean.isChecked())));

        Glide.with(mContext).load(new File(selectPicBean.getFilePath()))
                .transform(mRotateTransformation)
                .placeholder(mContext.getDrawable(R.drawable.no_picture))
                .into(selectPicHolder.picIv);

        // Attached after the state is set, so only a later change updates this bean and posts an
        // event carrying the new state.
        selectPicHolder.selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectPicBean.setChecked(isChecked);
                EventBus.getDefault().post(new SelectPicCheckEvent(isChecked));
            }
        });
    }

    @Override
    public void onBindViewHolder(BaseRecyclerViewHolder holder, int position, List<Object> payloads) {
        if (payloads == null || payloads.size() <= 0 || !"1".equals(payloads.get(0))) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            SelectPicHolder viewHolder = (SelectPicHolder) holder;
            // The listener set in bindData stays attached here, so a changed state also runs it.
            viewHolder.selectCb.setChecked(mData.get(position).isChecked());
        }
    }

    /**
     * findView runs inside the base constructor, before this class's field initializers. picIv and
     * selectCb have no initializers, so the views found there are kept.
     */
    class SelectPicHolder extends BaseRecyclerViewHolder {

        ImageView picIv;
        CheckBox selectCb;

        public SelectPicHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void findView(View itemView) {
            picIv = itemView.findViewById(R.id.iv_select_item);
            selectCb = itemView.findViewById(R.id.cb_select_item);
        }
    }
}
