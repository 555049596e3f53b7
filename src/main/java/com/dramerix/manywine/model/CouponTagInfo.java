/*
 * Plain serializable holder of public fields, with no logic of its own, for a coupon tag tied to
 * an activity: its status, counts, dates, coupon list and receive state.
 */
package com.dramerix.manywine.model;

import java.io.Serializable;
import java.util.List;

public class CouponTagInfo implements Serializable {

    public int id;

    public int activityId;

    public int status;

    public int totalCount;

    public int count;

    public String name;

    public String tagIdsStr;

    public String tagIdsDesc;

    public long activityStartDate;

    public long activityEndDate;

    public long createDt;

    public long updateDt;

    public List<CouponInfo> couponList;

    public int alreadyReceivedCount;

    public int allReceivedCount;

    public boolean canBeStillReceived;
}
