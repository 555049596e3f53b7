/*
 * Starts payments through the WeChat and Alipay SDKs, asks the server to create an order, and
 * reports outcomes through PayCallback. The WeChat path runs on the calling thread: it checks the
 * WeChat app, copies the server-supplied prepay fields into a PayReq and sends it. Alipay payment
 * and order creation both run on the app's shared executor. The Alipay path builds the order text,
 * has SellHttp sign it, appends the signature and hands the result to PayTask. requestOrder calls
 * back either at once on the calling thread, when a precondition fails, or later from the
 * executor.
 */
package com.dramerix.manywine.util;

import android.app.Activity;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.SellHttp;
import com.dramerix.manywine.model.AliPayResult;
import com.dramerix.manywine.model.PrePayWeChatEntity;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.Sell;
import com.dramerix.manywine.model.SignOrder;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;

import org.json.JSONObject;

public class PayUtil {

    /**
     * A null model returns silently, and a missing or outdated WeChat app gets a toast and no
     * request; this method does not report the payment outcome.
     */
    public static void payWeChat(Activity activity, PrePayWeChatEntity wechatModel) {
        if(wechatModel == null)
            return;
        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, wechatModel.getAppid());
        if (!isWeChatReady(wxApi)) {
            Toast.makeText(activity, "未安装微信或微信版本过低，请检查", Toast.LENGTH_SHORT).show();
            return;
        }
        PayReq req = new PayReq();
        req.appId = wechatModel.getAppid();// 微信的appid
        req.partnerId = wechatModel.getPartnerid();// 微信支付商户号
        req.prepayId = wechatModel.getPrepayid();// 预支付码
        req.packageValue = wechatModel.getPkgstr();// package字段
        req.nonceStr = wechatModel.getNoncestr();// 随机串
        req.timeStamp = wechatModel.getTimestamp();// 时间戳
        req.sign = wechatModel.getSign();// 签名
        // registerApp comes before sendReq so the request goes out under the same app id the API
        // was created with.
        wxApi.registerApp(wechatModel.getAppid());
        wxApi.sendReq(req);
    }

    /**
     * True only when WeChat is installed and its supported API level is at least the SDK's minimum
     * for payment.
     */
    private static boolean isWeChatReady(IWXAPI wxApi) {
        return wxApi.isWXAppInstalled() && wxApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    /**
     * All work runs on the executor because the signing request and PayTask.pay block, so
     * onPayResult is called from that background thread, not the UI thread.
     */
    public static void payAlipay(final Activity activity, final String outTradeNo, final Sell sell, final PayCallback callback) {


        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                String orderInfo = OrderBuilder.buildOrderInfo(outTradeNo, sell.getSellNumber(), OrderBuilder.buildSellBody(sell), String.valueOf(sell.getTotalFee()));
                SignOrder signOrder = SellHttp.getInstance().signOrder(orderInfo, null);

                AliPayResult result = null;
                // A null signing result ends the flow with code 1000 before anything reaches
                // Alipay.
                if (signOrder == null) {
                    LogUtil.logError("Alipay", "签名失败");
                    result = new AliPayResult("1000", "签名失败", "");
                    callback.onPayResult(result);
                    return;
                }

                String signedValue = null;
                // The signature is URL-encoded as UTF-8 before it goes into the quoted sign field;
                // a null signature or an encoding error leaves signedValue null, which the blank
                // check reports as code 1001.
                try {
                    if (signOrder.getSignedValue() != null) {
                        signedValue = URLEncoder.encode(signOrder.getSignedValue(), "UTF-8");
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (StringUtil.isBlank(signedValue)) {
                    LogUtil.logError("Alipay", "签名值无效");
                    result = new AliPayResult("1001", "签名值无效", "");
                    callback.onPayResult(result);
                    return;
                }
                // The final string is the order info, then &sign="<encoded signature>", then the
                // sign-type parameter built by OrderBuilder.
                String orderParam = orderInfo + "&sign=\"" + signedValue + "\"&" + OrderBuilder.buildSignParam(signOrder.getSignType());
                PayTask alipay = new PayTask(activity);
                // Blocks until the Alipay flow ends; true asks the SDK to show its loading view,
                // and the raw result string is parsed into AliPayResult.
                String authResultStr = alipay.pay(orderParam, true);

                result = new AliPayResult(authResultStr);
                callback.onPayResult(result);
            }
        });

    }


    /**
     * Built once from the configured base URL when the class loads.
     */
    private final static String CREATE_ORDER_URL = ApiConfig.baseUrl + "createOrder";

    /**
     * Network and login failures set code "1" and call back synchronously. Otherwise the request
     * runs on the executor and the callback comes from that thread. reqResult is final so the
     * Runnable can fill it in.
     */
    public static void requestOrder(final BigDecimal price, final String outTradeNumber, final PayCallback callback) {
        final ReqResult reqResult = new ReqResult();
        if(!NetworkUtil.isNetworkAvailable()) {
            reqResult.code = "1";
            reqResult.message = "网络异常";
        } else if(UserSession.getInstance().id <= 0) {
            reqResult.code = "1";
            reqResult.message = "未登录";
        } else {
            ManyWineApp.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        JSONObject jsonObject = NetworkUtil.createRequestJson();
                        jsonObject.put("price", price);
                        jsonObject.put("outTradeNumber", outTradeNumber);

                        String json = HttpHelper.postJson(CREATE_ORDER_URL, jsonObject.toString());
                        ReqResult result = NetworkUtil.parseResult(json);
                        reqResult.code = result.code;
                        reqResult.message = result.message;
                        reqResult.data = result.data;
                    } catch (Exception e) {
                        e.printStackTrace();
                        reqResult.code = "1";
                        reqResult.message = "请求异常";
                    }
                    callback.onRequestResult(reqResult);
                }
            });
            // Returning here keeps the synchronous callback below from also firing on the async
            // path.
            return;
        }
        callback.onRequestResult(reqResult);
    }

    /**
     * requestOrder uses only onRequestResult and payAlipay uses only onPayResult; both may be
     * called off the main thread.
     */
    public interface PayCallback {
        public void onRequestResult(ReqResult result);
        public void onPayResult(AliPayResult result);
    }
}
