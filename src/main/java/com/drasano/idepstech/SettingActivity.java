/*
 * Runs a simple settings screen with resolution, Wi-Fi, agreement and help rows; the resolution
 * row is shown only when a USB device is attached at creation. The Wi-Fi row is hidden or shown as
 * the base class reports Wi-Fi connection changes through onWifiConnectStateChanged. Only back and
 * the Wi-Fi row act on click.
 */
package com.drasano.idepstech;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.CommonUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout layoutResolution,layoutWifi,layoutAgreement,layoutHelp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_setting);
        layoutResolution = findViewById(R.id.layout_resolution);
        layoutWifi = findViewById(R.id.layout_wifi);
        layoutAgreement = findViewById(R.id.layout_agreement);
        layoutHelp = findViewById(R.id.layout_help);
        layoutResolution.setOnClickListener(this);
        layoutWifi.setOnClickListener(this);
        layoutAgreement.setOnClickListener(this);
        layoutHelp.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        if(GlobalState.isUsbDeviceAttached()){
            layoutResolution.setVisibility(View.VISIBLE);
        }else{
            layoutResolution.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWifiConnectStateChanged(boolean isConnected) {
        super.onWifiConnectStateChanged(isConnected);
        // Connected hides the Wi-Fi row and disconnected shows it; the parent's handling runs
        // first.
        layoutWifi.setVisibility(isConnected?View.GONE:View.VISIBLE);
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.layout_wifi:
                // Opens the system Wi-Fi settings only while no Wi-Fi device is connected;
                // otherwise the click does nothing.
                if(!GlobalState.isWifiDeviceConnected){
                    CommonUtil.toSystemWifiSetting(this);
                }
                break;
            default:
                break;
        }
    }
}
