/*
 * Serializable data holder for one promotion activity: its name, type, descriptions, status,
 * validity window, banner and per-activity purchase limit. The constants give five activity type
 * codes, 0 to 4. The two getters turn the start and end timestamps into "yyyy.MM.dd" display
 * strings, and an end time of 0 shows as unlimited.
 */
package com.dramerix.manywine.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityInfo implements Serializable {

    public static final int ACTIVITY_TYPE_REDUCE = 0;
    public static final int ACTIVITY_TYPE_SELL_COUPON = 1;
    public static final int ACTIVITY_TYPE_GIVE_COUPON = 2;
    public static final int ACTIVITY_TYPE_GIVEAWAY = 3;
    public static final int ACTIVITY_TYPE_DISCOUNT = 4;

    public int id;
    /**
     * 活动名称
     */
    public String name;
    /**
     * 活动类型
     */
    public int type;
    /**
     * 优惠描述
     */
    public String promotionDesc;
    /**
     * 活动描述
     */
    public String description;
    /**
     * 活动状态
     */
    public int status;
    /**
     * 活动生效开始时间
     */
    public long startDt;
    /**
     * 活动生效结束时间，0表示无限制
     */
    public long endDt;

    /**
     * 活动标志
     */
    public String tag;
    /**
     * 创建时间
     */
    public long createDt;
    /**
     * 更新时间
     */
    public long updateDt;
    /**
     * 活动banner
     */
    public String banner;
    /**
     * 活动类型描述
     */
    public String typeDesc;
    /**
     * 活动详情
     */
    public String detail;
    /**
     * 当前状态
     */
    public int activityStatus;
    /**
     * 限购件数
     */
    public int limitCount;

    public String getStartDate() {
        String str = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        try {
            // startDt is read as epoch milliseconds in the default time zone, so 0 is formatted as
            // a 1970 date and is not treated as unlimited.
            str = sdf.format(new Date(startDt));
        } catch (Exception ex) {
            // Any formatting failure yields an empty string instead of an exception.
            str = "";
        }
        return str;
    }

    public String getEndDate() {
        String str = "";
        // Zero here returns the literal text 无限制 ("unlimited") in place of a date.
        if (endDt == 0) {
            str = "无限制";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            try {
                str = sdf.format(new Date(endDt));
            } catch (Exception ex) {
                str = "";
            }
        }
        return str;
    }
}
