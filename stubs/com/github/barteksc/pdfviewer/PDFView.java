// Stand-in for the android-pdf-viewer library's PDFView. Its renderer (a native PDF library) can't
// be had here, so no PDF content is rendered: the view opens the asset, counts the document's
// pages (its "/Type /Page" objects; the page tree is not parsed) and draws a white page with the
// document's name and "page n / count".
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    // "/Type /Page" but not "/Type /Pages".
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final float PAGE_RATIO = 1.414f;  // A4 height / width

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String documentName;
    private boolean failed;
    private int page;
    private int pageCount;
    private int spacingPx;
    private FitPolicy fitPolicy = FitPolicy.WIDTH;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public void recycle() {
        documentName = null;
        pageCount = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        if (documentName == null) return;
        float availW = getWidth() - 2f * spacingPx;
        float availH = getHeight() - 2f * spacingPx;
        float pageW = fitPolicy == FitPolicy.HEIGHT ? availH / PAGE_RATIO
                : fitPolicy == FitPolicy.BOTH ? Math.min(availW, availH / PAGE_RATIO) : availW;
        float left = (getWidth() - pageW) / 2f;
        float bottom = spacingPx + pageW * PAGE_RATIO;
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, spacingPx, left + pageW, bottom, paint);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        float y = (spacingPx + Math.min(bottom, getHeight())) / 2f;
        canvas.drawText(documentName, getWidth() / 2f, y, paint);
        canvas.drawText(failed ? "cannot be opened" : "page " + (page + 1) + " / " + pageCount,
                getWidth() / 2f, y + paint.getTextSize() * 1.5f, paint);
    }

    private static int countPages(String text) {
        int count = 0;
        Matcher m = PAGE_OBJECT.matcher(text);
        while (m.find()) count++;
        return count;
    }

    public class Configurator {
        private final String assetName;
        private int defaultPage;
        private int spacingDp;
        private FitPolicy policy = FitPolicy.WIDTH;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;
        private OnPageErrorListener onPageError;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            onPageError = listener;
            return this;
        }

        /** No scroll handle is drawn; the argument is ignored. */
        public Configurator scrollHandle(Object handle) {
            return this;
        }

        public Configurator spacing(int dp) {
            spacingDp = dp;
            return this;
        }

        /** No content is rendered, so there are no annotations to render either. */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            this.policy = policy;
            return this;
        }

        /** Reads the asset on the calling thread and reports the page count or the error. */
        public void load() {
            documentName = assetName;
            spacingPx = (int) (spacingDp * getResources().getDisplayMetrics().density);
            fitPolicy = policy;
            IOException error = null;
            int count = 0;
            try {
                InputStream in = getContext().getAssets().open(assetName);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                in.close();
                count = countPages(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                error = e;
            }
            failed = error != null;
            pageCount = count;
            page = Math.max(0, Math.min(defaultPage, count - 1));
            invalidate();
            if (error != null) {
                if (onPageError != null) onPageError.onPageError(0, error);
                return;
            }
            if (onLoad != null) onLoad.loadComplete(count);
            if (onPageChange != null) onPageChange.onPageChanged(page, count);
        }
    }
}
