/*
 * Binds a mixed list of shot records and charge records into one row layout with four text
 * columns. bindData checks each item's runtime type to choose which getters fill the row. Both
 * kinds show serial number, masked nickname and completion time, but the last column differs: shot
 * rows show the photo count and charge rows show the text from getExecuteMoneyToString. Items of
 * any other type leave the row's views as they were.
 */
package com.elrafen.photoshootingtour.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.bean.ChargeDataBean;
import com.elrafen.photoshootingtour.bean.ShotDataBean;

/**
 * 拍摄数据或收费数据列表的RecyclerView的Adapter
 */
public class ShotOrChargeDataAdapter extends BaseRecyclerAdapter<Object> {

    /**
     * Used only to get a LayoutInflater when a new row is created.
     */
    private Context mContext;

    public ShotOrChargeDataAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    protected BaseRecyclerViewHolder onCreateRecyclerViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent supplies layout params, and the RecyclerView attaches
        // the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_shot_data_layout, parent, false);
        return new DataHolder(view);
    }

    @Override
    public void bindData(BaseRecyclerViewHolder viewHolder, int position) {
        DataHolder dataHolder = (DataHolder) viewHolder;
        Object obj = mData.get(position);
        // The list holds plain Objects, so the concrete record type must be tested before casting.
        if (obj instanceof ShotDataBean.DataDTO.ApiShotDataVosDTO.RecordsDTO) {
            ShotDataBean.DataDTO.ApiShotDataVosDTO.RecordsDTO recordsDTO = (ShotDataBean.DataDTO.ApiShotDataVosDTO.RecordsDTO) obj;
            dataHolder.numTv.setText(recordsDTO.getSerialNumber());
            String nickName = recordsDTO.getNickname();
            if (!TextUtils.isEmpty(nickName)) {
                // Only the first character of the nickname is shown, followed by "*", so "Lee"
                // reads "L*". An empty or null nickname shows nothing.
                dataHolder.nicknameTv.setText(nickName.substring(0, 1) + "*");
            } else {
                dataHolder.nicknameTv.setText("");
            }
            String finishTimeStr = recordsDTO.getCompletionTime();
            // Every space becomes a line break, so a "date time" value is shown on two lines
            // within the narrow column.
            finishTimeStr = finishTimeStr.replace(" ", "\n");
            dataHolder.finishTimeTv.setText(finishTimeStr);
            // Wrapped in String.valueOf because setText(int) would treat the count as a string
            // resource id.
            dataHolder.countTv.setText(String.valueOf(recordsDTO.getPhotoCount()));
        } else if (obj instanceof ChargeDataBean.DataDTO.ApiChargeDataVosDTO.RecordsDTO) {
            ChargeDataBean.DataDTO.ApiChargeDataVosDTO.RecordsDTO recordsDTO = (ChargeDataBean.DataDTO.ApiChargeDataVosDTO.RecordsDTO) obj;
            dataHolder.numTv.setText(recordsDTO.getSerialNumber());
            String nickName = recordsDTO.getNickname();
            if (!TextUtils.isEmpty(nickName)) {
                // Same one-character-plus-"*" masking as shot rows.
                dataHolder.nicknameTv.setText(nickName.substring(0, 1) + "*");
            } else {
                dataHolder.nicknameTv.setText("");
            }
            String finishTimeStr = recordsDTO.getCompletionTime();
            finishTimeStr = finishTimeStr.replace(" ", "\n");
            dataHolder.finishTimeTv.setText(finishTimeStr);
            // In charge rows the count column carries the money text instead of a photo count.
            dataHolder.countTv.setText(recordsDTO.getExecuteMoneyToString());
        }
    }

    /**
     * Holds the four TextViews of item_shot_data_layout, looked up by findView, so bindData can
     * reuse them without repeated lookups.
     */
    class DataHolder extends BaseRecyclerAdapter.BaseRecyclerViewHolder {

        TextView numTv;
        TextView nicknameTv;
        TextView finishTimeTv;
        TextView countTv;

        public DataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void findView(View itemView) {
            numTv = itemView.findViewById(R.id.tv_number);
            nicknameTv = itemView.findViewById(R.id.tv_nickname);
            finishTimeTv = itemView.findViewById(R.id.tv_finish_time);
            countTv = itemView.findViewById(R.id.tv_count);
        }
    }
}
