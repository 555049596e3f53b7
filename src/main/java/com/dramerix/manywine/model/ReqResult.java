/*
 * Carries the code, message and raw data string of a server reply. The code starts empty, and
 * getErrorReqResult sets only code and message, leaving data null.
 */
package com.dramerix.manywine.model;

/**
 * 用于http请求返回的json数据
 */
public class ReqResult {

	public static final String SUCCESS = "0";
	public static final String FAILED = "1";
	public static final String FAILED_USER_ALREADY_EXIST = "10000";

	public static final String USER_NOTEXIST = "10006";
	
	public static final String NO_PERMISSION_GET_PRODUCT = "10010";

	public String code;
	public String message;
	public String data;

	{
		code = "";
	}

	public static ReqResult getErrorReqResult(String code, String message) {
		ReqResult result = new ReqResult();
		result.code = code;
		result.message = message;
		return result;
	}

}
