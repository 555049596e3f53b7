/*
 * Runs the phone-number login screen inside ActivityLoginV2, which supplies the title bar, toasts,
 * the loading dialog and a destroyed flag. The phone and an optional uuid arrive as fragment
 * arguments. A non-empty uuid switches the screen to verification-code mode at startup, and after
 * a successful login it is passed to bindAccount as the WeChat open id. All clicks go through one
 * onClick switch. Requesting a code and logging in both run on the app executor; a code request's
 * success reaches the main-thread handler, which starts a 60-second countdown on the code link.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.AppManager;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.BuyerReq;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.SalesmanDialog;

/**
 * 手机登录
 */
public class FragmentLogin extends Fragment implements OnClickListener
{
    /**
     * Shown only in verification-code mode (loginMode 1) and hidden in password mode.
     */
    private View layoutVerifyCode;

    /**
     * 验证码
     */
    private EditText etVerifyCode;

    /**
     * 获取验证码
     */
    private TextView tvVerifyCode;

    /**
     * Shown only in password mode (loginMode 0).
     */
    private View layoutPsw;

    /**
     * 密码
     */
    private EditText etPsw;

    /**
     * 切换登录方式
     */
    private TextView tvLoginType;

    /**
     * Set to INVISIBLE rather than GONE in code mode, so it keeps its space in the layout.
     */
    private View tvForgetPsw;

    /**
     * Cast in onCreate, so the fragment must be hosted by ActivityLoginV2 or onCreate throws
     * ClassCastException.
     */
    private ActivityLoginV2 activity;

    private String phone;

    /**
     * Only 0 and 1 are used; validateInput and login use it to pick the input field and the
     * request type.
     */
    private int loginMode = 0; // 0-密码登录, 1-验证码登录

    /**
     * Null when the argument is missing; whether it is empty decides the starting mode and whether
     * bindAccount is called.
     */
    private String uuid;

    /**
     * Created at the end of initViews, so it exists only after onCreateView; the handler and
     * onDestroyView rely on that.
     */
    private VerifyCodeTimer timer;

    /**
     * Bound to the looper of the thread that constructs the fragment. Message 1 is posted from the
     * background code request so that timer.start() and the view updates it triggers happen there;
     * other message codes are ignored.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 1)
            {
                timer.start();
            }
        }
    };

    /**
     * Disables the get-code link and shows the seconds left, then re-enables it with its default
     * text when finished.
     */
    protected class VerifyCodeTimer extends CountDownTimer
    {

        public VerifyCodeTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            // Callbacks can still arrive after the host activity is destroyed, so views are left
            // untouched then.
            if (tvVerifyCode == null || isActivityUnavailable())
            {
                return;
            }
            tvVerifyCode.setEnabled(true);
            tvVerifyCode.setText(getResources().getString(R.string.get_verify_code));
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            if (tvVerifyCode == null || isActivityUnavailable())
            {
                return;
            }
            tvVerifyCode.setEnabled(false);
            // Integer division truncates, e.g. 59,400 ms left shows as 59.
            tvVerifyCode.setText("重新发送(" + millisUntilFinished / 1000 + ")");
        }
    }

    /**
     * Arguments survive re-creation of the fragment by the system; onCreate reads them back under
     * the same keys.
     */
    public static FragmentLogin newInstance(String phone, String uuid)
    {
        FragmentLogin f = new FragmentLogin();
        Bundle args = new Bundle();
        args.putString("extra_phone", phone);
        args.putString("extra_uuid", uuid);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assigned here, before onCreateView, because initViews uses activity right away.
        activity = (ActivityLoginV2) this.getActivity();
        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            // A missing phone becomes an empty string, while a missing uuid stays null.
            this.phone = bundle.getString("extra_phone", "");
            this.uuid = bundle.getString("extra_uuid", null);
        }
    }

    /**
     * Returns true when there is no host or the host reports itself destroyed; the timer callbacks
     * use it.
     */
    public boolean isActivityUnavailable()
    {
        if (activity == null || activity.isActivityDestroyed())
        {
            return true;
        }
        return false;
    }

    private void initViews(View view)
    {
        activity.showTitle(getResources().getString(R.string.title_login));
        ((TextView) view.findViewById(R.id.tv_phone)).setText(phone);
        layoutVerifyCode = view.findViewById(R.id.layout_verify_code);
        etVerifyCode = (EditText) view.findViewById(R.id.et_verify_code);
        tvVerifyCode = (TextView) view.findViewById(R.id.tv_verify_code);
        tvVerifyCode.setOnClickListener(this);

        layoutPsw = view.findViewById(R.id.layout_psw);
        etPsw = (EditText) view.findViewById(R.id.et_psw);
        // A selected eye icon shows the password as plain text, and an unselected one masks it
        // again.
        view.findViewById(R.id.iv_eye).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean select = !v.isSelected();
                v.setSelected(select);
                etPsw.setTransformationMethod(select ? HideReturnsTransformationMethod
                        .getInstance() : PasswordTransformationMethod
                        .getInstance());
            }
        });

        view.findViewById(R.id.btn_login).setOnClickListener(this);
        tvLoginType = (TextView) view.findViewById(R.id.tv_login_type);
        tvLoginType.setOnClickListener(this);

        tvForgetPsw = view.findViewById(R.id.tv_login_forget_psw);
        tvForgetPsw.setOnClickListener(this);

        view.findViewById(R.id.tv_salesman).setOnClickListener(this);

        // performClick runs toggleLoginMode, moving from mode 0 to 1 before the user sees the
        // screen.
        if (!TextUtils.isEmpty(uuid))
        {
            tvLoginType.performClick();
        }
        // 60,000 ms in total with a tick every 1,000 ms, so the label counts down roughly from 59.
        timer = new VerifyCodeTimer(60 * 1000, 1000);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_salesman:
                SalesmanDialog dialog = new SalesmanDialog(activity)
                        .setType(1).setPhone(phone);
                dialog.show();
                break;

            case R.id.tv_verify_code:
                sendVerifyCode("3");
                break;

            case R.id.tv_login_type:
                toggleLoginMode();
                break;

            case R.id.tv_login_forget_psw:
                Intent i = ActivityRegisterV2.createIntent(activity, 1, phone);
                activity.startActivity(i);
                break;

            case R.id.btn_login:
                // Login runs only when the field for the current mode is not blank.
                if (validateInput())
                {
                    login();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroyView()
    {
        // Stops pending ticks once the views are gone. The timer is non-null here because
        // initViews ran in onCreateView.
        timer.cancel();
        super.onDestroyView();
    }

    /**
     * Swaps which input is shown. The label on tvLoginType always names the other mode, the one a
     * tap would switch to.
     */
    private void toggleLoginMode()
    {
        if (loginMode == 0)
        {
            loginMode = 1;
            layoutPsw.setVisibility(View.GONE);
            layoutVerifyCode.setVisibility(View.VISIBLE);
            tvForgetPsw.setVisibility(View.INVISIBLE);
            tvLoginType.setText(getResources().getString(R.string.login_by_pwd));
        } else if (loginMode == 1)
        {
            loginMode = 0;
            layoutVerifyCode.setVisibility(View.GONE);
            layoutPsw.setVisibility(View.VISIBLE);
            tvForgetPsw.setVisibility(View.VISIBLE);
            tvLoginType.setText(getResources().getString(R.string.login_by_sms));
        }
    }

    /**
     * The request runs on the app executor. A "0" code posts message 1 so the countdown starts on
     * the handler's thread, while any other code shows the server message. The link stays enabled
     * until that success arrives.
     */
    private void sendVerifyCode(final String type)
    {
        ManyWineApp.getInstance().executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ReqResult res = BuyerApi.getInstance().sendVerifyCode(phone, type);
                String code = res.code;
                if ("0".equals(code))
                {
                    handler.sendEmptyMessage(1);
                    // start timer

                } else
                {
                    activity.sendToast(res.message);
                }
            }
        });
    }

    /**
     * 输入验证
     */
    private boolean validateInput()
    {
        // For the current mode, a blank field shows a toast and an inline orange error, while a
        // non-blank one clears any earlier error.
        if (loginMode == 0)
        {
            String psw = etPsw.getText().toString();
            if (StringUtil.isBlank(psw))
            {
                Toast.makeText(activity, "请输入密码!", Toast.LENGTH_SHORT).show();
                etPsw.setError(Html
                        .fromHtml("<font color='#F19000'>密码不能为空</font>"));
                return false;
            } else
            {
                etPsw.setError(null);
                return true;
            }
        } else if (loginMode == 1)
        {
            String code = etVerifyCode.getText().toString();
            if (StringUtil.isBlank(code))
            {
                Toast.makeText(activity, "请输入验证码!", Toast.LENGTH_SHORT).show();
                etVerifyCode.setError(Html
                        .fromHtml("<font color='#F19000'>验证码不能为空</font>"));
                return false;
            } else
            {
                etVerifyCode.setError(null);
                return true;
            }
        }

        // Reached only for a mode value other than 0 or 1, which passes without a check.
        return true;
    }

    /**
     * 登录
     */
    private void login()
    {
        // The connection is checked before the loading dialog appears, so an offline tap only
        // shows a toast.
        if (!NetworkUtil.isNetworkAvailable())
        {
            Toast.makeText(activity, "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        activity.sendLoadingMessage(true, "登录中...", true);
        ManyWineApp.getInstance().executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // One request field carries either the password or the SMS code, and type tells
                // the server which one (0 or 1, matching loginMode).
                String password = "";
                int type = 0;

                if (loginMode == 0)
                {
                    password = etPsw.getText().toString();
                    type = 0;
                } else if (loginMode == 1)
                {
                    password = etVerifyCode.getText().toString();
                    type = 1;
                }
                ReqResult res = BuyerApi.getInstance()
                        .login(phone, password, type);
                String code = res.code;
                // "0" marks success; any other code is treated as failure.
                if ("0".equals(code))
                {
                    activity.sendLoadingMessage(true, "绑定中", true);
                    // Binding and navigation run as a second task on the executor, after login has
                    // returned.
                    ManyWineApp.getInstance().executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            BuyerReq req = new BuyerReq();
                            req.setWechatOpenId(uuid);
                            req.setUserName(phone);
                            req.setBindType(1);
                            // Binding is attempted only with a non-empty uuid, and navigation goes
                            // ahead whatever bindAccount returns.
                            if (!TextUtils.isEmpty(uuid))
                            {
                                BuyerApi.getInstance().bindAccount(req);
                            }

                            activity.sendLoadingMessage(false, "", true);
                            // 页面跳转
                            Intent intent = new Intent(activity, MainActivity.class);
                            startActivity(intent);
                            // Removing the activity from AppManager after finish keeps the closed
                            // login screen out of its list of tracked activities.
                            activity.finish();

                            AppManager.getInstance().removeActivity(activity);
                        }
                    });
                } else
                {
                    // On failure, the loading dialog is closed before the server's message is
                    // shown.
                    activity.sendLoadingMessage(false, "", true);
                    activity.sendToast(res.message);
                }
            }
        });
    }
}
