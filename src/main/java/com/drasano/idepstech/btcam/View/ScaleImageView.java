/*
 * Shows one bitmap at a time through a scale matrix. setScaleBitmap stores the picture and, for
 * the first one, records its size and builds the matrix via setScaleSize. The next onDraw paints
 * the picture and then frees it. The first view and picture sizes fix a base scale that later
 * setScaleSize calls multiply.
 */
package com.drasano.idepstech.btcam.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class ScaleImageView extends AppCompatImageView {

    private Matrix mMatrix = null;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Base scale: view height divided by first picture height; every requested scale is multiplied
     * by it.
     */
    private float mOldScale = 1.0f;
    private int mOldPictureWidth = 0;
    private int mOldPictureHeight = 0;
    private Bitmap mBitmap;

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);

        setScaleType(ImageView.ScaleType.MATRIX);

        mMatrix = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // 绘制后立即回收该图片
            canvas.drawBitmap(mBitmap, mMatrix, null);
            // The view owns the bitmap. After one draw it is recycled, so later redraws show
            // nothing until a new bitmap is set.
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDraw(canvas);
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
    }

    /**
     * 设置图片的大小
     * 每次获得一个新图片的时候，都要更新变换矩阵，给予旧的设置。
     */
    public void setScaleSize(float scale) {
        //获得屏幕宽高，设置缩放范围
        WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = w.getDefaultDisplay().getWidth();
        mScreenHeight = w.getDefaultDisplay().getHeight();
        // Repeats on every call while getWidth() returns 0, as before layout. A picture height of
        // 0 gives an infinite float scale rather than an exception.
        if (mWidth == 0) {
            mWidth = getWidth();
            mHeight = getHeight();
            mOldScale = ((float) mHeight) / ((float) mOldPictureHeight);
        }
        scale *= mOldScale;
        // Example: view height 1080 and picture 1280x720 give a base of 1.5, so scale 2 becomes
        // 3.0. On a 1920-wide screen, tranX = 960 - 640*3.0 = -960. The halvings are integer
        // divisions.
        float tranX = mScreenWidth / 2 - mOldPictureWidth / 2 * scale;
        float tranY = mScreenHeight / 2 - mOldPictureHeight / 2 * scale;
        mMatrix.setScale(scale, scale, -tranX, tranY);
    }

    /**
     * 设置要显示的图片
     */
    public void setScaleBitmap(Bitmap picture) {
        mBitmap = picture;
        // Only the first picture sets the reference size; later pictures reuse the existing
        // matrix.
        if (mWidth == 0) {
            mOldPictureWidth = picture.getWidth();
            mOldPictureHeight = picture.getHeight();
            setScaleSize(1.0f);
        }
        invalidate();
    }
}
