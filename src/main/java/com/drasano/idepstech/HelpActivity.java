/*
 * Shows a bundled PDF full screen. It shows the help manual when the "type" extra is 0 or missing,
 * otherwise an agreement chosen by FlavorUtils.isEutto(). Each document is picked in Chinese or
 * English from MultiLanguageUtil. onCreate reads the extra and wires the return button before
 * loadPdf opens the asset, and onDestroy recycles the view.
 */
package com.drasano.idepstech;

import android.os.Bundle;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.MultiLanguageUtil;

public class HelpActivity extends BaseActivity {
    private PDFView pdfView;
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setStateBarShow(false);
        type = getIntent().getIntExtra("type", 0);
        pdfView = findViewById(R.id.pdfView);
        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadPdf();
    }

    private void loadPdf() {
        boolean isCh = MultiLanguageUtil.isChinese(this);
        String assetName = "";
        // Any type other than 0 selects an agreement. For example, type 2 with isEutto() false and
        // a non-Chinese locale picks the second pair's English file.
        if (type == 0) {
            assetName = isCh ? "help_chinese.pdf" : "help_english.pdf";
        } else {
            assetName = FlavorUtils.isEutto() ? isCh ? "eutto_agreement_ch.pdf" : "eutto_agreement_en.pdf" :
                    isCh ? "depstech_agreement_ch.pdf" : "depstech_agreement_en.pdf";
        }
        // Opens at the first page with no scroll handle and 10 dp between pages, renders
        // annotations, and scales each page to the view width. The page-change, load and error
        // callbacks do nothing.
        pdfView.fromAsset(assetName)
                .defaultPage(0)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {

                    }
                })
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {

                    }
                })
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable t) {

                    }
                })
                .scrollHandle(null)
                .spacing(10) // in dp
                .enableAnnotationRendering(true)//是否显示表单等等
                .pageFitPolicy(FitPolicy.WIDTH)
                .load();
    }

    @Override
    protected void onDestroy() {
        // Recycled before super.onDestroy to release the PDFView's rendering resources while the
        // view is still attached.
        pdfView.recycle();
        super.onDestroy();
    }
}
