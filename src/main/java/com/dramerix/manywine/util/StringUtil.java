/*
 * Static helpers for checking and normalizing strings: blankness, an equality test that treats all
 * blank values as equal, phone-number and positive-integer format checks, and space removal.
 */
package com.dramerix.manywine.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtil {

    /**
     * 判断字符串是否为null、空串或全是空白字符
     */
    public static boolean isBlank(String str) {
        return str == null || TextUtils.isEmpty(str) || TextUtils.isEmpty(str.trim());
    }

    /**
     * Any two blank values count as equal, so null, "" and "  " all match each other; a blank and
     * a non-blank never match, and otherwise the comparison is exact and case-sensitive, so " a"
     * and "a" differ.
     */
    public static boolean isEqual(String str1, String str2){
        if(isBlank(str1)){
            return isBlank(str2)?true:false;
        } else {
        	if(isBlank(str2))
        		return false;
            return str1.equals(str2);
        }
    }

	//手机号验证
	public static boolean isPhoneNumber(String phoneNumber){
		if(TextUtils.isEmpty(phoneNumber)){
			return false;
		}
		// Accepts exactly eleven digits starting with 1, such as 12345678901; the ^ and $ anchors
		// make find match the whole string.
		String pattern = "^1\\d{10}$";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(phoneNumber);
		return m.find();
	}

    //整串匹配正则，空白串返回false
    private static boolean matchesRegex(String regex, String value) {
        if (isBlank(value)) {
            return false;
        }
        return Pattern.compile(regex).matcher(value).matches();
    }

    // 正整数
    public static boolean isPositiveInteger(String value) {
        // An optional leading plus, then no leading zero: "+12" and "7" pass, while "0", "007" and
        // "-3" fail. Length is not limited, so digit strings beyond int range still pass.
        final String regex = "^\\+?[1-9][0-9]*$";

        if (isBlank(value)) {
            return false;
        }

        return Pattern.compile(regex).matcher(value).matches();
    }

    /**
     * Only the plain space character is removed; tabs and other whitespace stay, and null becomes
     * an empty string.
     */
    public static String removeSpaces(String str) {
        if(str != null)
            return str.replaceAll(" ", "");

        return "";
    }

}
