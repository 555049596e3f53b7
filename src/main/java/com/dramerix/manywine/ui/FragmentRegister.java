/*
 * Collects the password, and an optional staff number, that complete one of three flows:
 * registration, password reset, or binding an open id to the phone account. The phone and
 * verification code were obtained earlier and arrive, with the flow type and open id, in the
 * argument bundle from newInstance; onCreate reads them. initViews adapts the layout for reset.
 * The submit button goes through onClick to resetPassword or register, and register hands type 2
 * to bindWechat. Network calls run on the app's shared executor and report back through the host
 * ActivityRegisterV2's loading and toast helpers.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.AppManager;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.BuyerReq;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.SalesmanDialog;

public class FragmentRegister extends Fragment implements View.OnClickListener {

    /**
     * 类型：0：注册；1：忘记密码；2：微信登录
     */
    private int type = 0;

    /**
     * Read from the arguments in onCreate and sent unchanged with each request. The phone is also
     * displayed and passed to the salesman dialog.
     */
    private String phone;
    private String verifyCode;
    /**
     * Set only by the four-argument newInstance. The three-argument version leaves the key out, so
     * this reads as null.
     */
    private String openId;

    private EditText passwordView;
    private EditText inviterView;
    private CheckBox protocolCheckBox;

    /**
     * Cast in onCreate, so this fragment only works inside ActivityRegisterV2. Any other host
     * throws ClassCastException there.
     */
    private ActivityRegisterV2 activity;

    /**
     * Values go into the argument Bundle because it survives fragment re-creation, while plain
     * fields do not.
     */
    public static FragmentRegister newInstance(int type, String phone, String verifyCode) {
        FragmentRegister fragment = new FragmentRegister();
        Bundle args = new Bundle();
        args.putInt("extra_type", type);
        args.putString("extra_phone", phone);
        args.putString("extra_verify_code", verifyCode);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Variant for the binding flow that also carries the open id bindWechat sends.
     */
    public static FragmentRegister newInstance(int type, String phone, String verifyCode, String openId) {
        FragmentRegister fragment = new FragmentRegister();
        Bundle args = new Bundle();
        args.putInt("extra_type", type);
        args.putString("extra_phone", phone);
        args.putString("extra_verify_code", verifyCode);
        args.putString("extra_open_id", openId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_register, container, false);
        initViews(root);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so type and phone are set by the time initViews reads
        // them.
        activity = (ActivityRegisterV2) getActivity();

        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt("extra_type");
            phone = args.getString("extra_phone");
            verifyCode = args.getString("extra_verify_code");
            openId = args.getString("extra_open_id");
        }
    }

    private void initViews(View view) {
        TextView phoneView = (TextView) view.findViewById(R.id.tv_phone);
        passwordView = (EditText) view.findViewById(R.id.et_psw);
        // Toggles the eye icon's selected state. When selected, the password is shown as plain
        // text; when unselected, it is masked again.
        view.findViewById(R.id.iv_eye).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = !v.isSelected();
                v.setSelected(isChecked);
                passwordView.setTransformationMethod(isChecked ?
                        HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            }
        });


        inviterView = (EditText) view.findViewById(R.id.et_inviter);
        Button registerButton = (Button) view.findViewById(R.id.btn_register);
        protocolCheckBox = (CheckBox) view.findViewById(R.id.cb_protocol);

        phoneView.setText(phone);
        // A reset (type 1) needs no inviter or agreement, so those rows are hidden and the button
        // gets the submit label.
        if (type == 1) {
            view.findViewById(R.id.layout_inviter).setVisibility(View.GONE);
            view.findViewById(R.id.layout_protocol).setVisibility(View.GONE);
            registerButton.setText(R.string.btn_submit);
        }

        registerButton.setOnClickListener(this);
        view.findViewById(R.id.tv_salesman).setOnClickListener(this);
        view.findViewById(R.id.tv_protocol).setOnClickListener(this);
        view.findViewById(R.id.tv_privacy).setOnClickListener(this);
    }

    /**
     * Sends bind type 2 with the open id, phone, code, password and staff phone. On code "0" it
     * opens MainActivity, finishes the host and asks AppManager to finish every activity except
     * MainActivity. Otherwise it toasts the server message. The loading indicator is dismissed
     * before either outcome.
     */
    private void bindWechat(final String password, final String staffPhone){
        activity.sendLoadingMessage(true, "绑定中...", true);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                BuyerReq buyerReq = new BuyerReq();
                buyerReq.setWechatOpenId(openId);
                buyerReq.setPassword(password);
                buyerReq.setUserName(phone);
                buyerReq.setVerifyCode(verifyCode);
                buyerReq.setStaffUserPhone(staffPhone);
                buyerReq.setBindType(2);

                ReqResult result = BuyerApi.getInstance().bindAccount(buyerReq);

                activity.sendLoadingMessage(false, "绑定中...", true);

                if ("0".equals(result.code)) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                    activity.finish();
                    AppManager.getInstance().finishAllExcept(MainActivity.class);
                } else {
                    activity.sendToast(result.message);
                }

            }
        });
    }

    /**
     * Validates locally first: a non-blank message from checkPassword marks the field, shows a
     * toast and stops. After the network check, the server call uses the phone and code from the
     * arguments. On code "0" it opens the login screen, then finishes the host and removes it from
     * AppManager.
     */
    private void resetPassword() {
        final String password = passwordView.getText().toString().trim();
        String message = NetworkUtil.checkPassword(password);
        if (!StringUtil.isBlank(message)) {
            // setError accepts a CharSequence, so Html.fromHtml is used to colour the error text.
            passwordView.setError(Html.fromHtml("<font color='#F19000'>" + message + "</font>"));
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return;
        } else {
            passwordView.setError(null);
        }

        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        activity.sendLoadingMessage(true, "重置密码中...", true);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = BuyerApi.getInstance().resetPassword(phone, password, verifyCode);
                activity.sendLoadingMessage(false, "重置密码中...", true);

                if ("0".equals(result.code)) {
                    Intent intent = new Intent(activity, ActivityLoginV2.class);
                    startActivity(intent);
                    activity.finish();
                    AppManager.getInstance().removeActivity(activity);
                } else {
                    activity.sendToast(result.message);
                }
            }
        });
    }

    /**
     * Checks run in this order: password, inviter, agreement checkbox, network. The first failure
     * shows a toast and stops. The inviter is optional: a blank value passes, and a filled one
     * must satisfy isPositiveInteger, so "123" passes and "12a" fails.
     */
    private void register() {
        final String password = passwordView.getText().toString().trim();
        String message = NetworkUtil.checkPassword(password);
        if (!StringUtil.isBlank(message)) {
            passwordView.setError(Html.fromHtml("<font color='#F19000'>" + message + "</font>"));
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return;
        } else {
            passwordView.setError(null);
        }

        final String inviter = inviterView.getText().toString().trim();
        if (!StringUtil.isBlank(inviter) && !StringUtil.isPositiveInteger(inviter)) {
            Toast.makeText(activity, "员工号格式错误", Toast.LENGTH_SHORT).show();
            inviterView.setError(Html.fromHtml("<font color='#F19000'>员工号格式错误</font>"));
            return;
        } else {
            inviterView.setError(null);
        }

        if (!protocolCheckBox.isChecked()) {
            Toast.makeText(activity, "请查看并勾选相关协议", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        //type==2，绑定
        if(type == 2){
            // For the bind flow, the inviter value is sent as the staff phone.
            bindWechat(password, inviter);
            return;
        }

        // Any type other than 1 and 2 reaches this point and registers a new account with the
        // phone, password, inviter and code.
        activity.sendLoadingMessage(true, "注册中...", true);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = BuyerApi.getInstance().register(phone, password, inviter, verifyCode);
                activity.sendLoadingMessage(false, "注册中...", true);

                if ("0".equals(result.code)) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                    activity.finish();
                    // As with binding, success leaves MainActivity as the activity AppManager
                    // keeps.
                    AppManager.getInstance().finishAllExcept(MainActivity.class);
                } else {
                    activity.sendToast(result.message);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                // Only type 1 resets the password. Types 0 and 2 both go through register, which
                // branches to the bind flow for type 2.
                if (type == 1) {
                    resetPassword();
                } else {
                    register();
                }
                break;
            case R.id.tv_protocol:
                // The user agreement page comes from the configured API server, while the privacy
                // page is a fixed address.
                ActivitySimpleWebview.start(activity, ApiConfig.SERVER + "agreementuse");
                break;
            case R.id.tv_privacy:
                ActivitySimpleWebview.start(activity, "http://privacy.example/agreement-privacy/");
                break;

            case R.id.tv_salesman:
                SalesmanDialog dialog = new SalesmanDialog(activity);
                dialog.setType(1).setPhone(phone).show();
                break;
            default:
                break;
        }
    }


}
