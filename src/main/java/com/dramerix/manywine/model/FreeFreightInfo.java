/*
 * Free freight notice data. isShow() is true only while isShow holds "1" and setOnce() has not
 * been called, and setOnce cannot be undone.
 */
package com.dramerix.manywine.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class FreeFreightInfo implements Serializable {

    /** 只有"1"表示显示 */
    public String isShow;

    public String title;

    public String description;

    public BigDecimal amount;

    private boolean isOnce;

    public boolean isShow() {
        return !isOnce && "1".equals(isShow);
    }

    /** 标记为一次性的，以后调用isShow均返回false。 */
    public void setOnce() {
        isOnce = true;
    }
}
