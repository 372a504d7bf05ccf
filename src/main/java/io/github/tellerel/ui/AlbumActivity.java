/*
 * Shows the phone's images as a four-column grid with a drop-down folder list, loads them on a
 * background thread, and records taps as an ordered selection capped by the limit from the intent.
 * The callback given to start() sits in a static field. done() takes and clears it, finishes the
 * screen and hands over a copy of the selection, while onDestroy clears it when the screen closes
 * any other way. Both adapters read mFolders and mCurrentFolder, so a folder change notifies both.
 */
package io.github.tellerel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.tellerel.AlbumResult;
import io.github.tellerel.EasyAlbum;
import io.github.tellerel.Folder;
import io.github.tellerel.MediaData;
import io.github.tellerel.MediaLoader;
import io.github.tellerel.R;
import io.github.tellerel.Utils;
import io.github.tellerel.interfaces.ImageLoader;
import io.github.tellerel.interfaces.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The picker: the phone's images in a grid, one folder at a time (the first folder holds them
 * all); tapping toggles selection up to the limit, done hands the selection to the callback.
 */
public class AlbumActivity extends Activity {
    private static final String TAG = "AlbumActivity";
    private static final String EXTRA_LIMIT = "selected_limit";
    /**
     * Also divides the parent width to give each cell its square height.
     */
    private static final int SPAN_COUNT = 4;

    /**
     * A callback can't travel in an Intent, so it is kept here while the screen is open.
     */
    private static ResultCallback sCallback;

    private RecyclerView mMediaRv;
    private RecyclerView mFolderRv;
    private View mFolderContainer;
    private TextView mFolderNameTv;
    private ImageView mDropdownIv;
    private TextView mDoneTv;

    /**
     * Read once in onCreate; Integer.MAX_VALUE when the intent carries no limit.
     */
    private int mLimit;
    private final List<Folder> mFolders = new ArrayList<>();
    /**
     * Null until the background load returns; getItemCount reports 0 meanwhile, so the grid stays
     * empty.
     */
    private Folder mCurrentFolder;
    /**
     * Picks in tap order; a cell's badge is its index plus one, so removing an earlier pick
     * renumbers later ones, e.g. unpicking #1 of three turns #2 and #3 into 1 and 2.
     */
    private final ArrayList<MediaData> mSelected = new ArrayList<>();
    private final MediaAdapter mMediaAdapter = new MediaAdapter();
    private final FolderAdapter mFolderAdapter = new FolderAdapter();

    /**
     * The callback is stored before startActivity because only the limit travels in the intent.
     */
    public static void start(Context context, int limit, ResultCallback callback) {
        sCallback = callback;
        Intent intent = new Intent(context, AlbumActivity.class).putExtra(EXTRA_LIMIT, limit);
        // A non-Activity context such as the Application can only start an activity with
        // FLAG_ACTIVITY_NEW_TASK; from an Activity the picker joins that task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity);
        mLimit = getIntent().getIntExtra(EXTRA_LIMIT, Integer.MAX_VALUE);
        initView();
        // The query can take a while on a full phone, so it runs off the main thread.
        new Thread(() -> {
            // Blocks on the MediaStore query; getString supplies the name of the folder that holds
            // every image.
            List<Folder> folders = MediaLoader.loadFolders(this, getString(R.string.album_all));
            // The result is posted back so views are touched only on the main thread.
            runOnUiThread(() -> showFolders(folders));
        }, TAG).start();
    }

    private void initView() {
        mMediaRv = findViewById(R.id.album_rv);
        mMediaRv.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        // 2dp gaps between cells, converted with the system density.
        mMediaRv.addItemDecoration(new GridItemDecoration(SPAN_COUNT, Utils.dp2px(2)));
        mMediaRv.setAdapter(mMediaAdapter);

        mFolderContainer = findViewById(R.id.folder_list_container);
        mFolderRv = findViewById(R.id.album_folder_rv);
        mFolderRv.setLayoutManager(new LinearLayoutManager(this));
        mFolderRv.setAdapter(mFolderAdapter);
        // Together with setClipToOutline this rounds only the bottom corners of the folder list by
        // 10dp.
        mFolderRv.setOutlineProvider(new RoundedBottomProvider(Utils.dp2px(10)));
        mFolderRv.setClipToOutline(true);
        // 点击列表外的空白处收起
        mFolderContainer.setOnClickListener(v -> showFolderList(false));

        mFolderNameTv = findViewById(R.id.folder_name_tv);
        mDropdownIv = findViewById(R.id.album_dropdown_iv);
        ClickHelper.listen(findViewById(R.id.select_folder_layout),
                () -> showFolderList(mFolderContainer.getVisibility() != View.VISIBLE));

        mDoneTv = findViewById(R.id.album_done_tv);
        ClickHelper.listen(mDoneTv, this::done);
        ClickHelper.listen(findViewById(R.id.album_back_iv), this::finish);
        // Runs before anything is loaded, so done starts disabled with its plain label.
        updateDone();
    }

    private void showFolders(List<Folder> folders) {
        // The load thread can return after the user has left; skipping then keeps adapters of a
        // finished screen from being fed.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        mFolders.clear();
        mFolders.addAll(folders);
        mFolderAdapter.notifyDataSetChanged();
        // MediaLoader always puts the all-images folder first, even with no images, so index 0
        // exists.
        showFolder(mFolders.get(0));
    }

    private void showFolder(Folder folder) {
        mCurrentFolder = folder;
        mFolderNameTv.setText(folder.name);
        // The grid refreshes for the new contents and the folder list to move its check mark.
        mMediaAdapter.notifyDataSetChanged();
        mFolderAdapter.notifyDataSetChanged();
        // A newly chosen folder starts at the top rather than at the old scroll offset.
        mMediaRv.scrollToPosition(0);
    }

    private void showFolderList(boolean show) {
        mFolderContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        // The arrow is flipped while the list is open.
        mDropdownIv.setRotation(show ? 180 : 0);
    }

    private void toggle(MediaData data) {
        // contains and remove use MediaData.equals, which compares content URIs, so the same image
        // reached through another folder counts as the same pick.
        if (mSelected.contains(data)) {
            mSelected.remove(data);
        } else if (mSelected.size() >= mLimit) {
            Toast.makeText(this, getString(R.string.album_select_limit, mLimit), Toast.LENGTH_SHORT).show();
            return;
        } else {
            mSelected.add(data);
        }
        // badges show the pick order, so every visible cell may change
        mMediaAdapter.notifyDataSetChanged();
        updateDone();
    }

    private void updateDone() {
        // Empty selection: disabled and the bare label; two picks give the label followed by
        // "(2)".
        mDoneTv.setEnabled(!mSelected.isEmpty());
        mDoneTv.setText(mSelected.isEmpty() ? getString(R.string.album_done)
                : getString(R.string.album_done) + "(" + mSelected.size() + ")");
    }

    private void done() {
        // done() does nothing on an empty selection, so the callback never receives an empty list.
        if (mSelected.isEmpty()) {
            return;
        }
        // Taking and clearing the static field first means the callback can fire once at most and
        // the field no longer holds it.
        ResultCallback callback = sCallback;
        sCallback = null;
        finish();
        if (callback != null) {
            // The callback gets a copy, so later changes to mSelected never reach it.
            callback.onResult(new AlbumResult(new ArrayList<>(mSelected)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real close clears the callback; a teardown for recreation keeps it for the new
        // instance.
        if (isFinishing()) {
            sCallback = null;
        }
    }

    private static void loadThumbnail(MediaData data, ImageView view) {
        // With no loader configured nothing is drawn into the view.
        ImageLoader loader = EasyAlbum.getImageLoader();
        if (loader != null) {
            loader.loadThumbnail(data, view, false);
        }
    }

    private class MediaAdapter extends RecyclerView.Adapter<MediaHolder> {
        @NonNull
        @Override
        public MediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_media_item, parent, false);
            // square cells: one column's width
            if (parent.getWidth() > 0) {
                // Set only once the parent has been laid out; before that the layout's own height
                // stays.
                view.getLayoutParams().height = parent.getWidth() / SPAN_COUNT;
            }
            MediaHolder holder = new MediaHolder(view);
            View.OnClickListener toggle = v -> {
                // The position is read at click time because the holder may have been rebound;
                // NO_POSITION means a pending layout change, and the tap is dropped.
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // The position indexes the folder shown at the moment of the click.
                    toggle(mCurrentFolder.mediaList.get(position));
                }
            };
            view.setOnClickListener(toggle);
            // The badge area gets the same listener, so tapping it toggles too.
            holder.selectV.setOnClickListener(toggle);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MediaHolder holder, int position) {
            MediaData data = mCurrentFolder.mediaList.get(position);
            loadThumbnail(data, holder.itemIv);
            holder.gifIv.setVisibility(data.isGif() ? View.VISIBLE : View.GONE);
            // indexOf gives the pick order or -1; the third pick shows "3", an unpicked cell an
            // empty badge and no mask.
            int index = mSelected.indexOf(data);
            holder.selectTv.setText(index >= 0 ? Integer.toString(index + 1) : "");
            holder.selectTv.setBackgroundResource(index >= 0 ? R.drawable.album_bg_select_p : R.drawable.album_bg_select_n);
            holder.selectedMask.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            // Zero until the first folder has been shown.
            return mCurrentFolder == null ? 0 : mCurrentFolder.mediaList.size();
        }
    }

    private static class MediaHolder extends RecyclerView.ViewHolder {
        final ImageView itemIv;
        final TextView selectTv;
        final View selectV;
        final View selectedMask;
        final ImageView gifIv;

        MediaHolder(View itemView) {
            super(itemView);
            itemIv = itemView.findViewById(R.id.album_item_iv);
            selectTv = itemView.findViewById(R.id.album_select_tv);
            selectV = itemView.findViewById(R.id.album_select_v);
            selectedMask = itemView.findViewById(R.id.album_selected_mask);
            gifIv = itemView.findViewById(R.id.album_gif_iv);
            // images only: no camera cell, no video duration
            itemView.findViewById(R.id.album_camera_iv).setVisibility(View.GONE);
            itemView.findViewById(R.id.album_duration_tv).setVisibility(View.GONE);
        }
    }

    private class FolderAdapter extends RecyclerView.Adapter<FolderHolder> {
        @NonNull
        @Override
        public FolderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_folder, parent, false);
            FolderHolder holder = new FolderHolder(view);
            view.setOnClickListener(v -> {
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // Switching folders keeps mSelected, so picks made in other folders stay
                    // selected.
                    showFolder(mFolders.get(position));
                    showFolderList(false);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull FolderHolder holder, int position) {
            Folder folder = mFolders.get(position);
            if (folder.mediaList.isEmpty()) {
                // Only the all-images entry can be empty, since a bucket is created with its first
                // image; the cover is cleared so a recycled view drops its old image.
                holder.coverIv.setImageDrawable(null);
            } else {
                loadThumbnail(folder.mediaList.get(0), holder.coverIv);
            }
            holder.titleTv.setText(folder.name);
            holder.countTv.setText(String.valueOf(folder.mediaList.size()));
            // Reference comparison works because mCurrentFolder is always one of the objects held
            // in mFolders.
            holder.checkIv.setVisibility(folder == mCurrentFolder ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return mFolders.size();
        }
    }

    private static class FolderHolder extends RecyclerView.ViewHolder {
        final ImageView coverIv;
        final TextView titleTv;
        final TextView countTv;
        final ImageView checkIv;

        FolderHolder(View itemView) {
            super(itemView);
            coverIv = itemView.findViewById(R.id.folder_cover_iv);
            titleTv = itemView.findViewById(R.id.folder_title_tv);
            countTv = itemView.findViewById(R.id.media_count_tv);
            checkIv = itemView.findViewById(R.id.check_folder_iv);
        }
    }
}
