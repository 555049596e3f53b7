/*
 * Holds one app version record read from a JSON object and exposes it through getters. Every field
 * is filled once in the constructor, and only the upgrade flag can change afterwards, through its
 * setter.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Version {
	private String versionName;
	private int versionCode;
	private int clientType;
	private int upgradeWay;
	private String description;
	private String upgradeUrl;
	private String apkName;
	private boolean isNeedUpgrade;

	/**
	 * Declares JSONException, so callers must handle a failed read when building a Version.
	 */
	public Version(JSONObject obj) throws JSONException {
		this.versionName = JsonUtil.getString(obj, "versionName");
		this.versionCode = JsonUtil.getInt(obj, "versionCode");
		this.clientType = JsonUtil.getInt(obj, "clientType");
		this.upgradeWay = JsonUtil.getInt(obj, "upgradeWay");
		this.description = JsonUtil.getString(obj, "description");
		this.upgradeUrl = JsonUtil.getString(obj, "upgradeUrl");
		this.apkName = JsonUtil.getString(obj, "apkName");
		// The JSON key is "needUpgrade", not the field name, and false is passed as this flag's
		// fallback value.
		this.isNeedUpgrade = JsonUtil.getBoolean(obj, "needUpgrade", false);
	}

	public String getApkName() {
		return apkName;
	}

	public int getClientType() {
		return clientType;
	}

	public String getDescription() {
		return description;
	}

	public String getUpgradeUrl() {
		return upgradeUrl;
	}

	public int getUpgradeWay() {
		return upgradeWay;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public boolean isNeedUpgrade() {
		return isNeedUpgrade;
	}

	/**
	 * The only setter, so a caller can override the flag read from JSON while every other field
	 * keeps its constructed value.
	 */
	public void setIsNeedUpgrade(boolean isNeedUpgrade) {
		this.isNeedUpgrade = isNeedUpgrade;
	}
}
