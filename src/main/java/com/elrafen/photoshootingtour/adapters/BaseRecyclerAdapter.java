/*
 * Generic RecyclerView adapter that keeps a list of items in mData and can add an optional header,
 * footer and empty view around them. getItemCount adds one slot for each extra view, and
 * getItemViewType maps positions to the four type codes. onCreateViewHolder wraps each extra view
 * in a holder that binds nothing and leaves normal rows to onCreateRecyclerViewHolder.
 * onBindViewHolder skips the extra rows, calls the subclass's bindData and attaches the item click
 * listener. When the RecyclerView uses a GridLayoutManager, the header and footer are made to span
 * the whole row.
 */
package com.elrafen.photoshootingtour.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrafen.photoshootingtour.util.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter.BaseRecyclerViewHolder> {
    private static final String TAG = "BaseRecyclerAdapter";
    /**
     * Backing list of items, public and changed in place by setData and clearData, so subclasses
     * read rows straight from it.
     */
    public List<T> mData = new ArrayList();
    private View mFooterView;
    private View mHeaderView;
    private OnItemClickListener onItemClickListener;
    private View mEmptyView;
    /**
     * Type codes returned by getItemViewType. Normal rows reach onCreateRecyclerViewHolder as
     * TYPE_NORMAL unless a subclass overrides getItemViewType.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_EMPTY = 3;

    /**
     * Copies the given items into mData, or only empties it for null or an empty list. Nothing is
     * notified, so the caller has to refresh the RecyclerView afterwards.
     */
    public void setData(List<T> data) {
        if (data != null && data.size() != 0) {
            mData.clear();
            mData.addAll(data);
        } else {
            mData.clear();
        }
    }

    /**
     * An index at or past the end gives null instead of throwing, but a negative index still
     * reaches List.get.
     */
    public T getItemData(int index) {
        if (index < mData.size()) {
            return mData.get(index);
        }
        return null;
    }

    public void clearData() {
        if (mData != null) {
            mData.clear();
        }
    }

    public int getDataSize() {
        return mData.size();
    }

    public interface OnItemClickListener<T> {
        public void onItemClick(int position, T item);
    }

    /**
     * The constructor calls findView before any subclass constructor body runs, so subclasses look
     * up their child views there.
     */
    abstract static class BaseRecyclerViewHolder extends RecyclerView.ViewHolder {

        public BaseRecyclerViewHolder(View itemView) {
            super(itemView);
            findView(itemView);
        }

        public abstract void findView(View view);
    }

    /**
     * Header, footer and empty holders wrap a view the setters supply whole, so there is nothing
     * to look up.
     */
    class HeaderViewHolder extends BaseRecyclerViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void findView(View itemView) {

        }
    }

    class FooterViewHolder extends BaseRecyclerViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void findView(View itemView) {

        }
    }

    class EmptyViewHolder extends BaseRecyclerViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void findView(View itemView) {

        }
    }

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // Inserting at 0 pushes every data row down one slot, which getRealPosition undoes by
        // subtracting one.
        notifyItemInserted(0);
    }

    public void setHeaderView(Context context, int layoutId) {
        if (context == null && layoutId < 0) {
            return;
        }
        mHeaderView = LayoutInflater.from(context).inflate(layoutId, null);
        notifyItemInserted(0);
    }

    public void setEmptyView(Context context, ViewGroup parent, int layoutId) {
        if (context == null && layoutId < 0) {
            return;
        }
        // The view is inflated against parent for its layout params but not attached, and unlike
        // the header and footer setters this reports no change to the RecyclerView.
        mEmptyView = LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void setFooterView(View footerView) {
        mFooterView = footerView;
        // getItemCount already counts the new footer here, so getItemCount() - 1 is the footer's
        // index; with 3 items and no header that is 3.
        notifyItemInserted(getItemCount() - 1);
    }

    public void setFooterView(Context context, int layoutId) {
        if (context == null && layoutId < 0) {
            return;
        }
        mFooterView = LayoutInflater.from(context).inflate(layoutId, null);
        notifyItemInserted(getItemCount() - 1);
    }

    public View getFooterView() {
        return mFooterView;
    }

    @Override
    public int getItemViewType(int position) {
        // The header wins at 0 and the footer at the last index; the empty type is reached only
        // otherwise. With a header and an empty view but no data the count is 2, so 0 is the
        // header and 1 is the empty row.
        if (mHeaderView != null && position == 0) {
            return TYPE_HEADER;
        }

        if (mFooterView != null && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        Utils.logI(TAG, getClass().getSimpleName() + "getItemCount: " + getItemCount());
        if (mEmptyView != null && mData.size() == 0) {
            return TYPE_EMPTY;
        }
        return TYPE_NORMAL;
    }

    /**
     * Maps an adapter position to an mData index by dropping the header slot: with a header,
     * position 3 gives index 2.
     */
    private int getRealPosition(BaseRecyclerViewHolder holder) {
        int position = holder.getPosition();
        return mHeaderView == null ? position : position - 1;
    }

    @Override
    public BaseRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Utils.logI(TAG, "viewType == TYPE_EMPTY: " + (viewType == TYPE_EMPTY));
        // Each extra type gets a new holder around its one stored view; every other type goes to
        // the subclass.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            return new HeaderViewHolder(mHeaderView);
        }

        if (mFooterView != null && viewType == TYPE_FOOTER) {
            return new FooterViewHolder(mFooterView);
        }

        if (mEmptyView != null && viewType == TYPE_EMPTY) {
            return new EmptyViewHolder(mEmptyView);
        }

        return onCreateRecyclerViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final BaseRecyclerViewHolder holder, int position) {
        // Header, footer and empty rows have no item to bind.
        if (getItemViewType(position) == TYPE_HEADER)
            return;
        if (getItemViewType(position) == TYPE_FOOTER)
            return;
        if (getItemViewType(position) == TYPE_EMPTY)
            return;

        // The item is read before bindData so the click listener keeps the item of this bind.
        // bindData itself receives the unadjusted adapter position.
        final int realPosition = getRealPosition(holder);
        final T data = mData.get(realPosition);

        bindData(holder, position);

        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(realPosition, data);
                }
            });
        }

    }

    public abstract void bindData(final BaseRecyclerViewHolder holder, int position);

    /**
     * One slot per item, plus one each for header and footer, plus one for the empty view only
     * while mData is empty; 5 items with a header and footer give 7.
     */
    @Override
    public int getItemCount() {
        int count = mData.size();
        if (mHeaderView != null) {
            count++;
        }

        if (mFooterView != null) {
            count++;
        }

        if (mEmptyView != null && mData.size() == 0) {
            count++;
        }
        return count;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm != null && lm instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) lm;
            // Header and footer span the full grid row; normal and empty rows take one span each.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == TYPE_HEADER
                            ? gridLayoutManager.getSpanCount() : getItemViewType(position) == TYPE_FOOTER
                            ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    protected abstract BaseRecyclerViewHolder onCreateRecyclerViewHolder(ViewGroup parent, int viewType);
}
