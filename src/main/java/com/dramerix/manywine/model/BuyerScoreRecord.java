/*
 * Represents one score change entry parsed from a JSON object. The constructor reads ids, type
 * codes and the before, delta and after scores, then formats the creation timestamp into a display
 * string. Getters and setters expose the result. The delta is stored as a raw long but returned as
 * a BigDecimal through DecimalUtils.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.DecimalUtils;
import com.dramerix.manywine.util.JsonUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyerScoreRecord {

	/**
	 * These are possible values of sourceType. The constructor stores whatever integer the JSON
	 * holds without checking it against them.
	 */
	public static final int SCORE_SOURCE_TYPE_CONSUME = 1;
	public static final int SCORE_SOURCE_TYPE_ORDER = 2;
	public static final int SCORE_SOURCE_TYPE_ADMIN = 3;
	public static final int SCORE_SOURCE_TYPE_ORDER_RETURN = 4;
	public static final int SCORE_SOURCE_TYPE_REBATE = 5;
	public static final int SCORE_SOURCE_TYPE_RECHARGE = 6;

	private long id;

	private int buyerId;

	private int sourceType;

	private int extraId;

	private int type;

	private long beforeScore;

	private long score;

	private long afterScore;

	private String createDt;

	private String orderCode;
	private String sourceTypeDesc;

	/**
	 * status is never read from the JSON, so it stays 0 unless setStatus is called.
	 */
	private int status;

	public BuyerScoreRecord(JSONObject jsonObject) throws JSONException {
		id = JsonUtil.getInt(jsonObject, "id");
		buyerId = JsonUtil.getInt(jsonObject, "buyerId");
		sourceType = JsonUtil.getInt(jsonObject, "sourceType");
		extraId = JsonUtil.getInt(jsonObject, "extraId");
		type = JsonUtil.getInt(jsonObject, "type");
		beforeScore = JsonUtil.getLong(jsonObject, "beforeScore");
		score = JsonUtil.getLong(jsonObject, "score");
		afterScore = JsonUtil.getLong(jsonObject, "afterScore");
		// The timestamp is taken as epoch milliseconds. It is formatted in the default time zone
		// and locale as year-month-day and hour:minute:second on a 24-hour clock.
		long createTime = JsonUtil.getLong(jsonObject, "createDt");
		// If formatting throws, the exception is swallowed and createDt stays null, so getCreateDt
		// may return null.
		try {
			createDt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date(createTime));
		} catch (Exception e) {
		}
		orderCode = JsonUtil.getString(jsonObject, "orderCode");
		sourceTypeDesc = JsonUtil.getString(jsonObject, "sourceTypeDesc");
	}

	public long getAfterScore() {
		return afterScore;
	}

	public long getBeforeScore() {
		return beforeScore;
	}

	public int getBuyerId() {
		return buyerId;
	}

	public String getCreateDt() {
		return createDt;
	}

	public int getExtraId() {
		return extraId;
	}

	public long getId() {
		return id;
	}

	public String getOrderCode() {
		return orderCode;
	}

	/**
	 * Only the delta goes through DecimalUtils.toDecimal. The before and after scores are returned
	 * as raw longs, so any conversion toDecimal applies is not applied to them.
	 */
	public BigDecimal getScore() {
		return DecimalUtils.toDecimal(score);
	}

	public int getSourceType() {
		return sourceType;
	}

	public String getSourceTypeDesc() {
		return sourceTypeDesc;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public void setAfterScore(long afterScore) {
		this.afterScore = afterScore;
	}

	public void setBeforeScore(long beforeScore) {
		this.beforeScore = beforeScore;
	}

	public void setBuyerId(int buyerId) {
		this.buyerId = buyerId;
	}

	public void setCreateDt(String createDt) {
		this.createDt = createDt;
	}

	public void setExtraId(int extraId) {
		this.extraId = extraId;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	/**
	 * This setter takes the raw long, so it sets the stored value rather than the BigDecimal that
	 * getScore returns.
	 */
	public void setScore(long score) {
		this.score = score;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public void setSourceTypeDesc(String sourceTypeDesc) {
		this.sourceTypeDesc = sourceTypeDesc;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

}
