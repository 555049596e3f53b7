/*
 * Public-field holder for one homepage activity entry: its type, selling point id, description and
 * icon link.
 */
package com.dramerix.manywine.model;

public class HomepageActivity {

    /**活动类型*/
    public int type;

    /**活动的sellingPointId*/
    public long sellingPointId;

    /**描述*/
    public String description;

    /**图标链接*/
    public String iconUrl;
}
