/*
 * Shows selected pictures one per row, each with a "current/total" counter, previous and next
 * buttons and a delete button. Each picture is loaded by Glide from its file path through one
 * RotateTransformation shared by all rows. The previous and next buttons scroll the RecyclerView
 * passed to the constructor by one position. Delete removes the list entry and the file on disk,
 * then rebinds every row so counters and button positions match the shorter list.
 */
package com.elrafen.photoshootingtour.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.arcns.xfile.FileUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.bean.SelectPicBean;
import com.elrafen.photoshootingtour.util.RotateTransformation;
import com.elrafen.photoshootingtour.util.Utils;

import java.io.File;

/**
 * 单张图片预览的RecyclerView的Adapter
 */
public class SinglePicAdapter extends BaseRecyclerAdapter<SelectPicBean> {

    private static final String TAG = "SinglePicAdapter";

    private Context mContext;

    /**
     * Created once with 0 in the constructor and reused for every Glide load instead of one per
     * bind.
     */
    private RotateTransformation mRotateTransformation;

    /**
     * The list this adapter feeds; needed so the row buttons can scroll it.
     */
    private RecyclerView recyclerView;

    public SinglePicAdapter(Context context, RecyclerView recyclerView) {
        mContext = context;
        this.recyclerView = recyclerView;
        mRotateTransformation = new RotateTransformation(context, 0);

    }

    @Override
    protected BaseRecyclerViewHolder onCreateRecyclerViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_work_bench_layout, parent, false);
        return new WorkBenchHolder(view);
    }

    @Override
    public void bindData(BaseRecyclerViewHolder viewHolder, int position) {
        Utils.logD(TAG, "bindData: " + position);
        SelectPicBean imageItem = mData.get(position);
        WorkBenchHolder workBenchHolder = (WorkBenchHolder) viewHolder;
        // position is zero-based, so the first of five pictures reads "1/5".
        workBenchHolder.numTv.setText((position + 1) + "/" + mData.size());
        // The charcoal colour fills the image view until the file has been decoded.
        Glide.with(mContext)
                .load(new File(imageItem.getFilePath()))
                .apply(RequestOptions.bitmapTransform(mRotateTransformation))
                .placeholder(R.color.charcoal_grey)
                .into(workBenchHolder.picIv);
        workBenchHolder.preIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At position 0 the check fails and the click does nothing.
                if (position - 1 >= 0) {
                    recyclerView.scrollToPosition(position - 1);
                }
            }
        });
        workBenchHolder.nextIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last item position + 1 equals size, so the click does nothing.
                if (position + 1 < mData.size()) {
                    recyclerView.scrollToPosition(position + 1);
                }
            }
        });
        workBenchHolder.deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is removed before notifyDataSetChanged, which rebinds every row; each
                // rebind gives the listeners fresh positions and recomputes each "n/total"
                // counter.
                mData.remove(position);
                FileUtil.removeFile(imageItem.getFilePath());
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Holds the counter, the three buttons and the picture view of item_work_bench_layout.
     */
    class WorkBenchHolder extends BaseRecyclerAdapter.BaseRecyclerViewHolder {

        TextView numTv;
        ImageView preIv;
        ImageView nextIv;
        ImageView deleteIv;
        ImageView picIv;

        public WorkBenchHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void findView(View itemView) {
            numTv = itemView.findViewById(R.id.tv_current);
            preIv = itemView.findViewById(R.id.iv_pre);
            nextIv = itemView.findViewById(R.id.iv_next);
            deleteIv = itemView.findViewById(R.id.delete_btn);
            picIv = itemView.findViewById(R.id.iv_pic);
        }
    }
}
