/*
 * Runs the camera settings screen for either a USB-attached or a Wi-Fi-connected device, reading
 * and writing the shared GlobalState configs. initView binds views and initData fills the
 * resolution choices, with USB taking precedence over Wi-Fi. Clicks open help or agreement pages,
 * a language picker, a resolution picker that applies the choice to the USB config or sends it to
 * the Wi-Fi device, a channel switch, and a Wi-Fi name/password panel. That panel swaps places
 * with the main table, and isChangeUI lets back close the panel before leaving. The screen
 * registers as a DeviceInfoManager callback for the whole of its life, and onGetInfo shows or
 * hides the channel and Wi-Fi rows.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.DeviceInfoManager;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.exceptions.RequestException;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.JsonParser;
import com.torrelin.baselib.okhttp.RequestClient;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.ExceptionUI;
import com.drasano.idepstech.view.SelectorDialog;
import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class Setting1Activity extends BaseActivity implements View.OnClickListener, OnWifiResponseListener {
    private TextView tvHelp,tvResolution,tvLanguage,tvSwitchChannel,tvWifiSetting,tvAgreement,tvWifiConnect,tvTitle;
    private Button btnReset;
    private EditText editWifiName,editPassword;
    private TableRow trChannel,trWifiConnect;
    /**
     * Supported language names; the picker opens on the index of the current language in this
     * list.
     */
    private List<String>languages = MultiLanguageUtil.getSupportLanguages();
    private TableLayout layoutChangeWifi,layoutMain;
    /**
     * True while the Wi-Fi name/password panel is shown; toBack reads it to decide between closing
     * the panel and finishing.
     */
    private boolean isChangeUI=false;
    /**
     * Stays null unless initData finds a USB config or a Wi-Fi resolution list, and the resolution
     * click does nothing while it is null. In the Wi-Fi case it is the same list object as the
     * global config's.
     */
    private List<String> resolutions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
        // Paired with removeCallback in onDestroy so the manager stops calling a destroyed screen.
        DeviceInfoManager.getInstance().addCallback(this);
    }

    private void initView() {
        tvWifiSetting = findViewById(R.id.tv_wifi_set_title);
        tvTitle = findViewById(R.id.tv_title);
        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(this);
        editWifiName = findViewById(R.id.edit_set_wifi_name);
        editPassword = findViewById(R.id.edit_set_wifi_password);
        trChannel = findViewById(R.id.view_channel_switch);
        // Hidden at start; onGetInfo decides its visibility once device info arrives.
        trChannel.setVisibility(View.GONE);
        trWifiConnect = findViewById(R.id.tb_wifi_connect);
        tvSwitchChannel = findViewById(R.id.tv_switch_channel);
        tvSwitchChannel.setOnClickListener(this);
        layoutChangeWifi = findViewById(R.id.table_change_wifi);
        layoutMain = findViewById(R.id.table_main);
        findViewById(R.id.btn_return).setOnClickListener(this);
        tvHelp = findViewById(R.id.tv_help);
        tvHelp.setOnClickListener(this);
        if(FlavorUtils.isEutto()){
            tvHelp.setVisibility(View.GONE);
        }
        tvResolution = findViewById(R.id.tv_resolution);
        tvLanguage = findViewById(R.id.tv_language);
        tvWifiConnect = findViewById(R.id.tv_wifi_connect);
        tvAgreement = findViewById(R.id.tv_agreement);
        tvAgreement.setOnClickListener(this);
        tvResolution.setOnClickListener(this);
        tvLanguage.setOnClickListener(this);
        tvWifiConnect.setOnClickListener(this);
        String curLanguage = MultiLanguageUtil.getCurLanguage(this);
        tvLanguage.setText(curLanguage);
    }

    private void initData(){
        // An attached USB device takes precedence and the Wi-Fi row is hidden. Each supported size
        // becomes "WxH", e.g. 1280x720, in getSupportSizes order, so a picker index maps straight
        // back to a Size.
        if(GlobalState.isUsbDeviceAttached()){
            trWifiConnect.setVisibility(View.GONE);
            if(GlobalState.usbDeviceConfig!=null){
                int size = GlobalState.usbDeviceConfig.getSupportSizes().size();
                resolutions = new ArrayList<>();
                for(int i=0;i<size;i++){
                    Size s = GlobalState.usbDeviceConfig.getSupportSizes().get(i);
                    resolutions.add(s.width+"x"+s.height);
                }
                Size s = GlobalState.usbDeviceConfig.getCurSize();
                tvResolution.setText(s.width+"x"+s.height);
            }
        }else{
            if(GlobalState.isWifiDeviceConnected){
                // When connected the row is shown and its text ends up as the one-key-reset string
                // set below.
                tvWifiConnect.setText(getResources().getString(R.string.txt_change_password));
                trWifiConnect.setVisibility(View.VISIBLE);
               if(GlobalState.wifiDeviceConfig!=null&&GlobalState.wifiDeviceConfig.wifiSupportResolutionList!=null){
                   resolutions = GlobalState.wifiDeviceConfig.wifiSupportResolutionList;
                   if(GlobalState.wifiDeviceConfig.curWifiResolution!=null){
                       tvResolution.setText(GlobalState.wifiDeviceConfig.curWifiResolution);
                   }
               }
                tvWifiSetting.setText(getResources().getString(R.string.txt_wifi_setting));
                tvWifiConnect.setText(getResources().getString(R.string.txt_one_key_reset));
            }else{
                // With neither device, resolutions stays null, so the resolution picker never
                // opens.
                tvWifiSetting.setText(getResources().getString(R.string.txt_wifi_connect));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through toBack so an open Wi-Fi panel is closed instead of leaving the screen.
        toBack();
    }

    private void returnToCameraActivity(){
        finish();
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_return:
                toBack();
                break;
            case R.id.btn_reset:
                //设置wifi
                String newWifiName = editWifiName.getText().toString().trim();
                String newPassword = editPassword.getText().toString().trim();
                // The name must be 4 to 24 characters after trimming: "cam" (3) is rejected,
                // "camera01" (8) passes; the password is only checked once the name passes.
                if(TextUtils.isEmpty(newWifiName)||newWifiName.length()<4||newWifiName.length()>24){
                    new CommonDialog(this,getResources().getString(R.string.txt_tips),getResources().getString(R.string.txt_wifi_name_error)).show();
                }else{
                    // The password must be exactly 8 characters after trimming, so 7 or 9
                    // characters are rejected.
                    if(TextUtils.isEmpty(newPassword)||newPassword.length()!=8){
                        new CommonDialog(this,getResources().getString(R.string.txt_tips),getResources().getString(R.string.txt_wifi_password_format_error)).show();
                    }else{
                        // changeWifiNameAndPassword closes this dialog in both its response and
                        // failure callbacks.
                        showLoadingDialog();
                        changeWifiNameAndPassword(newWifiName,newPassword);
                    }
                }
                break;
            case R.id.tv_wifi_connect:
                // Only a connected Wi-Fi device gets the rename panel; otherwise
                // ToWifiSettingDialog is shown.
                if(GlobalState.isWifiDeviceConnected){
                    setChangeWifiUI(true);
                }else{
                    new ToWifiSettingDialog(this).show();
                }
                break;
            case R.id.tv_agreement:
                //用户协议
                Intent agreementIntent = new Intent(this, HelpActivity.class);
                // HelpActivity's "type" extra picks the page: 1 here for the agreement, 0 below
                // for help.
                agreementIntent.putExtra("type",1);
                startActivity(agreementIntent);
                break;
            case R.id.tv_help:
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("type",0);
                startActivity(intent);
                break;
            case R.id.tv_language:
                SelectorDialog selectorDialog = new SelectorDialog(this,languages, languages.indexOf(MultiLanguageUtil.getCurLanguage(this)));
                selectorDialog.show();
                selectorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        selectorDialog.getSelectId();
                        String language = selectorDialog.getItemName();
                        // This runs on every dismissal, so the selected name is applied and shown
                        // each time the dialog closes, even when it is unchanged.
                        MultiLanguageUtil.changeLanguage(Setting1Activity.this,language);
                        tvLanguage.setText(language);
                    }
                });
                break;
            case R.id.tv_resolution:
                // Null means no device resolutions were loaded; an empty list also opens nothing.
                if(resolutions==null){
                    return;
                }
                if(resolutions.size()>0){
                    // The picker starts on the entry matching the current label, or on index 0
                    // when the label is not in the list, e.g. an empty label.
                    int select = 0;
                    // Captured before the dialog opens so a failed Wi-Fi request can put this
                    // label back.
                    String curRes = tvResolution.getText().toString();
                    if(resolutions.contains(curRes)){
                        select = resolutions.indexOf(curRes);
                    }
                    SelectorDialog s = new SelectorDialog(this,resolutions,select);
                    s.show();
                    s.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            int selectId = s.getSelectId();
                            String itemName = s.getItemName();
                            DDLog.i("select :"+selectId+","+itemName);
                            //设置分辨率
                            // USB first, as initData lists its sizes (a gone Wi-Fi camera leaves its config).
                            if(GlobalState.wifiDeviceConfig!=null&&!GlobalState.isUsbDeviceAttached()){
                                // Picking the resolution the device already uses sends no request.
                                if(itemName.equals(GlobalState.wifiDeviceConfig.curWifiResolution)){
                                    return;
                                }
                                // The label changes before the device answers; a failed request
                                // puts the previous label back and shows the error.
                                tvResolution.setText(itemName);
                                if(GlobalState.isWifiDeviceConnected){
                                    RequestClient.setResolution(1, itemName, new CallBackUtil() {
                                        @Override
                                        public Object onParseResponse(int id, Call call, Response response) {
                                            try {
                                                String result = response.body().string();
                                                // Code 0 stores both the name and its index, keeping
                                                // them in step. Any other code is wrapped in a
                                                // RequestException and handed to onError, the same
                                                // path a read or parse exception takes.
                                                if(result!=null&& JsonParser.getResultCode(result)==0){
                                                    //成功
                                                    DDLog.i("设置分辨率成功");
                                                    GlobalState.wifiDeviceConfig.setCurWifiResolution(itemName);
                                                    GlobalState.wifiDeviceConfig.curWifiResolutionIndex = selectId;
                                                }else{
                                                    onError(id, call, new RequestException(id, JsonParser.getResultCode(result)));
                                                }
                                            }catch (Exception e){
                                                onError(id, call, e);
                                            }
                                            return null;
                                        }

                                        @Override
                                        public void onFailure(int id, Call call, Exception e) {
                                            // Restores the label captured before the picker
                                            // opened.
                                            tvResolution.setText(curRes);
                                            ExceptionUI.showException(Setting1Activity.this, e);
                                        }

                                        @Override
                                        public void onResponse(int id, Object o) {

                                        }
                                    });
                                }
                            }else{
                                if(GlobalState.isUsbDeviceAttached()){
                                    // selectId indexes getSupportSizes directly because
                                    // resolutions was built in that same order; the label is set
                                    // only after the config is updated.
                                    Size size = GlobalState.usbDeviceConfig.getSupportSizes().get(selectId);
                                    GlobalState.usbDeviceConfig.setCurSize(size);
                                    tvResolution.setText(itemName);
                                    DDLog.i("设置当前size:"+GlobalState.usbDeviceConfig.getCurSize().toString());
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.tv_switch_channel:
                if(GlobalState.wifiDeviceConfig!=null){
                    //切换channel
                    int channel;
                    // The switch flips between two channels 5 apart: below 7 adds 5, otherwise
                    // subtracts 5, e.g. 1→6, 6→11, 11→6, 7→2.
                    if(GlobalState.wifiDeviceConfig.curChannel<7){
                        channel = GlobalState.wifiDeviceConfig.curChannel+5;
                    }else{
                        channel = GlobalState.wifiDeviceConfig.curChannel-5;
                    }
                    RequestClient.setChannel(2, channel, new CallBackUtil() {
                        @Override
                        public Object onParseResponse(int i, Call call, Response response) {
                            try {
                                String result = response.body().string();
                                if(result!=null&& JsonParser.getResultCode(result)==0){
                                    //成功
                                    GlobalState.wifiDeviceConfig.curChannel = channel;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new CommonDialog(Setting1Activity.this,getString(R.string.txt_tips),getString(R.string.txt_setting_channel_success)).show();
                                        }
                                    });
                                }else{
                                    onError(i, call, new RequestException(i, JsonParser.getResultCode(result)));
                                }
                            }catch (Exception e){
                                onError(i, call, e);
                            }
                            return null;
                        }

                        @Override
                        public void onFailure(int i, Call call, Exception e) {
                            ExceptionUI.showException(Setting1Activity.this, e);
                        }

                        @Override
                        public void onResponse(int i, Object o) {

                        }
                    });
                }
                break;
        }
    }

    private void toBack(){
        // With the panel open, back restores the main table; otherwise the screen finishes.
        if(isChangeUI){
            setChangeWifiUI(false);
        }else{
            returnToCameraActivity();
        }
    }

    /**
     * The main table and rename panel are shown one at a time, help and agreement are hidden while
     * the panel is up, and the title and isChangeUI follow the same flag.
     */
    private void setChangeWifiUI(boolean show){
        layoutMain.setVisibility(show?View.GONE:View.VISIBLE);
        layoutChangeWifi.setVisibility(show?View.VISIBLE:View.GONE);
        tvHelp.setVisibility(show?View.GONE:View.VISIBLE);
        tvAgreement.setVisibility(show?View.GONE:View.VISIBLE);
        isChangeUI = show;
        tvTitle.setText(getString(show?R.string.txt_change_wifi_name_password:R.string.txt_related_setting));
    }

    private void changeWifiNameAndPassword(String newWifiName,String newPassword){
        RequestClient.setWifiNameAndPassword(1001, newWifiName, newPassword, new CallBackUtil<Integer>() {

            @Override
            public Integer onParseResponse(int id, Call call, Response response) {
                // Stays -1 if reading the body or parsing "result" throws, so onResponse then
                // treats it as not successful.
                int result = -1;
                try {
                    String res = response.body().string();
                    result = JsonParser.getIntValue(res,"result");
                    DDLog.i("result:"+res);
                }catch(Exception e){
                    DDLog.e("设置密码错误:"+e.getMessage());
                }
                return result;
            }

            @Override
            public void onResponse(int id, Integer res) {
                dismissLoadingDialog();
                // Only 0 shows the success toast and closes the panel; any other value just closes
                // the loading dialog.
                if(res==0){
                    MyToast.showWarn(Setting1Activity.this,getResources().getString(R.string.txt_password_change_success));
                    toBack();
                }
            }

            @Override
            public void onFailure(int id, Call call, Exception e) {
                // Network or request failure closes the dialog and shows the change-failed toast.
                dismissLoadingDialog();
                MyToast.showWarn(Setting1Activity.this,getResources().getString(R.string.txt_password_change_failed));
            }
        });
    }

    @Override
    public void onGetInfo(WifiDeviceConfig config) {
        if(config!=null){
            // Runs only for a non-null config: both rows are hidden when GlobalState.isWMS010() is
            // true and shown otherwise.
            if(GlobalState.isWMS010()){
                trChannel.setVisibility(View.GONE);
                trWifiConnect.setVisibility(View.GONE);
            }else{
                trChannel.setVisibility(View.VISIBLE);
                trWifiConnect.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the addCallback in onCreate.
        DeviceInfoManager.getInstance().removeCallback(this);
    }

}
