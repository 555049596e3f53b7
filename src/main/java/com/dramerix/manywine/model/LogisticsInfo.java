/*
 * Serializable description of a delivery option: a numeric type matching the TYPE_ constants, a
 * freight amount and a visibility flag kept as text.
 */
package com.dramerix.manywine.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class LogisticsInfo implements Serializable {
    public static final int TYPE_EXPRESS = 1;
    public static final int TYPE_LOGISTICS = 2;
    public static final int TYPE_SELF_TAKE = 3;
    public static final int TYPE_COLLECT = 5;
    public static final int TYPE_FREE = 11;

    public String description;
    public long id;
    public String isShow;
    // 物流方式, 取值见 TYPE_* 常量
    public int type;
    public String name;
    public int status;

    private BigDecimal freight = new BigDecimal(0);

    /**
     * Returns zero in place of null, since setFreight accepts null.
     */
    public BigDecimal getFreight() {
        if (freight == null) {
            return new BigDecimal(0);
        } else {
            return freight;
        }
    }

    public boolean isShow() {
        // Only the exact string 1 counts as shown; null or any other text gives false.
        return "1".equals(isShow);
    }

    public void setFreight(BigDecimal freight) {
        this.freight = freight;
    }
}
