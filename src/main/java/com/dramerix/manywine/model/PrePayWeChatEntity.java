/*
 * Read-only holder for the WeChat prepay parameters; Gson fills the private fields by reflection,
 * so with Gson's default naming each field name has to match its JSON key, and there are no
 * setters.
 */
package com.dramerix.manywine.model;

/**
 * 微信预支付参数（Gson）
 */
public class PrePayWeChatEntity {
    private String appid;
    private String partnerid;
    private String prepayid;
    private String pkgstr;
    private String noncestr;
    private String timestamp;
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getPkgstr() {
        return pkgstr;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
