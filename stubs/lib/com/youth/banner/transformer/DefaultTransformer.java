// Stand-in for com.youth.banner.transformer.DefaultTransformer (youth Banner 1.4.x): the plain slide.
package com.youth.banner.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DefaultTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
    }
}
