/*
 * Runs four account flows on one screen, chosen by the integer extra "model": new registration,
 * forgotten-password reset, binding an open id to a phone account, and password change. onCreate
 * reads the extras, finds the views and shows or hides layouts for the mode. Clicks go through
 * onClick, which validates the form and hands the matching BuyerApi call to the app executor.
 * Background work reports back through the inherited sendLoadingMessage and sendToast, and through
 * messageHandler, which handles the account-existence result (what 0) and starts the resend
 * countdown after an SMS was sent (what 1). The mode field and the locally generated captchaCode
 * are state that several methods read.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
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

import com.dramerix.manywine.AppManager;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.BuyerReq;
import com.dramerix.manywine.model.CustomService;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.CaptchaManager;
import com.dramerix.manywine.util.StringUtil;

/*
 * 类描述： 注册
 */
public class ActivityRegister extends BaseActivity implements View.OnClickListener {

    private EditText accountEt, imgVerifyCodeEt, smsVerifyCodeEt, staffNumberEt;
    private EditText pwdEt;
    private TextView getVerifyCodeTv, titleTv, currentAccountTv;
    private ImageView verifyCodeImg;
    private View protocolLy, imgVerifyCodeLy, smsVerifyCodeLy, staffNumberLy, mobileLy,bindTipLy;
    private Button registerBtn;
    /**
     * Created at the end of onCreate with a 60-second span; only messageHandler starts it, on a
     * what 1 message.
     */
    private VerifyCodeTimer verifyTimer;
    /**
     * Read from the "model" extra, defaulting to 0; a value outside 0 to 3 skips every mode branch
     * in onCreate and onClick.
     */
    private int mode = 0;// 0:注册 1：忘记密码 2：微信绑定 3:修改密码
    /**
     * Generated on the device by loadCaptcha and compared in validateRegisterForm; each reload
     * replaces it, so text copied from an earlier image no longer passes.
     */
    private String captchaCode;// 图形验证码
    /**
     * Taken from the "open_id" extra and sent only by doBindAccount; it stays null when the extra
     * is absent.
     */
    private String openId;
    /**
     * Both are toggled in bind mode by the account check result; bindStaffLy is looked up by the
     * same id as staffNumberLy, so they are the same view.
     */
    private View inputPwdLy, bindStaffLy;

    /**
     * 验证码倒计时
     */
    protected class VerifyCodeTimer extends CountDownTimer {
        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The timer can outlive view setup, so each callback guards against a missing view
            // before touching it.
            if (getVerifyCodeTv != null) {
                getVerifyCodeTv.setEnabled(true);
                getVerifyCodeTv.setText(getResources().getString(R.string.get_verify_code));
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (getVerifyCodeTv != null) {
                getVerifyCodeTv.setEnabled(false);
                // Integer division floors the remaining time, so with 59,500 ms left the label
                // reads 59; the view stays disabled until onFinish re-enables it.
                getVerifyCodeTv.setText("重新发送("+millisUntilFinished / 1000+")");
            }
        }
    }


    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_verify_code:// 获取验证码
                // SMS type "1" is used for registration and "2" for modes 1 and 3; bind mode sends
                // nothing here directly, because checkAccount's result later decides between type
                // "3" and "1".
                String type = "1";
                if(mode == 2){
                    // 检查账号
                    checkAccount();
                }else{
                    if (mode == 1 || mode == 3) {
                        type = "2";
                    }
                    sendVerifyCode(type);
                }
                break;
            case R.id.verify_code_img:// 获取图形验证码
                loadCaptcha();
                break;
            case R.id.protocol_ly:
                ActivitySimpleWebview.start(this, ApiConfig.SERVER + "agreementuse");
                break;
            case R.id.customer_service:// 联系客服
                CustomService cs = CustomService.getInstance();
                // Fallback number used when no CustomService instance exists or its phone is
                // blank.
                String phone = "400-000-0000";
                if (cs != null && !StringUtil.isBlank(cs.getCustomServicePhone())) {
                    phone = cs.getCustomServicePhone();
                }
                showCallDialog(phone);
                break;
            case R.id.login_ly:// login
                startActivity(new Intent(this, ActivityLogin.class));
                finish();
                break;
            case R.id.register:
                // Modes 0, 1 and 3 validate locally first and stop on the first failing field;
                // bind mode calls doBindAccount with no local form check.
                if (mode == 0) {
                    if (validateRegisterForm()) {
                        doRegister();
                    }
                } else if (mode == 1 || mode == 3) {
                    if (validateResetForm()) {
                        doResetPassword();
                    }
                } else if (mode == 2) {
                    doBindAccount();
                }
                break;
            default:
                break;
        }
    }


    // 执行绑定操作
    private void doBindAccount() {
        // The network check and the loading dialog run on the UI thread before any work is queued,
        // so a missing network only shows a toast.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(ActivityRegister.this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        sendLoadingMessage(true, "绑定中...", true);
        // The blocking BuyerApi call runs on the app executor; the field values are read inside
        // the task, so they reflect the form as it is when the task starts.
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                // 获取页面信息
                String account = accountEt.getText().toString();// 账号
                String pwd = pwdEt.getText().toString();// 密码
                String verifyCode = smsVerifyCodeEt.getText().toString();
                String staffNumber = staffNumberEt.getText().toString();
                BuyerReq buyerReq = new BuyerReq();
                buyerReq.setWechatOpenId(openId);
                buyerReq.setPassword(pwd);
                buyerReq.setUserName(account);
                buyerReq.setVerifyCode(verifyCode);
                buyerReq.setStaffUserPhone(staffNumber);
                // The request carries the open id together with account, password, SMS code and
                // staff phone, with bind type 2.
                buyerReq.setBindType(2);
                // 执行绑定逻辑
                ReqResult result = BuyerApi.getInstance().bindAccount(buyerReq);
                // 取消进度加载框
                sendLoadingMessage(false, "绑定中...", true);
                // 显示消息
                if ("0".equals(result.code)) {
                    Intent intent = new Intent(ActivityRegister.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    // After opening the main screen and finishing this one, every other tracked
                    // activity except MainActivity is closed.
                    AppManager.getInstance().finishAllExcept(MainActivity.class);
                } else {
                    sendToast(result.message);
                }
            }
        });
    }

    // 执行注册操作
    private void doRegister() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(ActivityRegister.this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        sendLoadingMessage(true, "注册中...", true);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                // 获取页面信息
                String account = accountEt.getText().toString();// 账号
                String pwd = pwdEt.getText().toString();// 密码
                String verifyCode = smsVerifyCodeEt.getText().toString();
                String staffNumber = staffNumberEt.getText().toString();
                // 执行注册逻辑
                ReqResult result = BuyerApi.getInstance().register(account, pwd, staffNumber, verifyCode);
                // 取消进度加载框
                sendLoadingMessage(false, "注册中...", true);
                // 显示消息
                if ("0".equals(result.code)) {
                    Intent intent = new Intent(ActivityRegister.this, MainActivity.class);
                    startActivity(intent);
                    // On success the main screen opens and AppManager closes every tracked
                    // activity other than MainActivity.
                    AppManager.getInstance().finishAllExcept(MainActivity.class);
                } else {
                    sendToast(result.message);
                }
            }
        });
    }

    // 重置密码
    private void doResetPassword() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(ActivityRegister.this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        sendLoadingMessage(true, "重置密码中...", true);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                // 获取页面信息
                String account = accountEt.getText().toString();// 账号
                String pwd = pwdEt.getText().toString();// 密码
                String verifyCode = smsVerifyCodeEt.getText().toString();
                // 执行重置密码逻辑
                ReqResult result = BuyerApi.getInstance().resetPassword(account, pwd, verifyCode);
                // 取消进度加载框
                sendLoadingMessage(false, "重置密码中...", true);
                // 显示消息
                if ("0".equals(result.code)) {
                    Intent intent = new Intent(ActivityRegister.this, ActivityLogin.class);
                    startActivity(intent);
                    finish();
                    // Besides finishing, the activity is also removed from AppManager after the
                    // login screen is started.
                    AppManager.getInstance().removeActivity(ActivityRegister.this);
                } else {
                    sendToast(result.message);
                }
            }
        });
    }

    // 重置密码：短信验证码、密码，表单验证
    private boolean validateResetForm() {
        // 短信验证码
        String text = "";
        // Only the SMS code and password are checked here; each failure marks the field with a
        // coloured error and shows the same text as a toast.
        String smsVerifyCode = smsVerifyCodeEt.getText().toString();
        if (!StringUtil.isBlank(smsVerifyCode)) {
            smsVerifyCodeEt.setError(null);
        } else {
            smsVerifyCodeEt.setError(Html.fromHtml("<font color='#F19000'>短信验证码不能为空</font>"));
            text = "短信验证码不能为空";
            Toast.makeText(ActivityRegister.this, text, Toast.LENGTH_SHORT).show();
            return false;
        }
        // 密码
        text = NetworkUtil.checkPassword(pwdEt.getText().toString());
        if (!StringUtil.isBlank(text)) {
            pwdEt.setError(Html.fromHtml("<font color='#F19000'>" + text + "</font>"));
            Toast.makeText(ActivityRegister.this, text, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            pwdEt.setError(null);
        }
        return true;
    }

    // 注册：手机号、图形验证码、短信验证码、密码，入表单验证
    private boolean validateRegisterForm() {
        // Checks run in order: phone, password, captcha, SMS code, staff number; the first failure
        // returns false and later fields keep their previous error state.
        String text = "";
        // 手机号
        boolean isPhoneNumber = StringUtil.isPhoneNumber(accountEt.getText().toString());
        if (isPhoneNumber) {
            accountEt.setError(null);
        } else {
            accountEt.setError(Html.fromHtml("<font color='#F19000'>手机号错误</font>"));
            Toast.makeText(ActivityRegister.this, "手机号错误", Toast.LENGTH_SHORT).show();
            return false;
        }
        // 密码
        text = NetworkUtil.checkPassword(pwdEt.getText().toString());
        if (!StringUtil.isBlank(text)) {
            pwdEt.setError(Html.fromHtml("<font color='#F19000'>" + text + "</font>"));
            Toast.makeText(ActivityRegister.this, text, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            pwdEt.setError(null);
        }
        // 图形验证码
        String captcha = imgVerifyCodeEt.getText().toString();
        // Null guards keep toLowerCase from throwing; both sides are lowercased, so typing "ab3d"
        // matches a generated "AB3D".
        captcha = captcha == null ? "" : captcha;
        captchaCode = captchaCode == null ? "" : captchaCode;
        if (StringUtil.isEqual(captchaCode.toLowerCase(), captcha.toLowerCase())) {
            imgVerifyCodeEt.setError(null);
        } else {
            imgVerifyCodeEt.setError(Html.fromHtml("<font color='#F19000'>图形验证码错误</font>"));
            Toast.makeText(ActivityRegister.this, "图形验证码错误", Toast.LENGTH_SHORT).show();
            return false;
        }
        // 短信验证码
        String smsVerifyCode = smsVerifyCodeEt.getText().toString();
        if (!StringUtil.isBlank(smsVerifyCode)) {
            smsVerifyCodeEt.setError(null);
        } else {
            smsVerifyCodeEt.setError(Html.fromHtml("<font color='#F19000'>短信验证码不能为空</font>"));
            Toast.makeText(ActivityRegister.this, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        // 员工号
        String staffNumber = staffNumberEt.getText().toString();
        // The staff number is optional: "" and "1024" pass, while "12a" fails.
        if (StringUtil.isBlank(staffNumber) || StringUtil.isPositiveInteger(staffNumber)) {
            staffNumberEt.setError(null);
        } else {
            Toast.makeText(ActivityRegister.this, "员工号格式错误", Toast.LENGTH_SHORT).show();
            staffNumberEt.setError(Html.fromHtml("<font color='#F19000'>员工号格式错误</font>"));
            return false;
        }
        return true;
    }

    // 载入图形验证码
    private void loadCaptcha() {
        // The code text and its image come from the same CaptchaManager call pair, so the bitmap
        // always shows the code that validation will compare against.
        captchaCode = CaptchaManager.getInstance().generateCode();
        Bitmap bitmap = CaptchaManager.getInstance().createImage(captchaCode);
        verifyCodeImg.setImageBitmap(bitmap);
    }

    /**
     * Created while the activity is constructed, so handleMessage runs on the main thread and may
     * touch views and start the timer.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 carries the ReqResult posted by checkAccount; a null result is ignored.
            if (msg.what == 0) {
                ReqResult result = (ReqResult) msg.obj;
                if(result!=null){
                    if ("0".equals(result.code)) {
                        String value = result.data;
                        // A data value of "1" means the account exists; in mode 0 that flags the
                        // field, and a successful check for any other value clears the error.
                        if (mode == 0) {
                            if ("1".equals(value)) {
                                accountEt.setError(Html.fromHtml("<font color='#F19000'>账号已存在</font>"));
                                Toast.makeText(ActivityRegister.this, "账号已存在", Toast.LENGTH_SHORT).show();
                            } else {
                                accountEt.setError(null);
                            }
                        } else if (mode == 2) {
                            //账号已存在,无需输入密码
                            if ("1".equals(value)) {
                                // 发送短信验证码，无需输入密码
                                sendVerifyCode("3");
                                // An existing account binds with SMS type "3" and needs neither a
                                // password nor a staff number, so both inputs are hidden.
                                inputPwdLy.setVisibility(View.GONE);
                                bindStaffLy.setVisibility(View.GONE);
                            } else {
                                //账号不存在 在发送短信验证码 ，需要输入密码
                                // 发送短信验证码
                                sendVerifyCode("1");
                                // A new account gets SMS type "1" and must enter a password and
                                // staff number, so both inputs are shown again.
                                inputPwdLy.setVisibility(View.VISIBLE);
                                bindStaffLy.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        sendToast(result.message);
                    }
                }
            } else if (msg.what == 1) {
                // 短信发送成功
                verifyTimer.start();
            }
        }
    };


    // 发送验证码
    private void sendVerifyCode(final String type) {
        // 本地效验
        String phoneNum = "";
        // Mode 3 hides the mobile input, so the number comes from the session rather than the
        // field.
        if(mode == 3){
            UserSession session = UserSession.getInstance();
            phoneNum = session.phone;
        }else{
            phoneNum = accountEt.getText().toString();
        }
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(ActivityRegister.this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        // The number is checked locally before any request; on failure the error is set on
        // accountEt even in mode 3, where that field's layout is hidden.
        if (!StringUtil.isPhoneNumber(phoneNum)) {
            Toast.makeText(ActivityRegister.this, "手机号输入错误!", Toast.LENGTH_SHORT).show();
            accountEt.setError(Html.fromHtml("<font color='#F19000'>手机号错误</font>"));
            return;
        } else {
            accountEt.setError(null);
        }
        // A final copy is needed because the anonymous Runnable can only capture effectively final
        // locals.
        final String phoneNumStr = phoneNum;
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = BuyerApi.getInstance().sendVerifyCode(phoneNumStr, type);
                // A failure shows the server message from the background thread; success posts
                // what 1 so the timer starts on the main thread.
                if (!"0".equals(result.code)) {
                    sendToast(result.message);
                } else {
                    messageHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    // 检查账号
    private void checkAccount() {
        // Returns silently, without a toast, when the network is down or the account is blank; in
        // bind mode that means tapping the send button does nothing.
        final String account = accountEt.getText().toString();
        if (!NetworkUtil.isNetworkAvailable()){
            return;
        }
        if (StringUtil.isBlank(account)) return;
        // The loading dialog is shown with no text and hidden again after the result is posted.
        sendLoadingMessage(true, "", false);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = BuyerApi.getInstance().checkAccountExist(account);
                // Any earlier pending result is dropped first, so after quick repeated checks only
                // the latest result is handled, delivered after a 100 ms delay.
                messageHandler.removeMessages(0);
                Message accountMsg = messageHandler.obtainMessage(0);
                accountMsg.obj = result;
                messageHandler.sendMessageDelayed(accountMsg, 100);
                sendLoadingMessage(false, "", false);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views already exist when the base
        // class's onCreate runs.
        setContentView(R.layout.activity_register);
        super.onCreate(savedInstanceState);

        // The extra key is "model"; a missing extra yields registration mode.
        mode = getIntent().getIntExtra("model", 0);
        // 显示返回按钮
        if (getIntent().getIntExtra("show_back", 0) == 1) {
            findViewById(R.id.back).setVisibility(View.VISIBLE);
        }
        // 微信openId
        openId = getIntent().getStringExtra("open_id");
        // 标题
        titleTv = (TextView) findViewById(R.id.title_tv);
        // 账号
        accountEt = (EditText) findViewById(R.id.account_et);
        // 图形验证码
        imgVerifyCodeEt = (EditText) findViewById(R.id.img_verify_code_et);
        // 短信验证码
        smsVerifyCodeEt = (EditText) findViewById(R.id.sms_verify_code_et);
        // 输入密码布局
        inputPwdLy = findViewById(R.id.input_pwd_ly);
        // 密码
        pwdEt = (EditText) findViewById(R.id.pwd_et);
        // 员工号
        staffNumberEt = (EditText) findViewById(R.id.staff_number);
        // 发送验证码
        getVerifyCodeTv = (TextView) findViewById(R.id.get_verify_code);
        // 图形验证码图片
        verifyCodeImg = (ImageView) findViewById(R.id.verify_code_img);
        // 协议
        protocolLy = findViewById(R.id.protocol_ly);
        // 图形验证码输入布局
        imgVerifyCodeLy = findViewById(R.id.img_verify_code_ly);
        // 短信验证码布局
        smsVerifyCodeLy = findViewById(R.id.sms_verify_code_ly);
        // 员工号布局
        staffNumberLy = findViewById(R.id.staff_number_ly);
        // 注册按钮
        registerBtn = (Button) findViewById(R.id.register);
        // 账号提示
        currentAccountTv = (TextView) findViewById(R.id.current_account_tv);
        // 手机号
        mobileLy = findViewById(R.id.mobile_ly);

        // 事件
        getVerifyCodeTv.setOnClickListener(this);
        verifyCodeImg.setOnClickListener(this);
        findViewById(R.id.protocol_ly).setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        protocolLy.setOnClickListener(this);
        findViewById(R.id.customer_service).setOnClickListener(this);
        findViewById(R.id.login_ly).setOnClickListener(this);
        bindTipLy = findViewById(R.id.bind_tip_ly);
        // The bind tip stays hidden in every mode but bind, which makes it visible again below.
        bindTipLy.setVisibility(View.GONE);
        bindStaffLy = findViewById(R.id.staff_number_ly);

        // 模式
        if (mode == 0) {// 注册
            titleTv.setText(getResources().getString(R.string.register));
            protocolLy.setVisibility(View.VISIBLE);
            currentAccountTv.setVisibility(View.INVISIBLE);
            // 账号输入框失去焦点检查账号
            accountEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        checkAccount();
                    }
                }
            });
        } else if (mode == 1) {// 忘记密码
            titleTv.setText(getResources().getString(R.string.forget_pwd));
            protocolLy.setVisibility(View.GONE);
            // Password reset does not use the staff number, so its layout is hidden.
            staffNumberLy.setVisibility(View.GONE);
            registerBtn.setText(getResources().getString(R.string.confirm));
            currentAccountTv.setVisibility(View.INVISIBLE);
        } else if (mode == 2) {// 微信绑定
            // 初始化隐藏的view
            currentAccountTv.setVisibility(View.INVISIBLE);
            // 状态
            titleTv.setText(getResources().getString(R.string.bind_mobile));
            // Bind mode uses only the SMS code, not the image captcha; the password and staff
            // inputs stay hidden until the account check decides.
            imgVerifyCodeLy.setVisibility(View.GONE);
            smsVerifyCodeLy.setVisibility(View.VISIBLE);
            protocolLy.setVisibility(View.GONE);
            registerBtn.setText(getResources().getString(R.string.bind));
            // 显示提示
            bindTipLy.setVisibility(View.VISIBLE);
            //隐藏输入框
            inputPwdLy.setVisibility(View.GONE);
            //隐藏员工编号
            bindStaffLy.setVisibility(View.GONE);
        } else if (mode == 3) {// 修改密码
            titleTv.setText(getResources().getString(R.string.modify_pwd));
            protocolLy.setVisibility(View.GONE);
            staffNumberLy.setVisibility(View.GONE);
            registerBtn.setText(getResources().getString(R.string.confirm));
            // Mode 3 hides the mobile input and prefills the account field with the session phone,
            // so doResetPassword reads that phone from the hidden field.
            mobileLy.setVisibility(View.GONE);
            imgVerifyCodeLy.setVisibility(View.GONE);
            currentAccountTv.setVisibility(View.VISIBLE);
            currentAccountTv.setText("验证手机：" + UserSession.getUser().phone);
            accountEt.setText(UserSession.getUser().phone);
        }
        // A captcha is generated in every mode, even where its input layout is hidden.
        loadCaptcha();
        // 60 seconds at one-second ticks: 60 * 1000 ms span, 1000 ms interval.
        verifyTimer = new VerifyCodeTimer(1 * 60 * 1000, 1000);
    }
}
