/*
 * Has two roles: static accessors for minimum order quantities kept in the "AppConfig" store
 * through NetworkUtil, and an instance holding one key and value parsed from JSON. Each minimum is
 * read on first call and cached in a static field. The matching save method writes the new string
 * and reads it back at once so the cache follows. Read or parse failures are swallowed and a
 * default is used instead.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {

	public static final String SCORE_EXCHANGE_RATE = "SCORE_EXCHANGE_RATE";

	public static final String EXPERIENCE_EXCHANGE_RATE = "EXPERIENCE_EXCHANGE_RATE";

	public static final String SCORE_COMSUME_RATE = "SCORE_COMSUME_RATE";

	private static int sProductMiniQuantity;

	/**
	 * The sample and package sales ways always need 1, and every other sales way uses the
	 * configured product minimum.
	 */
	public static int getMiniQuantity(int salesWay) {
		if (salesWay == SaleWay.SAMPLE_SALE) {
			return 1;
		} else if (salesWay == SaleWay.PACKAGE_SALE) {
			return 1;
		} else {
			return getProductMiniQuantity();
		}
	}

	public static int getProductMaxQuantity() {
		return 100000;
	}

	/**
	 * Here 0 means not yet loaded, so a stored 0 or a value that cannot be parsed is replaced by
	 * 1, and that 1 stays cached until the next save.
	 */
	private static int getProductMiniQuantity() {
		if (sProductMiniQuantity == 0) {
			try {
				sProductMiniQuantity = Integer.valueOf(NetworkUtil.getValue(
						"AppConfig", "product_mini_quantity"));
			} catch (Exception e) {
			}
			if (sProductMiniQuantity == 0) {
				sProductMiniQuantity = 1;
			}
		}
		return sProductMiniQuantity;
	}

	/**
	 * This field is boxed so that null marks not loaded, which means a stored 0 is kept as a real
	 * minimum here, unlike the int product minimum.
	 */
	private static Integer sProductPackageMiniQuantity;

	public static int getProductPackageMiniQuantity() {
		if (sProductPackageMiniQuantity == null) {
			try {
				sProductPackageMiniQuantity = Integer.valueOf(NetworkUtil
						.getValue("AppConfig",
								"product_package_mini_quantity"));
			} catch (Exception e) {
			}
			if (sProductPackageMiniQuantity == null) {
				// This default of 10 is cached when the store gives nothing parseable, and the
				// store is not read again until the value is saved.
				sProductPackageMiniQuantity = 10;
			}
		}
		return sProductPackageMiniQuantity;
	}

	private static Integer sProductPreSaleMiniQuantity;

	public static int getProductPreSaleMiniQuantity() {
		if (sProductPreSaleMiniQuantity == null) {
			try {
				sProductPreSaleMiniQuantity = Integer.valueOf(NetworkUtil
						.getValue("AppConfig",
								"product_presale_mini_quantity"));
			} catch (Exception e) {
			}
			if (sProductPreSaleMiniQuantity == null) {
				sProductPreSaleMiniQuantity = 10;
			}
		}
		return sProductPreSaleMiniQuantity;
	}

	/**
	 * If the saved string does not parse as an integer, the exception is swallowed and the earlier
	 * cached value stays in use.
	 */
	public static void saveProductMiniQuantity(String quantity) {
		NetworkUtil.saveValue("AppConfig",
				"product_mini_quantity", quantity);

		// 马上刷新
		try {
			sProductMiniQuantity = Integer.valueOf(NetworkUtil.getValue(
					"AppConfig", "product_mini_quantity"));
		} catch (Exception e) {
		}
	}

	public static void saveProductPackageMiniQuantity(String quantity) {
		NetworkUtil.saveValue("AppConfig",
				"product_package_mini_quantity", quantity);

		// 马上刷新
		try {
			sProductPackageMiniQuantity = Integer.valueOf(NetworkUtil
					.getValue("AppConfig", "product_package_mini_quantity"));
		} catch (Exception e) {

		}
	}

	public static void saveProductPreSaleMiniQuantity(String quantity) {
		NetworkUtil.saveValue("AppConfig",
				"product_presale_mini_quantity", quantity);

		// 马上刷新
		try {
			sProductPreSaleMiniQuantity = Integer.valueOf(NetworkUtil
					.getValue("AppConfig", "product_presale_mini_quantity"));
		} catch (Exception e) {
		}
	}

	private String configkey;
	private String configvalue;
	private String description;

	/**
	 * Only configkey and configvalue come from JSON, and description stays null unless
	 * setDescription is called.
	 */
	public Config(JSONObject jsonObject) throws JSONException {
		configkey = JsonUtil.getString(jsonObject, "configkey");
		configvalue = JsonUtil.getString(jsonObject, "configvalue");
	}

	public String getConfigkey() {
		return configkey;
	}

	public String getConfigvalue() {
		return configvalue;
	}

	public String getDescription() {
		return description;
	}

	public void setConfigkey(String configkey) {
		this.configkey = configkey;
	}

	public void setConfigvalue(String configvalue) {
		this.configvalue = configvalue;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
