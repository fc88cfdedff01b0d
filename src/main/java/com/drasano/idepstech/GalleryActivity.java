/*
 * Shows the videos and photos that FileManager supplies as two five-column grid tabs, with a
 * multi-select mode for sharing or deleting files. init builds the video grid at once. The photo
 * grid is inflated from a ViewStub only the first time its tab opens, so photoList,
 * photoRecyclerView and photoAdapter stay null until then. curIndex decides which list every
 * click, select, share, delete and empty-state check acts on. Selection lives in the BaseFile
 * objects, which the lists and adapters share. Tapping an item outside select mode opens a preview
 * for a result, and on return the list is reloaded if its size changed.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.share2.FileUtil;
import com.torrelin.baselib.share2.Share2;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GalleryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Passed to Share2 as the result code, and checked in onActivityResult to restore landscape
     * after a share.
     */
    private final int REQUEST_CODE_SHARE = 101;
    private final int INDEX_VIDEOS = 0;//视频列表对应的索引值
    private final int INDEX_PHOTOS = 1;//照片列表对应的索引值
    private RecyclerView videoRecyclerView;
    private BaseAdapter videoAdapter;
    /**
     * The same list object the video adapter holds, so removing items through its iterator changes
     * what the grid shows once notifyItemRemoved runs.
     */
    private ArrayList<BaseFile> videoList;
    private RecyclerView photoRecyclerView;
    private BaseAdapter photoAdapter;
    private ArrayList<BaseFile> photoList;
    private TextView tvIndicatorVideos, tvIndicatorPhotos;
    private ImageView imgVideosLine, imgPhotosLine;
    /**
     * Starts equal to INDEX_VIDEOS, so the setCurPage(INDEX_VIDEOS) call in init returns early and
     * the video tab keeps its layout defaults; the photo list stays null until the photo tab is
     * first opened.
     */
    private int curIndex = INDEX_VIDEOS;//0:videos,1:photos
    private ImageButton btnSelect, btnShare, btnDelete;
    private ImageView imgNone;
    //multi select
    private RelativeLayout layoutBottom;
    /**
     * While true, item taps toggle selection instead of opening a preview, and the bottom bar with
     * share and delete is shown.
     */
    private boolean isSelectMode = false;
    private onSelectListener onSelectListener;
    private int fileListLength;//打开预览前的列表长度，返回时用于判断是否需要刷新

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_main_gallery);
        init();
    }

    /**
     * Called by BaseAdapter with the position stored when the item was bound and the BaseFile
     * bound to it.
     */
    private interface OnItemClickListener {
        void onItemClicked(int position, BaseFile file);
    }

    /**
     * Views and click listeners are set up first, because setCurPage and checkNone read the
     * indicator views, btnSelect and videoList.
     */
    public void init() {
        tvIndicatorVideos = findViewById(R.id.tv_indicator_videos);
        tvIndicatorPhotos = findViewById(R.id.tv_indicator_photos);
        imgVideosLine = findViewById(R.id.img_indicator_line_videos);
        imgPhotosLine = findViewById(R.id.img_indicator_line_photos);
        btnSelect = findViewById(R.id.btn_select);
        btnShare = findViewById(R.id.btn_share);
        btnDelete = findViewById(R.id.btn_delete);
        layoutBottom = findViewById(R.id.layout_bottom);
        imgNone = findViewById(R.id.img_none_media);
        tvIndicatorVideos.setOnClickListener(this);
        tvIndicatorPhotos.setOnClickListener(this);
        btnSelect.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        videoRecyclerView = findViewById(R.id.video_list);
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 5);
        videoRecyclerView.setLayoutManager(mLayoutManager);
        videoRecyclerView.setItemAnimator(new DefaultItemAnimator());
        videoList = FileManager.getInstance().getVideoList();
        videoAdapter = new BaseAdapter(INDEX_VIDEOS, videoList);
        videoRecyclerView.setAdapter(videoAdapter);
        videoAdapter.setOnItemClickListener(videoItemClickedListener);
        setCurPage(INDEX_VIDEOS);
        checkNone();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Leaving select mode first clears the select flags on the current list's files
                // before the activity finishes.
                if (isSelectMode) {
                    setSelectUi(false);
                }
                finish();
                break;
            case R.id.btn_delete:
                // The confirm dialog appears only when at least one file is selected. The right
                // button runs deleteFile, and the left button only dismisses the dialog.
                if (hasFileSelected()) {
                    final CommonDialog dialog = new CommonDialog(this,
                            getResources().getString(R.string.txt_tips),
                            getResources().getString(R.string.txt_sure_to_delete),
                            getResources().getString(R.string.txt_cancel),
                            getResources().getString(R.string.txt_sure));
                    dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                        @Override
                        public void onLeftButtonClicked() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onRightButtonClicked() {
                            deleteFile();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.btn_select:
                // Select mode toggles only when the current tab has items. photoList is not null
                // here, because curIndex becomes INDEX_PHOTOS only after setCurPage has inflated
                // the photo grid.
                if (((curIndex == INDEX_VIDEOS) && (videoList.size() > 0)) ||
                        (curIndex == INDEX_PHOTOS) && (photoList.size() > 0)) {
                    setSelectUi(!isSelectMode);
                }
                break;
            case R.id.btn_share:
                // Any failure while building URIs or starting the share, or no selected file left
                // on disk, shows a warning.
                try {
                    if (hasFileSelected()) {
                        shareFile();
                    }
                } catch (Exception e) {
                    MyToast.showWarn(this, getResources().getString(R.string.txt_share_failed));
                }
                break;
            case R.id.tv_indicator_videos:
                setCurPage(INDEX_VIDEOS);
                break;
            case R.id.tv_indicator_photos:
                setCurPage(INDEX_PHOTOS);
                break;
        }
    }

    /**
     * Sets the flag, tells onSelectListener, swaps the select icon and shows or hides the bottom
     * bar. When leaving select mode, it clears every selected file in the current tab's list and
     * rebinds the whole grid. Because only the current tab is cleared, setCurPage calls this
     * before changing curIndex.
     */
    private void setSelectUi(boolean mode) {
        isSelectMode = mode;
        if (onSelectListener != null) {
            onSelectListener.onSelectMode(isSelectMode);
        }
        btnSelect.setImageResource(mode ?
                R.mipmap.icon_deselect_black : R.mipmap.icon_select_black);
        layoutBottom.setVisibility(mode ? View.VISIBLE : View.GONE);
        if (!mode) {
            switch (curIndex) {
                case INDEX_VIDEOS:
                    for (BaseFile file : videoList) {
                        if (file.isSelect()) {
                            file.setSelect(false);
                        }
                    }
                    videoAdapter.notifyDataSetChanged();
                    break;
                case INDEX_PHOTOS:
                    for (BaseFile file : photoList) {
                        if (file.isSelect()) {
                            file.setSelect(false);
                        }
                    }
                    photoAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * 是否有文件被选中，通过索引判断当前所处列表
     */
    private boolean hasFileSelected() {
        Iterator<BaseFile> iterator = null;
        switch (curIndex) {
            case INDEX_VIDEOS:
                iterator = videoList.iterator();
                break;
            case INDEX_PHOTOS:
                iterator = photoList.iterator();
                break;
        }
        // The null check covers a curIndex that matches neither case, which reports no selection.
        // Otherwise the loop returns at the first selected file.
        while (iterator != null && iterator.hasNext()) {
            if (iterator.next().isSelect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a content URI, typed by the tab's MIME type, for each selected file still on disk. If
     * none qualifies it throws, and onClick turns that into a warning. For example, with three
     * videos selected and one already gone from disk, two URIs are shared.
     */
    public void shareFile() throws Exception {
        Iterator<BaseFile> iterator = null;
        String contentType = null;
        ArrayList<Uri> uriList = null;
        switch (curIndex) {
            case INDEX_VIDEOS:
                iterator = videoList.iterator();
                contentType = "video/*";
                break;
            case INDEX_PHOTOS:
                iterator = photoList.iterator();
                contentType = "image/*";
                break;
        }
        while (iterator != null && iterator.hasNext()) {
            BaseFile baseFile = iterator.next();
            if (baseFile.isSelect()) {
                File file = new File(baseFile.getFilePath());
                if (file.exists()) {
                    Uri uri = FileUtil.getFileUri(this, contentType, file);
                    // Created lazily, so it stays null when no selected file exists on disk.
                    if (uriList == null) {
                        uriList = new ArrayList<>();
                    }
                    uriList.add(uri);
                }
            }
        }
        if (uriList == null) {
            throw new FileNotFoundException("no selected file exists");
        }
        // Shares the URIs as a list, not a single file, through the system chooser.
        Share2.Builder shareBuilder = new Share2.Builder(this);
        shareBuilder.setContentType(contentType)
                .setIsSingle(false)
                .setOnActivityResult(REQUEST_CODE_SHARE)
                .setShareFileUriList(uriList)
                .build()
                .shareBySystem();
    }

    /**
     * Asks FileManager to delete each selected file in the current tab. A file leaves the list
     * only when that call returns true, so a file that fails stays listed.
     */
    public void deleteFile() {
        switch (curIndex) {
            case INDEX_VIDEOS:
                Iterator<BaseFile> videoIterator = videoList.iterator();
                while (videoIterator.hasNext()) {
                    BaseFile file = videoIterator.next();
                    if (file.isSelect() && FileManager.getInstance().deleteFile(file)) {
                        DDLog.w("删除:" + file.getFilePath());
                        // The index is read before removal so the adapter gets the position the
                        // item held. For example, in [a, b, c] with b deleted, index is 1, b is
                        // removed, and c moves to position 1.
                        int index = videoList.indexOf(file);
                        videoIterator.remove();
                        videoAdapter.notifyItemRemoved(index);
                    }
                }
                break;
            case INDEX_PHOTOS:
                Iterator<BaseFile> pictureIterator = photoList.iterator();
                while (pictureIterator.hasNext()) {
                    BaseFile file = pictureIterator.next();
                    if (file.isSelect() && FileManager.getInstance().deleteFile(file)) {
                        DDLog.w("删除:" + file.getFilePath());
                        int index = photoList.indexOf(file);
                        pictureIterator.remove();
                        photoAdapter.notifyItemRemoved(index);
                    }
                }
                break;
        }
        // setSelectUi(false) clears the flags still set on files whose deletion failed and rebinds
        // the grid. checkNone then shows the empty image if nothing is left.
        if (isSelectMode) {
            isSelectMode = false;
            setSelectUi(isSelectMode);
        }
        checkNone();
    }

    private void setCurPage(int index) {
        if (curIndex == index) {
            return;
        }
        // Runs while curIndex still names the tab being left, so that tab's selections are cleared
        // and select mode ends.
        setSelectUi(false);
        switch (index) {
            case INDEX_VIDEOS:
                // The active tab gets BLACK at 22sp and a visible underline. The other tab gets
                // BLACK_A040 at 20sp and an underline set INVISIBLE, which keeps its space.
                tvIndicatorVideos.setTextColor(getResources().getColor(R.color.BLACK));
                tvIndicatorVideos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                imgVideosLine.setVisibility(View.VISIBLE);
                tvIndicatorPhotos.setTextColor(getResources().getColor(R.color.BLACK_A040));
                tvIndicatorPhotos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                imgPhotosLine.setVisibility(View.INVISIBLE);
                if (photoRecyclerView != null) {
                    photoRecyclerView.setVisibility(View.GONE);
                }
                videoRecyclerView.setVisibility(View.VISIBLE);
                break;
            case INDEX_PHOTOS:
                tvIndicatorPhotos.setTextColor(getResources().getColor(R.color.BLACK));
                tvIndicatorPhotos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                imgPhotosLine.setVisibility(View.VISIBLE);
                tvIndicatorVideos.setTextColor(getResources().getColor(R.color.BLACK_A040));
                tvIndicatorVideos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                imgVideosLine.setVisibility(View.INVISIBLE);
                // A ViewStub can be inflated only once, so the null check limits this setup to the
                // first visit. Later visits only toggle visibility.
                if (photoRecyclerView == null) {
                    ViewStub stub = findViewById(R.id.stub_photos);
                    View inflatedView = stub.inflate();
                    photoRecyclerView = inflatedView.findViewById(R.id.photo_list);
                    GridLayoutManager mLayoutManager = new GridLayoutManager(this, 5);
                    photoRecyclerView.setLayoutManager(mLayoutManager);
                    photoRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    photoList = FileManager.getInstance().getPictureList();
                    photoAdapter = new BaseAdapter(INDEX_PHOTOS, photoList);
                    photoRecyclerView.setAdapter(photoAdapter);
                    photoAdapter.setOnItemClickListener(photoItemClickedListener);
                }
                videoRecyclerView.setVisibility(View.GONE);
                photoRecyclerView.setVisibility(View.VISIBLE);
                break;
        }
        // curIndex is updated before checkNone so that checkNone reads the tab now shown.
        curIndex = index;
        checkNone();
    }

    /**
     * In select mode a tap flips the file's flag and rebinds just that item. Otherwise only a file
     * whose getMediaType() is 1 opens VideoPlayerLandActivity, with the file and isPort true. The
     * list size is recorded first for the check on return. Any exception while starting the
     * activity is ignored.
     */
    OnItemClickListener videoItemClickedListener = new OnItemClickListener() {
        @Override
        public void onItemClicked(int position, BaseFile file) {
            if (isSelectMode) {
                file.setSelect(!file.isSelect());
                videoAdapter.notifyItemChanged(position);
            } else {
                if (file.getMediaType() == 1) {
                    try {
                        fileListLength = videoList.size();
                        Intent intent = new Intent(GalleryActivity.this, VideoPlayerLandActivity.class);
                        intent.putExtra("isPort", true);
                        intent.putExtra("file", file);
                        startActivityForResult(intent, 100);
                    } catch (Exception e) {}
                }
            }
        }
    };

    /**
     * Works like the video listener, but it needs getMediaType() of 2 and passes only the grid
     * position to PhotoViewerActivity.
     */
    OnItemClickListener photoItemClickedListener = new OnItemClickListener() {
        @Override
        public void onItemClicked(int position, BaseFile file) {
            if (isSelectMode) {
                file.setSelect(!file.isSelect());
                photoAdapter.notifyItemChanged(position);
            } else {
                if (file.getMediaType() == 2) {
                    try {
                        fileListLength = photoList.size();
                        Intent intent = new Intent(GalleryActivity.this, PhotoViewerActivity.class);
                        intent.putExtra("position", position);
                        startActivityForResult(intent, 100);
                    } catch (Exception e) {}
                }
            }
        }
    };

    /**
     * One adapter class serves both tabs. mediaType, which is INDEX_VIDEOS or INDEX_PHOTOS, picks
     * the item layout and whether an item shows duration and thumbnail, or creation time and the
     * image itself. It keeps the list reference passed in and does not copy it.
     */
    protected class BaseAdapter extends RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener {

        private List<BaseFile> list;
        private int mediaType;
        private OnItemClickListener listener;

        public BaseAdapter(int mediaType, List<BaseFile> list) {
            this.mediaType = mediaType;
            this.list = list;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(GalleryActivity.this).inflate(mediaType == INDEX_VIDEOS ?
                    R.layout.view_item_video_port : R.layout.view_item_picture_port, parent, false);
            return new BaseViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            BaseFile file = list.get(position);
            if (mediaType == INDEX_VIDEOS) {
                // The text is cleared when absent, so a recycled holder does not keep the previous
                // item's text.
                if (file.getDurationFormatStr() != null) {
                    holder.tvInfo.setText(file.getDurationFormatStr());
                } else {
                    holder.tvInfo.setText("");
                }
                // Skips the load when the thumbnail file is missing, and clears the image (or the
                // pending load) of a recycled item instead.
                if (file.getThumbPath() != null && new File(file.getThumbPath()).exists()) {
                    Glide.with(GalleryActivity.this)
                            .load(file.getThumbPath())
                            .thumbnail(0.2f)
                            .into(holder.imgThumbnail);
                } else {
                    Glide.with(GalleryActivity.this).clear(holder.imgThumbnail);
                }
            } else {
                // Photos load straight from the file path, with a tiny 0.01 thumbnail pass shown
                // while the full image loads.
                if (file.getCreateTimeFormatStr() != null) {
                    holder.tvInfo.setText(file.getCreateTimeFormatStr());
                }
                Glide.with(GalleryActivity.this)
                        .load(file.getFilePath())
                        .thumbnail(0.01f)
                        .into(holder.imgThumbnail);
            }
            // Selection shows as a visible check image and a half-transparent thumbnail. The else
            // branch resets both so a recycled holder does not keep the old state.
            if (file.isSelect()) {
                holder.imgSelect.setVisibility(View.VISIBLE);
                holder.imgThumbnail.setAlpha(0.5f);
            } else {
                holder.imgSelect.setVisibility(View.INVISIBLE);
                holder.imgThumbnail.setAlpha(1f);
            }
            // The adapter itself handles every item click. The file and position are stored as
            // tags here and read back in onClick, so a listener set after binding still receives
            // later clicks.
            holder.layoutMain.setOnClickListener(this);
            holder.layoutMain.setTag(R.id.tag_first, file);
            holder.layoutMain.setTag(R.id.tag_second, position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onClick(View v) {
            // Only clicks on layout_main are forwarded, and nothing happens until
            // setOnItemClickListener has been called.
            switch (v.getId()) {
                case R.id.layout_main:
                    if (listener != null) {
                        listener.onItemClicked((int) v.getTag(R.id.tag_second), (BaseFile) v.getTag(R.id.tag_first));
                    }
                    break;
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    protected class BaseViewHolder extends RecyclerView.ViewHolder {
        ImageView imgThumbnail, imgSelect;
        TextView tvInfo;
        RelativeLayout layoutMain;

        public BaseViewHolder(View itemView) {
            super(itemView);
            tvInfo = itemView.findViewById(R.id.tv_info);
            imgThumbnail = itemView.findViewById(R.id.img_thumbnail);
            imgSelect = itemView.findViewById(R.id.img_select);
            layoutMain = itemView.findViewById(R.id.layout_main);
        }
    }

    /**
     * Runs for every request code, so the refresh check below follows previews and shares alike.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE) {
            // After sharing, a portrait screen is forced back to landscape.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        // The list is reloaded and rebound only if FileManager's count differs from the one
        // recorded before the preview. For example, 12 videos before and 11 after a delete in the
        // player triggers a refresh, while an unchanged 12 does not.
        if (curIndex == INDEX_VIDEOS &&
                fileListLength != FileManager.getInstance().getVideoList().size()) {
            videoList = FileManager.getInstance().getVideoList();
            videoAdapter.notifyDataSetChanged();
        } else if (curIndex == INDEX_PHOTOS &&
                fileListLength != FileManager.getInstance().getPictureList().size()) {
            photoList = FileManager.getInstance().getPictureList();
            photoAdapter.notifyDataSetChanged();
        }
        checkNone();
    }

    /**
     * Only the current tab is checked. An empty list shows that tab's placeholder image and hides
     * the select button, which keeps select mode from being entered with nothing to select.
     */
    public void checkNone() {
        if (curIndex == INDEX_VIDEOS) {
            if (videoList.size() == 0) {
                imgNone.setVisibility(View.VISIBLE);
                imgNone.setImageResource(R.mipmap.img_no_video);
                btnSelect.setVisibility(View.INVISIBLE);
            } else {
                imgNone.setVisibility(View.GONE);
                btnSelect.setVisibility(View.VISIBLE);
            }
        }
        if (curIndex == INDEX_PHOTOS) {
            if (photoList.size() == 0) {
                imgNone.setVisibility(View.VISIBLE);
                imgNone.setImageResource(R.mipmap.img_no_photo);
                btnSelect.setVisibility(View.INVISIBLE);
            } else {
                imgNone.setVisibility(View.GONE);
                btnSelect.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Notified on every setSelectUi call with the new mode. That includes false when select mode
     * was already off, as happens on each tab switch.
     */
    public interface onSelectListener {
        void onSelectMode(boolean state);
    }

    public void setOnSelectListener(onSelectListener listener){
        this.onSelectListener = listener;
    }
}
