/*
 * Runs the account registration screen: the email and password fields each show an inline error
 * hint when focus leaves them with a non-empty value that fails FormatUtil. The register button
 * checks, in order, that a region code has been chosen, that both fields pass their format checks
 * and that the terms are agreed. Only then does it send a RegisterData JSON through
 * RequestClient.register and map the returned code to a toast. The agreement flag is shared by the
 * checkbox click and the terms-screen result, and setCheckedUi keeps the checkbox image and button
 * colour matching it.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.okhttp.RequestClient;
import com.torrelin.baselib.okhttp.data.RegisterData;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.idepstech.listeners.ResultListener;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
    private ImageView cbTerms;
    private Button btnRegister;
    private EditText edtPassword,edtUserName;
    private TextView tvLogin,tvChooseCountry,tvTerm,tvUsernameErrorHint,tvPasswordErrorHint;
    /**
     * -1 means no region chosen, and register stops at the region warning while it stays -1; it
     * changes only in onActivityResult, from the "country_code" extra.
     */
    private int countryCode = -1;
    /**
     * Request codes matched in onActivityResult: 100 for the country chooser result, 101 for the
     * terms screen result.
     */
    private final int REQUEST_CODE_TO_CHOOSE_COUNTRY = 100,REQUEST_CODE_TO_TERM = 101;
    /**
     * Flipped by each cb_terms click or overwritten by the terms screen result; register checks it
     * only after both field formats pass.
     */
    private boolean isTermAgree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setStateBarShow(true);
        cbTerms = findViewById(R.id.cb_terms);
        cbTerms.setOnClickListener(this);
        btnRegister = findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
        tvUsernameErrorHint = findViewById(R.id.tv_username_error_hint);
        tvPasswordErrorHint = findViewById(R.id.tv_password_error_hint);
        edtUserName = findViewById(R.id.edt_username);
        edtUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only on focus loss, so nothing is flagged while typing; an empty
                // field hides the hint instead of flagging it.
                if(!hasFocus){
                    String userName = edtUserName.getText().toString();
                    if(!TextUtils.isEmpty(userName)&&!FormatUtil.isEmail(userName)){
                        tvUsernameErrorHint.setVisibility(View.VISIBLE);
                    }else{
                        // INVISIBLE keeps the hint's layout space, so toggling it does not shift
                        // the fields below.
                        tvUsernameErrorHint.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        edtPassword = findViewById(R.id.edt_password);
        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same rule as the username field, using FormatUtil.isTruePassword: empty hides
                // the hint, non-empty and invalid shows it.
                if(!hasFocus){
                    String password = edtPassword.getText().toString();
                    if(!TextUtils.isEmpty(password)&&!FormatUtil.isTruePassword(password)){
                        tvPasswordErrorHint.setVisibility(View.VISIBLE);
                    }else{
                        tvPasswordErrorHint.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        tvChooseCountry = findViewById(R.id.tv_choose_country);
        tvChooseCountry.setOnClickListener(this);
        tvTerm = findViewById(R.id.tv_terms);
        tvTerm.setOnClickListener(this);
        tvLogin = findViewById(R.id.tv_to_login);
        tvLogin.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cb_terms:
                // Dropping focus first lets the fields' focus listeners refresh their hints before
                // the state changes.
                clearFocus();
                isTermAgree = !isTermAgree;
                setCheckedUi(isTermAgree);
                break;
            case R.id.btn_register:
                // The region check comes before any field check, so with no region chosen the
                // region warning shows even when email and password are also invalid.
                if(countryCode==-1){
                    MyToast.showWarn(this,getResources().getString(R.string.txt_choose_region));
                    return;
                }
                // Values are trimmed here, unlike in the focus listeners, so surrounding spaces do
                // not count against the format checks at this point.
                String userName = edtUserName.getText().toString().trim();
                String password = edtPassword.getText().toString().trim();
                // Formats are checked before the terms flag: a valid email with a bad password
                // gives the account/password toast even when the terms are unchecked.
                if(FormatUtil.isEmail(userName)&&FormatUtil.isTruePassword(password)){
                    if(!isTermAgree){
                        MyToast.showWarn(this,getResources().getString(R.string.txt_agreement_not_checked));
                        return;
                    }
                    // The loading dialog is closed in both callbacks below, on response and on
                    // failure.
                    showLoadingDialog();
                    // The region code becomes a string by concatenation, e.g. 86 becomes "86".
                    RegisterData registerData = new RegisterData(userName,password,"",countryCode+"","","1");
                    RequestClient.register(registerData.getJsonString(), new ResultListener(this) {
                        @Override
                        public void onResponseInMainThread(int reqType, int code) {
                            dismissLoadingDialog();
                            // Only code values 0, 1 and 2 give the user feedback. Any other value
                            // just closes the dialog with no message.
                            switch (code){
                                case 0:
                                    MyToast.showWarn(RegisterActivity.this,getResources().getString(R.string.txt_email_verification_failed));
                                    break;
                                case 2:
                                    MyToast.showWarn(RegisterActivity.this,getResources().getString(R.string.txt_email_already_registered));
                                    break;
                                case 1:
                                    MyToast.showWarn(RegisterActivity.this,getResources().getString(R.string.txt_register_success_pls_login));
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onFailed(int reqType, Exception e) {
                            dismissLoadingDialog();
                            DDLog.i("注册错误:"+e.getMessage());
                        }
                    });
                }else{
                    MyToast.showWarn(this,getResources().getString(R.string.txt_account_or_password_error));
                }
                break;
            case R.id.tv_choose_country:
                clearFocus();
                break;
            case R.id.tv_to_login:
                clearFocus();
                break;
            case R.id.tv_terms:
                clearFocus();
                break;
        }
    }

    /**
     * Clearing focus fires onFocusChange(false) on whichever field had it, which runs that field's
     * validation and updates its hint.
     */
    private void clearFocus(){
        edtUserName.clearFocus();
        edtPassword.clearFocus();
    }

    @Override
    public void viewBeClicked(float x, float y) {
        if(isClickedOutSide(edtUserName,x,y)){
            edtUserName.clearFocus();
        }
        if(isClickedOutSide(edtPassword,x,y)){
            edtPassword.clearFocus();
        }
    }

    /**
     * Only the look changes: the button stays clickable when unchecked, and the agreement itself
     * is enforced in onClick.
     */
    public void setCheckedUi(boolean isChecked){
        cbTerms.setImageResource(isChecked?R.mipmap.img_term_checked:R.mipmap.img_term_uncheck);
        btnRegister.setBackgroundResource(isChecked?R.drawable.bg_corner_solid_gradual:R.drawable.bg_corner_solid_gray);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_TO_CHOOSE_COUNTRY:
                if(resultCode==RESULT_OK){
                    // A result without the extra resets the code to -1, and the label only changes
                    // when a name is present.
                    countryCode = data.getIntExtra("country_code",-1);
                    String countryName = data.getStringExtra("country_name");
                    if(countryName!=null){
                        tvChooseCountry.setText(countryName);
                    }
                }
                break;
            case REQUEST_CODE_TO_TERM:
                if(resultCode==RESULT_OK){
                    // The result replaces any earlier checkbox toggling; a missing extra means not
                    // agreed.
                    isTermAgree = data.getBooleanExtra("isAgree",false);
                    setCheckedUi(isTermAgree);
                }
                break;
            default:
                break;
        }
    }
}
