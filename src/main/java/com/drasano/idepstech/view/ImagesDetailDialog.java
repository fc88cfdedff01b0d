/*
 * Full-screen pager that shows a list of media files as zoomable photo views, one page per item,
 * starting at a given index. initData builds one PhotoView per item up front and hands those same
 * lists to the adapter, so every page is a prebuilt view. Images load lazily for the current page
 * and its neighbours, both at start and on each page change. Tapping an image toggles a dark
 * viewing mode, the top bar offers return and a media info dialog, and dismiss releases every view
 * and Glide's memory cache.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.R;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.view.photoview.OnViewTapListener;
import com.drasano.idepstech.view.photoview.PhotoView;
import com.drasano.idepstech.view.photoview.ShowImagesViewPager;

import java.util.ArrayList;
import java.util.List;

import notchtools.geek.com.notchtools.NotchTools;

public class ImagesDetailDialog extends AbsDialog implements View.OnClickListener{

    private RelativeLayout layoutTop;
    private FrameLayout layoutMain;
    private ShowImagesViewPager mViewPager;
    private ShowImagesAdapter mAdapter;
    private TextView tvTitle;
    private ImageButton btnDetail;
    /**
     * Parallel to mViews, with one entry per item holding the item's index as text; these serve as
     * the page titles.
     */
    private List<String> mTitles = new ArrayList<>();
    /**
     * Prebuilt pages, index-aligned with items. The adapter holds this same list, not a copy, so
     * clearing it in destroy also drops the pager's page count to zero.
     */
    private List<PhotoView> mViews = new ArrayList<>();
    private TextView mIndexText;
    /**
     * True while the black viewing mode is on and the top bar is hidden; each tap flips it in
     * changeUi.
     */
    private boolean isFullscreen = false;
    private Context mContext;
    private ArrayList<BaseFile> items;
    /**
     * Index of the page shown. onPageSelected and setCurPosition keep it in step, and the detail
     * button reads it.
     */
    private int curPosition;
    private OnImageDetailDialogListener listener;

    public ImagesDetailDialog(Context context, ArrayList<BaseFile> items, int curPosition, OnImageDetailDialogListener listener) {
        super(context, R.layout.view_dialog_image_detail,R.style.ImageDetailDialog);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mContext = context;
        this.items = items;
        this.curPosition = curPosition;
        this.listener = listener;
        // initData uses mViewPager, mIndexText and tvTitle, so it needs the views looked up in
        // initView and the fields assigned just above.
        initData();
    }

    @Override
    protected void initView(Context context){

        layoutTop = findViewById(R.id.layout_top);
        layoutMain = findViewById(R.id.layout_main);
        findViewById(R.id.btn_return).setOnClickListener(this);
        btnDetail = findViewById(R.id.btn_detail);
        btnDetail.setOnClickListener(this);
        mViewPager = findViewById(R.id.vp_images);
        mIndexText = findViewById(R.id.tv_image_index);
        tvTitle = findViewById(R.id.tv_title);
        configScreen();
    }

    /**
     * In portrait, pads the top bar down by the status bar height so its buttons sit below the
     * status bar; landscape adds no padding.
     */
    private void configScreen(){
        int orientation = getContext().getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            int statusHeight = NotchTools.getFullScreenTools().getStatusHeight(getWindow());
            layoutTop.setPadding(0,statusHeight,0,0);
        }
    }

    /**
     * Takes a View visibility constant such as View.GONE; does nothing if called before initView
     * has found the button.
     */
    public void setDetailButtonVisible(int visible){
        if(btnDetail != null){
            btnDetail.setVisibility(visible);
        }
    }

    private void initData(){

        for(int i=0; i<items.size(); i++){
            PhotoView view = new PhotoView(mContext);
            ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(lps);
            // Any single tap on a page toggles the viewing mode.
            view.setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    DDLog.i("onViewTap");
                    changeUi();
                }
            });
            mViews.add(view);
            mTitles.add(""+i);
        }

        mAdapter = new ShowImagesAdapter(mViews, mTitles);
        mViewPager.setAdapter(mAdapter);
        // This is set before the listener exists. When curPosition is not 0, the setCurrentItem
        // call below selects another page and the listener rewrites the text.
        mIndexText.setText("1/" + items.size() + "");
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Preloads the selected page and whichever neighbours exist. The first page loads
                // 0 and 1, the last loads itself and the one before, and others load three; e.g.
                // with 5 items, selecting 4 loads 4 and 3.
                if(position == 0){
                    loadImage(0);
                    loadImage(1);
                }else if(position == items.size() - 1){
                    loadImage(position);
                    loadImage(position - 1);
                }else{
                    loadImage(position);
                    loadImage(position + 1);
                    loadImage(position - 1);
                }
                mIndexText.setText(position + 1 + "/" + items.size());
                // Logs the title of the page being left, since curPosition is only updated at the
                // end of this method.
                DDLog.i("title1:"+items.get(curPosition).getCreateTimeFormatStr());
                tvTitle.setText(items.get(position).getCreateTimeFormatStr());

                curPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        // The listener is already installed, so moving to a non-zero start page also runs its
        // loading. The loads below repeat that work, and loadImage skips views already loaded.
        mViewPager.setCurrentItem(curPosition);
        // Same neighbour rule as onPageSelected. With a single item, curPosition 0 also calls
        // loadImage(1), which the range check in loadImage ignores.
        if(curPosition == 0){
            loadImage(0);
            loadImage(1);
        }else if(curPosition == items.size() - 1){
            loadImage(curPosition);
            loadImage(curPosition - 1);
        }else{
            loadImage(curPosition);
            loadImage(curPosition + 1);
            loadImage(curPosition - 1);
        }
        tvTitle.setText(items.get(curPosition).getCreateTimeFormatStr());
    }

    /**
     * Loads item pos into its prebuilt view at most once per view: out-of-range indices and views
     * that report a loaded image return early. Glide bypasses its memory and disk caches for these
     * files and shows the default picture when loading fails.
     */
    public void loadImage(int pos){
        // neighbours of the first or last page may not exist
        if(pos < 0 || pos >= mViews.size()){
            return;
        }
        PhotoView photoView = mViews.get(pos);
        if(photoView.isImageLoaded()){
            return;
        }
        DDLog.i("load start");
        Glide.with(mContext).load(items.get(pos).getFilePath()).error(R.mipmap.img_picture_default)
                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(mViews.get(pos));
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this makes the pager drop and re-add every
     * visible page.
     */
    public void notifyDataChanged(){
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only moves the pager; if the page changes, onPageSelected then loads the images and updates
     * the title and index.
     */
    public void setCurPosition(int pos){
        curPosition = pos;
        mViewPager.setCurrentItem(curPosition);
    }

    /**
     * Pager adapter over prebuilt views. Pages are never created here, only attached to and
     * detached from the container, so each PhotoView keeps its loaded image after being scrolled
     * away.
     */
    public class ShowImagesAdapter extends PagerAdapter {

        private List<PhotoView> views;
        private List<String> titles;

        public ShowImagesAdapter(List<PhotoView> views, List<String> titles) {
            this.views = views;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, since instantiateItem returns the view as its key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles == null? "" :titles.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Treats every page as changed, so notifyDataSetChanged rebuilds all pages.
            return POSITION_NONE;
        }
    }

    /**
     * Toggles between viewing modes. Dark mode sets a black background and white index text and
     * slides the top bar out; light mode reverses the colours and slides the bar back in.
     */
    private void changeUi(){
        isFullscreen = !isFullscreen;
        layoutMain.setBackgroundResource(isFullscreen ?
                R.color.color_full_black : R.color.color_full_white);
        mIndexText.setTextColor(getContext().getResources().getColor(isFullscreen ?
                R.color.color_full_white : R.color.color_full_black));
        if(!isFullscreen){
            AnimationUtil.transInTop(layoutTop);
        }else{
            AnimationUtil.transOutTop(layoutTop);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_return:
                dismiss();
                break;
            // btn_detail opens the info dialog for the current page.
            case R.id.btn_detail:
                MediaInfoDialog dialog = new MediaInfoDialog(getContext(),items.get(curPosition));
                dialog.show();
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Releases the pages only after the window has been dismissed.
        destroy();
    }

    /**
     * Frees each PhotoView and refreshes the adapter. It then empties the shared page list, so the
     * adapter reports no pages, and clears Glide's memory cache of loaded bitmaps.
     */
    private void destroy(){
        for(View v : mViews){
            if(v instanceof PhotoView){
                ((PhotoView) v).destroy();
            }
        }
        mAdapter.notifyDataSetChanged();
        mViews.clear();
        Glide.get(getContext()).clearMemory();
    }

    /**
     * Callback taking an item index; the dialog only stores the instance passed to its
     * constructor.
     */
    public interface OnImageDetailDialogListener{
        void onItemDeleted(int pos);
    }
}
