/*
 * Holds error codes as string constants, grouped by leading digits. "1" is a default failure,
 * 100xx covers user, verify code and agent errors, 900xx covers timestamp, token and duplicate
 * request checks, 20000 is an invalid parameter, and 300xx covers product state. Because they are
 * strings, they must be matched with equals rather than ==.
 */
package com.dramerix.manywine.model;

public class ErrorCode {

    public final static String DEFAULT_FAILED = "1";// 默认失败

    public final static String USER_EXIST = "10000";// 用户（手机号）已注册

    public final static String USERNAME_NULL = "10001";// 无此用户名

    public final static String PASSWORD_NULL = "10002";// 无此密码

    public final static String VERIFYCODE_WRONG = "10003";// 验证码错误

    public final static String VERIFYCODE_EXPIRED = "10004";// 验证码过期

    public final static String PASSWORD_WRONG = "10005";// 密码或用户名错误

    public final static String USER_NOTEXIST = "10006";// 用户不存在

    public final static String VERIFYCODE_TOO_FREQUENTLY = "10007";// 获取验证码过于频繁

    public final static String NO_PERMISSION = "10008";// 无权限

    public final static String OFFLINE_USER = "10009";// 用户已下线

    public final static String NO_PERMISSION_GET_PRODUCT = "10010";// 无权限获取商品

    public final static String NO_AUTH_USER = "10011";// 用户身份验证失败

    public final static String SEND_FAILED = "10014"; // 发送失败

    public final static String VERIFYCODE_NULL = "10013";// 验证码为空

    public final static String NO_AGENT_PRODUCT_PERMISSION = "10015";// 无权限代理该商品

    public final static String NO_LEFT_AREA_BE_AGENT = "10016";// 没有剩余可代理的区域

    public final static String AREA_ALREADY_BE_AGENT = "10017";// 该区域已代理

    public final static String PHONE_USED = "10018";// 该手机号已经被使用

    /**
     * This six-digit code begins with the five-digit 10006, so codes must be compared as whole
     * strings and never by prefix.
     */
    public final static String USER_EXCEPTION = "100061";// 用户异常

    public final static String USER_FORBIDDEN = "100062";// 用户被禁止

    public final static String TIMESTAMP_NULL = "90000";// timestamp为空

    public final static String TOKEN_NULL = "90001";// token为空

    public final static String TOKEN_WRONG = "90002";// 错误的token

    public final static String TOKEN_EXPIRED = "90003";// token过期

    public final static String DUPLICATE_REQUEST = "90004";// 重复请求

    public final static String INVALIDE_PARAMETER = "20000";

    public final static String PRODUCT_OFFLINE = "30001";// 商品已下线

    public final static String PRODUCT_NO_STORAGE = "30002";// 商品库存不足

}
