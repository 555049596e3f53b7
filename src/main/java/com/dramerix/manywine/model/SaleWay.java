/*
 * Wraps an integer sale-way code and maps it to a Chinese label for display.
 */
package com.dramerix.manywine.model;

public class SaleWay {

	/**
	 * 现货销售
	 */
	public static final int SPOT_SALE = 0;

	/**
	 * 样品销售
	 */
	public static final int SAMPLE_SALE = 1;

	/**
	 * 预售
	 */
	public static final int PRE_SALE = 2;

	/**
	 * 到货提醒
	 */
	public static final int REMIND_WHEN_HAS_GOODS = -1;
	
	/**
	 * 套餐销售
	 */
	public static final int PACKAGE_SALE = 100;

	public static final String SPOT_SALE_DESC = "现货";
	public static final String SAMPLE_SALE_DESC = "样品";
	public static final String PRE_SALE_DESC = "预售";

	public int type;

	public SaleWay(int type) {
		super();
		this.type = type;
	}

	/**
	 * Returns the label for spot, pre-sale, sample or arrival-reminder codes. PACKAGE_SALE (100)
	 * and any unknown code fall to the default branch, so new SaleWay(100).getTypeDesc() yields
	 * "".
	 */
	public String getTypeDesc() {
		switch (type) {
		case SPOT_SALE:
			return SPOT_SALE_DESC;
		case PRE_SALE:
			return PRE_SALE_DESC;
		case SAMPLE_SALE:
			return SAMPLE_SALE_DESC;
		case REMIND_WHEN_HAS_GOODS:
			return "到货提醒";
		default:
			return "";
		}

	}
}
