/*
 * Shows the enter screen, whose enter-device button opens PreviewActivity; language, keyboard and
 * camera-event handling come from BaseActivity.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class EnterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter);
        findViewById(R.id.btn_enter_device).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext(), PreviewActivity.class));
            }
        });
    }
}
