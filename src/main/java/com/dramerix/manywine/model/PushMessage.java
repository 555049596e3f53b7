/*
 * Holds one push notification built from a JSON object. The only constructor copies the id,
 * customer, text, type, timestamps, logo URL, extra data and read status out of it through
 * JsonUtil. Setters let callers replace any field afterwards. The push time is never read from the
 * JSON.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {

	/**
	 * 推送系统消息
	 */
	public static final String TYPE_SYSTEM = "system";
	/**
	 * 推送订单的状态
	 */
	public static final String TYPE_ORDER = "order";
	/**
	 * 推送优惠券消息
	 */
	public static final String TYPE_COUPON = "coupon";

	/**
	 * 推送账户信息
	 */
	public static final String TYPE_ACCOUNT = "account";

	/**
	 * 推送商品信息
	 */
	public static final String TYPE_PRODUCT = "product";

	/**
	 * 未读
	 */
	public static final int STATUS_UNREAD = 0;

	/**
	 * 已读
	 */
	public static final int STATUS_READ = 1;
	/**
	 * 消息id
	 */
	private int id = 0;
	private int customerId;
	private String title = "";
	private String descript = "";

	private String type = "";// 推送类型
	private String createDt = "";
	/**
	 * Unlike the other strings it has no initializer, but the constructor always assigns it from
	 * the JSON.
	 */
	private String updateDt;
	/**
	 * The constructor does not fill this field, so it stays the empty string unless setPushDt is
	 * called.
	 */
	private String pushDt = "";// 推送时间

	private String logoImageUrl = "";
	private String extraData = "";// 额外数据

	/**
	 * Holds the raw status integer from the JSON; the class defines STATUS_UNREAD (0) and
	 * STATUS_READ (1) for it.
	 */
	private int status;

	/**
	 * Looks up each field by its key and stores whatever JsonUtil returns for that key,
	 * overwriting the initial values above. Any JSONException from the lookups propagates to the
	 * caller.
	 */
	public PushMessage(JSONObject jsonObject) throws JSONException {
		id = JsonUtil.getInt(jsonObject, "id");
		customerId = JsonUtil.getInt(jsonObject, "customerId");
		title = JsonUtil.getString(jsonObject, "title");
		descript = JsonUtil.getString(jsonObject, "descript");
		type = JsonUtil.getString(jsonObject, "type");
		createDt = JsonUtil.getString(jsonObject, "createDt");
		updateDt = JsonUtil.getString(jsonObject, "updateDt");
		logoImageUrl = JsonUtil.getString(jsonObject, "logoImageUrl");
		extraData = JsonUtil.getString(jsonObject, "extraData");
		status = JsonUtil.getInt(jsonObject, "status");

	}

	public String getCreateDt() {
		return createDt;
	}

	public int getCustomerId() {
		return customerId;
	}

	public String getDescript() {
		return descript;
	}

	public String getExtraData() {
		return extraData;
	}

	public int getId() {
		return id;
	}

	public String getLogoImageUrl() {
		return logoImageUrl;
	}

	/**
	 * Returns the empty string for a message fresh from the constructor, because pushDt is not
	 * among the keys it reads.
	 */
	public String getPushDt() {
		return pushDt;
	}

	public int getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getUpdateDt() {
		return updateDt;
	}

	public void setCreateDt(String createDt) {
		this.createDt = createDt;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public void setDescript(String descript) {
		this.descript = descript;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLogoImageUrl(String logoImageUrl) {
		this.logoImageUrl = logoImageUrl;
	}

	public void setPushDt(String pushDt) {
		this.pushDt = pushDt;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpdateDt(String updateDt) {
		this.updateDt = updateDt;
	}

}
