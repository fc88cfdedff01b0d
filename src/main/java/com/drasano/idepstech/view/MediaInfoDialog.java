/*
 * Bottom-anchored sheet that fills in the name, date, relative path and size of one file, then a
 * section that depends on its media type. Video rows take resolution, duration and bit rate from
 * the file's stored metadata. Photo rows measure the image itself and hide the video-only rows.
 * The width depends on screen orientation.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.R;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.interfaces.AbsDialog;

import notchtools.geek.com.notchtools.NotchTools;

public class MediaInfoDialog extends AbsDialog {

    public MediaInfoDialog(Context context, BaseFile item){
        super(context, R.layout.view_dialog_media_info,R.style.ImageDetailDialog);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);

        int orientation = context.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Landscape width is three fifths of the stored screen width, with the multiplication
            // done first; 2000 gives 2000*3 = 6000, then /5 = 1200 pixels. Portrait fills the
            // width.
            setSize(GlobalState.screenWidth * 3/5, ViewGroup.LayoutParams.WRAP_CONTENT);
        }else{
            setSize(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Anchors the window to the bottom of the screen.
        getWindow().setGravity(Gravity.BOTTOM);

        int mediaType = item.getMediaType();
        TextView textView = findViewById(R.id.tv_name);
        textView.setText(item.getFileName());
        textView = findViewById(R.id.tv_date);
        textView.setText(item.getCreateTimeFormatStr());
        textView = findViewById(R.id.tv_path);
        // A null relative path is passed on as an empty string.
        textView.setText(null == item.getRelativePath() ? "" : item.getRelativePath());
        textView = findViewById(R.id.tv_size);
        textView.setText(item.getSizeFormatStr());

        TextView tvResolution = findViewById(R.id.tv_resolution);
        TextView tvInfo = findViewById(R.id.tv_info);
        // media type 1 is video, 2 is photo
        if(mediaType == 1){
            tvInfo.setText(context.getResources().getString(R.string.txt_video_info));
            // Video resolution comes from the item's stored width and height, e.g. 1920 and 1080
            // give 1920x1080. The bit rate is shown with a kbps suffix.
            tvResolution.setText(""+item.getWidth()+"x"+item.getHeight());
            TextView bitRateView = findViewById(R.id.tv_bitrate);
            TextView durView = findViewById(R.id.tv_duration);
            durView.setText(item.getDurationFormatStr());
            bitRateView.setText(item.getBitRate()+"kbps");
        }else if(mediaType == 2){
            tvInfo.setText(context.getResources().getString(R.string.txt_photo_info));
            // Photo size is read by decoding the whole file; a file that is gone or can't be
            // decoded leaves the row empty. Duration and bit rate rows are hidden for photos.
            // Other media types keep the layout defaults.
            Bitmap bitmap = BitmapFactory.decodeFile(item.getFilePath());
            if(bitmap != null){
                tvResolution.setText(""+bitmap.getWidth()+"x"+bitmap.getHeight());
            }
            LinearLayout layoutDur = findViewById(R.id.layout_duration);
            LinearLayout layoutBitRate = findViewById(R.id.layout_bit_rate);
            layoutDur.setVisibility(View.GONE);
            layoutBitRate.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initView(Context context){

        // Only the cancel button is wired here, and it closes the sheet.
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
