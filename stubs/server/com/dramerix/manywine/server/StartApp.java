/*
 * The start (README: mvn -B -q test -Pstart): the backend stand-in on a free loopback port, then the app
 * launched from its launcher ActivityWelcome under Robolectric, followed to MainActivity, printing what each tab shows.
 */
package com.dramerix.manywine.server;

import android.app.Activity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dramerix.manywine.R;
import com.dramerix.manywine.ui.ActivityGuide;
import com.dramerix.manywine.ui.ActivityWelcome;
import com.dramerix.manywine.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static {
        MallServer.get();
    }

    @Test
    public void start() {
        System.out.println("backend stand-in at " + MallServer.get().baseUrl());
        Activity welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        ActivityGuide guide = AppDriver.follow(welcome, ActivityGuide.class);
        ViewPager pages = guide.findViewById(R.id.viewpager);
        pages.getChildAt(0).performClick();
        MainActivity main = AppDriver.follow(guide, MainActivity.class);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_indicator)).getChildAt(0);
        String[] names = {"首页", "分类", "购物车", "我的"};
        for (int tab = 0; tab < names.length; tab++) {
            tabs.getChildAt(tab).performClick();
            AppDriver.settle();
            ViewPager pager = main.findViewById(R.id.view_pager);
            View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
            System.out.println("==== MainActivity, tab " + names[tab] + " ====");
            for (String text : AppDriver.texts(page)) {
                System.out.println(text);
            }
            if (tab == 0 && AppDriver.screenshot(main, new File("target/start-home.png"))) {
                System.out.println("(picture of the home tab: target/start-home.png)");
            }
        }
    }
}
