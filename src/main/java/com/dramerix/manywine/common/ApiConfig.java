/*
 * Root address of the backend and the per-module URL prefixes built from it, each ending in a
 * slash so endpoint paths can be appended directly.
 */
package com.dramerix.manywine.common;

public class ApiConfig {
    /**
     * Read once at class load from the manywine.server system property, falling back to a local
     * default.
     */
    public static final String SERVER = System.getProperty("manywine.server", "http://127.0.0.1:8080/");

    public static final String BASE_URL = SERVER + "buyer/";
    public static final String baseUrl = SERVER + "pay/";
    public static final String PRODUCT_URL = SERVER + "product/";
    public static final String cartBaseUrl = SERVER + "cart/";
    public static final String couponBaseUrl = SERVER + "activity/";
    public static final String promotionUrl = SERVER + "promotion/";
    public static final String homepageUrl = SERVER + "homepage/";
    public static final String commonUrl = SERVER + "common/";
    public static final String PUSH_MESSAGE_URL = SERVER + "pushMessage/";
}
