// Stand-in for com.youth.banner.BannerConfig (youth Banner 1.4.x).
package com.youth.banner;

public class BannerConfig {
    public static final int CIRCLE_INDICATOR = 1;
    public static final int CENTER = 6;
}
