/*
 * Shows the buyer's dedicated advisor and the customer service phone and QQ contacts, and lets the
 * user call either number. onCreate binds the four text views and the two call buttons, then
 * loadService fetches a CustomService on the app executor and calls scheduleLoad when the result
 * code is "0". onLoadTimeout fills the views from the stored service field. onClick reads the
 * numbers back from the views, so a call is offered only once they hold text.
 */
package com.dramerix.manywine.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.CustomService;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.StringUtil;

public class ActivityCustomerService extends BaseActivity implements View.OnClickListener {

    private TextView staffNameView;
    private TextView staffPhoneView;
    private TextView servicePhoneView;
    private TextView serviceQqView;
    /**
     * Assigned on the executor thread by loadService and read in onLoadTimeout; null until that
     * assignment.
     */
    private CustomService service;

    private void loadService() {
        // With no network, a short toast is shown and nothing is fetched, so the views stay
        // unfilled.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();
                service = BuyerApi.getInstance().getCustomService(result);
                // Any code other than "0" shows the returned message instead of scheduling the
                // view update.
                if ("0".equals(result.code)) {
                    scheduleLoad(0L);
                } else {
                    sendToast(result.message);
                }
            }
        });
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        // Logged-out users get placeholder advisor text even when no service was loaded, while
        // logged-in users see no change until service is non-null.
        if (UserSession.isLoggedIn()) {
            if (service == null) {
                return;
            }
            staffNameView.setText(service.getStaffName());
            staffPhoneView.setText(service.getStaffContact());
        } else {
            staffNameView.setText("登录后显示专属顾问");
            staffPhoneView.setText("登录后显示专属顾问");
            if (service == null) {
                return;
            }
        }

        servicePhoneView.setText(service.getCustomServicePhone());
        serviceQqView.setText(service.getCustomServiceQQ());
    }

    @Override
    public void onClick(View view) {
        TextView phoneView;
        if (view.getId() == R.id.call_1) {
            // When logged out, the staff phone view holds placeholder text, so the login check
            // keeps that text from reaching the call dialog.
            if (!UserSession.isLoggedIn() || StringUtil.isBlank(staffPhoneView.getText().toString())) {
                return;
            }
            phoneView = staffPhoneView;
        } else if (view.getId() == R.id.call_2) {
            if (StringUtil.isBlank(servicePhoneView.getText().toString())) {
                return;
            }
            phoneView = servicePhoneView;
        } else {
            return;
        }
        showCallDialog(phoneView.getText().toString());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_customer_service);
        super.onCreate(savedInstanceState);

        staffNameView = (TextView) findViewById(R.id.staff_name);
        staffPhoneView = (TextView) findViewById(R.id.staff_phone);
        servicePhoneView = (TextView) findViewById(R.id.custom_service_phone);
        serviceQqView = (TextView) findViewById(R.id.custom_service_qq);

        findViewById(R.id.call_1).setOnClickListener(this);
        findViewById(R.id.call_2).setOnClickListener(this);

        loadService();
    }
}
