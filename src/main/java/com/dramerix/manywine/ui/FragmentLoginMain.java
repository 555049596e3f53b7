/*
 * Runs the login screen, which offers two ways in: a phone number, or WeChat authorization
 * followed by a server login. The WeChat path goes loginWithWechat, then shareApi.getPlatformInfo,
 * then authListener, then BuyerApi.loginWithWechat on the app executor. A failed WeChat match
 * switches the screen into bind mode. The phone path goes validatePhone, then loginByPhone, then
 * BuyerApi.checkAccount, and the returned account status picks registration, password login or a
 * salesman dialog. The WeChat uid is shared state: the listener writes it, and the phone path
 * later reads it to choose between plain registration and binding.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.SalesmanDialog;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class FragmentLoginMain extends Fragment implements OnClickListener
{
    private EditText etPhone;

    private View ivClear;

    private Button btnLogin;

    private View ivLogo, layoutBind, layoutBindTip;

    /**
     * Cleared in onStart and set in onComplete. While it is non-blank, a phone login or
     * registration carries this uid so the phone can be bound to the WeChat account.
     */
    private String wechatUid;

    /**
     * Assigned in onCreate by casting the host, so the fragment only works inside ActivityLoginV2.
     */
    private ActivityLoginV2 activity;

    private UMAuthListener authListener = new UMAuthListener()
    {
        @Override
        public void onStart(SHARE_MEDIA platform)
        {
            // Clearing here means an error or cancel leaves no uid from an earlier attempt, so the
            // phone path treats the user as not bound.
            wechatUid = null;
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t)
        {
            activity.sendLoadingMessage(false, "", true);
            activity.sendToast("微信授权失败");
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action,
                Map<String, String> data)
        {
            wechatUid = data.get("uid").toString();
            String name = data.get("name").toString();
            // The authorization spinner is hidden before the server call, which then runs with no
            // loading indicator.
            activity.sendLoadingMessage(false, "", true);
            if (!StringUtil.isBlank(wechatUid))
            {
                // The blocking BuyerApi call runs on the shared executor, off the UI thread;
                // showBindMode posts its own view changes back to the UI thread.
                ManyWineApp.getInstance().executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ReqResult result = BuyerApi.getInstance()
                                .loginWithWechat(wechatUid);
                        String code = result.code;
                        // Code "0" opens MainActivity and closes the login activity. Code "10006"
                        // switches to bind mode. Any other code leaves the screen unchanged and
                        // shows no message.
                        if ("0".equals(code))
                        {
                            Intent i = new Intent(activity, MainActivity.class);
                            startActivity(i);
                            activity.finish();
                        } else if ("10006".equals(code))
                        {
                            showBindMode();
                        }
                    }
                });
            } else
            {
                activity.sendToast("获取微信unionuid失败");
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action)
        {
            activity.sendToast("授权取消");
            activity.sendLoadingMessage(false, "", true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_login_main, container,
                false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so activity is already set when initViews calls
        // showTitle on it.
        activity = (ActivityLoginV2) this.getActivity();
    }

    private boolean validatePhone()
    {
        // The number rule lives in StringUtil.isPhoneNumber. On failure the user gets both a toast
        // and an inline field error; on success the earlier error is cleared.
        if (!StringUtil.isPhoneNumber(etPhone.getText().toString()))
        {
            Toast.makeText(activity, "手机号输入错误!", Toast.LENGTH_SHORT).show();
            etPhone.setError(Html.fromHtml("<font color='#F19000'>手机号错误</font>"));
            return false;
        } else
        {
            etPhone.setError(null);
            return true;
        }
    }

    private void initViews(View view)
    {
        activity.showTitle(getResources().getString(R.string.title_login_and_register));
        ivLogo = view.findViewById(R.id.iv_logo);

        etPhone = (EditText) view.findViewById(R.id.et_phone);
        ivClear = view.findViewById(R.id.iv_clear);

        etPhone.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The text is trimmed first, so input of only spaces, such as "   ", still keeps
                // the clear icon hidden.
                String content = s.toString().trim();
                ivClear.setVisibility(TextUtils.isEmpty(content) ? View.INVISIBLE
                        : View.VISIBLE);
            }
        });
        ivClear.setOnClickListener(this);
        btnLogin = (Button) view.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);

        layoutBind = view.findViewById(R.id.layout_bind);
        layoutBindTip = view.findViewById(R.id.layout_bind_tip);

        view.findViewById(R.id.login_with_wechat).setOnClickListener(this);

        // If this fragment instance gets a new view after a uid was obtained, for example on
        // return from the back stack, the screen goes back into bind mode.
        if (!TextUtils.isEmpty(wechatUid))
        {
            showBindMode();
        }
    }

    private void showBindMode()
    {
        // Guards the case where the fragment has not reached onCreate, so activity is still null.
        if (activity == null)
        {
            return;
        }
        // Needed because the WeChat result path calls this from an executor thread, and views may
        // only be touched on the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String title = getResources()
                        .getString(R.string.title_bind);
                activity.showTitle(title);
                btnLogin.setText(title);
                // The bind layout is made INVISIBLE, so it keeps its space, while the logo is set
                // to GONE and frees its space for the bind tip.
                layoutBind.setVisibility(View.INVISIBLE);
                ivLogo.setVisibility(View.GONE);
                layoutBindTip.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        int resId = view.getId();
        switch (resId)
        {
            case R.id.login_with_wechat:
                loginWithWechat();
                break;
            case R.id.iv_clear:
                etPhone.setText("");
                break;

            case R.id.btn_login:
                // Only a number that passes validation starts the account check.
                if (validatePhone())
                {
                    loginByPhone();
                }
                break;
        }
    }

    protected void loginWithWechat()
    {
        // The network is checked before the loading dialog is shown, so an offline tap only
        // produces a toast.
        if (!NetworkUtil.isNetworkAvailable())
        {
            LogUtil.logDebug("LoginBaseActivity",
                    "current net is not available");
            Toast.makeText(activity, "当前网络不可用，请检查网络...", Toast.LENGTH_SHORT)
                    .show();
            return;
        } else
        {
            activity.sendLoadingMessage(true, "授权中， 请稍候...", true);
            // The result does not return here; it arrives asynchronously in authListener, which
            // also hides the loading dialog.
            ManyWineApp.getInstance().shareApi.getPlatformInfo(activity, SHARE_MEDIA.WEIXIN,
                    authListener);
        }
    }

    /**
     * 手机号查询用户状态
     */
    private void loginByPhone()
    {
        if (!NetworkUtil.isNetworkAvailable())
        {
            Toast.makeText(activity, "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        activity.sendLoadingMessage(true, "登录中...", true);

        // Trimmed and made final so the callback below can use it; validatePhone checked the
        // untrimmed text.
        final String phone = etPhone.getText().toString().trim();
        BuyerApi.getInstance().checkAccount(phone, new OnResultHandler(
                Integer.class)
        {
            @Override
            protected void onSuccess(Object object)
            {
                // The handler was created with Integer.class, so the parsed result is an Integer.
                Integer userStatus = (Integer) object;
                activity.sendLoadingMessage(false, "", true);

                // Status 0 opens registration: mode 0 with only the phone, or mode 2 with the
                // phone and WeChat uid when a uid is present. Status 1 swaps in FragmentLogin with
                // the phone and the uid, which may be null. Any other status shows the salesman
                // dialog.
                if (userStatus == 0)
                {
                    // 去注册,或未绑定
                    if (StringUtil.isBlank(wechatUid))
                    {
                        // 去注册
                        activity.startActivity(ActivityRegisterV2.createIntent(activity,
                                0, phone));
                    } else
                    {
                        // 未绑定
                        Intent i = ActivityRegisterV2.createIntent(activity,
                                2, phone, wechatUid);
                        FragmentLoginMain.this.startActivity(i);

                    }
                } else if (userStatus == 1)
                {
                    // 普通登录去登录
                    activity.replaceContainerFragmentWithAnim(
                            FragmentLogin.newInstance(phone, wechatUid));
                } else
                { // 其他用户
                    new SalesmanDialog(activity).setPhone(phone).show();
                }

            }

            @Override
            protected void onFail(String code, String message)
            {
                // On failure the spinner is hidden and the server's message is shown unchanged.
                activity.sendLoadingMessage(false, "", true);
                activity.sendToast(message);
            }
        });
    }
}
