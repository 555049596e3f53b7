/*
 * Holds one tracking step, a time text and a description read from JSON, and orders steps by time
 * from newest to oldest.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LogisticTrace implements Comparable {
    private String AcceptTime; // 时间
    private String AcceptStation; // 描述

    public LogisticTrace(JSONObject jo) throws JSONException {
        AcceptTime = JsonUtil.getString(jo, "acceptTime");
        AcceptStation = JsonUtil.getString(jo, "acceptStation");
    }

    // 按时间倒序排列
    @Override
    public int compareTo(Object another) {
        // Compares the other step's time with this one's, which reverses string order. Both times
        // must be non-null. The result follows real time order only when the time strings sort
        // lexicographically, such as fixed-width year-first stamps.
        return ((LogisticTrace) another).AcceptTime.compareTo(AcceptTime);
    }

    public String getAcceptStation() {
        return AcceptStation;
    }

    public String getAcceptTime() {
        return AcceptTime;
    }

    public void setAcceptStation(String acceptStation) {
        AcceptStation = acceptStation;
    }

    public void setAcceptTime(String acceptTime) {
        AcceptTime = acceptTime;
    }
}
