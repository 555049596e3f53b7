/*
 * Holds one sales order: the buyer, the receiver, delivery and invoice details, money amounts,
 * order items, promotions, gifted coupons and several numeric status codes. The JSON constructor
 * reads a received object field by field through JsonUtil, turns the millisecond createDt into
 * formatted text, and builds the nested SellItem, ActivityPromotionItem and GiveCouponInstance
 * lists. toCreateJSONObject writes a subset of the fields back out, nesting those lists again.
 * Some getters normalize their values: money getters return 0.00 for null, and delivery strings
 * return "" for null. The status-label getters combine appSellStatus with editStatus.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @doc 销售单
 * 
 */
public class Sell implements Serializable {

	/**
	 * Keys for app settings. None of them is read within this class.
	 */
	public static final String APP_OVERDATE_SETTING_KEY = "APP_OVERDATE_SETTING"; // 待付款过期时间
	public static final String EXPERIENCE_EXCHANGE_RATE_KEY = "EXPERIENCE_EXCHANGE_RATE"; // 经验兑换比例
	public static final String SCORE_EXCHAGE_RATE_KEY = "SCORE_EXCHANGE_RATE"; // 积分兑换比例

	public static final String SCORE_CONSUME_RATE_KEY = "SCORE_COMSUME_RATE"; // 积分消费比例

	/**
	 * Three separate status schemes follow: SELL_STATUS_* for sellStatus, SELL_APP_STATUS_* for
	 * appSellStatus and EDIT_STATUS_* for editStatus. Only the app and edit constants are compared
	 * inside this class, in the three status-label getters.
	 */
	public static final int SELL_STATUS_INIT = 0;
	public static final int SELL_STATUS_COMMIT = 1; // 提交销售单
	public static final int SELL_STATUS_AUDIT_PASS = 2; // 审核通过
	public static final int SELL_STATUS_ADMIN_PASS = 3; // 经理审核通过
	public static final int SELL_STATUS_EXCEPTION = 4; // 异常
	public static final int SELL_STATUS_EXCEPTION_FINISH = 8; // 异常结束
	public static final int SELL_STATUS_FINISH = 9; // 完成
	public static final int SELL_STATUS_ADMIN_REFUSE = -3; // 经理拒绝
	public static final int SELL_STATUS_AUDIT_REFUSE = -2; // 审核拒绝

	public static final int SELL_TYPE_NORMAL = 0;
	public static final int SELL_TYPE_SIMPLE = 1; // 简易客户下单方式
	public static final int SELL_TYPE_APP = 2; // 新商城下单方式

	/**
	 * The values are not contiguous: finished is 9, so any value outside 0, 1, 2 and 9 falls into
	 * the "unknown" branch of the label getters.
	 */
	public static final int SELL_APP_STATUS_WAIT_PAY = 0; // 等待买家付款,订单初始状态
	public static final int SELL_APP_STATUS_WAIT_SEND = 1; // 等待商家发货
	public static final int SELL_APP_STATUS_WAIT_RECEIVE = 2; // 等待买家确认收货
	public static final int SELL_APP_STATUS_FINISHED = 9; // 订单完成

	/**
	 * Matters only while appSellStatus is WAIT_PAY. In that state EDITED replaces the
	 * pending-payment label with a price-review label.
	 */
	public static final int EDIT_STATUS_INIT = 0; // 初始状态：没有调整过价格
	public static final int EDIT_STATUS_EDITED = 1; // 修改过状态，待审核状态
	public static final int EDIT_STATUS_PASS = 9; // 审核通过状态
	public static final int EDIT_STATUS_REFUSE = -9; // 审核拒绝状态

	private int id;
	private int sellType; // 销售单类型 0:普通下单 1:简易方式下单 2:新商城下单
	private int buyerId;
	private int buyerLevel;
	private int costScore; // 抵扣积分
	private int couponInstanceId;
	private int deliveryType;
	/**
	 * Kept separately from sellStatus and appSellStatus. Each is copied from its own JSON key, and
	 * none of them is derived from another here.
	 */
	private int status;
	private int appSellStatus; // APP购买方式订单状态
	private int sellStatus; // 订单状态
	private int editStatus; // 订单编辑状态
	private String sellNumber; // 销售单编号
	private String receiverName;
	private String receiverPhone;
	private String receiverAddress;
	private String deliveryNote; // 配送要求
	private String deliveryCompany; // 物流公司编号
	private String deliveryCompanyName; // 物流名称
	private String deliveryNumber; // 物流单号
	private String buyerNote; // 买家备注
	private BigDecimal originPrice; // 原价
	private BigDecimal scoreDiscount; // 积分抵扣金额
	private BigDecimal couponDiscount; // 优惠抵扣金额
	private BigDecimal otherDiscount; // 修改订单时总优惠打折
	private BigDecimal totalPrice; // 商品金额合计
	private BigDecimal otherFee; // 修改订单时其他费用
	private BigDecimal freight; // 运费
	private BigDecimal totalFee; // 订单最终总金额合计
	private boolean needInvoice;
	private int invoiceType; // 发票类型
	private String invoiceName;
	private String taxNumber;
	/**
	 * Starts at zero only for the no-arg constructor. The JSON constructor overwrites it with
	 * whatever JsonUtil returns for "invoiceAmount".
	 */
	private BigDecimal invoiceAmount = new BigDecimal(0);
	private boolean buyerConfirm;
	/**
	 * Filled from the JSON key "overDateTime", not "overDate".
	 */
	private long overDate;
	/**
	 * Holds text, not a timestamp. The JSON constructor formats it as "yyyy-MM-dd HH:mm:ss", and
	 * getCreateYearMonth parses it back through PriceFormatter.
	 */
	private String createDt;
	/**
	 * These three lists are null after the no-arg constructor and non-null, possibly empty, after
	 * the JSON constructor. Their getters return the live list, so a caller that edits it changes
	 * this order.
	 */
	private List<SellItem> sellItemList;
	private List<ActivityPromotionItem> activityPromotions; // 此单满足的活动列表
	private List<GiveCouponInstance> giveCouponInstanceList; // 此单赠送的优惠券列表
	private int activityCouponInstanceId; // 活动使用的优惠券Id
	private BigDecimal totalFeeWithoutScore; // 积分抵扣之前的订单合计金额
	private BigDecimal couponReduce; // 此单使用优惠券优惠金额
	private BigDecimal activityReduce; // 此单满减活动优惠金额

	/**
	 * Leaves every reference field null except invoiceAmount. Callers must use the setters before
	 * relying on the raw getters or serializing.
	 */
	public Sell() {

	}

	/**
	 * A JSONException from a malformed nested array or element propagates out of the constructor,
	 * so no half-built order is returned.
	 */
	public Sell(JSONObject item) throws JSONException {
		this.id = JsonUtil.getInt(item, "id");
		this.sellType = JsonUtil.getInt(item, "sellType");
		this.buyerId = JsonUtil.getInt(item, "buyerId");
		this.buyerLevel = JsonUtil.getInt(item, "buyerLevel");
		this.costScore = JsonUtil.getInt(item, "costScore");
		this.couponInstanceId = JsonUtil.getInt(item, "couponInstanceId");
		this.deliveryType = JsonUtil.getInt(item, "deliveryType");
		this.status = JsonUtil.getInt(item, "status");
		this.appSellStatus = JsonUtil.getInt(item, "appSellStatus");
		this.sellStatus = JsonUtil.getInt(item, "sellStatus");
		this.editStatus = JsonUtil.getInt(item, "editStatus");
		this.sellNumber = JsonUtil.getString(item, "sellNumber");
		this.receiverName = JsonUtil.getString(item, "receiverName");
		this.receiverPhone = JsonUtil.getString(item, "receiverPhone");
		this.receiverAddress = JsonUtil.getString(item, "receiverAddress");
		this.deliveryNote = JsonUtil.getString(item, "deliveryNote");
		this.deliveryCompany = JsonUtil.getString(item, "deliveryCompany");
		this.deliveryCompanyName = JsonUtil.getString(item, "deliveryCompanyName");
		this.deliveryNumber = JsonUtil.getString(item, "deliveryNumber");
		this.buyerNote = JsonUtil.getString(item, "buyerNote");
		this.originPrice = JsonUtil.getBigDecimal(item, "originPrice");
		this.scoreDiscount = JsonUtil.getBigDecimal(item, "scoreDiscount");
		this.couponDiscount = JsonUtil.getBigDecimal(item, "couponDiscount");
		this.otherDiscount = JsonUtil.getBigDecimal(item, "otherDiscount");
		this.totalPrice = JsonUtil.getBigDecimal(item, "totalPrice");
		this.otherFee = JsonUtil.getBigDecimal(item, "otherFee");
		this.freight = JsonUtil.getBigDecimal(item, "freight");
		this.totalFee = JsonUtil.getBigDecimal(item, "totalFee");
		// The third argument, false, is passed as the fallback value for this flag; buyerConfirm
		// is read the same way.
		this.needInvoice = JsonUtil.getBoolean(item, "needInvoice", false);
		this.invoiceType = JsonUtil.getInt(item, "invoiceType");
		this.invoiceName = JsonUtil.getString(item, "invoiceName");
		this.invoiceAmount = JsonUtil.getBigDecimal(item, "invoiceAmount");
		this.taxNumber = JsonUtil.getString(item, "taxNumber");
		this.buyerConfirm = JsonUtil.getBoolean(item, "buyerConfirm", false);
		this.overDate = JsonUtil.getLong(item, "overDateTime");
		// createDt arrives as epoch milliseconds and is stored as local-time text. The formatter
		// is built for each call and uses the JVM default time zone.
		long createTime = JsonUtil.getLong(item, "createDt");
		// Any formatting exception is swallowed, and createDt then stays null.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.createDt = sdf.format(new Date(createTime));
		} catch (Exception e) {
		}
		sellItemList = new ArrayList<SellItem>();
		// The has/isNull pair treats an absent key and an explicit JSON null alike: the list stays
		// empty instead of getJSONArray throwing. A value that is present but is not an array
		// still throws.
		if (item.has("sellItemList") && !item.isNull("sellItemList")) {
			JSONArray sellItemList = item.getJSONArray("sellItemList");
			// getJSONArray either returns an array or throws, so the null guard only defaults the
			// count to 0.
			int len = sellItemList == null ? 0 : sellItemList.length();
			for (int i = 0; i < len; i++) {
				// Each element must be a JSON object. A primitive element makes getJSONObject
				// throw, which aborts the whole constructor.
				SellItem sellItem = new SellItem(sellItemList.getJSONObject(i));
				this.sellItemList.add(sellItem);
			}
		}
		// Built the same way as the item list, with the same absent-or-null handling.
		activityPromotions = new ArrayList<ActivityPromotionItem>();
		if (item.has("activityPromotions") && !item.isNull("activityPromotions")) {
			JSONArray activityPromotions = item.getJSONArray("activityPromotions");
			int len = activityPromotions == null ? 0 : activityPromotions.length();
			for (int i = 0; i < len; i++) {
				ActivityPromotionItem promotionItem = new ActivityPromotionItem(activityPromotions.getJSONObject(i));
				this.activityPromotions.add(promotionItem);
			} 
		}
		// Built the same way. The JSON key is "giveCouponInstanceList", while the local array name
		// differs.
		giveCouponInstanceList = new ArrayList<GiveCouponInstance>();
		if (item.has("giveCouponInstanceList") && !item.isNull("giveCouponInstanceList")) {
			JSONArray giveCouponInstances = item.getJSONArray("giveCouponInstanceList");
			int len = giveCouponInstances == null ? 0 : giveCouponInstances.length();
			for (int i = 0; i < len; i++) {
				GiveCouponInstance couponInstance = new GiveCouponInstance(giveCouponInstances.getJSONObject(i));
				this.giveCouponInstanceList.add(couponInstance);
			}
		}
		this.activityCouponInstanceId = JsonUtil.getInt(item, "activityCouponInstanceId");
		this.totalFeeWithoutScore = JsonUtil.getBigDecimal(item, "totalFeeWithoutScore");
		this.couponReduce = JsonUtil.getBigDecimal(item, "couponReduce");
		this.activityReduce = JsonUtil.getBigDecimal(item, "activityReduce");
	}

	/**
	 * Pads the string on the right with full-width spaces until it reaches 10 characters. For
	 * example, "abc" has length 3, so 7 spaces are appended, giving length 10. Strings of 10 or
	 * more characters come back unchanged, and a null argument throws.
	 */
	private String convertWithBlankSpace(String src) {
		int len = src.length();
		StringBuilder sb = new StringBuilder(src);
		while (len < 10) {
			sb.append("　");
			len++;
		}
		return sb.toString();
	}

	public int getActivityCouponInstanceId() {
		return activityCouponInstanceId;
	}

	public List<ActivityPromotionItem> getActivityPromotions() {
		return activityPromotions;
	}

	public BigDecimal getActivityReduce() {
		return activityReduce;
	}

	public int getAppSellStatus() {
		return appSellStatus;
	}

	/**
	 * Short list label. Only the pending-payment state looks at editStatus, and any appSellStatus
	 * outside the four app constants yields "未知".
	 */
	public String getAppStatusDesc() {
		String res = "";
		if (appSellStatus == SELL_APP_STATUS_WAIT_PAY) {
			if (editStatus == EDIT_STATUS_EDITED) {
				res = "价格修改审核中";
			} else {
				res = "待付款";
			}
		} else if (appSellStatus == SELL_APP_STATUS_WAIT_SEND) {
			res = "待发货";
		} else if (appSellStatus == SELL_APP_STATUS_WAIT_RECEIVE) {
			res = "待收货";
		} else if (appSellStatus == SELL_APP_STATUS_FINISHED) {
			res = "已完成";
		} else {
			res = "未知";
		}
		return res;
	}

	/**
	 * Same branching as getAppStatusDesc, but with longer detail texts. For example, appSellStatus
	 * 2 gives "商家已发货" here instead of "待收货".
	 */
	public String getAppStatusDetailDesc() {
		String res = "";
		if (appSellStatus == SELL_APP_STATUS_WAIT_PAY) {
			if (editStatus == EDIT_STATUS_EDITED) {
				res = "价格修改审核中";
			} else {
				res = "等待买家付款";
			}
		} else if (appSellStatus == SELL_APP_STATUS_WAIT_SEND) {
			res = "等待商家发货";
		} else if (appSellStatus == SELL_APP_STATUS_WAIT_RECEIVE) {
			res = "商家已发货";
		} else if (appSellStatus == SELL_APP_STATUS_FINISHED) {
			res = "订单已完成";
		} else {
			res = "未知";
		}
		return res;
	}

	/**
	 * Title variant of the same mapping. For appSellStatus 0 with editStatus 1 it gives "审核中"
	 * instead of the longer review text.
	 */
	public String getAppStatusTitle() {
		String res = "";
		if (appSellStatus == SELL_APP_STATUS_WAIT_PAY) {
			if (editStatus == EDIT_STATUS_EDITED) {
				res = "审核中";
			} else {
				res = "待付款";
			}
		} else if (appSellStatus == SELL_APP_STATUS_WAIT_SEND) {
			res = "待发货";
		} else if (appSellStatus == SELL_APP_STATUS_WAIT_RECEIVE) {
			res = "待收货";
		} else if (appSellStatus == SELL_APP_STATUS_FINISHED) {
			res = "已完成";
		} else {
			res = "未知";
		}
		return res;
	}

	public int getBuyerId() {
		return buyerId;
	}

	public int getBuyerLevel() {
		return buyerLevel;
	}

	public String getBuyerNote() {
		return buyerNote;
	}

	public int getCostScore() {
		return costScore;
	}

	/**
	 * Never returns null: a missing discount becomes 0.00. The value is rounded half-up to 2
	 * decimals, so 12.345 returns 12.35. The stored field itself is not changed.
	 */
	public BigDecimal getCouponDiscount() {
		if (couponDiscount == null) {
			return new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP);
		} else {
			return couponDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
	}

	public int getCouponInstanceId() {
		return couponInstanceId;
	}

	public BigDecimal getCouponReduce() {
		return couponReduce;
	}

	public String getCreateDt() {
		return createDt;
	}

	/**
	 * Formats both the stored createDt and the current time as year-month text. If they match, it
	 * returns "本月" instead of the year-month label. The result depends on createDt being in the
	 * format the JSON constructor writes.
	 */
	public String getCreateYearMonth() {
		String curr = PriceFormatter.formatNow("yyyy-MM-dd HH:mm:ss");
		String str = PriceFormatter.formatDate(createDt, "yyyy年MM月");
		if (StringUtil.isEqual(str, PriceFormatter.formatDate(curr, "yyyy年MM月"))) {
			str = "本月";
		}
		return str;
	}

	public String getDeliveryCompany() {
		// Returns "" for null, so callers can concatenate or compare the value without a null
		// check; getDeliveryNumber does the same.
		if (deliveryCompany == null) {
			return "";
		}
		return deliveryCompany;
	}

	public String getDeliveryCompanyName() {
		return deliveryCompanyName;
	}

	public String getDeliveryNote() {
		return deliveryNote;
	}

	public String getDeliveryNumber() {
		if (deliveryNumber == null) {
			return "";
		}
		return deliveryNumber;
	}

	public int getDeliveryType() {
		return deliveryType;
	}

	public int getEditStatus() {
		return editStatus;
	}

	/**
	 * Same null-to-0.00 and 2-decimal half-up rule as the other money getters.
	 */
	public BigDecimal getFreight() {
		if (freight == null) {
			return new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		return freight.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	public List<GiveCouponInstance> getGiveCouponInstanceList() {
		return giveCouponInstanceList;
	}

	public int getId() {
		return id;
	}

	/**
	 * Unlike the money getters above, this returns the raw field with no scaling and no null
	 * default. The same holds for otherDiscount, otherFee, totalPrice, totalFeeWithoutScore,
	 * couponReduce and activityReduce.
	 */
	public BigDecimal getInvoiceAmount() {
		return invoiceAmount;
	}

	public String getInvoiceName() {
		return invoiceName;
	}

	public int getInvoiceType() {
		return invoiceType;
	}

	/**
	 * A null origin price reads as 0.00. Other values are rounded half-up to 2 decimals, so 99.995
	 * becomes 100.00.
	 */
	public BigDecimal getOriginPrice() {
		if (originPrice == null) {
			return new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP);
		} else {
			return originPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
	}

	public BigDecimal getOtherDiscount() {
		return otherDiscount;
	}

	public BigDecimal getOtherFee() {
		return otherFee;
	}

	public long getOverDate() {
		return overDate;
	}

	public String getReceiverAddress() {
		return receiverAddress;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public String getReceiverPhone() {
		return receiverPhone;
	}

	/**
	 * Same rule: a null score discount reads as 0.00, and other values are rounded half-up to 2
	 * decimals.
	 */
	public BigDecimal getScoreDiscount() {
		if (scoreDiscount == null) {
			return new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP);
		} else {
			return scoreDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
	}

	public List<SellItem> getSellItemList() {
		return sellItemList;
	}

	public String getSellNumber() {
		return sellNumber;
	}

	public int getSellStatus() {
		return sellStatus;
	}

	public int getSellType() {
		return sellType;
	}

	public int getStatus() {
		return status;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	/**
	 * Never returns null. The final total is reported as 0.00 when unset, and is otherwise rounded
	 * half-up to 2 decimals.
	 */
	public BigDecimal getTotalFee() {
		if (totalFee == null) {
			return new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP);
		} else {
			return totalFee.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
	}

	public BigDecimal getTotalFeeWithoutScore() {
		return totalFeeWithoutScore;
	}

	public BigDecimal getTotalPrice() {
		return totalPrice;
	}

	public boolean isBuyerConfirm() {
		return buyerConfirm;
	}

	public boolean isNeedInvoice() {
		return needInvoice;
	}

	public void setActivityCouponInstanceId(int activityCouponInstanceId) {
		this.activityCouponInstanceId = activityCouponInstanceId;
	}

	public void setActivityReduce(BigDecimal activityReduce) {
		this.activityReduce = activityReduce;
	}

	public void setAppSellStatus(int appSellStatus) {
		this.appSellStatus = appSellStatus;
	}

	public void setBuyerConfirm(boolean buyerConfirm) {
		this.buyerConfirm = buyerConfirm;
	}

	public void setBuyerId(int buyerId) {
		this.buyerId = buyerId;
	}

	public void setBuyerLevel(int buyerLevel) {
		this.buyerLevel = buyerLevel;
	}

	public void setBuyerNote(String buyerNote) {
		this.buyerNote = buyerNote;
	}

	public void setCostScore(int costScore) {
		this.costScore = costScore;
	}

	public void setCouponDiscount(BigDecimal couponDiscount) {
		this.couponDiscount = couponDiscount;
	}

	public void setCouponInstanceId(int couponInstanceId) {
		this.couponInstanceId = couponInstanceId;
	}

	public void setCouponReduce(BigDecimal couponReduce) {
		this.couponReduce = couponReduce;
	}

	public void setCreateDt(String createDt) {
		this.createDt = createDt;
	}

	public void setDeliveryCompany(String deliveryCompany) {
		this.deliveryCompany = deliveryCompany;
	}

	public void setDeliveryCompanyName(String deliveryCompanyName) {
		this.deliveryCompanyName = deliveryCompanyName;
	}

	public void setDeliveryNote(String deliveryNote) {
		this.deliveryNote = deliveryNote;
	}

	public void setDeliveryNumber(String deliveryNumber) {
		this.deliveryNumber = deliveryNumber;
	}

	public void setDeliveryType(int deliveryType) {
		this.deliveryType = deliveryType;
	}

	public void setEditStatus(int editStatus) {
		this.editStatus = editStatus;
	}

	public void setFreight(BigDecimal freight) {
		this.freight = freight;
	}

	public void setGiveCouponInstanceList(List<GiveCouponInstance> giveCouponInstanceList) {
		this.giveCouponInstanceList = giveCouponInstanceList;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setInvoiceAmount(BigDecimal invoiceAmount) {
		this.invoiceAmount = invoiceAmount;
	}

	public void setInvoiceName(String invoiceName) {
		this.invoiceName = invoiceName;
	}

	public void setInvoiceType(int invoiceType) {
		this.invoiceType = invoiceType;
	}

	public void setNeedInvoice(boolean needInvoice) {
		this.needInvoice = needInvoice;
	}

	public void setOriginPrice(BigDecimal originPrice) {
		this.originPrice = originPrice;
	}

	public void setOtherDiscount(BigDecimal otherDiscount) {
		this.otherDiscount = otherDiscount;
	}

	public void setOtherFee(BigDecimal otherFee) {
		this.otherFee = otherFee;
	}

	public void setOverDate(long overDate) {
		this.overDate = overDate;
	}

	public void setReceiverAddress(String receiverAddress) {
		this.receiverAddress = receiverAddress;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public void setReceiverPhone(String receiverPhone) {
		this.receiverPhone = receiverPhone;
	}

	public void setScoreDiscount(BigDecimal scoreDiscount) {
		this.scoreDiscount = scoreDiscount;
	}

	/**
	 * Replaces the list reference wholesale. toCreateJSONObject accepts null here and writes an
	 * empty array.
	 */
	public void setSellItemList(List<SellItem> sellItemList) {
		this.sellItemList = sellItemList;
	}

	public void setSellNumber(String sellNumber) {
		this.sellNumber = sellNumber;
	}

	public void setSellStatus(int sellStatus) {
		this.sellStatus = sellStatus;
	}

	public void setSellType(int sellType) {
		this.sellType = sellType;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTaxNumber(String taxNumber) {
		this.taxNumber = taxNumber;
	}

	public void setTotalFee(BigDecimal totalFee) {
		this.totalFee = totalFee;
	}

	public void setTotalFeeWithoutScore(BigDecimal totalFeeWithoutScore) {
		this.totalFeeWithoutScore = totalFeeWithoutScore;
	}

	public void setTotalPrice(BigDecimal totalPrice) {
		this.totalPrice = totalPrice;
	}

	/**
	 * Builds the payload for creating an order. It leaves out id, sellNumber, every status field,
	 * the delivery company and number, otherDiscount, otherFee, buyerConfirm, overDate and
	 * createDt. It reads raw fields, not the normalizing getters, so money values keep their own
	 * scale. With org.json, putting a null value removes the key, so unset fields are absent
	 * rather than null.
	 */
	public JSONObject toCreateJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("sellType", this.sellType);
		json.put("buyerId", buyerId);
		json.put("buyerLevel", buyerLevel);
		json.put("receiverName", this.receiverName);
		json.put("receiverPhone", this.receiverPhone);
		json.put("receiverAddress", receiverAddress);
		json.put("originPrice", originPrice);
		json.put("costScore", costScore);
		json.put("scoreDiscount", scoreDiscount);
		json.put("couponInstanceId", couponInstanceId);
		json.put("couponDiscount", couponDiscount);
		json.put("totalPrice", totalPrice);
		json.put("freight", freight);
		json.put("totalFee", totalFee);
		json.put("deliveryType", deliveryType);
		json.put("buyerNote", buyerNote);
		json.put("deliveryNote", deliveryNote);
		json.put("needInvoice", needInvoice);
		json.put("invoiceType", invoiceType);
		json.put("invoiceName", invoiceName);
		json.put("invoiceAmount", invoiceAmount);
		json.put("taxNumber", taxNumber);
		JSONArray list = new JSONArray();
		// A null or empty list still yields an empty array, so "sellItemList" is always present in
		// the payload.
		int sellItemSize = sellItemList == null ? 0 : sellItemList.size();
		if (sellItemSize > 0) {
			for (SellItem sellItem : sellItemList) {
				// Each item serializes itself. A JSONException there propagates and no payload is
				// returned.
				JSONObject item = sellItem.toJSONObject();
				list.put(item);
			}
		}
		json.put("sellItemList", list);
		JSONArray promotionList = new JSONArray();
		// Same null handling as the item list, so "activityPromotions" is always an array.
		int activityPromoSize = activityPromotions == null ? 0 : activityPromotions.size();
		if (activityPromoSize > 0) {
			for (ActivityPromotionItem item : activityPromotions) {
				promotionList.put(item.toJSONObject());
			}
		}
		json.put("activityPromotions", promotionList);
		// The array is created here but filled only after the scalar discount fields are written.
		// Key order does not matter in a JSONObject.
		JSONArray giveCouponList = new JSONArray();
		json.put("totalFeeWithoutScore", totalFeeWithoutScore);
		json.put("activityCouponInstanceId", activityCouponInstanceId);
		json.put("couponReduce", couponReduce);
		json.put("activityReduce", activityReduce);
		// A null gifted-coupon list counts as 0 elements, so "giveCouponInstanceList" is always
		// written, even if only as an empty array.
		int giveCouponSize = giveCouponInstanceList != null ? giveCouponInstanceList.size() : 0;
		if (giveCouponSize > 0) {
			for (GiveCouponInstance item : giveCouponInstanceList) {
				giveCouponList.put(item.toJSONObject());
			}
		}
		json.put("giveCouponInstanceList", giveCouponList);
		// Writes the same key and value as the earlier put, so the payload is unchanged by it.
		json.put("totalFeeWithoutScore", totalFeeWithoutScore);
		return json;
	}

}
