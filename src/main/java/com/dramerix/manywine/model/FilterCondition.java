/*
 * Serializable holder for a product filter: price bounds, filter and medal strings, and an order
 * type.
 */
package com.dramerix.manywine.model;

import java.io.Serializable;

/**
 * @Title: FilterCondition
 * @Description: 筛选条件
 */
public class FilterCondition implements Serializable {

    public long lowPrice;
    public long upperPrice;
    public String filter;
    public String medal;
    public int orderType;

}
