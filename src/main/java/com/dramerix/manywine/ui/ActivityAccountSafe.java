/*
 * Resets or changes the password of the signed-in phone number. The user types a locally drawn
 * image captcha, requests an SMS code and enters a new password. A worker thread sends the SMS
 * request, and on success posts a message to a main-thread Handler, which starts a 60-second
 * countdown on the send button. Submit checks the captcha, SMS code and password in that order,
 * then calls resetPasswordAndStore and closes the screen on success. The "model" extra only
 * changes the title.
 */
package com.dramerix.manywine.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.CaptchaManager;
import com.dramerix.manywine.util.StringUtil;

/**
 * 账号安全
 */
public class ActivityAccountSafe extends BaseActivity implements View.OnClickListener {

    private TextView accountTv;
    private EditText imgCodeEt;
    private EditText smsCodeEt;
    private EditText pwdEt;
    private TextView getCodeTv;
    private ImageView captchaImg;
    private Button registerBtn;

    /**
     * Kept in lower case, so the captcha check ignores letter case.
     */
    private String captchaText;

    private SmsCountDown countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_account_safe);

        super.onCreate(savedInstanceState);

        accountTv=findViewById(R.id.account_et);
        accountTv.setText("验证手机："+ UserSession.getUser().phone);
        imgCodeEt=findViewById(R.id.img_verify_code_et);
        smsCodeEt=findViewById(R.id.sms_verify_code_et);
        pwdEt=findViewById(R.id.pwd_et);
        getCodeTv=findViewById(R.id.get_verify_code);
        captchaImg=findViewById(R.id.verify_code_img);
        registerBtn=findViewById(R.id.register);

        getCodeTv.setOnClickListener(this);
        captchaImg.setOnClickListener(this);
        registerBtn.setOnClickListener(this);

        if(getIntent().getIntExtra("model",0) == 1){
            TextView titleTv=findViewById(R.id.title_tv);
            titleTv.setText("修改密码");
        }

        refreshCaptcha();

        // 60000 ms with 1000 ms ticks gives a 60-second lockout, counted down once per second.
        countDownTimer =new SmsCountDown(60000,1000);
    }

    protected class SmsCountDown extends CountDownTimer {

        public SmsCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture,countDownInterval);
        }

        @Override
        public void onFinish() {
            if(getCodeTv != null){
                getCodeTv.setEnabled(true);
                getCodeTv.setText("发送验证码");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(getCodeTv != null) {
                getCodeTv.setEnabled(false);
                getCodeTv.setText("重新发送(" + millisUntilFinished / 1000 + ")");
            }
        }
    }

    /**
     * Created while the activity is constructed, so the handler runs on the main thread. That lets
     * the worker in sendSmsCode start the countdown through it instead of touching the timer
     * directly.
     */
    private Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == 1){
                countDownTimer.start();
            }
        }
    };

    private void sendSmsCode(final String type) {
        // The code is always sent to the session user's phone. The type comes from the caller, "2"
        // from onClick.
        final String phone = UserSession.getUser().phone;

        if(!NetworkUtil.isNetworkAvailable()){
            Toast.makeText(this,"网络异常",Toast.LENGTH_SHORT).show();
            return;
        }

        ManyWineApp.getInstance().executor.execute(new Runnable() {

            public void run() {
                ReqResult reqResult = BuyerApi.getInstance().sendVerifyCode(phone,type);
                // The countdown starts only after the server accepts the request. A failed send
                // leaves the button enabled for a retry.
                if (!"0".equals(reqResult.code)) {
                    sendToast(reqResult.message);
                    return;
                }else{
                    messageHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    private void refreshCaptcha(){
        // The bitmap is drawn from the code in its original case before the stored copy is
        // lower-cased, e.g. image "aB3k" is stored as "ab3k" and typed "AB3K" also matches.
        captchaText= CaptchaManager.getInstance().generateCode();
        Bitmap bitmap=CaptchaManager.getInstance().createImage(captchaText);
        if(!StringUtil.isBlank(captchaText)){
            captchaText=captchaText.toLowerCase();
        }
        captchaImg.setImageBitmap(bitmap);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which gets both an inline error
     * and a toast. Passing checks clear any earlier error on that field.
     */
    private boolean validateInput(){
        String imgCode= imgCodeEt.getText().toString();
        if(imgCode!=null) {
            imgCode = imgCode.toLowerCase();
        }
        String errMsg=null;
        if(!StringUtil.isEqual(captchaText,imgCode)){
            errMsg="图形验证码错误";
            imgCodeEt.setError(Html.fromHtml("<font color='#F19000'>"+errMsg+"</font>"));
            Toast.makeText(this,errMsg,Toast.LENGTH_SHORT).show();
            return false;
        }else{
            imgCodeEt.setError(null);
        }

        if(StringUtil.isBlank(smsCodeEt.getText().toString())){
            errMsg="短信验证码不能为空";
            smsCodeEt.setError(Html.fromHtml("<font color='#F19000'>"+errMsg+"</font>"));

            Toast.makeText(this,errMsg,Toast.LENGTH_SHORT).show();
            return false;
        }else{
            smsCodeEt.setError(null);
        }

        // checkPassword returns an error message, or a blank value when the password is
        // acceptable.
        errMsg= NetworkUtil.checkPassword(pwdEt.getText().toString());
        if(!StringUtil.isBlank(errMsg)){
            pwdEt.setError(Html.fromHtml("<font color='#F19000'>"+errMsg+"</font>"));

            Toast.makeText(this,errMsg,Toast.LENGTH_SHORT).show();
            return false;
        }else{
            pwdEt.setError(null);
        }

        return true;
    }

    private void resetPassword(){
        if(!NetworkUtil.isNetworkAvailable()){
            Toast.makeText(this,"网络异常",Toast.LENGTH_SHORT).show();
            return;
        }

        sendLoadingMessage(true, "", true);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {

                String loginName= UserSession.getUser().phone;
                // Password and SMS code are read from the fields when the worker runs, not when
                // the button was pressed.
                String newPwd=pwdEt.getText().toString();
                String verifyCode=smsCodeEt.getText().toString();

                ReqResult reqResult= BuyerApi.getInstance().resetPasswordAndStore(loginName,newPwd,verifyCode);
                // The loading indicator is hidden before the result is checked, so it closes on
                // both outcomes.
                sendLoadingMessage(false, "", true);
                if("0".equals(reqResult.code)){
                    finish();
                }else{
                    sendToast(reqResult.message);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_verify_code:
                sendSmsCode("2");
                return;

            case R.id.verify_code_img:
                // A new captcha replaces the stored text, so a code typed for the previous image
                // no longer matches.
                refreshCaptcha();
                break;

            case R.id.register:

                if(!validateInput()){
                    return;
                }

                resetPassword();
                break;
        }
    }
}
