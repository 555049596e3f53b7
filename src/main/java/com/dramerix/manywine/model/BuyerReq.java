/*
 * Mutable holder for six request fields, set and read through matching setters and getters. It
 * does no parsing or validation, so every String field starts as null and bindType starts as 0
 * until a setter assigns it.
 */
package com.dramerix.manywine.model;

public class BuyerReq {

	private int bindType;

	private String password;

	private String staffUserPhone;

	private String userName;

	private String verifyCode;

	private String wechatOpenId;

	public int getBindType() {
		return bindType;
	}

	public String getPassword() {
		return password;
	}

	public String getStaffUserPhone() {
		return staffUserPhone;
	}

	public String getUserName() {
		return userName;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	public String getWechatOpenId() {
		return wechatOpenId;
	}

	public void setBindType(int bindType) {
		this.bindType = bindType;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setStaffUserPhone(String staffUserPhone) {
		this.staffUserPhone = staffUserPhone;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}

	public void setWechatOpenId(String wechatOpenId) {
		this.wechatOpenId = wechatOpenId;
	}
}
