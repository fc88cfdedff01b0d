package com.drasano.idepstech;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.ImagesDetailDialog;

import java.util.ArrayList;

/**
 * Full-screen picture viewer over FileManager's picture list, opened at extra "position". The
 * pager itself is ImagesDetailDialog; closing it closes this screen.
 */
public class PhotoViewerLandscapeActivity extends BaseActivity {

    protected RelativeLayout layoutTop;
    private ImagesDetailDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        final ArrayList<BaseFile> pictures = FileManager.getInstance().getPictureList();
        if (pictures.isEmpty()) {
            // Subclasses pad layoutTop after super.onCreate, so it must not stay null.
            layoutTop = new RelativeLayout(this);
            finish();
            return;
        }
        // Clamps the extra into the list. With 5 pictures, 9 opens index 4 and -1 opens index 0.
        int position = Math.max(0, Math.min(getIntent().getIntExtra("position", 0), pictures.size() - 1));
        dialog = new ImagesDetailDialog(this, pictures, position, new ImagesDetailDialog.OnImageDetailDialogListener() {
            @Override
            public void onItemDeleted(int pos) {
            }
        });
        // layoutTop is the dialog's own top bar, so subclass padding applies inside the pager.
        layoutTop = dialog.findViewById(R.id.layout_top);
        // Closing the pager in any way also ends the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // dialog stays null when onCreate finished early on an empty list.
        if (dialog != null && dialog.isShowing()) {
            // Not finish() again: on a configuration change the recreated screen shares this
            // one's record.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
