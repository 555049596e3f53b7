// Stand-in for com.alipay.sdk.app.PayTask (Alipay SDK): no payment is made; pay() answers "cancelled" unless a test set another answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String CANCELLED = "resultStatus={6001};memo={用户取消};result={}";
    private static String result;

    public PayTask(Activity activity) {
    }

    public static void setResultForTest(String payResult) {
        result = payResult;
    }

    public String pay(String orderInfo, boolean showLoading) {
        return result == null ? CANCELLED : result;
    }
}
