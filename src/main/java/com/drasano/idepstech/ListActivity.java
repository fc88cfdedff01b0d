/*
 * Lists either the picture files or the video files held by FileManager in a five-column grid,
 * choosing the set from the "MediaGalleryToList" intent extra. The activity owns the list
 * reference, and the inner adapter reads that list and mediaType directly, so each change to the
 * list is followed by a matching notify call. A tap reaches the activity through the adapter's
 * view tag and is resolved back to a position with indexOf. In select mode a tap toggles a file's
 * flag, and the detail button deletes the flagged files; outside select mode a tap opens a viewer.
 * The activity is recreated on return if the viewer changed the file count.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ListActivity extends BaseActivity implements View.OnClickListener {

    private Button btnSelect;
    private RecyclerView recyclerView;
    private BaseAdapter adapter;
    private RelativeLayout layoutBottom;
    private ImageView imgNone;

    private int mediaType;//2：图片 1：视频
    private boolean isSelectMode = false;
    private ArrayList<BaseFile> list;

    /**
     * One request code serves both viewers, and onActivityResult does not look at it.
     */
    private final int REQUEST_CODE_TO_DETAIL = 102;
    /**
     * Holds the list size taken just before a viewer opens, so that onActivityResult can tell
     * whether files were added or removed meanwhile.
     */
    private int fileListLength = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_list_base);

        // With no extra the screen falls back to pictures (2).
        mediaType = getIntent().getIntExtra("MediaGalleryToList", 2);

        if(mediaType == 2){list = FileManager.getInstance().getPictureList();}else {list = FileManager.getInstance().getVideoList();}


        for(int i = 0;i < list.size();i++){
            DDLog.i("file:" + list.get(i).getFilePath());
        }
        initView();
    }

    private void initView(){
        imgNone = findViewById(R.id.img_none);
        // imgNone has to be found first, because setEmptyUi writes to it; an empty list shows the
        // placeholder straight away.
        if(list.size() == 0){
            setEmptyUi();
        }

        TextView tv = findViewById(R.id.tv_title);
        tv.setText(getString(mediaType == 1 ? R.string.txt_video_gallery : R.string.txt_picture_gallery));

        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_detail).setOnClickListener(this);
        btnSelect = findViewById(R.id.btn_select);
        btnSelect.setOnClickListener(this);

        layoutBottom = findViewById(R.id.layout_bottom);


        // Five cells per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this,5);

        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new BaseAdapter();
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClicked(BaseFile file) {
                // Lookup uses equals, so a tapped file that has since left the list is ignored
                // instead of giving index -1.
                if(!list.contains(file)) {return;}
                int index = list.indexOf(file);
                if(isSelectMode){
                    // The flag is flipped on the list item and only that cell is rebound, which
                    // updates its check icon and dimming.
                    list.get(index).setSelect(!list.get(index).isSelect());
                    adapter.notifyItemChanged(index);
                }else {//跳转预览，进行预览
                    try{
                        // The size is recorded before leaving so that the comparison in
                        // onActivityResult has a baseline.
                        fileListLength = list.size();
                        if(mediaType == 1){
                            Intent intentVideo = new Intent(ListActivity.this,VideoPlayerLandActivity.class);
                            // The video player receives the BaseFile object itself.
                            intentVideo.putExtra("file",file);
                            startActivityForResult(intentVideo,REQUEST_CODE_TO_DETAIL);
                        }else {//预览详情
                            Intent intent = new Intent(ListActivity.this, PhotoViewerLandscapeActivity.class);
                            // The photo viewer receives only the index into the picture list.
                            intent.putExtra("position", index);
                            startActivityForResult(intent, REQUEST_CODE_TO_DETAIL);
                        }
                    }catch (Exception ex){}

                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return re-checks the count for the current media type, whatever the result code. For
        // example, 12 pictures before and 11 after means something was deleted, so recreate() runs
        // onCreate again and reloads the list and adapter.
        if((mediaType == 1 && fileListLength != FileManager.getInstance().getVideoList().size())||(mediaType == 2 && fileListLength != FileManager.getInstance().getPictureList().size())){
            recreate();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_return :
                // Leaving select mode first clears any selection flags before the activity
                // finishes.
                if(isSelectMode){
                    isSelectMode = !isSelectMode;
                    setSelectUi();
                }
                finish();
                break;
            case R.id.btn_detail :
                // Delete acts only while select mode is on.
                if(isSelectMode){deleteFiles();}
                break;
            case R.id.btn_select :
                isSelectMode = !isSelectMode;
                setSelectUi();
                break;
            default:break;
        }
    }

    /**
     * 批量删除文件
     */
    private void deleteFiles(){

        // The iterator lets items be removed while the loop runs. indexOf is read before removal,
        // so each notify uses the position the adapter currently knows. For example, with items 1
        // and 3 selected, removing 1 notifies 1, and the former item 3 is then found at 2 and
        // notifies 2.
        for (Iterator<BaseFile> iterator = list.iterator();iterator.hasNext();){
            BaseFile item = iterator.next();
            if(item.isSelect()){
                int index = list.indexOf(item);
                // A file whose deletion fails stays in the list and stays flagged until select
                // mode is turned off below.
                boolean isDeleteSuccess = FileManager.getInstance().deleteFile(item);
                if(isDeleteSuccess) {
                    DDLog.w("删除:" + item.getFilePath());
                    iterator.remove();
                    adapter.notifyItemRemoved(index);
                }
            }
        }

        if(list.size() == 0){
            setEmptyUi();
        }

        // Turning select mode off also clears the flags on any files whose deletion failed.
        if(isSelectMode) {
            isSelectMode = !isSelectMode;
            setSelectUi();
        }
    }

    /**
     * Deletes one file by position and touches the list and adapter only when FileManager reports
     * success; on failure it returns false with nothing changed.
     */
    private boolean deleteFile(int position){
        boolean isDeleteSuccess = FileManager.getInstance().deleteFile(list.get(position));
        if(!isDeleteSuccess) {return false;}

        list.remove(position);
        adapter.notifyItemRemoved(position);

        if(list.size() == 0){
            setEmptyUi();
        }
        return true;
    }

    /**
     * Builds grid cells from the activity's list. It registers itself as the click listener of
     * each cell and forwards the BaseFile stored in the cell's tag to the OnItemClickListener.
     */
    protected class BaseAdapter extends RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener {

        private OnItemClickListener listener;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cell layout follows mediaType: the video layout for 1, the picture layout
            // otherwise.
            View itemView = LayoutInflater.from(ListActivity.this).inflate(mediaType == 1 ? R.layout.view_item_video_land : R.layout.view_item_picture_land,parent,false);
            return new BaseViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {

            BaseFile bean = list.get(position);


            if(mediaType == 1){
                // A missing duration sets empty text, so a recycled cell does not keep another
                // video's duration.
                if(bean.getDurationFormatStr() != null) {
                    holder.tvInfo.setText(bean.getDurationFormatStr());
                }else {
                    holder.tvInfo.setText("");
                }
                // A video thumbnail is loaded only when its thumb file exists on disk; otherwise a
                // recycled cell's image (or its pending load) is cleared.
                if(bean.getThumbPath() != null && new File(bean.getThumbPath()).exists()) {

                    // A preview at 20% of the target size is shown while the full thumbnail loads.
                    Glide.with(ListActivity.this).load(bean.getThumbPath()).thumbnail(0.2f).into(holder.imgThumbnail);
                }else {
                    Glide.with(ListActivity.this).clear(holder.imgThumbnail);
                }
            }else {
                if(bean.getCreateTimeFormatStr() != null) {
                    holder.tvInfo.setText(bean.getCreateTimeFormatStr());
                }

                // Pictures load from the file itself, with a preview at 1% of the target size
                // shown first.
                Glide.with(ListActivity.this).load(bean.getFilePath()).thumbnail(0.01f).into(holder.imgThumbnail);
            }

            // INVISIBLE keeps the icon's space, so the cell layout does not shift when the
            // selection changes, and selected thumbnails are drawn at half opacity.
            holder.imgSelect.setVisibility(bean.isSelect() ? View.VISIBLE : View.INVISIBLE);
            holder.imgThumbnail.setAlpha(bean.isSelect() ? 0.5f : 1f);


            // The tag is set again on every bind, so a recycled cell always reports the file it is
            // currently showing.
            holder.layoutMain.setOnClickListener(this);
            holder.layoutMain.setTag(bean);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Only clicks on the cell's main layout are forwarded, and only when a listener is
            // set.
            if(id == R.id.layout_main) {
                if(listener != null){
                    listener.onItemClicked((BaseFile) v.getTag());
                }
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    protected class BaseViewHolder extends RecyclerView.ViewHolder{

        ImageView imgThumbnail;
        TextView tvInfo;
        ImageView imgSelect;
        RelativeLayout layoutMain;

        public BaseViewHolder(View itemView) {
            super(itemView);
            tvInfo = itemView.findViewById(R.id.tv_info);
            imgThumbnail = itemView.findViewById(R.id.img_thumbnail);
            imgSelect = itemView.findViewById(R.id.img_select);
            layoutMain = itemView.findViewById(R.id.layout_main);
        }
    }



    private interface OnItemClickListener{
        void onItemClicked(BaseFile file);
    }

    /**
     * Entering select mode slides the bottom bar in. Leaving it slides the bar out and clears
     * every flag, refreshing the whole grid only if some flag was actually set. The button label
     * switches between cancel and select to match.
     */
    private void setSelectUi(){
        if(isSelectMode){
            AnimationUtil.transInBottom(layoutBottom);
        }
        else {
            AnimationUtil.transOutBottom(layoutBottom);

            boolean anySelected = false;
            for (BaseFile item : list){
                if(item.isSelect()) {
                    anySelected = true;
                    item.setSelect(false);
                }
            }
            if(anySelected){
                adapter.notifyDataSetChanged();
            }

        }
        btnSelect.setText(getString(isSelectMode ? R.string.txt_cancel: R.string.txt_select));
    }


    /**
     * The placeholder image is chosen by mediaType, with the picture image for 2 and the video
     * image otherwise.
     */
    private void setEmptyUi(){
        imgNone.setVisibility(View.VISIBLE);
        imgNone.setImageResource(mediaType == 2 ? R.mipmap.img_bg_empty_picture : R.mipmap.img_bg_empty_video);
    }
}
